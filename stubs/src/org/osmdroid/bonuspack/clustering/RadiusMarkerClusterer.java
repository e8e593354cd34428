// Stand-in for osmbonuspack's RadiusMarkerClusterer: markers within a screen radius of each other become one cluster.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.bonuspack.R;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.Iterator;

public class RadiusMarkerClusterer extends MarkerClusterer {

    protected int mRadiusInPixels = 100;
    protected Paint mTextPaint;

    public RadiusMarkerClusterer(Context ctx) {
        super(ctx);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15 * ctx.getResources().getDisplayMetrics().density);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.marker_cluster));
    }

    /** Each cluster starts at a remaining item and takes every remaining item within the radius of it. */
    @Override
    public ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> clusters = new ArrayList<>();
        Projection projection = mapView.getProjection();
        ArrayList<Marker> remaining = new ArrayList<>(mItems);
        Point center = new Point();
        Point p = new Point();
        // Distances are compared in screen pixels at the current zoom, and items are clustered at
        // every zoom level; osmbonuspack's RadiusMarkerClusterer instead converts the radius to
        // meters and stops clustering above its maximum clustering zoom level.
        long radius2 = (long) mRadiusInPixels * mRadiusInPixels;
        while (!remaining.isEmpty()) {
            Marker first = remaining.remove(0);
            StaticCluster cluster = new StaticCluster(first.getPosition());
            cluster.add(first);
            projection.toPixels(first.getPosition(), center);
            for (Iterator<Marker> it = remaining.iterator(); it.hasNext(); ) {
                Marker m = it.next();
                projection.toPixels(m.getPosition(), p);
                long dx = p.x - center.x, dy = p.y - center.y;
                if (dx * dx + dy * dy <= radius2) {
                    cluster.add(m);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /** A marker at the cluster's position: the cluster icon with the number of items on it. */
    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker m = new Marker(mapView);
        m.setPosition(cluster.getPosition());
        m.setInfoWindow(null);
        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        Bitmap icon = Bitmap.createBitmap(mClusterIcon.getWidth(), mClusterIcon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawBitmap(mClusterIcon, 0, 0, null);
        float textY = icon.getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(cluster.getSize()), icon.getWidth() / 2f, textY, mTextPaint);
        m.setIcon(new BitmapDrawable(mapView.getContext().getResources(), icon));
        return m;
    }

    @Override
    public void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView) {
        for (StaticCluster cluster : clusters) {
            if (cluster.getSize() == 1) {
                cluster.setMarker(cluster.getItem(0));
            } else {
                cluster.setMarker(buildClusterMarker(cluster, mapView));
            }
        }
    }
}
