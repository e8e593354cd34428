/*
 * Binds chat messages from a live Realm collection into incoming or outgoing bubbles that show
 * text, a photo or a voice record, along with a delivery icon and a time. getItemViewType packs
 * the delivery state and the message type into one number, and onCreateViewHolder unpacks the
 * state to pick the layout. Voice playback state (playedId, playerStatus, playerProgress) lives in
 * the adapter and is copied during binding into the one row whose key matches. Taps on the play
 * button and the photo are forwarded to the two listener interfaces with the row's message key and
 * resource path.
 */
package ru.rallerel.gelios.gogpsme.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import io.realm.OrderedRealmCollection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.utils.Utils;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    /**
     * Key of the record whose row shows the stored player state; it starts at -1 before any
     * setPlayedItem call.
     */
    private long playedId = -1L;
    private int playerProgress = 0;
    private int playerStatus = PLAYER_STATUS_STOP;

    Context mContext;
    private OnPlayerClicked mPlayerListener;
    private OnPhotoClicked mPhotoListener;

    /**
     * Read by position on each bind and count; the adapter keeps no copy, so changes here show
     * only after the adapter is notified.
     */
    OrderedRealmCollection<? extends ChatMessage> mData;

    //Конструктор адаптера
    public ChatAdapter(Context context, OnPlayerClicked onPlayerClick, OnPhotoClicked onPhotoClick, OrderedRealmCollection<? extends ChatMessage> data) {
        mContext = context;
        mData = data;
        mPlayerListener = onPlayerClick;
        mPhotoListener = onPhotoClick;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder viewHolder = null;
        // create a new view

        // The hundreds of the view type hold the delivery state; state 3 gets the incoming layout
        int subClass = (viewType/100);

        // The two conditions exclude each other, so exactly one layout is inflated and the holder
        // is never null. Every state other than incoming, local included, gets the outgoing
        // layout.
        if(subClass == ChatMessage.STATE_INCOMING){
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_chat_message_in, viewGroup, false);
            viewHolder = new ViewHolder(v);
        }
        if(subClass != ChatMessage.STATE_INCOMING){
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_chat_message_out, viewGroup, false);
            viewHolder = new ViewHolder(v);
        }

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        ChatMessage message = mData.get(position);

        String messageText = message.getMessageText();

        // The delivery state becomes the status icon's image level for every message type.
        viewHolder.setState(message.getDeliveryState());
        // Only the setter for the matching type runs; it shows its own container and hides the
        // other two.
        if(message.getMessageType() == ChatMessage.TYPE_TEXT){
            viewHolder.setText(messageText);
        }

        if(message.getMessageType() == ChatMessage.TYPE_PHOTO){
            viewHolder.setPhoto(message.getResourceUrl());
            // Kept in the holder so a tap on the photo can pass it to OnPhotoClicked.
            viewHolder.path = message.getResourceUrl();
        }

        if(message.getMessageType() == ChatMessage.TYPE_SOUND){
            // Voice rows are keyed by server id, or by server time when the id is null. This key
            // is what setPlayedItem's id is compared with and what the play button sends back.
            viewHolder.messageId = message.getServerId() != null ? message.getServerId() : message.getTimeOnServer();
            viewHolder.path = message.getResourceUrl() ;
            viewHolder.setRecords(message.getResourceUrl());
            // Only the matching row gets the stored status and progress. Every other voice row is
            // reset, so a recycled holder drops the player state it showed before.
            if(viewHolder.messageId == playedId) {
                viewHolder.setPlayedProgress(playerStatus,playerProgress);
            } else {
                viewHolder.resetPlayedProgress();
            }

            viewHolder.setRecordDuration(message.getRecordDuration());
        }

        // Local messages have no server time yet, so they show a placeholder instead of a clock.
        if(message.getDeliveryState() != ChatMessage.STATE_LOCAL) {
            viewHolder.setTime(message.getTimeOnServer());
        } else {
            viewHolder.resetTime();
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Example: delivery state 2 and message type 1 give 201, and 201 / 100 gives back 2 in
     * onCreateViewHolder. The split holds only while message types stay between 0 and 99.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mData.get(position);

        // Delivery state in the hundreds, message type in the units
        return message.getDeliveryState() * 100 + message.getMessageType();
    }

    /**
     * Non-static so its click handlers and photo loader can reach the adapter's listeners and
     * context. One holder serves all three message kinds by switching which container is visible.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View textContainerView;
        View photoContainerView;
        View recordContainerView;
        private TextView nameView;
        private TextView timeView;
        private ImageView statusView;
        private ImageView imageView;
        private ImageView playButtonView;
        private ProgressBar playProgressView;
        private TextView playDurationView;

        private Long messageId;
        private String path;

        /**
         * Player status this row was last bound with; the play button uses it to choose between
         * start and stop.
         */
        private int soundPlayerStatus;
        /**
         * Reused for every time this holder formats, in the device's default time zone.
         */
        Calendar c;

        public ViewHolder(View itemView) {
            super(itemView);
            path = "";
            messageId = null;
            soundPlayerStatus = PLAYER_STATUS_STOP;
            c = Calendar.getInstance();

            nameView = itemView.findViewById(R.id.chat_input_text_view);
            timeView = itemView.findViewById(R.id.chat_message_time_text_view);
            statusView = itemView.findViewById(R.id.chat_message_send_icon);
            imageView = itemView.findViewById(R.id.chat_photo_view);
            playButtonView = itemView.findViewById(R.id.chat_sound_play);
            playProgressView = itemView.findViewById(R.id.chat_player_progress);
            playDurationView = itemView.findViewById(R.id.chat_player_duration);

            // Same view id as nameView, so for text messages the text view itself is the container
            // that gets toggled.
            textContainerView = itemView.findViewById(R.id.chat_input_text_view);
            photoContainerView = itemView.findViewById(R.id.chat_photo_view_container);
            recordContainerView = itemView.findViewById(R.id.chat_sound_view_container);

            init();
        }

        private void init(){
            // A stopped row asks the listener to start and a playing row asks it to stop; taps
            // while loading do nothing.
            playButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (soundPlayerStatus) {
                        case PLAYER_STATUS_STOP:
                            mPlayerListener.onStart(messageId,path);
                            break;
                        case PLAYER_STATUS_PLAY:
                            mPlayerListener.onStop(messageId, path);
                            break;
                    }
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // messageId and path are whatever the last bind stored in this holder.
                        mPhotoListener.onClicked(messageId, path);
                }
            });
        }

        public void setText(String text) {
            textContainerView.setVisibility(View.VISIBLE);
            photoContainerView.setVisibility(View.GONE);
            recordContainerView.setVisibility(View.GONE);
            nameView.setText(text);
        }

        public void setPhoto(String photoPath) {
            // The error image comes from a theme attribute, or from the fixed default drawable
            // when the theme doesn't resolve that attribute.
            Integer errorRes = Utils.getAttributeDrawableRes(mContext, R.attr.dashboard_photo_user_default);
            if (errorRes == null)
                errorRes = R.drawable.dashboard_photo_user_default_pink;
            // Picasso loads asynchronously, scales the image to the chat photo dimensions and
            // center-crops it into imageView.
            Picasso.get()
                    .load(photoPath)
                    .error(errorRes)
                    .resizeDimen(R.dimen.chat_photo_width, R.dimen.chat_photo_height)
                    .centerCrop()
                    .into(imageView);

            photoContainerView.setVisibility(View.VISIBLE);
            recordContainerView.setVisibility(View.GONE);
            textContainerView.setVisibility(View.GONE);
        }

        public void setRecords(String filePath) {
            recordContainerView.setVisibility(View.VISIBLE);
            photoContainerView.setVisibility(View.GONE);
            textContainerView.setVisibility(View.GONE);
        }

        public void setState(int state){
            statusView.setImageLevel(state);
        }

        public void setTime(long seconds){
            // The input is seconds since the epoch, converted to milliseconds for Calendar. Only
            // hour and minute are shown, so the date is dropped.
            c.setTimeInMillis(seconds * 1000L);

            String time = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            timeView.setText(time);
        }

        public void resetTime() {
            timeView.setText("--:--");
        }

        /**
         * status also sets the play button's image level, so its drawable needs a level for each
         * status. While loading, the bar turns indeterminate and progress is ignored.
         */
        public void setPlayedProgress(int status, int progress) {
            soundPlayerStatus = status;
            playButtonView.setImageLevel(status);
            switch (soundPlayerStatus) {
                case ChatAdapter.PLAYER_STATUS_STOP:
                    playProgressView.setIndeterminate(false);
                    playProgressView.setProgress(0);
                    break;
                case ChatAdapter.PLAYER_STATUS_PLAY:
                    playProgressView.setIndeterminate(false);
                    playProgressView.setProgress(progress);
                    break;
                case ChatAdapter.PLAYER_STATUS_LOAD:
                    playProgressView.setIndeterminate(true);
                    break;
            }
        }

        public void resetPlayedProgress() {
            soundPlayerStatus = PLAYER_STATUS_STOP;
            playButtonView.setImageLevel(PLAYER_STATUS_STOP);
            playProgressView.setIndeterminate(false);
            playProgressView.setProgress(0);
        }

        public void setRecordDuration(int sec) {
            // Zero hides the label. Otherwise minutes wrap at 60 and hours are dropped: 125 gives
            // 02:05, and 3725 also gives 02:05.
            if(sec == 0) {
                playDurationView.setVisibility(View.GONE);
            } else {
                String time = String.format("%02d:%02d", sec / 60 % 60, sec % 60);
                playDurationView.setText(time);
                playDurationView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lets lint check that setPlayedItem receives one of the three status constants; it is kept
     * only in source.
     */
    @IntDef({PLAYER_STATUS_STOP, PLAYER_STATUS_PLAY, PLAYER_STATUS_LOAD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PLAYER_STATUS {}

    public static final int PLAYER_STATUS_STOP = 0;   // Stopped
    public static final int PLAYER_STATUS_PLAY = 1;   // Playing
    public static final int PLAYER_STATUS_LOAD = 2;   // Load

    /**
     * интерфейс для квитирования нажатий
     */
    public interface OnPlayerClicked {
        /**
         * Both methods receive the key built in onBindViewHolder and the record's resource path.
         */
        void onStart(Long messageId, String path);
        void onStop(Long messageId, String path);
    }

    public interface OnPhotoClicked {
        void onClicked(Long messageId, String path);
    }

    /**
     * Stores the state only and notifies nothing. Rows pick it up at their next bind, so the
     * caller has to refresh the old and new played rows.
     */
    public void setPlayedItem(long id, @PLAYER_STATUS int status, int progress) {
        playedId = id;//выделение играющего аудио
        playerProgress = progress;
        playerStatus = status;
    }
}
