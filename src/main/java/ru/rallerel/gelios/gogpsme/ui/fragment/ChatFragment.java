/*
 * Shows the chat with one unit, identified by a numeric id and a hardware id string. It lists that
 * unit's messages from a Realm collection the presenter supplies, and it sends text, voice and
 * photo requests through the presenter. onCreateView reads the arguments, wires the views, builds
 * the presenter and the recorder, and starts PlayerService. onResume registers the "stat"
 * receiver, builds a fresh adapter and attaches a change listener; onPause undoes both and cancels
 * any pending recording start. Voice playback is requested with local "start" and "stop"
 * broadcasts, and its status comes back on "stat".
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tbruyelle.rxpermissions.RxPermissions;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollection;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.MainApp;
import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.chat.ChatInteractorImpl;
import ru.rallerel.gelios.gogpsme.chat.PlayerService;
import ru.rallerel.gelios.gogpsme.chat.SoundRecorder;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.gogpsme.mvp.presenter.ChatPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.ChatPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.ChatView;
import ru.rallerel.gelios.gogpsme.ui.adapter.ChatAdapter;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class ChatFragment extends BaseFragment<ChatPresenter> implements ChatView {

    private Logger logger  = LoggerFactory.getLogger(ChatFragment.class);

    /**
     * Argument keys that getNewInstance writes and onCreateView reads back.
     */
    public static final String UNIT_ID_KEY = "id";
    public static final String UNIT_HWID_KEY = "hwid";


    RecyclerView messagesView;
    EditText editText;
    View sendMessageButton;
    View recordMessageButton;
    TextView recordingProgressText;
    View recordingProgress;

    /**
     * Rebinds the whole list on any change, but scrolls to the newest item only when rows were
     * inserted, so edits and deletions leave the scroll position where it is.
     */
    private final OrderedRealmCollectionChangeListener<OrderedRealmCollection<ChatMessage>> dataChangedListener = new OrderedRealmCollectionChangeListener<OrderedRealmCollection<ChatMessage>>() {
        @Override
        public void onChange(OrderedRealmCollection<ChatMessage> messages, OrderedCollectionChangeSet changeSet) {
            adapter.notifyDataSetChanged();
            if (changeSet.getInsertionRanges().length > 0 || changeSet.getInsertions().length > 0) {
                layoutManager.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    };

    /**
     * The collection the change listener is attached to, kept so the listener can later be removed
     * from that same instance.
     */
    private OrderedRealmCollection<ChatMessage> data;
    /**
     * Stays -1 until onCreateView copies the unit id from the arguments.
     */
    private long mId = -1;
    private String mHwId = "";
    ChatAdapter adapter;
    LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager ;
    SoundRecorder soundRecorder;

    /**
     * Starts out already unsubscribed so the isUnsubscribed checks in startRec, stopRec and
     * onPause work before the first press, with no null checks.
     */
    Subscription recordSubscription = Subscriptions.unsubscribed();

    public ChatFragment() { }

    /**
     * The arguments bundle outlives recreation of the fragment, so the unit ids survive where
     * constructor fields would not.
     */
    public static ChatFragment getNewInstance(long id, String hwid) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putLong( UNIT_ID_KEY, id );
        args.putString( UNIT_HWID_KEY, hwid );
        fragment.setArguments( args );
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        // Without this call, onCreateOptionsMenu is never called and the photo action does not
        // appear.
        setHasOptionsMenu(true);

        // Expects arguments set by getNewInstance; a fragment created without them has no bundle
        // to read here.
        this.mId = getArguments().getLong( UNIT_ID_KEY);
        this.mHwId = getArguments().getString( UNIT_HWID_KEY);

        // findViews must run before init, because init uses the view fields it fills.
        findViews( rootView );
        init();

        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        ChatInteractorImpl interactor = ChatInteractorImpl.getInstance();
        setPresenter( new ChatPresenterImpl( getContext(), interactor, this.mId, this.mHwId, this));

        // recordListener is a field initialised with the instance, so it already exists when the
        // recorder is built here.
        soundRecorder = new SoundRecorder(getContext(), recordListener);

        startPlayerService();
        return rootView;
    }

    private void findViews(View v) {
        messagesView = (RecyclerView)v.findViewById( R.id.recycler_view );
        editText = (EditText)v.findViewById(R.id.input_text_view);
        sendMessageButton = v.findViewById( R.id.send_message );
        recordMessageButton = v.findViewById( R.id.record_message );
        recordingProgressText = (TextView)v.findViewById( R.id.chat_record_remains_time_view );
        recordingProgress = v.findViewById( R.id.chat_recording_progress );
    }

    private void init() {
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation( RecyclerView.VERTICAL );
        messagesView.setLayoutManager( layoutManager);

        editText.addTextChangedListener( messageTextListener );
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard whenever the input field loses focus.
                if (!hasFocus) MainApp.hideKeyboard(getContext(), v);
            }
        });

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The send button is visible only while the field holds text. Clearing the field
                // afterwards makes the TextWatcher swap the record button back in.
                sendText(editText.getText().toString());
                editText.setText( "" );
            }
        });
        // Returning true consumes ACTION_DOWN, so this view also receives the matching ACTION_UP
        // that stops the recording.
        recordMessageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRec();
                    break;
                    case MotionEvent.ACTION_UP:
                        stopRec();
                    break;
                }
                return true;
            }
        });
    }
    /**
     * Keeps exactly one of the send and record buttons visible: send while the field has text,
     * record while it is empty.
     */
    TextWatcher messageTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                recordMessageButton.setVisibility(View.GONE);
                sendMessageButton.setVisibility(View.VISIBLE);
            } else {
                recordMessageButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Press handler. It asks for the microphone permission, then waits two seconds before the
     * recorder is started.
     */
    private void startRec() {
        logger.debug("RECCCC: start");
        // Drops a start still pending from an earlier press, so only one delayed start can be live
        // at a time.
        if (!recordSubscription.isUnsubscribed()) {
            recordSubscription.unsubscribe();
        }
        // recording starts only if the button is still held after the delay
        recordSubscription = RxPermissions.getInstance( getActivity() )
                .request( Manifest.permission.RECORD_AUDIO)
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isGranted) {
                        // Throwing here turns a denial into onError, which is empty, so nothing is
                        // recorded and no message is shown.
                        if( !isGranted ) {
                            logger.debug("RECCCC: no permissions");
                            throw new RuntimeException( "no permissions" );
                        }
                    }
                })
                .observeOn(Schedulers.computation())
                .delay( 2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    // Runs when the delayed stream completes. Once it has completed, the
                    // subscription counts as unsubscribed, which tells stopRec that recording
                    // really began.
                    @Override
                    public void onCompleted() {
                        logger.debug("RECCCC: still pressed");
                        // A fresh file name is built for every recording.
                        soundRecorder.startRecording(getOutputFile().getAbsolutePath());
                        recordMessageButton.setActivated( true );
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(Boolean granted) {
                    }
                });
    }

    /**
     * Example: a press at 0 s and a release at 1.5 s finds the subscription still live, so it is
     * cancelled and the delay notice is shown. A release at 3 s finds it already completed, skips
     * the notice and stops the running recording.
     */
    private void stopRec() {
        if (!recordSubscription.isUnsubscribed()) {
            recordSubscription.unsubscribe();
            showMessage(getString(R.string.chat_unit_rec_delay));
            logger.debug("RECCCC: pressed canceled");
        }
        // Called whether or not recording ever started.
        soundRecorder.stopRecording();
        recordMessageButton.setActivated( false );
    }

    /**
     * Builds appDir + "/.go_gps/voice/RECORDING_<seconds>.amr" and creates the directory if it is
     * missing. For example, 12345678 ms gives RECORDING_12345.amr. Two recordings started within
     * the same second get the same name.
     */
    private File getOutputFile() {
        StringBuilder sb = new StringBuilder(MainPrefs.INSTANCE.getAppDir());
        sb.append("/.go_gps/voice/");
        String dirPath = sb.toString();
        sb.append( "RECORDING_" );
        sb.append(String.valueOf(System.currentTimeMillis() / 1000));
        sb.append( ".amr" );
        File file = new File(dirPath);
        if( !file.exists() ) {
            file.mkdirs();
        }
        return new File(sb.toString());
    }

    @Override
    public void onDestroyView() {
        // Stops the player service and releases the recorder before the views go away.
        stopPlayerService();
        editText.removeTextChangedListener(messageTextListener);
        soundRecorder.cleanup();
        super.onDestroyView();
    }

    /**
     * Playback status from the local "stat" broadcast. Any missing extra reads as 0.
     */
    BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("id", 0 );
            int status = intent.getIntExtra("status", 0 );
            int progress = intent.getIntExtra("progress", 0 );
            int durationMs = intent.getIntExtra("duration", 0 );

            // The adapter records which message is playing, its status and its progress, so that
            // only the matching row changes its display.
            adapter.setPlayedItem( id,  status, progress);
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            // Refreshes only the visible rows, with the message id as the payload. For example,
            // first = 3 and last = 7 gives a count of 5.
            adapter.notifyItemRangeChanged(first,last - first + 1, id );
            // Integer division drops the fraction, so 2500 ms becomes 2 s. Anything under 1000 ms
            // becomes 0 and is not reported.
            int duration = durationMs/1000;
            if( duration != 0) {
                getPresenter().onSetSoundDuration(mId, id, duration);
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so status updates reach the list only while
        // the fragment is resumed.
        IntentFilter intentFilter = new IntentFilter("stat");
        localBroadcastManager.registerReceiver(playerReceiver, intentFilter);

        // A new adapter is bound to each newly fetched collection, so the list and the change
        // listener always use the same data.
        OrderedRealmCollection<ChatMessage> messages = getPresenter().onGetMessages(mId, mHwId);
        adapter = new ChatAdapter(getContext(), adapterSoundListener, adapterPhotoListener, messages);
        messagesView.setAdapter(adapter);
        layoutManager.scrollToPosition(adapter.getItemCount() - 1);

        // Moves the change listener from the previous collection to this one.
        updateData(messages);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the unit's new-message counter each time the chat leaves the foreground.
        getPresenter().resetNewMsgCounter(mId);
        localBroadcastManager.unregisterReceiver(playerReceiver);
        // Only the listener is removed; the field keeps the collection until updateData replaces
        // it.
        if (isDataValid()) {
            removeListener(data);
        }
        // Cancels a start still waiting out its delay, so recording cannot begin while the
        // fragment is paused.
        if (!recordSubscription.isUnsubscribed()) {
            recordSubscription.unsubscribe();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The photo request goes through the presenter; any picture that results appears in the
        // list through the data listener.
        if (id == R.id.action_take_photo) {
            requestPhoto();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    private void sendText(String msg) {
        getPresenter().onSend(mId, mHwId, msg);
    }

    private void sendVoice(String path) {
        getPresenter().onSendVoice( mId, mHwId, path);
    }

    private void requestPhoto() {
        getPresenter().onGetPhoto(mId, mHwId);
    }

    ChatAdapter.OnPlayerClicked adapterSoundListener = new ChatAdapter.OnPlayerClicked() {
        @Override
        public void onStart(Long id, String path) {
            // Carries the message id and file path, so status broadcasts can be matched back to
            // this message by id.
            Intent intent = new Intent("start");
            intent.putExtra("id", id);
            intent.putExtra("path", path);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onStop(Long id, String path) {
            // The stop broadcast carries no id.
            Intent intent = new Intent("stop");
            localBroadcastManager.sendBroadcast(intent);
        }
    };

    ChatAdapter.OnPhotoClicked adapterPhotoListener = new ChatAdapter.OnPhotoClicked() {
        @Override
        public void onClicked(Long id, String path) {
            // Opens the photo path with the quick-view action, asking for an image viewer.
            Intent intent = new Intent(Intent.ACTION_QUICK_VIEW);
            intent.setDataAndType(Uri.parse(path), "image/*");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // Few apps take a quick view of a web address; the browser opens it instead.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(path)));
            }
        }
    };

    /**
     * Callbacks from SoundRecorder that show the recording progress and hand the finished file to
     * the presenter.
     */
    SoundRecorder.RecordingListener recordListener = new SoundRecorder.RecordingListener() {
        @Override
        public void maxDuration() {
            logger.debug("RCS!!! max duration");
        }

        @Override
        public void progress(int remains) {
            logger.debug("RCS!!! remains"+remains);
            // Shows the remaining-time value the recorder reports.
            recordingProgressText.setText(String.format("%s с", remains));
        }

        @Override
        public void onRecordStart() {
            logger.debug("RCS!!! start");
            recordingProgressText.setText(String.format("%s с", 0));
            recordingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRecordStop(String path) {
            logger.debug("RCS!!! stop " + path);
            recordingProgress.setVisibility(View.GONE);
            // Every finished recording is sent. Stopping is the only way a voice message leaves
            // this screen.
            sendVoice(path);
        }
    };

    @Override
    public void showProgress(boolean visibility) {
    }

    /**
     * Swaps the collection being observed: the listener is detached from the old one while it is
     * still valid and attached to the new one only if it is non-null and valid.
     */
    public void updateData(OrderedRealmCollection<ChatMessage> data) {
        if (dataChangedListener != null) {
            if (isDataValid()) {
                removeListener(this.data);
            }

            // adding new data listener
            if (data != null && data.isValid()) {
                addListener(data);
            }
        }
        // Stored even when null or invalid, in which case no listener is attached.
        this.data = data;
    }

    /**
     * Only RealmResults and RealmList can take change listeners here; any other collection type
     * throws.
     */
    private void addListener(OrderedRealmCollection<ChatMessage> data) {
        if (data instanceof RealmResults) {
            ((RealmResults) data).addChangeListener(dataChangedListener);
        } else if (data instanceof RealmList) {
            ((RealmList) data).addChangeListener(dataChangedListener);
        } else {
            throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
        }
    }

    /**
     * Mirrors addListener, so the listener is detached from the same concrete collection type it
     * was attached to.
     */
    private void removeListener(OrderedRealmCollection<ChatMessage> data) {
        if (data instanceof RealmResults) {
            ((RealmResults) data).removeChangeListener(dataChangedListener);
        } else if (data instanceof RealmList) {
            ((RealmList) data).removeChangeListener(dataChangedListener);
        } else {
            throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
        }
    }

    /**
     * A closed or deleted Realm collection is invalid, so listener calls on it are skipped.
     */
    private boolean isDataValid() {
        return data != null && data.isValid();
    }

    /**
     * Started when the view is created and stopped in onDestroyView, so it runs for the lifetime
     * of the view, not only while the fragment is resumed.
     */
    public void startPlayerService() {
        Intent playerIntent = new Intent( getContext(), PlayerService.class);
        getContext().startService( playerIntent);
    }

    public void stopPlayerService() {
        Intent playerIntent = new Intent( getContext(), PlayerService.class);
        getContext().stopService( playerIntent);
    }

}
