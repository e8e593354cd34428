package ru.rallerel.gelios.gogpsme.utils

import android.media.AudioFocusRequest
import android.media.PlaybackParams
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent

// Outlined constructor calls for platform media APIs.
public object MediaApiBuilders {
    /**
     * JvmStatic gives Java callers a plain static method.
     */
    @JvmStatic
    public fun audioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(focusGain)
    }

    /**
     * The builder starts from the given request's settings, so only changed fields need setting.
     */
    @JvmStatic
    public fun audioFocusRequestBuilder(audioFocusRequest: AudioFocusRequest): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(audioFocusRequest)
    }

    @JvmStatic
    public fun playbackParams(): PlaybackParams {
        return PlaybackParams()
    }

    @JvmStatic
    public fun networkEventBuilder(): NetworkEvent.Builder {
        return NetworkEvent.Builder()
    }

    @JvmStatic
    public fun playbackErrorEventBuilder(): PlaybackErrorEvent.Builder {
        return PlaybackErrorEvent.Builder()
    }

    @JvmStatic
    public fun playbackMetricsBuilder(): PlaybackMetrics.Builder {
        return PlaybackMetrics.Builder()
    }

    @JvmStatic
    public fun playbackStateEventBuilder(): PlaybackStateEvent.Builder {
        return PlaybackStateEvent.Builder()
    }

    /**
     * type takes one of TrackChangeEvent's track type constants. The android.media.metrics classes
     * exist only from API 31, so callers must check the SDK level first.
     */
    @JvmStatic
    public fun trackChangeEventBuilder(type: Int): TrackChangeEvent.Builder {
        return TrackChangeEvent.Builder(type)
    }

    @JvmStatic
    public fun noOp() {
    }
}
