/*
 * Loads chat history and new messages for each unit in unitsMap from the server into the chat
 * Realm, and keeps the per-unit time edges that drive those requests. onStart opens the
 * main-thread Realm and calls loadPrevious, which prunes old data, seeds the edges from stored
 * commands, queues units with few messages for backward scans through loadMore, and then starts
 * loadNew, which polls every 5 seconds for the window since each unit's last fetch. Both paths
 * fetch commands and unit files for a window, convert them to ChatMessage objects and save them
 * through SaveMsgHandlerTransformer on the main thread. lastCmdUpdatedTime holds the forward edge,
 * firstUpdatedTime the backward edge, and unitUpdatePublisher carries unit ids into the history
 * scan.
 */
package ru.rallerel.gelios.gogpsme.chat;

import android.util.Pair;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoUnitFile;
import ru.rallerel.gelios.gogpsme.mvp.model.ApiHelper;
import ru.rallerel.gelios.gogpsme.mvp.model.LoginManagerImpl;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CmdHistory;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

public class LoadIncomingMessageModule extends BaseMessageModule {

    private final static Logger logger = LoggerFactory.getLogger(LoadIncomingMessageModule.class);

    /**
     * Seven days in seconds (604800); no single server request spans more than this, and each
     * history step goes back by this much.
     */
    private final long updateMaxChunkInterval = 7 * 24 * 3600;
    /**
     * 28 days in seconds; clean deletes messages and commands older than now minus this.
     */
    private final long maxHistoryInterval = 28 * 24 * 3600;
    /**
     * 168 days in seconds; a backward history scan does not start or continue past now minus this.
     */
    private final long maxUpdateInterval = 168 * 24 * 3600;

    /**
     * Used two ways: file requests are shifted this many seconds earlier, and a unit counts as
     * having enough messages once it holds more than this many.
     */
    private final int serverBugOffset = 20;

    /**
     * Polling period of loadNew in seconds, also the look-back for a unit first seen in loadNew
     * with no stored commands.
     */
    private int updateServerInterval = 5;

    private Subscription unitProviderNewSubscription;
    private Subscription unitProviderOldSubscription;

    /**
     * Unit ids pushed here are merged into the history stream built in loadPrevious, and each one
     * starts a loadMore scan.
     */
    volatile PublishSubject<Long> unitUpdatePublisher = PublishSubject.create();

    /**
     * Gate that lets only one loadNew scan run at a time; it is cleared when a tick is admitted
     * and set again when that scan completes or fails.
     */
    private volatile boolean scanReady = true;

    boolean unitProviderObservableError = false;

    /**
     * Per unit id, the earliest time in epoch seconds that history has been loaded back to; each
     * successful history step moves it back one chunk.
     */
    private Map<Long, Long> firstUpdatedTime = new ConcurrentHashMap<>();
    /**
     * Per unit id, the end of the last successfully saved forward window; the next poll starts
     * from here.
     */
    private Map<Long, Long> lastCmdUpdatedTime = new ConcurrentHashMap<>();

    private ApiHelper api;

    /**
     * Realm used on the main thread, opened in onStart and closed in onStop;
     * SaveMsgHandlerTransformer and loadMoreIfNeed read it.
     */
    protected Realm rlm;

    public LoadIncomingMessageModule(){
        super();
        // Both subscriptions start as already unsubscribed so onStop can test them even if loadNew
        // has not been started yet.
        unitProviderNewSubscription = Subscriptions.unsubscribed();
        unitProviderOldSubscription = Subscriptions.unsubscribed();
        api = new ApiHelper(ApiModule.getInstance(), LoginManagerImpl.getInstance());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Realm must be open before the streams start, since their saves run on the main
        // thread through this field.
        rlm = Realm.getInstance(ChatService.rlmConfig);
        loadPrevious();
    }

    /**
     * Emits the ids picked at startup, then calls loadNew once they have all been emitted, so
     * polling starts only after cleanup and seeding. Ids from unitUpdatePublisher are merged in,
     * negative ids are dropped, and concatMap runs loadMore for one unit at a time; onErrorReturn
     * turns a failed unit into 0 so one failure does not end the stream for later ids.
     */
    private void loadPrevious(){
//history scan
        unitProviderOldSubscription = Observable.just(-1L)
                .observeOn(Schedulers.computation())
                .map(l -> {
                    // This step runs on a computation thread, so it opens and closes its own Realm
                    // instead of using the field.
                    Realm rlm = Realm.getInstance(ChatService.rlmConfig);
                    LoadIncomingMessageModule.this.clean(rlm);
                    LoadIncomingMessageModule.this.init(rlm);
                    // init has just put every unit of unitsMap into lastCmdUpdatedTime; units with
                    // 20 or fewer stored messages are picked for a history scan.
                    List<Long> needMoreId = new ArrayList<>();
                    for (Map.Entry<Long,Long> element : lastCmdUpdatedTime.entrySet())
                    {
                        if(!checkMessageCount(rlm, element.getKey()))
                            needMoreId.add(element.getKey());
                    }
                    rlm.close();
                    return needMoreId;
                })
                .concatMap(idList->Observable.from(idList).doOnCompleted(()->{LoadIncomingMessageModule.this.loadNew();}))
                .mergeWith(unitUpdatePublisher)
                .filter(i -> i>=0)
                .onBackpressureBuffer()
                .doOnNext(id ->{
                    logger.debug("messageScannerLog history id:"+id);
                })
                .concatMap(id ->
                        loadMore(id).onErrorReturn(err->0)
                )
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                    }
                });

    }

    /**
     * Deletes ChatMessage rows by timeOnServer and CmdHistory rows by timeCreate when older than
     * now minus 28 days, then prunes the voice folder.
     */
    private void clean(final Realm realm){
        realm.executeTransaction(rlm1 -> {
            // Example: with now = 3,000,000 the cutoff is 3,000,000 - 2,419,200 = 580,800, so rows
            // stamped before 580,800 are deleted.
            long time = System.currentTimeMillis()/1000 - maxHistoryInterval;
            RealmResults<ChatMessage> removeAll = rlm1.where(ChatMessage.class).lessThan("timeOnServer", time).findAll();
            removeAll.deleteAllFromRealm();
            RealmResults<CmdHistory> removeCmdAll = rlm1.where(CmdHistory.class).lessThan("timeCreate", time).findAll();
            removeCmdAll.deleteAllFromRealm();
        });
        //clean  voice file
        List<String> listFile = getVoiceFileList();
        // Only files whose full path equals the resourceUrl of a sound message with a non-incoming
        // delivery state are kept; every other file in the voice folder is deleted.
        RealmResults<ChatMessage> messageList = realm.where(ChatMessage.class).notEqualTo("deliveryState", ChatMessage.STATE_INCOMING).equalTo("messageType", ChatMessage.TYPE_SOUND).findAll();
        for (ChatMessage msg: messageList){
            listFile.remove(msg.getResourceUrl());
        }
        removeVoiceFiles(listFile);
    }

    /**
     * Paths are built as folder plus "/" plus name so they can be matched against resourceUrl
     * values; any exception is logged and the paths gathered so far are returned, so a missing
     * folder gives an empty list.
     */
    private List<String> getVoiceFileList(){
        List<String> voiceFiles = new ArrayList<>();
        try {
            StringBuilder builderLocalPath = new StringBuilder(MainPrefs.INSTANCE.getAppDir());
            builderLocalPath.append("/.go_gps/voice");
            String fileDir = builderLocalPath.toString();
            File file = new File(fileDir);
            String prefix = fileDir+"/";
            if(file.exists()) {
                File files[] = file.listFiles();
                for (int k = 0; k < files.length; k++) {
                    String name = prefix+files[k].getName();
                    voiceFiles.add(name);
                }
            }
        }catch (Exception er){
            logger.debug("getOldVoiceName:"+er.getMessage());
        }
        return voiceFiles;
    }

    private void removeVoiceFiles(List<String> listFileNeedRemove){
        try {
            // An exception ends the loop and leaves the remaining files; the result of each delete
            // is ignored.
            for(String file:listFileNeedRemove)
                new File(file).delete();
        }catch(Exception err){
            logger.debug("removeOldVoiceName:"+err.getMessage());
        }
    }

    /**
     * Seeds both edges for each unit in unitsMap from the newest and oldest stored command
     * timeSend; a unit with no commands gets now for both, so polling starts at now and history
     * scanning goes back from now.
     */
    private void init(final Realm realm){
        long curTime = System.currentTimeMillis()/1000;
        Set<Long> unitIdSet =  unitsMap.keySet();
        for(long id:unitIdSet) {
            long timeLast = getLastTimeCommand(realm, id);
            Long timeFirst = getFirstTimeCommand(realm, id);
            if(timeLast==0) {
                lastCmdUpdatedTime.put(id, curTime);
                firstUpdatedTime.put(id, curTime);
            }else {
                lastCmdUpdatedTime.put(id, timeLast);
                firstUpdatedTime.put(id, timeFirst);
            }
        }
    }

    /**
     * Ticks every 5 seconds, the first after 5 seconds. Ticks arriving while a scan still runs are
     * rejected by the scanReady gate, so a slow scan delays later scans instead of stacking them.
     */
    private void loadNew() {
        unitProviderNewSubscription = Observable.interval(updateServerInterval, updateServerInterval, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .filter(l -> {
                    if (scanReady) {
                        scanReady = false;
                        return true;
                    } else {
                        return false;
                    }
                })
                .onBackpressureLatest()
                .observeOn(Schedulers.computation())
                .map(x -> System.currentTimeMillis() / 1000)
                .flatMap(now -> {
                    // Copying the key set keeps this pass fixed even if units are added to
                    // unitsMap meanwhile.
                    List<Long> unitIdSet = new ArrayList<>(unitsMap.keySet());

                    List<Observable<Boolean>> list = new ArrayList<>(unitIdSet.size());

                    for (long id : unitIdSet) {
                        // Units present at init already have an edge; null means the unit was
                        // added to unitsMap later and is seeded here from the database.
                        Long timeFrom = lastCmdUpdatedTime.get(id);
                        if (timeFrom == null) {//Первая загрузка после запуска приложения
                            // The rlm field belongs to the main thread, so this thread opens its own.
                            Realm rlm = Realm.getInstance(ChatService.rlmConfig);
                            long timeTo = LoadIncomingMessageModule.this.getLastTimeCommand(rlm, id);
                            Long timeFirst = LoadIncomingMessageModule.this.getFirstTimeCommand(rlm, id);
                            rlm.close();
                            if (timeTo == 0) {//загрузка из GoGPS
                                // No stored commands: start 5 s before now. Example: now=1000
                                // gives the window 995..1000.
                                timeTo = now - updateServerInterval;
                                lastCmdUpdatedTime.put(id, timeTo);
                                firstUpdatedTime.put(id, timeTo);
                            } else {
                                lastCmdUpdatedTime.put(id, timeTo);
                                firstUpdatedTime.put(id, timeFirst);
                            }
                            timeFrom = timeTo;
                            // A newly seen unit is also queued for a backward history scan.
                            unitUpdatePublisher.onNext(id);
                        }
                        // The window runs from the unit's forward edge to now; example: edge 1000
                        // and now 1005 request 1000..1005.
                        Observable<Boolean> updateObserver = LoadIncomingMessageModule.this.getLoadNewDataObserver(id, timeFrom, now);
                        list.add(updateObserver);
                    }
                    // concatDelayError fetches the units one after another and holds any error
                    // until all have been tried; both the error path and completion reopen the
                    // gate so the next tick can start a scan.
                    return Observable.concatDelayError(list).onErrorResumeNext(err -> {
                        logger.error(err.getMessage());
                        scanReady = true;
                        return Observable.just(false);
                    }).doOnCompleted(() -> scanReady = true);
                })
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }
                });

    }

    /**
     * Fetches commands and files for one unit and window and pairs them with zip; if either side
     * fails, nothing is saved and lastCmdUpdatedTime stays put, so the next poll asks again from
     * the same start with a wider window.
     */
    private Observable<Boolean> getLoadNewDataObserver(final Long id, final Long fromTime, final Long toTime){
        Observable<List<CmdHistory>> cmdObservable
                = getLoadDataFullIntervalObserver(id, fromTime, toTime)
                .doOnError(err->{logger.debug("messageScannerLog new unexpected end 1.1"+err.getMessage());});

        Observable<List<DtoUnitFile>> fileObservable
                = getLoadFilesFullIntervalObserver(id, fromTime, toTime)
                .doOnError(err->{logger.debug("messageScannerLog new unexpected end 2.1"+err.getMessage());});

        return Observable.zip(cmdObservable, fileObservable, (commands, files)->{logger.debug("messageScannerLog  FILE TOTAL id:"+ String.valueOf(id)+" nf_size:"+files.size());return new Pair<>(commands,files);})
                .map(messages->{
                    // Commands become messages through OutMsgHandlerTransformer and files through
                    // IncomingMsgHandlerTransformer; the raw commands stay in the pair so they are
                    // stored as well.
                    List<ChatMessage> msgList = OutMsgHandlerTransformer.convert(messages.first);
                    List<ChatMessage> fileList = IncomingMsgHandlerTransformer.convert(id, messages.second);
                    msgList.addAll(fileList);
                    return new Pair<>(messages.first, msgList);
                })
                .compose(new SaveMsgHandlerTransformer())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(saved -> {
                    // Moving the edge only after the save means the next poll begins exactly where
                    // this saved window ended.
                    lastCmdUpdatedTime.put(id, toTime);
                })
                .observeOn(Schedulers.computation())
                .doOnError(err->{logger.debug("messageScannerLog new error:"+err.getMessage());})
                .map(all->true);
    }

    /**
     * Splits a window longer than 7 days into whole 7-day chunks plus any remainder and joins the
     * results; a window of 7 days or less is one request. Example: 0 to 1,500,000 gives splitCount
     * 2 and requests 0..604800, 604800..1209600 and 1209600..1500000.
     */
    private Observable<List<CmdHistory>> getLoadDataFullIntervalObserver(final Long id, final Long timeFrom, final Long timeTo){
        return Observable.just(timeFrom).observeOn(Schedulers.computation())
                .concatMap(time->{
                    long from = time;
                    if(from+updateMaxChunkInterval< timeTo){
                        int splitCount = (int) ((timeTo-from)/updateMaxChunkInterval);
                        // The empty list is the first item, so reduce adds every chunk into this
                        // fresh list; concatWith requests each chunk only after the previous one
                        // completes, and any failure fails the whole result.
                        Observable<List<CmdHistory>> listObservable = Observable.just(new ArrayList<>());
                        for(int i=0; i < splitCount; i++) {
                            listObservable=listObservable.concatWith(LoadIncomingMessageModule.this.getLoadDataPartIntervalObserver(id, from, from+updateMaxChunkInterval));
                            from = from+updateMaxChunkInterval;
                        }

                        if(from!=timeTo)
                            listObservable=listObservable.concatWith(LoadIncomingMessageModule.this.getLoadDataPartIntervalObserver(id, from, timeTo));

                        return listObservable.reduce((f, s)->{
                            f.addAll(s);
                            return f;
                        });
                    }
                    else {
                        return LoadIncomingMessageModule.this.getLoadDataPartIntervalObserver(id, time, timeTo);
                    }
                });
    }

    private Observable<List<CmdHistory>> getLoadDataPartIntervalObserver(final Long id, final Long timeFrom, final Long timeTo){
        return api.getCmdHistory(id, timeFrom, timeTo);
    }

    /**
     * Same chunking as for commands, but concatDelayError still requests every chunk after one
     * fails and reports the error at the end; here reduce accumulates into the first chunk's own
     * list.
     */
    private Observable<List<DtoUnitFile>> getLoadFilesFullIntervalObserver(final Long id, final Long timeFrom, final Long timeTo){
        return Observable.just(timeFrom).observeOn(Schedulers.computation())
                .flatMap(time->{
                    long from = time;
                    if(from+updateMaxChunkInterval< timeTo){
                        int splitCount = (int) ((timeTo-from)/updateMaxChunkInterval);
                        List<Observable<List<DtoUnitFile>>> listObservable = new ArrayList<>(splitCount+1);
                        for(int i=0; i < splitCount; i++) {
                            listObservable.add(LoadIncomingMessageModule.this.getLoadFilesPartIntervalObserver(id, from, from+updateMaxChunkInterval));
                            from = from+updateMaxChunkInterval;
                        }

                        if(from!=timeTo)
                            listObservable.add(LoadIncomingMessageModule.this.getLoadFilesPartIntervalObserver(id, from, timeTo));

                        return Observable.concatDelayError(listObservable)
                                .reduce((f, s)->{
                                    f.addAll(s);
                                    return f;
                                })
                                .doOnNext(list->logger.debug("messageScannerLog  FILE 1 id:"+ String.valueOf(id)+" nf_size:"+list.size()));
                    }
                    else {
                        return LoadIncomingMessageModule.this.getLoadFilesPartIntervalObserver(id, time, timeTo).doOnNext(list->logger.debug("messageScannerLog  FILE 1 id:"+ String.valueOf(id)+" nf_size:"+list.size()));
                    }
                });
    }

    private Observable<List<DtoUnitFile>> getLoadFilesPartIntervalObserver(final Long id, final Long timeFrom, final Long timeTo){
        // Both ends are shifted 20 seconds earlier; example: window 1000..2000 requests files for
        // 980..1980.
        return api.getUnitFiles(id, timeFrom-serverBugOffset, timeTo-serverBugOffset);
    }


    /**
     * Queues a history scan for each tracked unit with 20 or fewer stored messages; it reads the
     * rlm field, so it must be called on the main thread after onStart.
     */
    void loadMoreIfNeed(){
        for (Map.Entry<Long,Long> element : lastCmdUpdatedTime.entrySet())
        {
            if(!checkMessageCount(rlm, element.getKey()))
                unitUpdatePublisher.onNext(element.getKey());
        }
    }

    /**
     * True only when the unit has more than 20 messages stored, so exactly 20 still counts as
     * needing more.
     */
    private boolean checkMessageCount(final Realm realm, long unit_id){
        return realm.where(ChatMessage.class).equalTo("unit_id", unit_id).count()>serverBugOffset;
    }

    /**
     * Walks history backwards one 7-day chunk at a time from the unit's firstUpdatedTime until
     * more than 20 messages have been saved in this scan or the edge passes now minus 168 days;
     * returns 0 at once when the edge is already past that limit.
     */
    private Observable<Integer> loadMore(final Long id){
        long timeInit = firstUpdatedTime.get(id);
        long timeMax = System.currentTimeMillis()/1000-maxUpdateInterval;

        if(timeMax>timeInit)
        {
            logger.debug("messageScannerLog history SKIP 1 id:"+id);
                return Observable.just(0);
        }

        return Observable.just(timeInit)
                .concatMap(x->{
            // repeat resubscribes this step, and each time the window is rebuilt from the current
            // firstUpdatedTime rather than the emitted value. Example: edge T gives T-604800..T,
            // then T-1209600..T-604800.
            long timeTo = firstUpdatedTime.get(id);
            long timeFrom = timeTo-updateMaxChunkInterval;
            logger.debug("messageScannerLog history STOP SCAN id:"+String.valueOf(id));
                    return getLoadMoreDataObserver(id, timeFrom, timeTo);
                })
                .repeat()
                .scan((count1,count2)->{
                    // scan turns per-step counts into a running total; example: steps saving 8, 0
                    // and 15 emit 8, 8 and 23, and takeUntil ends the scan after 23 since it
                    // exceeds 20.
                    logger.debug("messageScannerLog history START SCAN id:"+String.valueOf(id)+" count:"+count1+count2);
                    return count1+count2;})
                .takeUntil(count->{
                    // The age check bounds the scan, so one starting near now ends after about 24
                    // steps even if few messages are found.
                    long curtime = System.currentTimeMillis()/1000;
                    long maxTime = curtime - maxUpdateInterval;
                    return count>serverBugOffset||maxTime>firstUpdatedTime.get(id);
                })
                .doOnNext(count->logger.debug("messageScannerLog history NEXT SCAN id:"+String.valueOf(id)+" count:"+count));
    }

    /**
     * Loads one history chunk; each request side is retried twice, giving up to three attempts. On
     * success the edge moves back to timeFrom on the main thread and the result is the number of
     * messages built from commands and files, which is 0 for an empty chunk.
     */
    private Observable<Integer> getLoadMoreDataObserver(final Long id, final Long timeFrom, Long timeTo){
        Observable<List<CmdHistory>> cmdObservable = getLoadDataFullIntervalObserver(id, timeFrom, timeTo).retry(2);
        Observable<List<DtoUnitFile>> fileObservable = getLoadFilesFullIntervalObserver(id, timeFrom, timeTo).retry(2);

        return Observable.zip(cmdObservable, fileObservable, (commands, files)->{
            logger.debug("messageScannerLog history ZIP id:"+String.valueOf(id));
            return new Pair<>(commands, files);})
                .map(messages->{
                    logger.debug("messageScannerLog history TRANSFORM id:"+String.valueOf(id));
                    List<ChatMessage> msgList = OutMsgHandlerTransformer.convert(messages.first);
                    List<ChatMessage> fileList = IncomingMsgHandlerTransformer.convert(id, messages.second);
                    msgList.addAll(fileList);
                    return new Pair<>(messages.first, msgList);})
                .compose(new SaveMsgHandlerTransformer())
                .doOnError(err->{logger.debug("messageScannerLog history error:"+err.getMessage());})
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(saved -> {
                    logger.debug("messageScannerLog history TIME id:"+String.valueOf(id)+" new_time:"+String.valueOf(timeFrom));
                    // This write happens before the step's completion reaches repeat in loadMore,
                    // so the next step reads the moved edge.
                    firstUpdatedTime.put(id, timeFrom);
                })
                .observeOn(Schedulers.computation())
                .doOnError(err->{logger.debug("messageScannerLog history :er2:");})
                .map(all->all.second.size());

    }

    /**
     * Newest timeSend among stored commands of the unit, or 0 when the unit has none; callers
     * treat 0 as a signal to seed from the current time.
     */
    private Long getLastTimeCommand(final Realm realm, Long id){
        long timeSend = 0;
        RealmResults<CmdHistory> realmResults = realm.where(CmdHistory.class).equalTo("idUnit", id).findAll();
        if(realmResults.size()==0)
            return 0L;
        Number resnum =  realmResults.where().max("timeSend");
        if(resnum!=null)
            timeSend = resnum.longValue();
        return timeSend;
    }

    /**
     * Oldest timeSend among stored commands of the unit, or 0 when the unit has none.
     */
    private Long getFirstTimeCommand(final Realm realm, Long id){
        long timeSend = 0;
        RealmResults<CmdHistory> realmResults = realm.where(CmdHistory.class).equalTo("idUnit", id).findAll();
        if(realmResults.size()==0)
            return 0L;
        Number resnum =  realmResults.where().min("timeSend");
        if(resnum!=null)
            timeSend = resnum.longValue();
        return timeSend;
    }

    /**
     * Stops polling and history scans, completes unitUpdatePublisher, and closes the main-thread
     * Realm after both subscriptions are ended.
     */
    @Override
    public void onStop() {
        super.onStop();
        logger.debug("!!!loadCmdRequest!!! service stop");
        if(!unitProviderNewSubscription.isUnsubscribed())
            unitProviderNewSubscription.unsubscribe();
        if(!unitProviderOldSubscription.isUnsubscribed())
            unitProviderOldSubscription.unsubscribe();
        unitUpdatePublisher.onCompleted();
        rlm.close();
    }

    /**
     * Removes an already stored copy of msg so the following copyToRealm does not duplicate it,
     * carrying its record duration over. Incoming messages are matched by unit_id and
     * timeOnServer, others by serverId. It deletes rows, so it must run inside a write
     * transaction, as in SaveMsgHandlerTransformer.
     */
    private static ChatMessage merge(final Realm realm, final ChatMessage msg){
        ChatMessage oldMsgOnServer = null;
        ChatMessage oldMsgOnClient = null;

        if(msg.getDeliveryState()==ChatMessage.STATE_INCOMING) {
            oldMsgOnClient = realm.where(ChatMessage.class).equalTo("unit_id", msg.getUnit_id()).equalTo("timeOnServer", msg.getTimeOnServer()).findFirst();
        }else {
            oldMsgOnServer = realm.where(ChatMessage.class).equalTo("serverId", msg.getServerId()).findFirst();
        }
        if(oldMsgOnServer != null){
            msg.setRecordDuration(oldMsgOnServer.getRecordDuration());
            oldMsgOnServer.deleteFromRealm();
        }
        if(oldMsgOnClient != null){
            msg.setRecordDuration(oldMsgOnClient.getRecordDuration());
            oldMsgOnClient.deleteFromRealm();
        }
        return msg;
    }

    /**
     * Writes each fetched pair to the chat Realm on the main thread, since it uses the rlm field,
     * then refreshes the unit's unread counter in the default Realm; the pair passes on unchanged
     * to the computation scheduler.
     */
    class SaveMsgHandlerTransformer implements  Observable.Transformer<Pair<List<CmdHistory>, List<ChatMessage>>, Pair<List<CmdHistory>,List<ChatMessage>>> {

        @Override
        public Observable<Pair<List<CmdHistory>, List<ChatMessage>>> call(Observable<Pair<List<CmdHistory>, List<ChatMessage>>> observable) {

            return observable.observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(pair -> {
                        List<CmdHistory> cmdHistoryList = pair.first;
                        List<ChatMessage> chatMessagesList = pair.second;
                        // Empty results skip both transactions.
                        if(chatMessagesList.size()>0||cmdHistoryList.size()>0) {
                            LoadIncomingMessageModule.this.rlm.executeTransaction(rlm1 -> {
                                // Commands are inserted or updated by primary key, so a window
                                // fetched twice does not duplicate them; messages go through merge
                                // for the same reason.
                                rlm1.copyToRealmOrUpdate(cmdHistoryList);
                                for (ChatMessage message : chatMessagesList) {
                                    rlm1.copyToRealm(merge(rlm1, message));
                                }
                            });
                            if(chatMessagesList.size()>0) {
                                // The counter is refreshed only for the first message's unit; both
                                // callers build each list from a single unit's window.
                                long id = chatMessagesList.get(0).getUnit_id();
                                Realm rlm = Realm.getDefaultInstance();
                                rlm.executeTransaction(rlm1 -> {
                                    Unit unit = rlm1.where(Unit.class).equalTo("id", id).findFirst();
                                    if(unit!=null) {
                                        long time = unit.getLastChatTimestamp();
                                        // Unread count is the number of incoming messages of the
                                        // unit with timeOnServer at or after the unit's
                                        // lastChatTimestamp, counted in the chat Realm while
                                        // writing the default Realm.
                                        int unreadMessageCount =
                                                (int) LoadIncomingMessageModule.this.rlm.where(ChatMessage.class).equalTo("unit_id", id).equalTo("deliveryState", ChatMessage.STATE_INCOMING).greaterThanOrEqualTo("timeOnServer", time).count();
                                        unit.setNewMsgCounter(unreadMessageCount);
                                    }
                                });
                                rlm.close();
                            }
                        }
                    }
                    ).observeOn(Schedulers.computation());
        }
    }
}
