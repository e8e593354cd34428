/*
 * Holds the app's persistent settings as typed Kotpref properties, so each read or write goes
 * straight to shared preferences under the given key. Server and account strings, map view state,
 * track styling, refresh and notification switches and launch counters all live in this one
 * singleton, which other code reads and assigns directly.
 */
package ru.rallerel.gelios.gogpsme

import com.chibatching.kotpref.KotprefModel

object MainPrefs : KotprefModel() {

    var serverName by stringPref(default = "Gelios Hosting")
    var serverDns by stringPref(default = "")
    /**
     * Properties declared without a key are stored under their property name, and stringPref()
     * with no default yields an empty string until assigned.
     */
    var firebaseToken by stringPref()
    var login by stringPref()
    var password by stringPref()
    var logLevel by stringPref(
        default = "all",
        key = "log_level"
    )
    var mapType by stringPref(
        default = "google_standard",
        key = "map_type"
    )
    /**
     * The default is read from the first entry of the track_color_values resource array when the
     * object is initialized, so Kotpref's context must be set before MainPrefs is first touched.
     */
    var trackColor by intPref(
        default = context.resources.getIntArray(R.array.track_color_values)[0],
        key = "track_color"
    )
    var trackWidth by intPref(
        default = 5,
        key = "track_width"
    )
    var trafficSwitch by booleanPref()
    var drivingQualityMaxSpeed by intPref(
        default = 120,
        key = "max_speed"
    )
    var mapLastZoomLevel by intPref(
        default = -1,
        key = "map_last_zoom"
    )
    var mapLastPositionLong by floatPref(
        default = 0f,
        key = "map_last_long"
    )
    var mapLastPositionLat by floatPref(
        default = 0f,
        key = "map_last_lat"
    )
    /**
     * The default is a fixed absolute path string, not computed at runtime.
     */
    var appDir by stringPref(
        default = "/storage/emulated/0/Android/data/ru.rallerel.gelios.gogpsme/files",
        key = "appDir"
    )
    var automaticUpdate by booleanPref(
        default = true,
        key = "automatic_update"
    )
    var refreshInterval by intPref(
        default = 20,
        key = "refresh_interval"
    )
    var showMyPosition by booleanPref(
        default = true,
        key = "show_my_pos"
    )
    var showPushNotify by booleanPref(
        default = false,
        key = "show_push_notify"
    )
    var showGeofencies by booleanPref(default = false)
    var showPois by booleanPref(default = false)
    var isMeasureDefault by booleanPref(default = true)
    var selectAllUnits by booleanPref(default = true)
    var selectAllZones by booleanPref(default = true)
    var blueTheme by booleanPref(default = false)
    var counterAppLaunch by intPref(default = 1)
    var isSendFeedBack by booleanPref(default = false)
}
