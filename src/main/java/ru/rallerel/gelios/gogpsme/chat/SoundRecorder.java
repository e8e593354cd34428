/*
 * Records microphone audio into a raw AMR-NB file at a path the caller supplies, and reports
 * progress to a listener. startRecording() builds one RxJava chain: recorder settings on the main
 * thread, prepare and start on an io thread, onRecordStart on the main thread, then a one-second
 * tick merged with publishSubject. The chain ends when a tick reaches 10, or when a Long.MAX_VALUE
 * arrives from stopRecording() or from the recorder's size or duration limit. Ending, failing or
 * being unsubscribed stops and releases the recorder, and because each new call cancels the
 * previous subscription, only one recording runs at a time.
 */
package ru.rallerel.gelios.gogpsme.chat;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

public class SoundRecorder {

	private static final int RECORDING_BITRATE = 15000;
	private static final int RECORDING_RATE = 8000;
	private static final int RECORDING_MAX_DURATION = 10;
	/**
	 * 18750 bytes is ten seconds at 15000 bit/s: 15000 × 10 / 8 = 18750.
	 */
	private static final int RECORDING_MAX_FILESIZE = 18750;


	private Logger logger = LoggerFactory.getLogger(SoundRecorder.class);

	private RecordingListener mListener;
	private State mState = State.IDLE;
	private Subscription recordingSubscription = Subscriptions.unsubscribed();
	/**
	 * Carries stop signals into the running chain. A PublishSubject keeps nothing, so a signal
	 * sent while no recording is subscribed is lost.
	 */
	private PublishSubject<Long> publishSubject = PublishSubject.create();

	public SoundRecorder(Context context, RecordingListener listener) {
		mListener = listener;
	}

	public void startRecording(String fileName) {

		final MediaRecorder recorder = new MediaRecorder();

		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				switch (what) {
					case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
						logger.debug("RECCC!!! max duration: ");
						publishSubject.onNext(Long.MAX_VALUE);
						if (mListener != null) {
							mListener.maxDuration();
						}
						break;
					case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
						logger.debug("RECCC!!! max file size: ");
						publishSubject.onNext(Long.MAX_VALUE);
						if (mListener != null) {
							mListener.maxDuration();
						}
						break;
					default:
						logger.debug("RECCC!!! max : " + what + ";" + extra + ";");
						break;
				}
			}
		});

		// A new call cancels the previous recording, and that recording's unsubscribe hook stops
		// and releases the earlier recorder.
		if (!recordingSubscription.isUnsubscribed()) {
			recordingSubscription.unsubscribe();
		}

		recordingSubscription = Observable.just(1)
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(new Action1<Integer>() {
					@Override
					public void call(Integer integer) {
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						recorder.setAudioChannels(1);
						recorder.setAudioSamplingRate(RECORDING_RATE);
						recorder.setMaxFileSize(RECORDING_MAX_FILESIZE);
						// Gives 11000 ms, matching the tick limit: ticks 0 to 9 arrive one to ten
						// seconds after start and pass, and tick 10, at about eleven seconds, ends
						// the chain.
						recorder.setMaxDuration((RECORDING_MAX_DURATION + 1) * 1000);
						recorder.setOutputFile(fileName);
					}
				})
				.observeOn(Schedulers.io())
				.doOnNext(new Action1<Integer>() {
					@Override
					public void call(Integer integer) {
						try {
							recorder.prepare();
							recorder.start();
							mState = State.RECORDING;
						} catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
							// Wrapping the exception sends prepare or start failures to onError,
							// which reports the stop and releases the recorder.
							throw new RuntimeException(e);
						}
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(new Action1<Integer>() {
					@Override
					public void call(Integer integer) {
						if (mListener != null) {
							mListener.onRecordStart();
						}
					}
				})
				.observeOn(Schedulers.computation())
				.flatMap(new Func1<Integer, Observable<Long>>() {
					@Override
					public Observable<Long> call(Integer integer) {
						return Observable.interval(1L, TimeUnit.SECONDS);
					}
				})
				.mergeWith(publishSubject)
				.takeWhile(new Func1<Long, Boolean>() {
					@Override
					public Boolean call(Long tick) {
						return tick < RECORDING_MAX_DURATION;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.doOnUnsubscribe(new Action0() {
					@Override
					public void call() {
						if (mListener != null) {
							mListener.onRecordStop(fileName);
						}

						// Released even when it never started recording, e.g. when this runs
						// before the io step has set RECORDING.
						try {
							if (mState == State.RECORDING) {
								mState = State.IDLE;
								recorder.stop();
							}
						} catch (Exception ignore) {
						}
						recorder.release();
						recorder.setOnInfoListener(null);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Long>() {
					@Override
					public void onCompleted() {
						try {
							mState = State.IDLE;
							recorder.stop();
						} catch (Exception ignore) {
						}
						recorder.release();
						recorder.setOnInfoListener(null);
					}

					@Override
					public void onError(Throwable e) {
						if (mListener != null) {
							mListener.onRecordStop(fileName);
						}
						logger.debug("Recorder!!! Failed to record data: " + e);
						try {
							mState = State.IDLE;
							recorder.stop();
						} catch (Exception ignore) {
						}
						recorder.release();
						recorder.setOnInfoListener(null);
					}

					@Override
					public void onNext(Long seconds) {
						if (mListener != null) {
							mListener.progress(seconds.intValue());
						}
					}
				});
	}


	/**
	 * Sends the value that fails the tick limit, which completes the chain and leads to
	 * onRecordStop with the file name.
	 */
	public void stopRecording() {
		publishSubject.onNext(Long.MAX_VALUE);
	}

	/**
	 * Cancelling the subscription runs the unsubscribe hook, which releases the recorder. Clearing
	 * the listener makes every later callback skip it.
	 */
	public void cleanup() {

		if (!recordingSubscription.isUnsubscribed()) {
			recordingSubscription.unsubscribe();
		}
		mListener = null;
	}

	/**
	 * progress receives the tick value, from 0 to 9. maxDuration is called for both the duration
	 * limit and the file-size limit.
	 */
	public interface RecordingListener {
		void onRecordStart();

		void maxDuration();

		void onRecordStop(String recordFileName);

		void progress(int seconds);

	}

	enum State {
		IDLE, RECORDING, WAIT
	}

}
