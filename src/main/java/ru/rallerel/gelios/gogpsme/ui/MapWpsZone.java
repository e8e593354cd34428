/*
 * An osmdroid Polygon for a zone that also draws a marker at its center. When the zone has a
 * title, a white rounded label with the title text is drawn below that marker. The bounding box
 * and center come from calcBoundsEdge, which reads the current points, or from setBoundsEdge. draw
 * uses them both to skip zones lying wholly off-screen and to place the marker. Titles are
 * measured and drawn with one Paint shared by every MapWpsZone, so a color or size set through any
 * instance or static setter applies to all of them.
 */
package ru.rallerel.gelios.gogpsme.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.utils.Utils;

public class MapWpsZone extends Polygon {
    /**
     * Center marker for titled zones. Its width and height are read once from the drawable's
     * intrinsic size.
     */
    protected Drawable mIcon;
    int iconWidth;
    int iconHeight;

    /**
     * Center marker for untitled zones, resolved from the theme attribute map_geozone_center.
     */
    protected Drawable mDefaultIcon;
    int defIconWidth;
    int defIconHeight;

    /**
     * Static, so it is created by the first constructor call and shared by all instances. A change
     * made through one instance shows on every zone's label.
     */
    protected static Paint mTextPaint;
    /**
     * Box corners: maxCorner holds the largest latitude and longitude, minCorner the smallest.
     * mCenter is their midpoint.
     */
    GeoPoint maxCorner;
    GeoPoint minCorner;
    GeoPoint mCenter;

    /**
     * Fraction of the icon size that sits on the center point. 0.5 in both axes centers the icon;
     * for a 48 by 48 icon the bounds become -24 to 24.
     */
    float mAnchorW;
    float mAnchorH;

    /**
     * Pixel bounds of the title under the shared paint, or 0 when there is no title.
     */
    int textHeight;
    int textWidth;

    /**
     * Size given to the shared paint only when it is first created. After that, changes reach the
     * paint only through the size setters.
     */
    static float textSize = 30f;

    public MapWpsZone(MapView mapView, int defaultZoneStyle) {
        super(mapView);
        // A positive resource id becomes the titled-zone icon. Otherwise the check further down
        // falls back to ic_center_geofences_and_name.
        if(defaultZoneStyle>0 && mIcon==null) {
            mIcon = ContextCompat.getDrawable(mapView.getContext(), defaultZoneStyle);
            iconWidth = mIcon.getIntrinsicWidth();
            iconHeight = mIcon.getIntrinsicHeight();
        }
        if(mTextPaint==null) {
            mTextPaint = new Paint();
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(textSize);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
        }
        if(mIcon==null) {
            mIcon = ContextCompat.getDrawable(mapView.getContext(), R.drawable.ic_center_geofences_and_name);
            iconWidth = mIcon.getIntrinsicWidth();
            iconHeight = mIcon.getIntrinsicHeight();
        }
        if(mDefaultIcon==null) {
            mDefaultIcon = Utils.getAttributeDrawable(mapView.getContext(), R.attr.map_geozone_center);
            defIconWidth = mDefaultIcon.getIntrinsicWidth();
            defIconHeight = mDefaultIcon.getIntrinsicHeight();
        }
        mAnchorW = 0.5f;
        mAnchorH = 0.5f;
        // The box starts inverted, with max below min, and the center at 0,0. calcBoundsEdge or
        // setBoundsEdge must run before drawing, or culling and marker placement use these
        // placeholder values.
        maxCorner = new GeoPoint(-Double.MAX_VALUE, -Double.MAX_VALUE);
        minCorner = new GeoPoint(Double.MAX_VALUE, Double.MAX_VALUE);
        mCenter = new GeoPoint(0, 0);

        textHeight = 0;
        textWidth = 0;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        calcTextSize();
    }

    /**
     * Uses getTextBounds with the shared paint's current size, so the result depends on the last
     * size set on that paint.
     */
    private void calcTextSize() {
        if(getTitle()!=null) {
            Rect rt = new Rect();
            mTextPaint.getTextBounds(getTitle(), 0, getTitle().length(), rt);
            textWidth = rt.width();
            textHeight = rt.height();
        } else {
            textWidth = 0;
            textHeight = 0;
        }
    }

    @Override
    public void setPoints(List<GeoPoint> points) {
        // Bounds and center are not recomputed here. Call calcBoundsEdge after changing the
        // points.
        super.setPoints(points);
    }

    /**
     * Single pass taking the min and max of latitude and longitude. For points (55.0, 37.0) and
     * (55.2, 37.4) it gives max (55.2, 37.4), min (55.0, 37.0) and center (55.1, 37.2). With no
     * points the inverted extremes stay, and the center comes out as 0,0 because -MAX plus MAX is
     * 0.
     */
    public void calcBoundsEdge() {
        double cmaxLat = -Double.MAX_VALUE;
        double cminLat = Double.MAX_VALUE;
        double cmaxLon = -Double.MAX_VALUE;
        double cminLon = Double.MAX_VALUE;

        for(GeoPoint p : getPoints()) {
            double lat = p.getLatitude();
            double lon = p.getLongitude();
            cmaxLat = Math.max(lat, cmaxLat);
            cminLat = Math.min(lat, cminLat);
            cmaxLon = Math.max(lon, cmaxLon);
            cminLon = Math.min(lon, cminLon);
        }
        maxCorner = new GeoPoint(cmaxLat, cmaxLon);
        minCorner = new GeoPoint(cminLat, cminLon);

        mCenter = new GeoPoint((cmaxLat+cminLat)/2, (cmaxLon+cminLon)/2);
    }

    /**
     * Argument order is max first, then min. The center is the midpoint of the two corners in each
     * axis.
     */
    public void setBoundsEdge(GeoPoint maxCorner, GeoPoint minCorner) {
        this.maxCorner = maxCorner;
        this.minCorner = minCorner;
        mCenter = new GeoPoint((this.maxCorner.getLatitude()+this.minCorner.getLatitude())/2, (this.maxCorner.getLongitude()+this.minCorner.getLongitude())/2);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Nothing is drawn in the shadow pass, so the polygon and its marker are each drawn once.
        if(shadow)
            return;
        Projection pj = mapView.getProjection();
        Point pMax = pj.toPixels(maxCorner, null);
        Point pMin = pj.toPixels(minCorner, null);
        // Screen y grows downward, so the north edge is maxCorner.y and the south edge is
        // minCorner.y. The zone is skipped when its west edge is right of the screen, its north
        // edge is below it, its east edge is left of it, or its south edge is above it. Skipped
        // zones draw neither the polygon nor the marker.
        if(pMin.x>pj.getScreenRect().width())
            return;
        if(pMax.y>pj.getScreenRect().height())
            return;
        if(pMax.x<0)
            return;
        if(pMin.y<0)
            return;
        super.draw(canvas, mapView, shadow);
        // Screen position of the box center. The marker and label are placed relative to this
        // point.
        Point p = pj.toPixels(mCenter, null);
        if (getTitle()!=null && getTitle().length()>0) {
            // Icon bounds are centered on the anchor and then drawn at the center point.
            Rect r = new Rect(0, 0, iconWidth, iconHeight);
            r.offset(-(int)(mAnchorW*iconWidth), -(int)(mAnchorH*iconHeight));
            mIcon.setBounds(r);
            drawAt(canvas, mIcon, p.x, p.y, false, 0);
            // Measured again here, because the shared paint's size may have changed since.
            calcTextSize();
            float gap = 5f;
            // Worked example with center (100, 200), textWidth 80, textHeight 20 and gap 5. The
            // box spans x 55 to 150 and y 205 to 235. The text starts at x 60 with its baseline at
            // y 225, inside the box. textWidth/2 is integer division.
            RectF labelRect = new RectF(p.x-gap-textWidth/2, p.y+gap, p.x+textWidth/2+gap*2, p.y+textHeight+gap*3);
            // A new white paint on every draw fills the label background with rounded corners of
            // radius 10.
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(labelRect, gap*2, gap*2, paint);
            canvas.drawText(getTitle(), p.x-textWidth/2, p.y+textHeight+gap, mTextPaint);
        } else {
            // Untitled zones show only the theme's default marker, centered the same way.
            Rect r = new Rect(0, 0, defIconWidth, defIconHeight);
            r.offset(-(int)(mAnchorW*defIconWidth), -(int)(mAnchorH*defIconHeight));
            mDefaultIcon.setBounds(r);
            drawAt(canvas, mDefaultIcon, p.x, p.y, false, 0);
        }
    }

    /**
     * Sets the color on the shared paint, so every MapWpsZone label changes.
     */
    public void setTextColor(int color) {
        mTextPaint.setColor(color);
    }

    /**
     * Also updates the static size. Every instance measures its title again when drawn.
     */
    public void setTextSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        MapWpsZone.textSize = textSize;
        calcTextSize();
    }

    /**
     * Updates the default used when the paint is created, and applies the size at once if the
     * paint already exists. Stored title widths are not recomputed here, but draw measures again.
     */
    public static void setTitleSize(float textSize) {
        MapWpsZone.textSize = textSize;
        if(mTextPaint!=null)
            mTextPaint.setTextSize(textSize);
    }

    /**
     * Works on the shared paint, which exists only after the first instance has been constructed.
     */
    public static void setTitleColor(int color) {
        mTextPaint.setColor(color);
    }
}
