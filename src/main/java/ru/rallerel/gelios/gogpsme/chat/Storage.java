/*
 * Keeps a local Realm copy of command history and chat messages in sync with the server for every
 * non-stub unit. onStart clears the chat tables and then runs an update cycle right away and again
 * on each 5-second tick, but a tick is let through only when no cycle is running. Each cycle reads
 * the unit ids and, per unit, the last loaded time for commands and for files. It then asks the
 * server for the gap up to now, or for 24 weeks of history when nothing is loaded yet, and writes
 * the results through rlm. The per-unit time maps move forward only when a unit's whole load
 * completes, and onStop tears the chains down and closes rlm.
 */
package ru.rallerel.gelios.gogpsme.chat;

import android.util.Pair;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoUnitFile;
import ru.rallerel.gelios.gogpsme.mvp.model.ApiHelper;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CmdHistory;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

public class Storage {

    private static final Logger logger = LoggerFactory.getLogger(Storage.class);
    /**
     * One week in seconds (604800). Every time value in this class is a Unix time in seconds, and
     * this is the largest span sent in a single server request.
     */
    private final long updateMaxChunkInterval = 60 * 60 * 24 * 7;
    protected Realm rlm;
    /**
     * 24 weeks in seconds (14515200). Divided by the week chunk it gives the 24 chunks loaded for
     * a unit that has no data yet.
     */
    private final long maxUpdateInterval = 60 * 60 * 24 * 7 * 24;
    /**
     * Tick period in seconds for the update timer.
     */
    private int updateServerInterval = 5;
    private Subscription scanServerSubscription = Subscriptions.unsubscribed();
    /**
     * Carries timer ticks into the update chain. It is volatile because it is read from
     * computation threads.
     */
    private volatile PublishSubject<Long> unitUpdatePublisher = PublishSubject.create();
    private Subscription unitTimerSubscription = Subscriptions.unsubscribed();
    private Subscription unitProviderSubscription = Subscriptions.unsubscribed();
    /**
     * Read and written from computation threads and from the end of each cycle, hence volatile.
     */
    private volatile boolean updateIdle = true;
    boolean unitProviderObservableError = false;
    /**
     * Per unit id, the start of the oldest history chunk that completed, written by both the
     * command and the file loads.
     */
    private HashMap<Long, Long> firstUpdatedTime = new HashMap<>();
    /**
     * Per unit id, the server time up to which commands are loaded. 0 means nothing is loaded and
     * triggers the 24-week history load.
     */
    private HashMap<Long, Long> lastCmdUpdatedTime = new HashMap<>();
    /**
     * Per unit id, the same for files.
     */
    private HashMap<Long, Long> lastFileUpdatedTime = new HashMap<>();
    private ApiHelper api = new ApiHelper(ApiModule.getInstance(), LoginManagerImpl.getInstance());

    public void onStart() {
        // rlm is later used only after observeOn(mainThread), because a Realm instance works only
        // on the thread that opened it. So onStart must run on the main thread.
        rlm = Realm.getInstance(ChatService.rlmConfig);
        // Empties both chat tables on every start, so the first cycle finds no local data and
        // reloads history from the server.
        rlm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                rlm.delete(ChatMessage.class);
                rlm.delete(CmdHistory.class);
            }
        });
        // Emits its first tick after 5 seconds and then every 5 seconds. publish().connect()
        // starts it at once, and the returned subscription is kept for onStop.
        unitTimerSubscription = Observable.interval(updateServerInterval, TimeUnit.SECONDS).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnNext(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        unitUpdatePublisher.onNext(aLong);
                    }
                }).publish().connect();
        // just(1L) starts a cycle immediately instead of waiting for the first timer tick.
        unitProviderSubscription = Observable.just(1L).subscribeOn(Schedulers.computation()).
                observeOn(Schedulers.computation()).mergeWith(unitUpdatePublisher).filter(new Func1<Long, Boolean>() {
            @Override
            public Boolean call(Long aLong) {
                // Lets a tick through only when no cycle is running. updateIdle is set back to
                // true only by the onErrorResumeNext or doOnCompleted that end a cycle, so ticks that
                // arrive during a cycle are dropped.
                if (updateIdle == true) {
                    updateIdle = false;
                    return true;
                } else {
                    return false;
                }
            }
        }).observeOn(Schedulers.computation()).map(new Func1<Long, Long>() {
            @Override
            public Long call(Long aLong) {
                // Replaces the tick value with the current time in seconds, which becomes timeTo,
                // the upper bound of every request in this cycle.
                return System.currentTimeMillis() / 1000;
            }
        }).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<Long, Observable<Pair<List<Long>, Long>>>() {
            @Override
            public Observable<Pair<List<Long>, Long>> call(Long aLong) {
                // Runs on the main thread because updateTimeMaps reads rlm.
                List<Long> unitIds = getUnitIds();
                updateTimeMaps(unitIds);
                return Observable.just(new Pair<List<Long>, Long>(unitIds, aLong));
            }
        }).observeOn(Schedulers.computation()).flatMap(new Func1<Pair<List<Long>, Long>, Observable<?>>() {
            @Override
            public Observable<?> call(Pair<List<Long>, Long> longListPair) {
                List<Long> unitIds = longListPair.first;
                final Long timeTo = longListPair.second;
                // One load per unit. concatDelayError below runs them one unit after another and
                // holds back any error until every unit has been tried.
                List<Observable<List<ChatMessage>>> cmdObservables = new ArrayList<>(unitIds.size());
                for (final Long id : unitIds) {
                    // OutMsgHandlerTransformer turns the CmdHistory lists into ChatMessage lists,
                    // which SaveMsgHandlerTransformer then stores.
                    cmdObservables.add(getLoadDataObserver(id, timeTo).compose(new OutMsgHandlerTransformer()).compose(new SaveMsgHandlerTransformer()));
                }
                List<Observable<List<ChatMessage>>> fileObservables = new ArrayList<>(unitIds.size());
                for (final Long id : unitIds) {
                    fileObservables.add(getLoadFileDataObserver(id, timeTo)
                            .map(new Func1<List<DtoUnitFile>, Pair<Long, List<DtoUnitFile>>>() {
                                @Override
                                public Pair<Long, List<DtoUnitFile>> call(List<DtoUnitFile> dtoUnitFiles) {
                                    // Pairs the file list with its unit id, so the next
                                    // transformer gets the id along with the files.
                                    return new Pair<Long, List<DtoUnitFile>>(id, dtoUnitFiles);
                                }
                            }).compose(new IncomingMsgHandlerTransformer()).compose(new SaveMsgHandlerTransformer()));
                }
                // mergeDelayError runs the command chain and the file chain at the same time. Both
                // are mapped to true only to give them one element type.
                return Observable.mergeDelayError(Observable.concatDelayError(cmdObservables)
                                .map(new Func1<Object, Object>() {
                                    @Override
                                    public Object call(Object o) {
                                        return true;
                                    }
                                }),
                        Observable.concatDelayError(fileObservables).map(new Func1<Object, Object>() {
                            @Override
                            public Object call(Object o) {
                                return true;
                            }
                        }))
                        .onErrorResumeNext(new Func1<Throwable, Observable<? extends List<CmdHistory>>>() {
                            @Override
                            public Observable<? extends List<CmdHistory>> call(Throwable throwable) {
                                logger.error(throwable.getMessage());
                                // Ends a failed cycle as a normal one with an empty list and frees
                                // the idle flag, so the next tick can start a new cycle.
                                updateIdle = true;
                                return Observable.just(new ArrayList<CmdHistory>());
                            }
                        })
                        .doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                updateIdle = true;
                            }
                        });
            }
        }).onBackpressureLatest().publish().connect();
    }

    private List<Long> getUnitIds() {
        // Units are read from the default Realm, not from rlm. The ids are copied into a plain
        // list before close because RealmResults cannot be read after its Realm is closed.
        Realm rlm = Realm.getDefaultInstance();
        RealmResults<Unit> units = rlm.where(Unit.class).equalTo("isStub", false).findAll();
        List<Long> unitIds = new ArrayList<>(units.size());
        for (Unit unit : units) {
            unitIds.add(unit.getId());
        }
        rlm.close();
        return unitIds;
    }

    /**
     * Gives every unit id an entry in both maps, which getLoadDataObserver and
     * getLoadFileDataObserver unbox without a null check. A stored non-zero time is kept, so loads
     * stay incremental. A missing or 0 entry is re-read from the newest local row, and stays 0
     * when the unit has none.
     */
    private void updateTimeMaps(List<Long> unitIds) {
        for (Long unitId : unitIds) {
            Long lastCmdUpdate = lastCmdUpdatedTime.get(unitId);
            if (lastCmdUpdate == null || lastCmdUpdate == 0) {
                lastCmdUpdate = getLastTimeCommand(rlm, unitId);
            }
            lastCmdUpdatedTime.put(unitId, lastCmdUpdate);
            Long lastFileUpdate = lastFileUpdatedTime.get(unitId);
            if (lastFileUpdate == null || lastFileUpdate == 0) {
                lastFileUpdate = getLastTimeFile(rlm, unitId);
            }
            lastFileUpdatedTime.put(unitId, lastFileUpdate);
        }
    }

    private Observable<List<CmdHistory>> getLoadDataObserver(final Long id, final Long timeTo) {
        Long timeFrom = lastCmdUpdatedTime.get(id);
        // The unboxing comparison expects the entry that updateTimeMaps put for this id.
        boolean noUpdates = timeFrom == 0;
        if (noUpdates)
            timeFrom = timeTo - updateMaxChunkInterval;
        Observable<List<CmdHistory>> load;
        if (noUpdates) {
            logger.debug("!!!loadCmdRequest!!! load cmd With history id:" + id);
            List<Observable<List<CmdHistory>>> chunkLoads = new ArrayList<Observable<List<CmdHistory>>>(24);
            // Runs 24 times, newest chunk first. For example, i=0 requests [timeTo-604800, timeTo]
            // and i=23 requests [timeTo-14515200, timeTo-13910400].
            for (int i = 0; i < maxUpdateInterval / updateMaxChunkInterval; i++) {
                final int chunk = i;
                Observable<List<CmdHistory>> chunkLoad = getLoadDataFullIntervalObserver(id, timeTo - (i + 1) * updateMaxChunkInterval, timeTo - i * updateMaxChunkInterval)
                        .observeOn(AndroidSchedulers.mainThread()).doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                // Records the start of the chunk just finished, so after chunk 3
                                // it is timeTo-2419200.
                                firstUpdatedTime.put(id, timeTo - (chunk + 1) * updateMaxChunkInterval);
                            }
                        }).doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                logger.debug("!!!loadCmdRequest!!! cmd :er2:");
                            }
                        });
                chunkLoads.add(chunkLoad);
            }
            // A failed chunk does not stop the older ones. The error is raised after the last
            // chunk, so the doOnCompleted below does not run. lastCmdUpdatedTime stays 0,
            // and the next cycle retries the full history.
            load = Observable.concatDelayError(chunkLoads)
                    .observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<List<CmdHistory>>() {
                        @Override
                        public void call(final List<CmdHistory> cmdHistories) {
                            // The command rows are stored as they are. The ChatMessage form
                            // produced downstream is saved separately by
                            // SaveMsgHandlerTransformer.
                            rlm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.copyToRealmOrUpdate(cmdHistories);
                                }
                            });
                        }
                    });

        } else {
            logger.debug("!!!loadCmdRequest!!! load cmd no history id:" + id);
            // Incremental load from the last loaded time to now. For example, with a stored
            // 1000000 and timeTo 1000005, it sends one request for [1000000, 1000005].
            load = getLoadDataFullIntervalObserver(id, timeFrom, timeTo).observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<List<CmdHistory>>() {
                        @Override
                        public void call(final List<CmdHistory> cmdHistories) {
                            rlm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.copyToRealmOrUpdate(cmdHistories);
                                }
                            });
                        }
                    });
        }
        return load.doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                logger.debug("!!!loadCmdRequest!!! cmd :er2:");
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(new Action0() {
            @Override
            public void call() {
                // Only a load that completes without an error moves the window forward, so after a
                // failure the same range is asked for again on the next cycle.
                lastCmdUpdatedTime.put(id, timeTo);
            }
        }).observeOn(Schedulers.computation());
    }

    private Observable<List<DtoUnitFile>> getLoadFileDataObserver(final Long id, final Long timeTo) {
        Long timeFrom = lastFileUpdatedTime.get(id);
        boolean noUpdates = timeFrom == 0;
        if (noUpdates)
            timeFrom = timeTo - updateMaxChunkInterval;
        Observable<List<DtoUnitFile>> load;
        if (noUpdates) {
            logger.debug("!!!loadCmdRequest!!! load file With history id:" + id);
            List<Observable<List<DtoUnitFile>>> chunkLoads = new ArrayList<Observable<List<DtoUnitFile>>>(24);
            for (int i = 0; i < maxUpdateInterval / updateMaxChunkInterval; i++) {
                final int chunk = i;
                // Same 24 weekly chunks as for commands. Because of concatDelayError, a failed
                // chunk keeps the final doOnCompleted from running, so lastFileUpdatedTime stays 0
                // and the full history is retried.
                Observable<List<DtoUnitFile>> chunkLoad = getLoadFilesFullIntervalObserver(id, timeTo - (i + 1) * updateMaxChunkInterval, timeTo - i * updateMaxChunkInterval).
                        observeOn(AndroidSchedulers.mainThread()).doOnCompleted(new Action0() {
                            @Override
                            public void call() {
                                firstUpdatedTime.put(id, timeTo - (chunk + 1) * updateMaxChunkInterval);
                            }
                        });
                chunkLoads.add(chunkLoad);
            }
            load = Observable.concatDelayError(chunkLoads);

        } else {
            logger.debug("!!!loadCmdRequest!!! load file no history id:" + id);
            // File lists are not written here. The caller pairs them with the unit id and saves
            // them as ChatMessage rows.
            load = getLoadFilesFullIntervalObserver(id, timeFrom, timeTo);
        }
        return load.doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                logger.debug("!!!loadCmdRequest!!! file :er3:");
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(new Action0() {
            @Override
            public void call() {
                // Moves the file window forward, on the main thread like the command window.
                lastFileUpdatedTime.put(id, timeTo);
            }
        }).observeOn(Schedulers.computation());
    }

    /**
     * Splits [timeFrom, timeTo] into week-long requests and joins the answers into one list.
     */
    private Observable<List<CmdHistory>> getLoadDataFullIntervalObserver(final Long id, Long timeFrom, final Long timeTo) {
        return
                Observable.just(timeFrom).observeOn(Schedulers.computation()).flatMap(new Func1<Long, Observable<List<CmdHistory>>>() {
                    @Override
                    public Observable<List<CmdHistory>> call(Long startTime) {
                        if (startTime + updateMaxChunkInterval < timeTo) {

                            // Example: for startTime 0 and timeTo 1500000, the count is 2, giving
                            // [0, 604800] and [604800, 1209600]. The remainder [1209600, 1500000]
                            // is added below because startTime stops short of timeTo.
                            int requestCount = (int) ((timeTo - startTime) / updateMaxChunkInterval);
                            List<Observable<List<CmdHistory>>> requests = new ArrayList<Observable<List<CmdHistory>>>(requestCount + 1);
                            for (int i = 0; i < requestCount; i++) {
                                requests.add(getLoadDataPartIntervalObserver(id, startTime, startTime + updateMaxChunkInterval));
                                startTime += updateMaxChunkInterval;
                            }
                            if (startTime != timeTo)
                                requests.add(getLoadDataPartIntervalObserver(id, startTime, timeTo));
                            // reduce appends each later part into the first part's list, so one
                            // combined list is emitted per interval.
                            return Observable.concatDelayError(requests).reduce(new Func2<List<CmdHistory>, List<CmdHistory>, List<CmdHistory>>() {
                                @Override
                                public List<CmdHistory> call(List<CmdHistory> cmdHistories, List<CmdHistory> cmdHistories2) {
                                    cmdHistories.addAll(cmdHistories2);
                                    return cmdHistories;
                                }
                            });
                        }
                        return getLoadDataPartIntervalObserver(id, startTime, timeTo);
                    }
                });
    }

    private Observable<List<CmdHistory>> getLoadDataPartIntervalObserver(final Long id, final Long timeFrom, final Long timeTo) {
        logger.debug("!!!loadCmdRequest!!!: request cmd id:" + id + " from:" + timeFrom + " to:" + timeTo);
        return api.getCmdHistory(id, timeFrom, timeTo);
    }

    /**
     * Same splitting and joining as getLoadDataFullIntervalObserver, applied to file requests.
     */
    private Observable<List<DtoUnitFile>> getLoadFilesFullIntervalObserver(final Long id, Long timeFrom, final Long timeTo) {
        return
                Observable.just(timeFrom).observeOn(Schedulers.computation()).flatMap(new Func1<Long, Observable<List<DtoUnitFile>>>() {
                    @Override
                    public Observable<List<DtoUnitFile>> call(Long startTime) {
                        if (startTime + updateMaxChunkInterval < timeTo) {

                            int requestCount = (int) ((timeTo - startTime) / updateMaxChunkInterval);
                            List<Observable<List<DtoUnitFile>>> requests = new ArrayList<Observable<List<DtoUnitFile>>>(requestCount + 1);
                            for (int i = 0; i < requestCount; i++) {
                                requests.add(getLoadFilesPartIntervalObserver(id, startTime, startTime + updateMaxChunkInterval));
                                startTime += updateMaxChunkInterval;
                            }
                            if (startTime != timeTo)
                                requests.add(getLoadFilesPartIntervalObserver(id, startTime, timeTo));
                            return Observable.concatDelayError(requests).reduce(new Func2<List<DtoUnitFile>, List<DtoUnitFile>, List<DtoUnitFile>>() {
                                @Override
                                public List<DtoUnitFile> call(List<DtoUnitFile> files, List<DtoUnitFile> files2) {
                                    files.addAll(files2);
                                    return files;
                                }
                            });
                        }
                        return getLoadFilesPartIntervalObserver(id, startTime, timeTo);
                    }
                });
    }

    private Observable<List<DtoUnitFile>> getLoadFilesPartIntervalObserver(final Long id, final Long timeFrom, final Long timeTo) {
        logger.debug("!!!loadCmdRequest!!!: request files id:" + id + " from:" + timeFrom + " to:" + timeTo);
        return api.getUnitFiles(id, timeFrom, timeTo);
    }

    /**
     * Returns the newest timeSend among the unit's command rows in the given Realm, or 0 when the
     * unit has no rows.
     */
    private Long getLastTimeCommand(Realm rlm, Long unitId) {
        RealmResults<CmdHistory> cmdHistories = rlm.where(CmdHistory.class).equalTo("idUnit", unitId).findAll();
        if (cmdHistories.size() == 0)
            return 0L;
        Number timeUpdated = cmdHistories.where().max("timeSend");

        return timeUpdated != null ? timeUpdated.longValue() : 0;
    }

    /**
     * Returns the newest timeOnServer among the unit's messages, not counting messages in
     * STATE_INCOMING. It gives 0 when the unit has no messages or all of them are incoming.
     */
    private Long getLastTimeFile(Realm rlm, Long unitId) {
        RealmResults<ChatMessage> chatMessages = rlm.where(ChatMessage.class).equalTo("unit_id", unitId).findAll();
        if (chatMessages.size() == 0)
            return 0L;
        Number timeUpdated = chatMessages.where().notEqualTo("deliveryState",ChatMessage.STATE_INCOMING).max("timeOnServer");

        return timeUpdated != null ? timeUpdated.longValue() : 0;
    }

    /**
     * Writes each non-empty batch of messages into rlm on the main thread, replacing any stored
     * copy, then moves the stream back to computation.
     */
    class SaveMsgHandlerTransformer implements Observable.Transformer<List<ChatMessage>, List<ChatMessage>> {
        @Override
        public Observable<List<ChatMessage>> call(Observable<List<ChatMessage>> listObservable) {
            return listObservable.observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<List<ChatMessage>>() {
                @Override
                public void call(final List<ChatMessage> chatMessages) {
                    if (chatMessages.size() > 0)
                        rlm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                for (ChatMessage chatMessage : chatMessages) {
                                    ChatMessage exMessage = null;
                                    // Incoming messages are matched by unit and server time, all
                                    // others by serverId.
                                    if (chatMessage.getDeliveryState()==ChatMessage.STATE_INCOMING)
                                        exMessage = realm.where(ChatMessage.class).equalTo("unit_id",chatMessage.getUnit_id())
                                                .equalTo("timeOnServer",chatMessage.getTimeOnServer()).findFirst();
                                    else
                                        exMessage = realm.where(ChatMessage.class).equalTo("serverId", chatMessage.getServerId()).findFirst();
                                    if (exMessage != null) {
                                        // Carries the stored recordDuration over to the new copy
                                        // before the old row is deleted, so a refresh from the
                                        // server does not lose that value.
                                        chatMessage.setRecordDuration(exMessage.getRecordDuration());
                                        exMessage.deleteFromRealm();
                                    }
                                    realm.copyToRealm(chatMessage);
                                }
                            }
                        });
                }
            }).observeOn(Schedulers.computation());

        }
    }

    /**
     * Cancels the chains before rlm is closed, since their steps write through rlm.
     */
    public void onStop() {
        logger.debug("!!!loadCmdRequest!!! service stop");
        if (!scanServerSubscription.isUnsubscribed())
            scanServerSubscription.unsubscribe();
        if (!unitTimerSubscription.isUnsubscribed())
            unitTimerSubscription.unsubscribe();
        if (!unitProviderSubscription.isUnsubscribed())
            unitProviderSubscription.unsubscribe();
        // Completes the tick publisher, so the update chain gets no further ticks from it.
        unitUpdatePublisher.onCompleted();
        rlm.close();
    }


}
