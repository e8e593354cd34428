/*
 * Draws a map unit as a pin with a bold title centred below it, an optional course icon beside it
 * and an optional inner picture over the pin, and also acts as a Picasso Target whose loaded
 * bitmap becomes that inner picture. setTitle, setTextSize and setIcon measure the title and set
 * the pin's bounds relative to the anchor. draw repeats that bounds step, projects the position
 * into mPositionPixels and paints the pin, course icon, title and inner picture in that order.
 * hitTest uses the same anchor-relative bounds and the same pixel field.
 */
package ru.rallerel.gelios.gogpsme.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UnitMarker(private val mMapView: MapView) : Marker(mMapView), Target {

    private val logger: Logger = LoggerFactory.getLogger(UnitMarker::class.java)
    var data: Any? = null
    var isMoving = false
    /**
     * Level put on the pin drawable on every draw, so a level-aware drawable can show a different
     * state.
     */
    var imageLevel = 0
    //renderer
    var objectIconXoffset = 0.5f
    /**
     * Together with objectIconXoffset, gives the fraction of the pin's width and height, measured
     * from the pin's top-left corner, at which draw centres the inner picture.
     */
    var objectIconYoffset = 0.40540540540540540540540540540541f
    var objectIcon: Drawable? = null
    var objectIconSize = 1
    var courseIcon: Drawable? = null
    var iconHeight = 0
    var iconWidth = 0
    var titleHeight = 0
    var titleWidth = 0
    /**
     * Holds the same Rect instance that becomes mIcon.bounds, so it also carries the anchor
     * offset.
     */
    var iconRect: Rect? = null
    /**
     * Kept so that setTitle(title) reuses the last colour given.
     */
    private var mTitleColor = 0
    private val mTextPaint: Paint = Paint()
    private val mStrokeTextPaint: Paint = Paint()
    /**
     * While true, draw puts the course icon at level 0 and does not rotate it by the bearing.
     */
    var isUnknownState = true


    init {
        with(mTextPaint) {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            textAlign = Paint.Align.LEFT
            typeface = Typeface.create(typeface, Typeface.BOLD)
            textSize = 20f
        }
        with(mStrokeTextPaint) {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            textAlign = Paint.Align.LEFT
            typeface = Typeface.create(typeface, Typeface.BOLD)
            textSize = 20f
            color = Color.WHITE
        }
        // Anchor fractions of the icon size: the marker position sits horizontally centred and
        // near the icon's bottom edge.
        mAnchorV = 0.89189189189189189189189189189189f
        mAnchorU = 0.5f
    }

    /**
     * A tap hits the pin: its bounds are kept relative to the position (see draw), as osmdroid 5
     * tested them; osmdroid 6 tests a rect that only its own drawAt fills in.
     */
    override fun hitTest(event: MotionEvent, mapView: MapView): Boolean {
        // Fills mPositionPixels, the same field draw uses, then tests the tap relative to that
        // point.
        mapView.projection.toPixels(mPosition, mPositionPixels)
        return mIcon != null && mIcon.bounds.contains(event.x.toInt() - mPositionPixels.x, event.y.toInt() - mPositionPixels.y)
    }

    override fun getInfoWindow(): InfoWindow {
        return mInfoWindow
    }

    override fun setTitle(title: String) {
        setTitle(title, mTitleColor)
    }

    fun setTitle(title: String, titleColor: Int) {
        // Re-measuring happens only when the text or colour actually changes.
        if (mTitle == null || mTitle != title || mTitleColor != titleColor) {
            mTitle = title
            mTitleColor = titleColor
            mTextPaint.color = titleColor

            onTextChanged()
            // The pin bounds are recomputed after the title is measured, matching the order used
            // in setTextSize.
            onIconChanged()
        }
    }

    private fun onTextChanged() {

        val rect = Rect()
        if (mTitle != null) {
            mTextPaint.getTextBounds(mTitle, 0, mTitle!!.length, rect)
            // The second call overwrites rect, so titleWidth and titleHeight come from
            // mStrokeTextPaint's bounds.
            mStrokeTextPaint.getTextBounds(mTitle, 0, mTitle!!.length, rect)
        }
        // With no title the rect stays empty, so titleWidth and titleHeight become 0.
        titleWidth = rect.width()
        titleHeight = rect.height()
    }

    override fun setIcon(icon: Drawable?) {
        // After the base class stores the icon, its bounds are reset to anchor-relative ones so
        // hitTest works before the first draw.
        super.setIcon(icon)
        onIconChanged()
    }

    private fun onIconChanged() {
        if (mIcon != null) {
            iconWidth = mIcon.intrinsicWidth
            iconHeight = mIcon.intrinsicHeight
            val imgRect = Rect(0, 0, iconWidth, iconHeight)
            iconRect = imgRect
            // Example: for a 40x40 icon, the bounds become (-20, -35, 20, 5), because 0.8919 × 40
            // = 35.67 truncates to 35.
            imgRect.offset(-(mAnchorU * iconWidth).toInt(), -(mAnchorV * iconHeight).toInt())
            mIcon.bounds = imgRect
        }
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (mIcon == null) return
        if (shadow) return

        mapView.projection.toPixels(mPosition, mPositionPixels)
        // Skips drawing when the pin lies wholly off the canvas, or when there is no title or an
        // empty one, in which case the pin is not drawn either.
        if (mPositionPixels.x + mIcon.bounds.left > canvas.width
            || mPositionPixels.x + mIcon.bounds.right < 0
            || mPositionPixels.y + mIcon.bounds.top > canvas.height
            || mPositionPixels.y + mIcon.bounds.bottom < 0
            || mTitle == null
            || mTitle!!.isEmpty()
        ) {
            return
        }

        val iconWidth: Int = mIcon.intrinsicWidth
        val iconHeight: Int = mIcon.intrinsicHeight

        // Bounds are rebuilt from the current intrinsic size on every draw, so a drawable whose
        // size has changed is still anchored correctly.
        val img = Rect(0, 0, iconWidth, iconHeight)
        val fwidth = iconWidth.toFloat()
        val fheight = iconHeight.toFloat()
        img.offset(-(mAnchorU * fwidth).toInt(), -(mAnchorV * fheight).toInt())
        mIcon.bounds = img

        // mAlpha is a 0–1 fraction, and drawables take 0–255.
        mIcon.alpha = (mAlpha * 255f).toInt()
        mIcon.level = imageLevel
        drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, mapView.mapOrientation)

        courseIcon?.also {
            val icourseWidth = it.intrinsicWidth
            val icourseHeight = it.intrinsicHeight

            val courseRect = Rect(0, 0, icourseWidth, icourseHeight)
            val courseW = icourseWidth * 0.5
            val courseH = icourseHeight * 0.5
            // The course icon is centred on its own middle, unlike the pin.
            courseRect.offset(-courseW.toInt(), -courseH.toInt())
            it.bounds = courseRect
            it.alpha = (mAlpha * 255f).toInt()

            val fdegrees: Float
            // Course icon levels: 0 means unknown state, 1 means stopped and 2 means moving. Only
            // the moving case turns the icon by mBearing.
            if (isUnknownState) {
                it.level = 0
                fdegrees = mapView.mapOrientation
            } else if (!isMoving) {
                it.level = 1
                fdegrees = mapView.mapOrientation
            } else {
                it.level = 2
                // A flat marker turns by the bearing alone. Otherwise the map orientation is also
                // applied.
                fdegrees = if (mFlat) -mBearing else mapView.mapOrientation - mBearing
            }

            // Drawn one course-icon width to the right of the position and half that width above
            // it. The width is used for both offsets.
            drawAt(
                canvas,
                it,
                mPositionPixels.x + icourseWidth,
                mPositionPixels.y - icourseWidth / 2,
                false,
                fdegrees
            )
        }

        //title & innericon
        mTitle?.also {
            // Title is centred horizontally and placed titleHeight/2 below the icon's bottom edge.
            canvas.drawText(
                it,
                mPositionPixels.x - titleWidth / 2f, mPositionPixels.y + img.bottom + titleHeight / 2f, mTextPaint
            )
        }

        objectIcon?.also {
            val iInnerWidth = it.intrinsicWidth.toFloat()
            val iInnerHeight = it.intrinsicHeight.toFloat()

            val innerRect = Rect(0, 0, iInnerWidth.toInt(), iInnerHeight.toInt())
            // Centres the inner picture on the point computed below.
            innerRect.offset(-(0.5f * iInnerWidth).toInt(), -(0.5f * iInnerHeight).toInt())

            it.bounds = innerRect
            it.alpha = (mAlpha * 255f).toInt()
            // Example: with pin bounds left at -20, a width of 40 and an offset of 0.5, iposx
            // becomes x - 20 + 20, which is the position's x.
            val iposx: Int =
                (mPositionPixels.x + (img.left) + (fwidth) * objectIconXoffset).toInt()
            val iposy: Int =
                (mPositionPixels.y + (img.top) + (fheight) * objectIconYoffset).toInt()

            drawAt(canvas, it, iposx, iposy, false, mapView.mapOrientation)

        }

    }


    /**
     * Colour does not change text bounds, so no re-measure is needed here.
     */
    fun setTextColor(color: Int) {
        mTitleColor = color
        mTextPaint.color = color
    }

    /**
     * Both paints get the new size so the measured title width and height stay in step with the
     * drawn text.
     */
    fun setTextSize(size: Float) {
        mTextPaint.textSize = size
        mStrokeTextPaint.textSize = size
        onTextChanged()
        onIconChanged()
    }

    //renderer
    fun setInnerIcon(icon: Drawable?) {
        objectIcon = icon
    }

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        val resources: Resources = mMapView.context.resources
        // The new inner picture shows on the next draw. Nothing here asks the map to redraw.
        objectIcon = BitmapDrawable(resources, bitmap)
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        // A null error drawable leaves the current inner picture in place.
        errorDrawable?.also {
            objectIcon = it
        }
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        // A null placeholder likewise keeps the current inner picture.
        placeHolderDrawable?.also {
            objectIcon = it
        }
    }
}
