/*
 * Lists geozones from a Realm ordered collection, each row showing the zone title and a separate
 * indicator icon. Row clicks and icon clicks are passed to this file's own OnUnitClicked as select
 * and delete requests for the zone id. Click handlers are set once per holder and read the id
 * stored on the holder at bind time.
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
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;

public class ZonesAdapter extends RecyclerView.Adapter<ZonesAdapter.ViewHolder>
        implements SelectedAdapter {

    Context mContext;
    OrderedRealmCollection<Geozone> mData;

    /**
     * No-op default, replaced by the constructor's listener.
     */
    private OnUnitClicked mOnClickListener = new OnUnitClicked() {
        @Override
        public void onUnitSelected(long id) {

        }

        @Override
        public void onUnitDeleted(long id) {

        }
    };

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

    public ZonesAdapter(Context context, OrderedRealmCollection<Geozone> data, OnUnitClicked listener) {
        mContext = context;
        mData = data;
        mOnClickListener = listener;
    }

    @Override
    public ZonesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_list_view_geozones, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ZonesAdapter.ViewHolder holder, final int position) {
        final Geozone item = mData.get(position);
        String name = item.getTitle();

        // Stored on the holder so that its click handlers, created once in the constructor, report
        // the zone now bound; a recycled holder picks up the new id here.
        holder.zoneId = item.getId();
        holder.setName(name);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Not static, so the handlers can reach the adapter's mOnClickListener at click time and use
     * whatever listener is current.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView imageView;
        public long zoneId;

        public ViewHolder(View v) {
            super(v);

            nameView = v.findViewById(R.id.childTextView);
            imageView = v.findViewById(R.id.childIndicatorView);

            // The indicator icon asks for deletion, while a click elsewhere on the row asks for
            // selection.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onUnitDeleted(zoneId);
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onUnitSelected(zoneId);
                }
            });

        }

        public void setName(String name) {
            nameView.setText(name);
        }
    }

    /**
     * Separate from SelectedAdapter.OnUnitClicked: it takes only an id and adds a delete callback.
     */
    public interface OnUnitClicked {
        void onUnitSelected(long id);

        void onUnitDeleted(long id);
    }

    @Override // not implemented
    public void setFilter(String text) {
    }
}
