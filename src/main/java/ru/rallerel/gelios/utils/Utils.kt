/*
 * Helpers for the app's screens and map markers: turning server error codes into localized
 * messages, building bitmaps from labels, text and rotated direction cursors, and formatting
 * speeds, dates and elapsed time from epoch seconds. The elapsed-time helpers form a chain: the
 * "ago" formatters call the interval formatters, which subtract the given epoch seconds, scaled to
 * milliseconds, from the current clock and split the difference into days, hours, minutes and,
 * where kept, seconds. The remaining helpers are independent: hex conversion, colour parsing,
 * theme attribute lookup and unit conversion. Nothing is shared between calls, so they can be
 * called in any order.
 */
package ru.rallerel.gelios.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import ru.rallerel.gelios.gogpsme.R

/**
 * Holds no state; every helper sits in the companion object with JvmStatic, so Java code calls
 * them as static methods on Utils.
 */
class Utils {
    companion object {

        // maps a server error code to a message, falls back to defMsg for unknown codes
        @JvmStatic
        @Throws(NullPointerException::class)
        fun errorMessage(context: Context, code: Int, defMsg: String?): String? {
            // Code 0 falls into the same -1 sentinel as unmapped codes, so it also yields defMsg.
            // Codes 1 and 13 share one message, as do 6 and 25.
            val strId = when (code) {
                0 -> {
                    -1
                }
                1 -> {
                    R.string.network_error_unknown
                }
                2 -> {
                    R.string.network_error_login
                }
                3 -> {
                    R.string.network_error_password
                }
                4 -> {
                    R.string.network_error_login_already_exist
                }
                5 -> {
                    R.string.network_error_permission
                }
                6 -> {
                    R.string.network_error_unit_already_exist
                }
                7 -> {
                    R.string.network_error_group_not_exist
                }
                8 -> {
                    R.string.network_error_no_params
                }
                9 -> {
                    R.string.network_error_unit_not_exist
                }
                10 -> {
                    R.string.network_error_zone_not_exist
                }
                13 ->
                    R.string.network_error_unknown

                25 ->
                    R.string.network_error_unit_already_exist

                36 ->
                    R.string.network_error_user_blocked

                700 ->
                    R.string.report_error_empty

                800 -> {
                    R.string.network_error_internet_connection
                }

                801 -> {
                    R.string.network_error_connection_timeout
                }
                805 -> {
                    R.string.network_error_server
                }
                806 -> {
                    R.string.network_error_login_pass_dns
                }

                900 ->
                    R.string.field_empty_error

                else -> {
                    -1
                }
            }

            // Returns null when the code is unmapped and defMsg is null.
            return if (strId != -1) context.getString(strId) else defMsg
        }

        @JvmStatic
        fun createProgressDialog(activity: Activity, message: String): ProgressDialog {
            // The dialog is shown before it is returned and cannot be cancelled by the user, so
            // the caller owns it and must dismiss it.
            val progressDialog = ProgressDialog(activity)
            progressDialog.apply {
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setMessage(message)
                setCancelable(false)
                show()
            }
            return progressDialog
        }

        @JvmOverloads
        @JvmStatic
        fun createDrawableText(
            context: Context, label: String, textColor: Int = ContextCompat.getColor(context,
                R.color.colorAccent)
        ): Bitmap? {
            // Converts 20dp to pixels for the current screen density. This value is not applied to
            // the label below.
            val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
                context.resources.displayMetrics)
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f,
                context.resources.displayMetrics).toInt()

            val displayMetrics = context.resources.displayMetrics

            // The label's top margin only takes effect inside a parent layout, which is why the
            // TextView is wrapped in a FrameLayout.
            val textView = TextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also {
                    it.setMargins(0, padding, 0, 0)
                }
                setBackgroundResource(R.drawable.background_label)
                text = label
                setTextColor(textColor)
            }

            FrameLayout(context).apply {
                addView(textView)
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The frame is measured and laid out off-screen against the display size.
                // measuredWidth and measuredHeight then size the bitmap.
                measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
                layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
                buildDrawingCache()
            }.also {
                val bitmap = Bitmap.createBitmap(it.measuredWidth, it.measuredHeight, Bitmap.Config.ARGB_8888)

                val canvas = Canvas(bitmap)
                it.draw(canvas)
                // Returns from createDrawableText inside the also block, so the bitmap holds the
                // frame drawn at its measured size.
                return bitmap
            }
        }

        @JvmStatic
        @Throws(NullPointerException::class)
        fun speedFormat(context: Context, speed: Float): String {
            // The resource template receives the speed as its argument. String.format uses the
            // default locale, so the decimal separator follows the device.
            return String.format(context.getString(R.string.template_kph), speed)
        }

        @JvmStatic
        fun dateFormat(context: Context, timeSeconds: Long): String {
            // A new formatter is built on each call. The pattern comes from resources, and seconds
            // are scaled to milliseconds before formatting in the device's default time zone.
            val format = SimpleDateFormat(context.getString(R.string.template_lmsg_time), Locale.getDefault())
            return format.format(timeSeconds * 1000L)
        }

        @JvmStatic
        @Throws(NullPointerException::class)
        fun timeAgoFormat(context: Context, timeSecond: Long): String {
            // If the interval text is empty, the result is a single space followed by the "ago"
            // word.
            return String.format("%s %s", timeIntervalFormat(context, timeSecond),
                context.getString(R.string.ago))
        }

        @JvmStatic
        @Throws(NullPointerException::class)
        fun timeAgoNoSecondsFormat(context: Context, timeSecond: Long): String {
            return String.format(
                "%s %s",
                timeIntervalNoSecondsFormat(context, timeSecond),
                context.getString(R.string.ago)
            )
        }

        @JvmStatic
        @Throws(NullPointerException::class)
        fun timeIntervalFormat(context: Context, timeSeconds: Long): String {
            // timeSeconds is taken as epoch seconds and scaled to milliseconds before it is
            // subtracted from now.
            return timeDiffFormat(context, System.currentTimeMillis() - timeSeconds * 1000L)
        }

        @JvmStatic
        @Throws(NullPointerException::class)
        fun timeDifIntervalMillis(context: Context, timeSeconds: Long): Long {
            return System.currentTimeMillis() - timeSeconds * 1000L
        }

        @JvmStatic
        @Throws(NullPointerException::class)
        fun timeDifIntervalMin(context: Context, timeSeconds: Long): Long {
            // Integer division truncates toward zero: 119 seconds ago gives 1 minute, and times in
            // the future give zero or negative values.
            return (System.currentTimeMillis() - timeSeconds * 1000L) / 60000L
        }


        @JvmStatic
        @Throws(NullPointerException::class)
        fun timeIntervalNoSecondsFormat(context: Context, timeSecond: Long): String {

            // Elapsed whole seconds. A future timestamp makes this negative, no unit passes its
            // check, and the result is an empty string.
            val interval = (System.currentTimeMillis() - timeSecond * 1000L) / 1000L
            var i = interval

            val text = StringBuilder()

            val days = i / 86400L
            if (days > 0) {
                text.append(String.format(" %d %s", days, context.getString(R.string.day_short)))
            }

            i -= days * 86400L
            val hours: Long = i / 3600L
            // Once a larger unit is shown, every smaller unit is printed even when it is zero. For
            // example, 3 600 seconds gives "1 <hours> 0 <minutes>".
            if (days > 0 || hours > 0) {
                text.append(String.format(" %d %s", hours, context.getString(R.string.hours)))
            }

            i -= hours * 3600L

            val minutes: Long = i / 60L
            if (days > 0 || hours > 0 || minutes > 0) {
                text.append(String.format(" %d %s", minutes, context.getString(R.string.minutes)))
            }

            // Each part starts with a space, and substring(1) drops the first one. Less than a
            // minute elapsed gives "".
            return if (text.isNotEmpty()) text.substring(1) else ""
        }

        @JvmStatic
        @Throws(NullPointerException::class)
        fun timeDiffFormat(context: Context, offsetMillis: Long): String {
            // Works like the no-seconds variant but joins each number to its unit without a space
            // and also prints seconds.
            var i = offsetMillis / 1000L

            val text = StringBuilder()

            val days = i / 86400L
            if (days > 0) {
                text.append(String.format(" %d%s", days, context.getString(R.string.day_short)))
            }

            i -= days * 86400L
            val hours: Long = i / 3600L
            if (days > 0 || hours > 0) {
                text.append(String.format(" %d%s", hours, context.getString(R.string.hours)))
            }

            i -= hours * 3600L

            val minutes: Long = i / 60L
            if (days > 0 || hours > 0 || minutes > 0) {
                text.append(String.format(" %d%s", minutes, context.getString(R.string.minutes)))
            }

            i -= minutes * 60L

            // Worked example: 93 784 000 ms gives i = 93 784, which splits into 1 day, 2 hours, 3
            // minutes and 4 seconds, printed as "1<day> 2<h> 3<m> 4<s>". 125 000 ms prints only
            // "2<m> 5<s>". Zero or a negative offset prints "".
            if (days > 0 || hours > 0 || minutes > 0 || i > 0) {
                text.append(String.format(" %d%s", i, context.getString(R.string.seconds)))
            }

            return if (text.isNotEmpty()) text.substring(1) else ""
        }

        @JvmStatic
        @Throws(ParseException::class)
        fun convertDateTimeStringToUTC(date: String, time: String): Long {
            // Parses day/month/year and 24-hour time in the JVM default time zone and locale and
            // returns epoch milliseconds. Input not matching the pattern throws ParseException.
            return SimpleDateFormat("dd/MM/yyyy HH:mm").parse("$date $time").time
        }

        @JvmStatic
        fun parseColor(color: String): Int {
            return try {
                Color.parseColor(color)
            } catch (e: IllegalArgumentException) {
                // Any string Color.parseColor rejects, such as a malformed hex or an unknown name,
                // is drawn as red instead of failing.
                Color.RED
            }
        }

        @JvmStatic
        fun createIcon(
            context: Context, bitmap: Bitmap, size: Int, course: Float, speed: Float,
        ): Bitmap? {
            // Worked sizes: for size 20 the cursor is 40 px, and the icon is 48 px with a 4 px
            // margin around the cursor. The marker is drawn at offset (48 − 20) / 2 = 14, so it
            // sits centred.
            val cursorSize = size * 2
            val iconSize = cursorSize + 8

            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)

            val icon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)

            val paint = Paint()

            val canvas = Canvas(icon)
            canvas.drawBitmap(scaledBitmap, ((iconSize - size) / 2).toFloat(),
                ((iconSize - size) / 2).toFloat(), paint)

            // The direction cursor appears only while moving. It is rotated by course degrees about
            // its own centre, then centred over the icon.
            if (speed > 0) {

                val cursor = BitmapFactory.decodeResource(context.resources, R.drawable.ic_cursor_small)

                val scaledCursor = Bitmap.createScaledBitmap(cursor, cursorSize, cursorSize, true)

                val cursorIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)

                val cursorCanvas = Canvas(cursorIcon)
                val matrix = Matrix()
                // The pivot is the centre of the scaled cursor, so rotation keeps the cursor
                // inside its 40 px square, which is drawn at the top-left of cursorIcon.
                matrix.postRotate(course, (cursorSize / 2).toFloat(), (cursorSize / 2).toFloat())

                cursorCanvas.drawBitmap(scaledCursor, matrix, paint)

                // Shifts the rotated cursor by (iconSize − cursorSize) / 2, which is 4 px in the
                // example above, so its centre matches the marker's centre.
                canvas.drawBitmap(cursorIcon, ((iconSize - cursorSize) / 2).toFloat(),
                    ((iconSize - cursorSize) / 2).toFloat(), paint)
            }

            return icon

        }

        @JvmStatic
        fun drawText(text: String, textSize: Float, textColor: Int, x: Int, y: Int): Bitmap? {
            val paint = Paint().apply {
                color = textColor
                setTextSize(textSize)
                isAntiAlias = true
                isFakeBoldText = true
                style = Paint.Style.FILL
                textAlign = Paint.Align.LEFT
            }

            val bounds = Rect()
            // The bounds are measured relative to the baseline, so top is negative for glyphs
            // above it. The bitmap is exactly the tight box around the ink.
            paint.getTextBounds(text, 0, text.length, bounds)

            val bmp = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // Drawing at (−left, −top) moves the text's bounding box to the bitmap origin, so no
            // glyph is clipped.
            canvas.drawText(text, (-bounds.left).toFloat(), (-bounds.top).toFloat(), paint)

            return bmp
        }

        // default icon url for an empty one
        @JvmStatic
        fun fixIconUrl(url: String?): String {
            return if (url.isNullOrEmpty()) "http://ms.vendor.example/storage/munit.png" else url ?: ""
        }

        @JvmStatic
        fun hexStringToByteArray(s: String): ByteArray {
            val len = s.length
            // Characters are read in pairs, so the input is expected to have an even length and
            // yield one byte per two hex digits.
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                // The high digit is shifted into the upper nibble and added to the low digit. For
                // example, "1F" gives 1 × 16 + 15 = 31.
                data[i / 2] = ((Character.digit(s[i], 16) shl 4)
                        + Character.digit(s[i + 1], 16)).toUByte().toByte()
                i += 2
            }
            return data
        }

        @JvmStatic
        fun byteArrayToHexString(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                // Java's formatter treats a negative Byte as unsigned for %X, so each byte gives
                // exactly two uppercase digits. For example, −1 becomes "FF", which makes this the
                // inverse of hexStringToByteArray.
                sb.append(String.format("%02X", b))
            }
            return sb.toString()
        }

        @JvmStatic
        fun getAttributeDrawable(context: Context, attributeId: Int): Drawable? {
            val outValue = TypedValue()
            // Resolves the theme attribute, following references, so resourceId points to the
            // final drawable resource.
            context.theme.resolveAttribute(attributeId, outValue, true)
            return try {
                // A resource id that does not exist throws NotFoundException, which is turned into
                // a null result.
                ContextCompat.getDrawable(context, outValue.resourceId)
            } catch (e: Resources.NotFoundException) {
                null
            }
        }

        @JvmStatic
        fun getAttributeDrawableRes(context: Context, attributeId: Int): Int? {
            val outValue = TypedValue()
            context.theme.resolveAttribute(attributeId, outValue, true)
            // Returns the resolved resource id without loading it, so callers can pass the id on
            // instead of a Drawable.
            return outValue.resourceId
        }

        @JvmStatic
        fun isTablet(context: Context) = false

        @JvmStatic
        @Throws(NullPointerException::class)
        fun kmphToMph(kmph: Float) = kmph * 0.621371f

        @JvmStatic
        @Throws(NullPointerException::class)
        fun meterToYard(meter: Float) = meter / 0.9144f

        @JvmStatic
        @Throws(NullPointerException::class)
        fun yardToMeter(yard: Float) = yard * 0.9144f

    }
}
