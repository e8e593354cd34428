/*
 * Drives the chat screen for a single unit. The constructor starts the chat through the interactor
 * and opens the Realm configured by ChatService, where messages are stored. Outgoing text and
 * voice messages are only written to that Realm as local entries. The interactor handles loading,
 * while the photo command goes through the shared model. onStop stops the chat, cancels the photo
 * request, drops the view and closes the chat Realm.
 */
package ru.rallerel.gelios.gogpsme.mvp.presenter;

import android.content.Context;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.chat.ChatInteractor;
import ru.rallerel.gelios.gogpsme.chat.ChatService;
import ru.rallerel.gelios.gogpsme.mvp.model.Model;
import ru.rallerel.gelios.gogpsme.mvp.model.ModelImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CommandTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.views.ChatView;
import ru.rallerel.gelios.gogpsme.utils.GoGpsUtils;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

public class ChatPresenterImpl implements ChatPresenter{
    protected static final Logger logger = LoggerFactory.getLogger(ChatPresenterImpl.class);
    ChatInteractor mInteractor;
    protected ChatView view;
    protected Model model;
    protected Realm rlm;
    /**
     * Tracks only the photo command request, so a new onGetPhoto cancels the previous one.
     */
    protected Subscription subscription = Subscriptions.unsubscribed();

    public ChatPresenterImpl(Context context, ChatInteractor mInteractor, long unitId, String unitName, ChatView view) {
        this.view = view;
        this.mInteractor = mInteractor;
        this.mInteractor.startChat(unitId, unitName);
        // Messages live in the chat Realm, not the default one, so every message query and write
        // here goes through rlm.
        this.rlm = Realm.getInstance(ChatService.rlmConfig);
        model = ModelImpl.getInstance();
    }

    @Override
    public OrderedRealmCollection<ChatMessage> onGetMessages(final long unitId, String unitName) {
        // The results are live and stay valid only until onStop closes rlm. The unitName argument
        // is not used by this query.
        return rlm.where(ChatMessage.class)
                .equalTo("unit_id", unitId)
                .sort("timeOnServer", Sort.ASCENDING)
                .findAll();
    }

    @Override
    public void onSetSoundDuration(final long unitId, final long messageId, final int duration) {
        // Runs synchronously on rlm, so it blocks the calling thread until it commits.
        rlm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The message is looked up by serverId first. If none matches, it falls back to a
                // message in delivery state STATE_INCOMING whose timeOnServer equals the given id.
                RealmResults<ChatMessage> results = realm.where(ChatMessage.class).equalTo("unit_id", unitId).findAll();
                ChatMessage message = results.where().equalTo("serverId", messageId).findFirst();
                if (message == null) {
                    message = results.where().equalTo("deliveryState", ChatMessage.STATE_INCOMING).equalTo("timeOnServer", messageId).findFirst();
                }
                if (message != null) {
                    // Writes only when the duration differs. When neither lookup finds a message,
                    // nothing is changed.
                    if (message.getRecordDuration() != duration) {
                        message.setRecordDuration(duration);
                    }
                }
            }
        });
    }

    @Override
    public void onLoadMore(long unitId) {
        mInteractor.loadMoreMessage(unitId);
    }

    @Override
    public void onSend(final long unitId, String unitName, final String message) {
        rlm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // executeTransaction passes rlm itself as realm, so copying through rlm writes
                // within this transaction.
                ChatMessage cm = new ChatMessage(unitId, message);
                // Long.MAX_VALUE makes the unsent message sort after every server message in the
                // ascending timeOnServer order used by onGetMessages.
                cm.setTimeOnServer(Long.MAX_VALUE);
                cm.setDeliveryState(ChatMessage.STATE_LOCAL);
                cm.setMessageType(ChatMessage.TYPE_TEXT);
                cm.setMessageText(message);
                // Uses the current Unix time in seconds as a temporary id; onSetSoundDuration can
                // find the message by it.
                cm.setServerId(System.currentTimeMillis()/1000);
                rlm.copyToRealm(cm);
            }
        });
    }

    @Override
    public void onSendVoice(final long unitId, String unitName, final String recordPath) {
        rlm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Built like a text message, with the same MAX_VALUE time, local state and
                // seconds-based serverId, but with no text.
                ChatMessage cm = new ChatMessage(unitId);
                cm.setTimeOnServer(Long.MAX_VALUE);
                cm.setDeliveryState(ChatMessage.STATE_LOCAL);
                // TYPE_SOUND marks a voice message. Its resourceUrl holds the local recording path
                // instead of text.
                cm.setMessageType(ChatMessage.TYPE_SOUND);
                cm.setResourceUrl(recordPath);
                cm.setServerId(System.currentTimeMillis()/1000);
                rlm.copyToRealm(cm);
            }
        });
    }

    @Override
    public void onGetPhoto(final long unitId, String snapshotName) {
        // Turns the snapshot name into the command text that the unit executes to take a photo.
        String text = GoGpsUtils.getTakePhotoCommand(snapshotName);
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        view.showProgress(true);
        // Both subscribeOn and observeOn use the main thread. The view is told the command is
        // queued only on completion; an error just hides the progress.
        subscription = model.sendGoCommand(unitId, new CommandTemplate(unitId, text))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
                view.showCommandInQuery();
                view.showProgress(false);
            }

            @Override
            public void onError(Throwable e) {
                view.showProgress(false);
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        });
    }

    @Override
    public void resetNewMsgCounter(final long unitId) {
        // Unit rows live in the default Realm, not the chat Realm. This short-lived instance is
        // opened and then closed right after the write.
        Realm mRealm = Realm.getDefaultInstance();
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Unit unit = realm.where(Unit.class).equalTo("id", unitId).findFirst();
                // An unknown unit id leaves the data unchanged. Otherwise the unread count is
                // reset to 0 and the last chat time is set to the current Unix seconds.
                if (unit != null) {
                    unit.setNewMsgCounter(0);
                    unit.setLastChatTimestamp(System.currentTimeMillis()/1000);
                }
            }
        });
        mRealm.close();
    }

    @Override
    public void onStop() {
        mInteractor.stopChat();
        if (!subscription .isUnsubscribed()) {
            subscription.unsubscribe();
        }
        this.view = null;
        // After this, collections returned by onGetMessages are no longer valid.
        rlm.close();
    }
}
