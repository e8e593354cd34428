/*
 * Runs as a started Service. onCreate registers a receiver for load and end broadcasts, starts the
 * incoming and upload message modules, and then polls every 3 seconds. Each poll compares all Cmd
 * ids in the default Realm with CmdHistory entries in the chDb Realm. On a poll that finds matches
 * with a timeSend above 0, those commands and any Cmd older than a day are deleted and a toast
 * appears. onDestroy undoes each of these steps.
 */
package ru.rallerel.gelios.gogpsme.chat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.BaseChatModule;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Cmd;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CmdHistory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class ChatService extends Service {
    public final static String ACTION_LOAD_MORE = "load";
    public final static String ACTION_LOAD_END = "end";
    public final static String KEY_ID = "id";
    public final static String KEY_HW_ID = "hwid";
    public final static String KEY_FROM = "from";
    public final static String KEY_TO = "to";
    private static final Logger logger = LoggerFactory.getLogger(ChatService.class);
    /**
     * The cutoff is computed from currentTimeMillis / 1000, so this value and Cmd.timeCreate are
     * both in seconds, and one day gives 86,400.
     */
    private static final int NOTIFY_CMD_EXECUTED_TIMEOUT = 24 * 60 * 60; // one day in seconds
    /**
     * A schema change deletes the chDb database instead of migrating it, and BaseChatModule sets
     * which model classes it holds.
     */
    public static final RealmConfiguration rlmConfig = new RealmConfiguration.Builder()
            .deleteRealmIfMigrationNeeded()
            .name("chDb")
            .modules(new BaseChatModule())
            .build();
    long mId;
    long mFrom;
    long mTo;
    Handler mHandler;
    Realm rlmChat;
    Realm rlmMain;
    HashMap<Long, String> ids = new HashMap<>();
    LoadIncomingMessageModule loadIncomingMessageModule = null;
    UploadMessageModule uploadMessageModule = null;
    /**
     * Starts as an already unsubscribed subscription, so the isUnsubscribed checks need no null
     * test.
     */
    Subscription commandScanSubscription = Subscriptions.unsubscribed();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_LOAD_MORE:
                    onHandleLoad(intent);
                    break;
                case ACTION_LOAD_END:
                    onHandleEnd(intent);
                    break;
            }
        }
    };


    public ChatService() {
        super();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so it is bound to that thread's
        // Looper and showMessage's posts run there.
        mHandler = new Handler();
        logger.debug("ChatService: start");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOAD_MORE);
        filter.addAction(ACTION_LOAD_END);
        // The flags overload, called here with RECEIVER_NOT_EXPORTED, exists only from API 26, and
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiModelHelper.registerReceiver(this, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        if (loadIncomingMessageModule != null) loadIncomingMessageModule.onStop();
        if (uploadMessageModule != null) uploadMessageModule.onStop();
        loadIncomingMessageModule = new LoadIncomingMessageModule();
        uploadMessageModule = new UploadMessageModule();
        loadIncomingMessageModule.onStart();
        uploadMessageModule.onStart();
        startScanNewCommand();
    }

    @Override
    public void onDestroy() {
        stopScanNewCommand();
        // Must pair with the registration in onCreate, because unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        if (loadIncomingMessageModule != null) loadIncomingMessageModule.onStop();
        if (uploadMessageModule != null) uploadMessageModule.onStop();
        logger.debug("ChatService: stop");
        super.onDestroy();
    }

    private void showMessage(final int resId) {
        showMessage(getString(resId));
    }

    private void showMessage(final String text) {
        // Posting through mHandler lets a caller on any thread show the toast on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startScanNewCommand() {
        // Both Realms are opened here on the main thread, and observeOn keeps every query in the
        // pipeline on that same thread, as Realm instances require.
        rlmChat = Realm.getInstance(rlmConfig);
        rlmMain = Realm.getDefaultInstance();
        if (!commandScanSubscription.isUnsubscribed()) commandScanSubscription.unsubscribe();
        // Ticks every 3 seconds, and onBackpressureLatest keeps only the newest tick if the main
        // thread falls behind.
        commandScanSubscription = Observable.interval(3, TimeUnit.SECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Long, Long[]>() {
                    @Override
                    public Long[] call(Long timer) {
                        // Collects the id of every pending Cmd into an array, which is the form
                        // Realm's in() takes.
                        RealmResults<Cmd> cmds = rlmMain.where(Cmd.class).findAll();
                        List<Long> ids = new ArrayList<>(cmds.size());
                        for (Cmd c : cmds) ids.add(c.getId());
                        Long[] a = new Long[ids.size()];
                        ids.toArray(a);
                        return a;
                    }
                })
                .filter(new Func1<Long[], Boolean>() {
                    // Skips the history query on ticks where there are no pending commands.
                    @Override
                    public Boolean call(Long[] a) {
                        return a.length > 0;
                    }
                })
                .map(new Func1<Long[], Long[]>() {
                    @Override
                    public Long[] call(Long[] a) {
                        // Matches the pending ids against chat history entries whose timeSend is
                        // above 0.
                        RealmResults<CmdHistory> res = rlmChat.where(CmdHistory.class)
                                .in("id", a)
                                .greaterThan("timeSend", 0)
                                .findAll();
                        if (res.size() > 0) {
                            List<Long> ids = new ArrayList<>(res.size());
                            for (CmdHistory c : res) ids.add(c.getId());
                            final Long[] resultIds = new Long[ids.size()];
                            ids.toArray(resultIds);
                            // Sets the cutoff one day back: with now at 1,700,000,000 s, lastTime
                            // is 1,699,913,600, so a Cmd created at 1,699,900,000 is deleted along
                            // with the matched ones.
                            final long lastTime = (System.currentTimeMillis() / 1000) - NOTIFY_CMD_EXECUTED_TIMEOUT;
                            rlmMain.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // Deletes the matched commands and any command older than the
                                    // cutoff. Because this sits inside the size check, old
                                    // commands are cleared only on ticks where at least one match
                                    // exists.
                                    realm.where(Cmd.class)
                                            .in("id", resultIds)
                                            .or()
                                            .lessThan("timeCreate", lastTime)
                                            .findAll()
                                            .deleteAllFromRealm();
                                }
                            });
                            // One matched id shows the single-command layout, and two or more show
                            // the layout for several commands.
                            if (ids.size() == 1) showCommandInQuery(false);
                            else showCommandInQuery(true);

                        }
                        // The emitted value is always empty and the observer ignores it, because
                        // the work happens as a side effect inside this map.
                        return new Long[0];
                    }
                })
                .subscribe(new Observer<Long[]>() {
                    @Override
                    public void onCompleted() {
                    }

                    // An error ends the Rx stream, so after any exception in the maps, polling
                    // stops until startScanNewCommand runs again.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Long[] a) {
                    }
                });
    }

    private void stopScanNewCommand() {
        if (!commandScanSubscription.isUnsubscribed()) commandScanSubscription.unsubscribe();
        // The subscription is cut first so no later tick queries these Realms after they close,
        // and each close matches a getInstance in startScanNewCommand.
        rlmChat.close();
        rlmMain.close();
    }

    protected void onHandleLoad(Intent intent) {
        // mId falls back to -1 when the broadcast carries no id.
        mId = intent.getLongExtra(KEY_ID, -1);
        // The request is passed on to loadIncomingMessageModule whenever that module exists.
        if (loadIncomingMessageModule != null) loadIncomingMessageModule.loadMoreIfNeed();
    }

    protected void onHandleEnd(Intent intent) {
    }

    public void showCommandInQuery(boolean commandsOrCommand) {

        LayoutInflater inflater = (LayoutInflater) getBaseContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v;

        if (commandsOrCommand)                                                                  // В очереди команды
            v = inflater.inflate(R.layout.commands_on_device, null);                 // Layout для команд (несколько)
        else                                                                                    // В очереди команда
            v = inflater.inflate(R.layout.command_on_device, null);                  // Layout для команды
        // Builds a Toast with a custom view from setView, placed at the top centre and 40 pixels
        // down.
        Toast toast = new Toast(this);
        toast.setView(v);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 40);
        toast.show();
    }
}
