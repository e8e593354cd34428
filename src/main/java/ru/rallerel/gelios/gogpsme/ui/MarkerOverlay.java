/*
 * An osmdroid icon overlay that draws each item's title on top of its marker, centered
 * horizontally on the item's screen point and placed half the marker height below it. Text color
 * and size are kept on the overlay. They are read into a fresh Paint for every item draw, so a
 * change takes effect on the next redraw.
 */
package ru.rallerel.gelios.gogpsme.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MarkerOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {
    /**
     * With no setter call, color 0 (fully transparent) and size 0 are used.
     */
    private int textColor;
    private float textSize;

    public MarkerOverlay(Context context, List<Item> pList, OnItemGestureListener<Item> pOnItemGestureListener) {
        super(context, pList, pOnItemGestureListener);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    protected boolean onDrawItem(@NonNull Canvas canvas, @NonNull Item item, @NonNull Point curScreenCoords, @NonNull MapView mapView) {
        // The icon is drawn first, so the title is painted over it.
        boolean result = super.onDrawItem(canvas, item, curScreenCoords, mapView);
        int state = 0;
        // The focused bit is set only for the focused item when focused drawing is on, so the same
        // drawable the icon used is looked up.
        if (this.mDrawFocusedItem && this.getFocus() == item) {
            state |= OverlayItem.ITEM_STATE_FOCUSED_MASK;
        }
        // Falls back to the overlay's default marker for items without their own, matching what
        // the icon drawing used.
        Drawable markerDrawable = item.getMarker(state);
        if(markerDrawable==null)
            markerDrawable = getDefaultMarker(state);
        // The marker must be a BitmapDrawable, or this cast throws. Its bitmap height sets the
        // text offset: a 64-pixel marker puts the baseline 32 pixels below the item point.
        Bitmap b = ((BitmapDrawable) markerDrawable).getBitmap();

        Paint textPaint = new Paint();
        textPaint.setColor(getTextColor());
        textPaint.setTextSize(getTextSize());
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(item.getTitle(), curScreenCoords.x, curScreenCoords.y+b.getHeight()/2, textPaint);

        return result;
    }
}
