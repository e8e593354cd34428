/*
 * An osmdroid Polygon for a zone that draws a center marker. When the zone has a title, the marker
 * is widened to take the title text, which is drawn beside it. The bounding box and center come
 * from calcBoundsEdge, which reads the current points, or from setBoundsEdge. draw uses them to
 * skip zones wholly off-screen and to place the marker. One Paint, shared by all MapZone instances
 * and separate from MapWpsZone's, measures and draws titles, so color and size changes apply to
 * every MapZone.
 */
package ru.rallerel.gelios.gogpsme.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.utils.Utils;

public class MapZone extends Polygon {
    /**
     * Center marker for titled zones, stretched in draw to also cover the title width.
     */
    protected Drawable mIcon;
    int iconWidth;
    int iconHeight;

    /**
     * Center marker for untitled zones, taken from the theme attribute map_geozone_center.
     */
    protected Drawable mDefaultIcon;
    int defIconWidth;
    int defIconHeight;

    /**
     * Static, so it is created by the first constructor and shared by every MapZone. A change
     * through one instance affects all labels.
     */
    protected static Paint mTextPaint;
    /**
     * maxCorner holds the largest latitude and longitude, minCorner the smallest, and mCenter
     * their midpoint.
     */
    GeoPoint maxCorner;
    GeoPoint minCorner;
    GeoPoint mCenter;

    float mAnchorW;
    float mAnchorH;

    /**
     * Measured only in setTitle and setTextSize on this instance. draw uses these stored values
     * without measuring again.
     */
    int textHeight;
    int textWidth;

    /**
     * Default size applied when the shared paint is first created.
     */
    static float textSize = 10f;

    public MapZone(MapView mapView, int defaultZoneStyle) {
        super(mapView);
        // A positive resource id becomes the titled-zone icon. Otherwise the later null check
        // loads ic_center_geofences_and_name.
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
        // The box starts inverted and the center starts at 0,0. Call calcBoundsEdge or
        // setBoundsEdge before the zone is drawn.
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
        // Bounds and center are not recomputed here. Call calcBoundsEdge after setting points.
        super.setPoints(points);
    }

    /**
     * Takes the min and max of each coordinate over getPoints(). Points (10, 20) and (12, 26) give
     * max (12, 26), min (10, 20) and center (11, 23). With an empty list the corners stay at the
     * extremes and the center becomes 0,0.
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
     * The first argument is the max corner. The center is the midpoint of the two corners.
     */
    public void setBoundsEdge(GeoPoint maxCorner, GeoPoint minCorner) {
        this.maxCorner = maxCorner;
        this.minCorner = minCorner;
        mCenter = new GeoPoint((this.maxCorner.getLatitude()+this.minCorner.getLatitude())/2, (this.maxCorner.getLongitude()+this.minCorner.getLongitude())/2);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing.
        if(shadow)
            return;
        Projection pj = mapView.getProjection();
        Point pMax = pj.toPixels(maxCorner, null);
        Point pMin = pj.toPixels(minCorner, null);
        // Screen y grows downward, so the test uses maxCorner for the north and east edges and
        // minCorner for the south and west edges. A zone lying fully beyond any screen side is not
        // drawn at all.
        if(pMin.x>pj.getScreenRect().width())
            return;
        if(pMax.y>pj.getScreenRect().height())
            return;
        if(pMax.x<0)
            return;
        if(pMin.y<0)
            return;
        super.draw(canvas, mapView, shadow);
        Point p = pj.toPixels(mCenter, null);
        if (getTitle()!=null && getTitle().length()>0) {
            // The width includes textWidth, so the icon stretches right to sit behind the title. A
            // 40 by 40 icon with a 60-pixel title gives bounds -20 to 80 horizontally and -20 to
            // 20 vertically around the center.
            Rect r = new Rect(0, 0, iconWidth+textWidth, iconHeight);
            r.offset(-(int)(mAnchorW*iconWidth), -(int)(mAnchorH*iconHeight));
            mIcon.setBounds(r);
            drawAt(canvas, mIcon, p.x, p.y, false, 0);
            // The text starts a quarter icon width right of center, with its baseline half the
            // text height below center.
            canvas.drawText(getTitle(), p.x+iconWidth/4, p.y+textHeight/2, mTextPaint);
        } else {
            // Untitled zones show only the default marker, centered on the anchor.
            Rect r = new Rect(0, 0, defIconWidth, defIconHeight);
            r.offset(-(int)(mAnchorW*defIconWidth), -(int)(mAnchorH*defIconHeight));
            mDefaultIcon.setBounds(r);
            drawAt(canvas, mDefaultIcon, p.x, p.y, false, 0);
        }
    }

    /**
     * Changes the shared paint, so every MapZone's title color changes.
     */
    public void setTextColor(int color) {
        mTextPaint.setColor(color);
    }

    /**
     * Measures this zone's title again at the new size. Other zones keep their earlier
     * measurements until they are measured again.
     */
    public void setTextSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        MapZone.textSize = textSize;
        calcTextSize();
    }

    /**
     * Stores the default size and applies it to the paint if one exists. No title widths are
     * measured again here.
     */
    public static void setTitleSize(float textSize) {
        MapZone.textSize = textSize;
        if(mTextPaint!=null)
            mTextPaint.setTextSize(textSize);
    }

    /**
     * Needs the shared paint, which the first constructor creates.
     */
    public static void setTitleColor(int color) {
        mTextPaint.setColor(color);
    }
}
