/*
 * Shows groups from a Realm ordered collection as clickable rows and keeps a multi-selection of
 * them. Each row click flips the group's membership in two sets, one of ids and one of titles, and
 * then reports the group id and its new state to the listener given to the constructor. The sets
 * live as long as the adapter and are returned directly, so callers see later changes.
 */
package ru.rallerel.gelios.gogpsme.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;

import java.util.Set;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ExpListGroupInterface;

public class ZoneGroupAdapter extends RecyclerView.Adapter<ZoneGroupAdapter.ViewHolder>
        implements SelectedAdapter {

    Context mContext;
    OrderedRealmCollection<? extends ExpListGroupInterface> mData;

    /**
     * No-op default, replaced by the constructor's listener.
     */
    private SelectedAdapter.OnUnitClicked mOnClickListener = SelectedAdapter.OnUnitClicked.NULL;
    private String defaultGroupName;

    private Set<Long> mIds = new ArraySet<>();
    private Set<String> mNames = new ArraySet<>();

    @Override
    public Set<Long> getSelectedIds() {
        return mIds;
    }

    @Override
    public Set<String> getSelectedNames() {
        return mNames;
    }

    public ZoneGroupAdapter(Context context, OrderedRealmCollection<? extends ExpListGroupInterface> data, SelectedAdapter.OnUnitClicked listener) {
        mContext = context;
        mData = data;
        mOnClickListener = listener;

        defaultGroupName = mContext.getString(R.string.default_group_name);
    }

    @Override
    public ViewHolder onCreateViewHolder (ViewGroup parent , int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_list_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder (ViewHolder holder , final int position){
        final ExpListGroupInterface item = mData.get(position);
        String name = item.getTitle();
        // Group id 0 is shown under the default group name, though the selection sets still record
        // its real title.
        holder.setName(item.getId() == 0 ? defaultGroupName : name);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click selects an unselected group and deselects a selected one, so clicking id
                // 5 twice adds 5 and then removes it.
                boolean isChecked = !getSelectedIds().contains(item.getId());
                if (!isChecked) {
                    mIds.remove(item.getId());
                    // Titles are removed by value, so two selected groups with the same title
                    // share one entry in mNames.
                    mNames.remove(item.getTitle());
                } else {
                    mIds.add(item.getId());
                    mNames.add(item.getTitle());

                }
                // The listener runs after both sets are updated, so it can read the new selection.
                mOnClickListener.onUnitSelected(item.getId(), isChecked);
            }
        });
    }

    @Override
    public int getItemCount () {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView imageView;

        public ViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.childTextView);
            imageView = v.findViewById(R.id.childIconView);
        }

        public void setName(String name) {
            nameView.setText(name);
        }
    }

    @Override // not implemented
    public void setFilter(String text) {
    }
}
