/*
 * Shows a flat list of header entries and contact entries, built in order by addSection and
 * addRow, with the layout chosen by whether an entry is a row. Each bound view carries its entry
 * as a tag, so the click listener attached once at creation finds the current contact and ignores
 * headers. Contacts at positions 0 to 3 are titled from the system phone names array instead of
 * their own name. Adding entries notifies nothing, so the caller refreshes the list after building
 * it.
 */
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

public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.ViewHolder> {

	public static final int HEADER_TYPE  = 0;
	public static final int CONTACT_TYPE = 1;
	Context mContext;
	ContactRowClickListener mListener;
	/**
	 * The order of additions is the display order, and adapter positions index directly into this
	 * list.
	 */
	List<SectionOrRow> mData = new ArrayList<SectionOrRow>();
	String[] mSystemPhoneNamesArray;

	public ContactsListAdapter(Context context, ContactRowClickListener listener, String[] systemPhoneNames) {
		mContext = context;
		mListener = listener;
		mSystemPhoneNamesArray = systemPhoneNames;
	}

	public void addSection(String section) {
		mData.add(new SectionOrRow(section));
	}

	public void addRow(GoGpsContact contact, int iconId) {
		mData.add(new SectionOrRow(contact, iconId));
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
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		SectionOrRow item = mData.get(position);
		// The tag is refreshed on every bind, which is how the click listener set in
		// onCreateViewHolder keeps up with recycling.
		viewHolder.itemView.setTag(item);

		if (item.isRow()) {
			GoGpsContact contact = item.getRow();
			String positionName = getNameForPosition(contact.getPosition());
			// A null entry in the names array falls back to the contact's stored name.
			String name = (positionName != null) ? positionName : contact.getName();
			viewHolder.setTitle(name);
			viewHolder.setNumber(contact.getNumber());
			viewHolder.setIcon(item.getIconId());
		} else {
			viewHolder.setTitle(item.getSection());
		}
	}

	private String getNameForPosition(int position) {
		String name = null;

		// Positions up to 3 index the array, so it needs at least four entries; larger positions
		// return null.
		if(position <= 3) name = mSystemPhoneNamesArray[position];

		return name;
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Reads the field directly. Headers map to HEADER_TYPE, the value onCreateViewHolder
		// checks for.
		return mData.get(position).isRow ? CONTACT_TYPE : HEADER_TYPE;
	}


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

		public void setTitle(String title) {
			titleView.setText(title);
		}

		public void setNumber(String number) {
			numberView.setText(number);
		}

		public void setIcon(int resId) {
			iconView.setImageResource(resId);
		}


		public void setListener(final ContactRowClickListener listener){
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SectionOrRow item = (SectionOrRow) itemView.getTag();
					if (item.isRow) {
						listener.onClick(item.getRow());
					}
				}
			});

		}

	}

	/**
	 * Holds either a header title or a contact with its icon resource; isRow tells which fields
	 * are set.
	 */
	public class SectionOrRow{

		private GoGpsContact contact;
		private int iconResId;
		private boolean isRow;
		private String title;

		public SectionOrRow(String section){
			title = section;
			isRow = false;
		}

		public SectionOrRow(GoGpsContact contact, int iconId){
			this.contact = contact;
			iconResId = iconId;
			isRow = true;
		}

		public GoGpsContact getRow(){return contact;}
		public int getIconId(){return iconResId;}
		public String getSection(){return title;}
		public boolean isRow(){return isRow;}

	}

	public interface ContactRowClickListener {
		void onClick(GoGpsContact contact);
	}

}
