/*
 * Binds a list of notifications to rows of a RecyclerView, each row showing a formatted time, a
 * type label and the message text. Type labels come from a string array resource, read once in the
 * constructor and indexed by the notification's numeric type. The list passed in is held directly
 * and read on each bind and count.
 */
package ru.rallerel.gelios.gogpsme.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Notification;

public class NotificationsListAdapter extends RecyclerView.Adapter<NotificationsListAdapter.ViewHolder> {
    Context mContext;
    List<Notification> mData;
    /**
     * Labels indexed by notification type, so position i labels type i.
     */
    String[] typeLabels;

    public NotificationsListAdapter(Context mContext, List<Notification> data) {
        this.mContext = mContext;
        mData = data;
        typeLabels = mContext.getResources().getStringArray(R.array.notifications_type_array);
    }

    @Override
    public NotificationsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.child_list_view_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationsListAdapter.ViewHolder holder, int position) {
        final Notification notification = mData.get(position);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        // getTime is multiplied by 1000 because SimpleDateFormat takes milliseconds, so a value of
        // 1600000000 becomes 1600000000000; the long literal makes the multiplication run in long
        // arithmetic.
        String time = sdf.format(notification.getTime() * 1000L);

        int type = notification.getType();
        // Types past the end of the array get no label: with five labels, type 2 shows
        // typeLabels[2] and type 7 hides the type view.
        if (type < typeLabels.length) {
            holder.setType(typeLabels[notification.getType()]);
        } else {
            holder.setTypeUnknown();
        }

        holder.setTime(time);
        String message = notification.getMessage();
        holder.setMessage(message);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView timeView;
        private TextView typeView;
        private TextView messageView;

        public ViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.childTextViewTitle);
            timeView = v.findViewById(R.id.childTextViewTime);
            messageView = v.findViewById(R.id.childTextViewMessage);
            typeView = v.findViewById(R.id.childTextViewType);
        }

        public void setTitle(String name) {
            titleView.setText(name);
        }

        public void setTime(String time) {
            timeView.setText(time);
        }

        public void setType(String type) {
            typeView.setText(type);
            // Visibility is reset here because a recycled holder may still have GONE from an
            // earlier unknown type.
            typeView.setVisibility(View.VISIBLE);
        }

        public void setTypeUnknown() {
            typeView.setVisibility(View.GONE);
        }

        public void setMessage(String message) {
            messageView.setText(message);
        }
    }
}
