/*
 * Chat contract for one unit: a live list of its messages, paging older ones, sending text or
 * voice, requesting a photo, and clearing the unread counter.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import io.realm.OrderedRealmCollection;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;

public interface ChatPresenter extends Presenter {
    /**
     * Returns a Realm collection ordered by server time; the implementation returns a live query
     * result.
     */
    OrderedRealmCollection<ChatMessage> onGetMessages(long unitId, String unitName);

    /**
     * Запрашивает еще порцию сообщений объекта.
     * @param unitId id объекта к которому относятся сообщения
     */
    void onLoadMore(long unitId);

    void onSend(long unitId, String unitName, String message);

    void onSendVoice(long unitId, String unitName, String recordPath);

    void onGetPhoto(long unitId, String snapshotName);

    /**
     * The implementation matches messageId against a message's serverId, or against the
     * timeOnServer of an incoming message.
     */
    void onSetSoundDuration(long unitId, long messageId, int duration);

    void resetNewMsgCounter(long unitId);
}
