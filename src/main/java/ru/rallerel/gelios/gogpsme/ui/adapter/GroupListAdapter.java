/*
 * Lists groups from a live Realm collection in a single layout, showing each group's title and
 * forwarding taps to the OnItemListItemClick given to the constructor. The group with id 0 is
 * shown under the localized default group name instead of its stored title.
 */
package ru.rallerel.gelios.gogpsme.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ExpListGroupInterface;

public class GroupListAdapter  extends RecyclerView.Adapter<GroupListAdapter.ViewHolder> {
	private OnItemListItemClick mOnClickListener = OnItemListItemClick.NULL;

	private String defaultGroupName;


	Context mContext;
	OrderedRealmCollection<? extends ExpListGroupInterface> mData;

	//Конструктор адаптера
	public GroupListAdapter(Context context, OrderedRealmCollection<? extends ExpListGroupInterface> data, OnItemListItemClick onClick) {

		mContext = context;
		mData = data;

		mOnClickListener = onClick;
		// Read once here so that binding needs no resource lookup per row.
		defaultGroupName = mContext.getString(R.string.default_group_name);
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.child_list_view, viewGroup, false);
		return new ViewHolder(v);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		final ExpListGroupInterface group = mData.get(position);

		String title = group.getTitle();
		// Id 0 marks the default group, whose stored title is replaced on screen.
		String displayedTitle = group.getId() == 0 ? defaultGroupName : title;
		viewHolder.setName(displayedTitle);

		// A new listener on each bind captures the group at this position, so a recycled view
		// reports the group it now shows.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnClickListener.onMyListItemClick(group);
			}
		});

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mData.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		private TextView nameView;
		private ImageView imageView;

		public ViewHolder(View itemView) {
			super(itemView);

			nameView = itemView.findViewById(R.id.childTextView);
			imageView = itemView.findViewById(R.id.childIconView);
		}

		public void setName(String name) {
			nameView.setText(name);
		}

	}


	public interface OnItemListItemClick {
		/**
		 * No-op implementation, used as the field's starting value.
		 */
		OnItemListItemClick NULL = new OnItemListItemClick(){
			@Override
			public void onMyListItemClick(ExpListGroupInterface group) { }
		};
		void onMyListItemClick(ExpListGroupInterface group);
	}

}
