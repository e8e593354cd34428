/*
 * Plays an audio URI on request and reports playback over local broadcasts. Other components send
 * local broadcasts with the action "start" (carrying a path and an id) or "stop"; the receiver
 * stores the id and calls play() or stop(). The ExoPlayer listener turns player states into a
 * status and broadcasts it under INTENT_PLAYER_STATUS. While audio runs, a ticker started by
 * statusUpdater() broadcasts the position as a percentage every 200 ms. The fields id and status
 * are shared by the receiver, the listener and the ticker, and a media notification is bound to
 * the player with fast-forward, rewind and stop turned off.
 */
package ru.rallerel.gelios.gogpsme.chat;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.concurrent.TimeUnit;

import ru.rallerel.gelios.gogpsme.R;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class PlayerService extends Service {

	/**
	 * This is the action of every status broadcast; the extras are keyed by the KEY_PLAYER_
	 * constants.
	 */
	public static final String INTENT_PLAYER_STATUS = "stat";

	public static final String KEY_PLAYER_STATUS = "status";
	public static final String KEY_PLAYER_ID = "id";
	public static final String KEY_PLAYER_PROGRESS = "progress";
	public static final String KEY_PLAYER_PATH = "path";
	public static final String KEY_PLAYER_DURATION = "duration";


	/**
	 * These are the values sent under KEY_PLAYER_STATUS. STOP is also the value that ends the
	 * progress ticker.
	 */
	public static final int PLAYER_STATUS_PLAY = 1;
	public static final int PLAYER_STATUS_STOP = 0;
	public static final int PLAYER_STATUS_LOAD = 2;

	public static final String ACTION_PLAYER_PLAY = "start";
	public static final String ACTION_PLAYER_STOP = "stop";

	private PlayerNotificationManager playerNotificationManager;
	private LocalBroadcastManager localBroadcastManager;
	private ExoPlayer player;
	/**
	 * Holds the id from the last received request and is echoed in every status broadcast.
	 */
	private long id = 0;
	/**
	 * Written from the player listener and read by the progress ticker.
	 */
	private volatile int status = 0;


	BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The id is read for both actions, so a stop request without an id resets it to 0
			// before the player reports the stop.
			id = intent.getLongExtra(KEY_PLAYER_ID, 0);
			String path = intent.getStringExtra(KEY_PLAYER_PATH);
			switch (action) {
				case ACTION_PLAYER_PLAY:
					play(path, id);
					break;
				case ACTION_PLAYER_STOP:
					stop();
					break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		player = new ExoPlayer.Builder(getApplicationContext()).build();

		player.addListener(new Player.Listener() {
			@Override
			public void onPlaybackStateChanged(int playbackState) {
				Player.Listener.super.onPlaybackStateChanged(playbackState);

				Intent intent = new Intent(INTENT_PLAYER_STATUS);
				intent.putExtra(KEY_PLAYER_ID, id);
				// Buffering maps to LOAD, and READY maps to PLAY or STOP depending on isPlaying.
				// Idle (after a stop) and ended map to STOP. In READY, one broadcast without a
				// status goes out before the one with it.
				if (playbackState == Player.STATE_BUFFERING) {
					status = PLAYER_STATUS_LOAD;
				} else if (playbackState == Player.STATE_READY) {

					if (player.isPlaying()) {
						status = PLAYER_STATUS_PLAY;
					} else {
						status = PLAYER_STATUS_STOP;
					}

					localBroadcastManager.sendBroadcast(intent);
				} else {
					status = PLAYER_STATUS_STOP;
				}
				intent.putExtra(KEY_PLAYER_STATUS, status);
				localBroadcastManager.sendBroadcast(intent);
			}

			@Override
			public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
				// A pause or play from the notification leaves the state READY, so it is reported
				// here, and playing again starts a new progress ticker.
				if (player.getPlaybackState() == Player.STATE_READY) {
					onPlaybackStateChanged(Player.STATE_READY);
					if (playWhenReady) {
						statusUpdater();
					}
				}
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_PLAYER_PLAY);
		intentFilter.addAction(ACTION_PLAYER_STOP);

		localBroadcastManager.registerReceiver(playerReceiver, intentFilter);

		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					ApiModelHelper.createChannel("radio_playback_channel", getString(R.string.chat_unit_title), NotificationManager.IMPORTANCE_LOW));
		}
		// The channel id must match the channel created above on API 26 and later; 100 is the
		// notification id.
		playerNotificationManager = new PlayerNotificationManager.Builder(this, 100, "radio_playback_channel")
				.setMediaDescriptionAdapter(new DescriptionAdapter(this))
				.build();

		playerNotificationManager.setPlayer(player);
		playerNotificationManager.setUseFastForwardAction(false);
		playerNotificationManager.setUseRewindAction(false);
		playerNotificationManager.setUseStopAction(false);
		playerNotificationManager.setColorized(true);
		playerNotificationManager.setUseChronometer(true);
		playerNotificationManager.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The ticker is cancelled before the player is released, because each tick reads the
		// player.
		if (!progressSubscription.isUnsubscribed()) {
			progressSubscription.unsubscribe();
		}
		if (!playbackSubscription.isUnsubscribed()) {
			playbackSubscription.unsubscribe();
		}
		localBroadcastManager.unregisterReceiver(playerReceiver);
		playerNotificationManager.setPlayer(null);
		player.release();
		super.onDestroy();
	}

	/**
	 * Both subscriptions start unsubscribed, so the isUnsubscribed() checks work before the first
	 * play.
	 */
	Subscription playbackSubscription = Subscriptions.unsubscribed();
	Subscription progressSubscription = Subscriptions.unsubscribed();
	DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();

	public void play(String path, long i) {

		DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(getApplicationContext(), httpDataSourceFactory);

		// The ticker starts before prepare(), and its first tick comes 200 ms later. It keeps
		// running only if buffering has moved status off STOP by then; otherwise it ends at once
		// with a single status broadcast.
		statusUpdater();

		ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
		Handler mainHandler = new Handler();
		MediaSource mediaSource =
				new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
						.createMediaSource(MediaItem.fromUri(path));

// Prepare the player with the source.
		player.setMediaSource(mediaSource);
		// prepare() moves the player into buffering, which the listener reports as LOAD.
		// setPlayWhenReady(true) then starts playback as soon as the player is ready.
		player.prepare();
		player.setPlayWhenReady(true);
	}

	/**
	 * Replaces any running ticker with a new one, so at most one ticker sends progress at a time.
	 * Each tick broadcasts the id, percentage, duration and status. The first STOP status it sees
	 * ends the ticker, and its completion sends one last broadcast with only the id and status.
	 */
	private void statusUpdater() {

		if (!progressSubscription.isUnsubscribed()) {
			progressSubscription.unsubscribe();
		}

		progressSubscription = Observable.interval(200, 200, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.computation())
				// ExoPlayer 2.19 throws when it is read off its application (main) thread.
				.observeOn(AndroidSchedulers.mainThread())
				.takeWhile(new Func1<Long, Boolean>() {
					@Override
					public Boolean call(Long aLong) {

						return !(status == PLAYER_STATUS_STOP);
					}
				})
				.doOnNext(new Action1<Long>() {
					@Override
					public void call(Long aLong) {
						Intent intent = new Intent(INTENT_PLAYER_STATUS);

						intent.putExtra(KEY_PLAYER_ID, id);
						int pos = (int) player.getCurrentPosition();
						// An unknown duration (C.TIME_UNSET, below zero) counts as 0.
						int dur = (int) Math.max(player.getDuration(), 0);

						// Progress is a whole percentage. For example, 3000 ms of 12000 ms gives
						// 25. A zero duration gives 0.
						intent.putExtra(KEY_PLAYER_PROGRESS, dur > 0 ? 100 * pos / dur : 0);
						intent.putExtra(KEY_PLAYER_DURATION, dur);
						intent.putExtra(KEY_PLAYER_STATUS, status);
						localBroadcastManager.sendBroadcast(intent);
					}
				})
				.subscribe(new Observer<Long>() {
					@Override
					public void onCompleted() {
						Intent intent = new Intent(INTENT_PLAYER_STATUS);

						intent.putExtra(KEY_PLAYER_ID, id);
						intent.putExtra(KEY_PLAYER_STATUS, status);
						localBroadcastManager.sendBroadcast(intent);
					}

					@Override
					public void onError(Throwable e) {
						// An error, such as one thrown while reading the player, marks playback as
						// stopped without sending a broadcast.
						status = PLAYER_STATUS_STOP;
					}

					@Override
					public void onNext(Long aLong) {
					}
				});
	}

	/**
	 * When the player is READY, the pause is reported as STOP through onPlayWhenReadyChanged.
	 * stop() then drops the player to idle, which is reported as STOP in any state, and the ticker
	 * ends on its next tick.
	 */
	public void stop() {
		player.setPlayWhenReady(false);
		player.stop();
	}

}
