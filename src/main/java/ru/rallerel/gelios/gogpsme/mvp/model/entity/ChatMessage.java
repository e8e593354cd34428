/*
 * Realm-stored chat message tied to a unit, holding its type, delivery state, text or resource
 * URL, sound duration and device and server timestamps. Type and state are plain ints checked only
 * at compile time by the IntDef annotations, and the constructor used decides the starting
 * delivery state.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.RealmClass;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@RealmClass
public class ChatMessage extends RealmObject implements Parcelable {
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }
        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    /**
     * SOURCE retention means only lint checks these values; at runtime setMessageType accepts any
     * int and nothing validates what gets stored.
     */
    @IntDef({TYPE_TEXT, TYPE_SOUND, TYPE_PHOTO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MESSAGE_TYPE {}
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_SOUND = 1;
    public static final int TYPE_PHOTO = 2;


    /**
     * Same compile-time-only check for setDeliveryState; getDeliveryState is not annotated, so
     * callers must compare against these constants themselves.
     */
    @IntDef({STATE_LOCAL, STATE_SERVER, STATE_DEVICE, STATE_INCOMING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DELIVER_STATE {}
    public static final int STATE_LOCAL = 0;
    public static final int STATE_SERVER = 1;
    public static final int STATE_DEVICE = 2;
    public static final int STATE_INCOMING = 3;


    private int messageType = TYPE_TEXT;                        // text, photo, sound record
    private int deliveryState = STATE_LOCAL;                    // local, sent to server, delivered to device, incoming message
    private int soundDuration = 0;                              // record duration
    @Index
    private Long serverId;                                      // on server-side
    @Index
    private Long unit_id;                                       // target device
    @Index
    private Long timeOnDevise;
    @Index
    private Long timeOnServer;
    private String messageText;                                 // content
    private String resourceUrl;                                 // file record/image


    /**
     * Realm needs this public no-arg constructor; a message built through it starts as
     * STATE_INCOMING with unit_id null, unlike the other constructors, which keep STATE_LOCAL from
     * the field initializer.
     */
    public ChatMessage() {
        super();
        deliveryState = STATE_INCOMING;
    }
    public ChatMessage(Long unit_id) {
        super();
        this.unit_id = unit_id;
    }
    /**
     * Leaves messageType at TYPE_TEXT and deliveryState at STATE_LOCAL, so this builds an outgoing
     * text message for the given unit.
     */
    public ChatMessage(Long unit_id, String message) {
        super();
        this.unit_id = unit_id;
        messageText = message;
    }
    protected ChatMessage(Parcel in) {
        super();
    }

    public Long getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(Long unit_id) {
        this.unit_id = unit_id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }


    public Long getTimeOnDevise() {
        return timeOnDevise;
    }

    public void setTimeOnDevise(Long timeOnDevise) {
        this.timeOnDevise = timeOnDevise;
    }

    public Long getTimeOnServer() {
        return timeOnServer;
    }

    public void setTimeOnServer(Long timeOnServer) {
        this.timeOnServer = timeOnServer;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(@MESSAGE_TYPE int messageType) {
        this.messageType = messageType;
    }

    public int getDeliveryState() {
        return deliveryState;
    }

    public void setDeliveryState(@DELIVER_STATE int deliveryState) {
        this.deliveryState = deliveryState;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    /**
     * Reads and writes the soundDuration field under another name, so both names refer to the same
     * stored value.
     */
    public int getRecordDuration() {
        return soundDuration;
    }

    public void setRecordDuration(int recordDuration) {
        this.soundDuration = recordDuration;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
