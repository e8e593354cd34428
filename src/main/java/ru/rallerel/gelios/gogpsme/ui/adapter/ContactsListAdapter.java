package ru.rallerel.gelios.gogpsme.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsContact;

/**
 * Flat list of section headers and contact rows, shown in the order addSection and addRow were
 * called.
 */
public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.ViewHolder> {

	public static final int HEADER_TYPE  = 0;
	public static final int CONTACT_TYPE = 1;
	Context mContext;
	ContactRowClickListener mListener;
	List<SectionOrRow> mData = new ArrayList<SectionOrRow>();
	String[] mSystemPhoneNamesArray;

	public ContactsListAdapter(Context context, ContactRowClickListener crcl, String[] systemPhoneNames) {
		mContext = context;
		mListener = crcl;
		mSystemPhoneNamesArray = systemPhoneNames;
	}

	/**
	 * Appends without notifying the adapter; the caller refreshes the list after building it.
	 */
	public void addSection(String iSection) {
		SectionOrRow sor = new SectionOrRow(iSection);
		mData.add(sor);
	}

	public void addRow(GoGpsContact gcontact, int iconId) {
		SectionOrRow sor = new SectionOrRow(gcontact, iconId);
		mData.add(sor);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		ViewHolder listViewHolder = null;

		if (viewType == HEADER_TYPE) {
			View v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.child_list_view_contact_header, viewGroup, false);
			listViewHolder = new ViewHolder(v);
		} else {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.child_list_view_contact, viewGroup, false);
			listViewHolder = new ViewHolder(v);
		}
		listViewHolder.setListener(mListener);

		return listViewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {

		SectionOrRow sor = mData.get(i);
		// The tag lets the click listener, which is set once when the holder is created, find
		// whichever item is currently bound.
		viewHolder.itemView.setTag(sor);

		if (sor.isRow()) {
			GoGpsContact gogpsContact = sor.getRow();
			String pos_name = getNameForPosition(gogpsContact.getPosition());
			String name = (pos_name != null) ? pos_name : gogpsContact.getName();
			viewHolder.setTitle(name);
			viewHolder.setNumber(gogpsContact.getNumber());
			viewHolder.setIcon(sor.getIconId());
		} else {
			viewHolder.setTitle(sor.getSection());
		}
	}

	private String getNameForPosition(int position) {
		String res_name = null;

		// Positions 0 through 3 take a system name instead of the contact's own name, so the array
		// must hold at least four entries. A negative position would throw.
		if(position <= 3) res_name = mSystemPhoneNamesArray[position];

		return res_name;
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The literal 1 and 0 match CONTACT_TYPE and HEADER_TYPE.
		return mData.get(position).isRow ? 1 : 0;
	}


	/**
	 * Serves both layouts; setNumber and setIcon are only called for contact rows.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {


		private TextView numberView;
		private TextView titleView;
		private ImageView iconView;


		public ViewHolder(View itemView) {
			super(itemView);

			titleView = itemView.findViewById(R.id.childTextViewTitle);
			numberView = itemView.findViewById(R.id.childTextViewMessage);
			iconView = itemView.findViewById(R.id.childIndicatorView);
		}

		public void setTitle(String mTitle) {
			titleView.setText(mTitle);
		}

		public void setNumber(String mMessage) {
			numberView.setText(mMessage);
		}

		public void setIcon(int resId) {
			iconView.setImageResource(resId);
		}


		public void setListener(final ContactRowClickListener listener){
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SectionOrRow item = (SectionOrRow) itemView.getTag();
					// Clicks on section headers are ignored.
					if (item.isRow) {
						listener.onClick(item.getRow());
					}
				}
			});

		}

	}

	public class SectionOrRow{

		private GoGpsContact contact;
		private int iconResId;
		private boolean isRow;
		private String title;

		public SectionOrRow(String section){
			title = section;
			isRow = false;
		}

		public SectionOrRow(GoGpsContact gcontact, int iconId){
			contact = gcontact;
			iconResId = iconId;
			isRow = true;
		}

		public GoGpsContact getRow(){return contact;}
		public int getIconId(){return iconResId;}
		public String getSection(){return title;}
		public boolean isRow(){return isRow;}

	}

	public interface ContactRowClickListener {
		void onClick(GoGpsContact gogpsContact);
	}

}
