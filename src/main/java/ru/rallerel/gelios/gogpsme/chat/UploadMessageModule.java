/*
 * Uploads chat messages that were saved locally to the server as unit commands, one batch at a
 * time. Two live Realm queries feed it: unsent messages in STATE_LOCAL, and non-stub units, whose
 * ids are mapped to the hv ids used in commands. Message insertions, a 5-second timer and a
 * start-up trigger all push into newMessagePublisher. The pipeline built in createScanner
 * throttles these triggers, lets only one batch run through the started flag, copies the pending
 * messages and sends them in order, one every 2 seconds. A successful send marks the stored
 * message STATE_SERVER with its server id and time, and onStop releases listeners, subscriptions
 * and both realms.
 */
package ru.rallerel.gelios.gogpsme.chat;

import androidx.core.util.Pair;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.mvp.model.ApiHelper;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CommandTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.utils.GoGpsUtils;
import ru.rallerel.gelios.utils.Utils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

public class UploadMessageModule {

    private static final Logger logger = LoggerFactory.getLogger(UploadMessageModule.class);
    /**
     * Single trigger stream for the scanner; the pipeline ignores the value, which is only a count
     * or a marker. A PublishSubject drops items sent before anything subscribes, so the scanner
     * must be subscribed before anything is pushed.
     */
    volatile PublishSubject<Long> newMessagePublisher = PublishSubject.create();
    /**
     * Both subscriptions start already unsubscribed, so the checks in onStop work even before init
     * has replaced them.
     */
    private Subscription networkFlowSubscription = Subscriptions.unsubscribed();
    private Subscription timerSubscription = Subscriptions.unsubscribed();
    private RealmResults<Unit> units;
    private RealmResults<ChatMessage> dataToSend;
    /**
     * Unit id to hv id, written on the Realm listener thread and read by createMsgCommand on a
     * computation thread.
     */
    private volatile HashMap<Long,String> unitsMap = new HashMap<>();
    /**
     * Batch gate: true while a batch is being sent. The scanner's filter sets it, and it is
     * cleared when a batch completes or the outer stream errors.
     */
    private volatile boolean started = false;

    OrderedRealmCollectionChangeListener<RealmResults<ChatMessage>> msgChangedListener = new OrderedRealmCollectionChangeListener<RealmResults<ChatMessage>>() {
        @Override
        public void onChange(RealmResults<ChatMessage> messages, OrderedCollectionChangeSet changeSet) {
            // Only insertions trigger an upload. Messages leave this query when they are marked
            // STATE_SERVER, and those deletions must not start another batch.
            if (changeSet.getInsertions().length>0) {
                logger.debug("UploadMessageModule new msg");
                newMessagePublisher.onNext((long)changeSet.getInsertions().length);
            }
        }
    };

    OrderedRealmCollectionChangeListener<RealmResults<Unit>> idChangedListener = new OrderedRealmCollectionChangeListener<RealmResults<Unit>>() {
        @Override
        public void onChange(RealmResults<Unit> ids, OrderedCollectionChangeSet changeSet) {
            // Changes to existing units are ignored; only added or removed units rebuild the map.
            if (changeSet.getInsertions().length>0 || changeSet.getDeletions().length>0) {
                updateUnitMap();
            }
        }
    };

    private Realm unitRlm;

    {
        // Realm instances are confined to the thread that opens them. These are opened at
        // construction, and later steps that touch them are moved to the main thread.
        unitRlm = Realm.getDefaultInstance();
    }

    private Realm chatRlm;

    {
        chatRlm = Realm.getInstance(ChatService.rlmConfig);
    }

    ApiHelper api;

    {
        api = new ApiHelper(ApiModule.getInstance(), LoginManagerImpl.getInstance());
    }

    public void onStart() {
        init();
        logger.debug("UploadMessageModule start");
    }

    private void init() {
        // The scanner is subscribed first, so the trigger from sendSavedMsg is not dropped by the
        // subject. The unit map is filled before any message can be turned into a command.
        createScanner();
        startInsertUnitListener();
        updateUnitMap();
        startInsertMsgListener();
        sendSavedMsg();
        // Pushes a 0 every 5 seconds, so messages left unsent by a failed or refused send are
        // retried without a new insertion.
        timerSubscription = Observable.interval(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        newMessagePublisher.onNext(0L);
                    }
                }).subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {

                    }
                    @Override
                    public void onError(Throwable e) {

                    }
                    @Override
                    public void onNext(Long aLong) {

                    }
                });
    }

    private void createScanner() {
        // A hot stream started by connect(), with its Subscription kept for onStop. The -1 gives
        // one trigger at start. throttleLast passes only the latest trigger in each 2-second
        // window, so a burst of insertions causes one batch.
        networkFlowSubscription = Observable.just(-1L)
                .subscribeOn(AndroidSchedulers.mainThread())
                .mergeWith(newMessagePublisher)
                .observeOn(Schedulers.computation())
                .throttleLast(2, TimeUnit.SECONDS)
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long aLong) {
                        // Passes a trigger only while no batch runs, and claims the gate. Triggers
                        // arriving during a batch are dropped; the timer brings a later one.
                        if (!started) {
                            started = true;
                            return true;
                        } else {
                            return !started;
                        }
                    }
                })
                .doOnNext(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Long, List<ChatMessage>>() {
                    @Override
                    public List<ChatMessage> call(Long aLong) {
                        // Copies all pending messages out of Realm on the main thread, where
                        // chatRlm lives. The detached list can then be used on computation
                        // threads.
                        List<ChatMessage> msgList = chatRlm.copyFromRealm(dataToSend);
                        logger.debug("UploadMessageModule msg to send:"+msgList.size());
                        return msgList;
                    }
                })
                .observeOn(Schedulers.computation())
                .concatMap(new Func1<List<ChatMessage>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(List<ChatMessage> msgList) {
                        // Zipping with an interval paces sends. With 3 messages, they are released
                        // at about 2 s, 4 s and 6 s, in timeOnServer order.
                        return Observable.zip(Observable.from(msgList), Observable.interval(2000, TimeUnit.MILLISECONDS), new Func2<ChatMessage, Long, ChatMessage>() {
                            @Override
                            public ChatMessage call(ChatMessage msg, Long aLong) {
                                return msg;
                            }
                        })
                                .concatMap(new Func1<ChatMessage, Observable<Boolean>>() {
                                    @Override
                                    public Observable<Boolean> call(ChatMessage msg) {
                                        // concatMap waits for each send to finish before starting
                                        // the next one.
                                        return createSendMsgObserver(msg);
                                    }
                                })
                                .onErrorReturn(new Func1<Throwable, Boolean>() {
                                    @Override
                                    public Boolean call(Throwable throwable) {
                                        // The first failing send ends the batch with false, so the
                                        // remaining messages stay local until a later trigger.
                                        return false;
                                    }
                                })
                                .doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        // Also runs for an empty list, since zip completes at
                                        // once, so the gate reopens.
                                        started = false;
                                    }
                                });
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Throwable throwable) {
                        // An error outside the per-batch handling also reopens the gate and ends
                        // the stream with a single false.
                        started = false;
                        return Observable.just(false);
                    }
                })
                .observeOn(Schedulers.computation())
                .publish()
                .connect();
    }

    private Observable<Boolean> createSendMsgObserver(ChatMessage msg) {
        long unitId = msg.getUnit_id();
        String commandString = createMsgCommand(msg);
        logger.debug("UploadMessageModule msg:"+commandString);
        // The result pair holds the server id and the server time. A negative id counts as a
        // refused send.
        return api.sendCommand(unitId, new CommandTemplate(unitId,commandString))
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Pair<Long, Long>, Boolean>() {
                    @Override
                    public Boolean call(Pair<Long,Long> idTime) {
                        logger.debug("UploadMessageModule save msg:" + idTime.first);
                        // Only a non-negative server id updates the stored message; otherwise it
                        // stays STATE_LOCAL and is resent in a later batch.
                        if (idTime.first>=0) {
                            chatRlm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // Finds the stored row by the detached copy's unit, server id
                                    // and state, because the copy is not a managed object.
                                    ChatMessage chatMessage = realm.where(ChatMessage.class)
                                            .equalTo("unit_id", msg.getUnit_id())
                                            .equalTo("serverId", msg.getServerId())
                                            .equalTo("deliveryState", Integer.valueOf(msg.getDeliveryState()))
                                            .findFirst();
                                    chatMessage.setServerId(idTime.first);
                                    chatMessage.setTimeOnServer(idTime.second);
                                    // The new state moves the row out of dataToSend.
                                    chatMessage.setDeliveryState(ChatMessage.STATE_SERVER);

                                }
                            });
                            return true;
                        }
                        return false;
                    }
                })
                .observeOn(Schedulers.computation())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.debug("UploadMessageModule error 1:");
                    }
                });
    }

    private String createMsgCommand(ChatMessage msg) {
        // HashMap.get gives null when the unit is not in the map.
        String hvId = unitsMap.get(msg.getUnit_id());
        // 0 - text message, 1 - voice message
        switch (msg.getMessageType()) {
            case ChatMessage.TYPE_TEXT:
                return GoGpsUtils.getTextMsgCommand(hvId, msg.getMessageText());
            case ChatMessage.TYPE_SOUND:
                return GoGpsUtils.getVoiceMsgCommand(hvId, getEncodedRecord(msg.getResourceUrl()));
        }
        // Any other message type gives an empty command.
        return "";
    }

    private static String getEncodedRecord(String uriPath) {
        File record = new File(uriPath);
        // The array is sized from the file length cast to int and filled by a single read call.
        int size = (int) record.length();
        byte [] audio = new byte [size];
        BufferedInputStream bufferedInputStream = null;

        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(record));
            bufferedInputStream.read(audio, 0, size);
            bufferedInputStream.close();
        } catch (IOException e) {
            // The wrapped error fails this send, and onErrorReturn in the scanner turns it into
            // false.
            throw new RuntimeException(e);
        } finally {
            try {
                bufferedInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Utils.byteArrayToHexString(audio);
    }

    private void startInsertUnitListener() {
        units = unitRlm.where(Unit.class)
                .equalTo("isStub",false)
                .findAll();
        units.addChangeListener(idChangedListener);
    }

    private void updateUnitMap() {
        // When the query is empty the previous entries are kept.
        if (units.size()>0) {
            unitsMap.clear();
            for (Unit u : units) {
                unitsMap.put(u.getId(),u.getHvId());
            }
        }
    }

    private void startInsertMsgListener() {
        // Live results of unsent messages. The ascending timeOnServer sort sets the send order.
        dataToSend = chatRlm.where(ChatMessage.class)
                .equalTo("deliveryState", Integer.valueOf(ChatMessage.STATE_LOCAL))
                .sort("timeOnServer",Sort.ASCENDING)
                .findAll();
        dataToSend.addChangeListener(msgChangedListener);
    }

    private void sendSavedMsg() {
        // Messages left unsent from earlier are queued at once rather than waiting for an
        // insertion or the timer.
        if (dataToSend.size()>0) {
            newMessagePublisher.onNext((long) dataToSend.size());
        }
    }

    public void onStop() {
        logger.debug("UploadMessageModule stop");
        // Listeners are removed and subscriptions ended before the realms they use are closed.
        units.removeChangeListener(idChangedListener);
        dataToSend.removeChangeListener(msgChangedListener);
        if (!networkFlowSubscription.isUnsubscribed()) {
            networkFlowSubscription.unsubscribe();
        }
        if (!timerSubscription.isUnsubscribed()) {
            timerSubscription.unsubscribe();
        }
        newMessagePublisher.onCompleted();
        chatRlm.close();
        unitRlm.close();
    }
}
