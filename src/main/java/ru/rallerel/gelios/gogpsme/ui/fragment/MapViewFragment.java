/*
 * Displays units, geozones, a recorded track and the device's own position on an osmdroid map, and
 * keeps those overlays in step with Realm results and app settings. The presenter passes result
 * sets in through showUnits, showGeoZones and showTrack. Realm change listeners then patch unit
 * markers range by range, keeping markersList index-aligned with mUnits, and rebuild zones as a
 * whole. Settings held in MainPrefs drive tiles, traffic, track style, zone visibility and
 * my-location, and EventBus events received between onStart and onStop reapply them. onCreateView
 * runs findViews, then init, which calls initMap; onDestroyView tears the overlays down, and the
 * host must implement OnMarkerClickedListener.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pixplicity.easyprefs.library.Prefs;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.tbruyelle.rxpermissions.RxPermissions;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.GeliosException;
import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Location;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Point;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.MapPresenter;
import ru.rallerel.gelios.gogpsme.mvp.views.MapView;
import ru.rallerel.gelios.gogpsme.ui.MapWpsZone;
import ru.rallerel.gelios.gogpsme.ui.MapZone;
import ru.rallerel.gelios.gogpsme.ui.ParkingInfoWindow;
import ru.rallerel.gelios.gogpsme.ui.ParkingMarker;
import ru.rallerel.gelios.gogpsme.ui.ParkingMarkersClusterer;
import ru.rallerel.gelios.gogpsme.ui.UnitMarker;
import ru.rallerel.gelios.gogpsme.ui.UnitMarkersClusterer;
import ru.rallerel.gelios.gogpsme.ui.events.FocusOnItemEvent;
import ru.rallerel.gelios.gogpsme.ui.events.MapSettingsChangedEvent;
import ru.rallerel.gelios.gogpsme.ui.events.MyLocationStateChangedEvent;
import ru.rallerel.gelios.gogpsme.ui.events.TrackSettingsChangedEvent;
import ru.rallerel.gelios.gogpsme.ui.events.TrafficSettingsChangedEvent;
import ru.rallerel.gelios.gogpsme.ui.tileprovider.GoogleMapProvider;
import ru.rallerel.gelios.gogpsme.ui.tileprovider.YandexMapProvider;
import ru.rallerel.gelios.gogpsme.utils.GpsLocationProvider;
import ru.rallerel.gelios.gogpsme.utils.StopsHelper;
import ru.rallerel.gelios.utils.Utils;

import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class MapViewFragment extends Fragment implements MapView {
    /**
     * Argument keys that buildFragment writes into the fragment's Bundle.
     */
    public static final String UNIT_ID_KEY = "id";
    public static final String TRACK_FROM_KEY = "from";
    public static final String TRACK_TO_KEY = "to";
    private Logger logger = LoggerFactory.getLogger(MapViewFragment.class);
    /**
     * Set in onAttach from the parent fragment or activity and cleared in onDetach; zoom and
     * marker clicks call it without a null check, so they rely on the fragment being attached.
     */
    private OnMarkerClickedListener listener;
    private int titleColorGreen;
    private int titleColorYellow;
    private int titleColorRed;
    private int titleColorBlack;
    private int colorZoneStroke;
    private int colorZoneFill;
    private int widthZoneStroke;
    private int sizeZoneText;
    private int sizeMarkerText;
    private int targetHeight;

    private Drawable pinIcon;
    private Drawable defIcon;
    Drawable bearingIcon;

    ImageButton myLocationSwitcher;
    private View zoomInView;
    private View zoomOutView;
    private ImageView showGeozone;

    private boolean shadown = false;
    private boolean zoneShown = false;
    /**
     * Starts in the unsubscribed state, so the first setMyLocation call finds nothing to cancel.
     */
    private Subscription ensureLocationPermissionSubscr = Subscriptions.unsubscribed();

    protected org.osmdroid.views.MapView mapView;
    /**
     * Holds one marker per element of mUnits at the same index; the range handlers below depend on
     * that alignment.
     */
    private ArrayList<UnitMarker> markersList = new ArrayList<>();
    RealmResults<Unit> mUnits;
    RealmResults<Geozone> mZones;
    RealmResults<Location> mLocation;
    protected MyLocationNewOverlay myLocationOverlay = null;
    private UnitMarkersClusterer markersLayer = null;
    private TilesOverlay trafficTilesOverlay = null;
    /**
     * Tracks what is in zoneLayer and zoneWpsLayer so the remove methods can take the zones out
     * again.
     */
    private List<MapZone> zonesList = new ArrayList<>();
    private List<MapWpsZone> zonesWpsList = new ArrayList<>();
    private FolderOverlay zoneLayer;
    private FolderOverlay zoneWpsLayer;
    private ParkingMarkersClusterer parkingMarkers;
    private ParkingMarkersClusterer stopMarkers;

    private Polyline pathOverlay;
    private List<Marker> markers = new ArrayList<>();

    private MapTileProviderBasic tileProvider = null;
    /**
     * Replaced by each convertResultToList call with copies of the locations it was given.
     */
    RealmList<Location> locForZone;

    /**
     * Applies Realm change sets to the unit markers; it is attached and detached through
     * addUnitsListener and removeUnitsListener.
     */
    OrderedRealmCollectionChangeListener unitListener
            = new OrderedRealmCollectionChangeListener() {
        @Override
        public void onChange(Object o, OrderedCollectionChangeSet orderedCollectionChangeSet) {

            logger.debug("UNIT:s " + ((RealmResults) o).size());

            // A missing change set gives no ranges to apply, so every marker is rebuilt from
            // mUnits instead.
            if (orderedCollectionChangeSet == null) {
                notifyUnitSetChanged();
                markersLayer.invalidate();
                mapView.invalidate();
                return;
            }

            logger.debug("UNIT:i " + orderedCollectionChangeSet.getInsertionRanges().length);
            logger.debug("UNIT:d " + orderedCollectionChangeSet.getDeletionRanges().length);
            logger.debug("UNIT:c " + orderedCollectionChangeSet.getChangeRanges().length);

            // Deletions are processed in reverse order so the remaining indices stay valid.
            OrderedCollectionChangeSet.Range[] deletions
                    = orderedCollectionChangeSet.getDeletionRanges();
            for (int i = deletions.length - 1; i >= 0; i--) {
                OrderedCollectionChangeSet.Range range = deletions[i];
                notifyUnitsRangeRemoved(range.startIndex, range.length);
            }

            OrderedCollectionChangeSet.Range[] insertions
                    = orderedCollectionChangeSet.getInsertionRanges();
            // Insertion ranges come in ascending order and refer to the new collection, so
            // inserting at each index in turn puts every marker at its unit's final position.
            for (OrderedCollectionChangeSet.Range range : insertions) {
                notifyUnitRangeInserted(range.startIndex, range.length);
            }

            OrderedCollectionChangeSet.Range[] modifications
                    = orderedCollectionChangeSet.getChangeRanges();
            // Change indices refer to the collection after the deletions and insertions above,
            // which is why they run last.
            for (OrderedCollectionChangeSet.Range range : modifications) {
                notifyUnitRangeChanged(range.startIndex, range.length);
            }
            // The clusterer is invalidated before the map so the next draw regroups the changed
            // markers.
            markersLayer.invalidate();
            mapView.invalidate();
        }
    };

    /**
     * Rebuilds every zone on any change, but only while zones are shown; when hidden, showGeoZones
     * or the toggle rebuilds them later from mZones.
     */
    OrderedRealmCollectionChangeListener zoneListener
            = new OrderedRealmCollectionChangeListener() {
        @Override
        public void onChange(Object o, OrderedCollectionChangeSet orderedCollectionChangeSet) {
            logger.debug("ZONE:s " + ((RealmResults) o).size());
            if (orderedCollectionChangeSet != null) {
                logger.debug("ZONE:i " + orderedCollectionChangeSet.getInsertionRanges().length);
                logger.debug("ZONE:d " + orderedCollectionChangeSet.getDeletionRanges().length);
                logger.debug("ZONE:c " + orderedCollectionChangeSet.getChangeRanges().length);
            }
            if (!zoneShown) {
                return;
            }
            notifyZoneSetChanged();
            mapView.invalidate();
        }
    };

    /**
     * Callbacks to the hosting fragment or activity; isInfoWindowVisible decides whether
     * mapCenterOffset shifts the map.
     */
    public interface OnMarkerClickedListener {

        void onMarkerClicked(Unit unit);

        void onZoomClicked();

        boolean isInfoWindowVisible();

    }

    /**
     * Creates the fragment with the unit id and the track's from/to values stored under the key
     * constants above.
     */
    public static MapViewFragment buildFragment(long unitId, long from, long to){
        MapViewFragment fragment = new MapViewFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(UNIT_ID_KEY, unitId);
        bundle.putLong(TRACK_FROM_KEY, from);
        bundle.putLong(TRACK_TO_KEY, to);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is resolved here, after attachment, because both getParentFragment and
        // getActivity are available at that point.
        onAttachToParentFragment();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means a click or zoom event arriving after detach would fail on
        // the null listener.
        listener = null;
        if (mapView!= null){
            mapView.onDetach();
        }
    }

    /**
     * A parent fragment takes priority over the activity; whichever is chosen must implement
     * OnMarkerClickedListener, or the cast fails with the rethrown ClassCastException.
     */
    public void onAttachToParentFragment() {
        try {
            if (getParentFragment() != null) {
                listener = (OnMarkerClickedListener) getParentFragment();
            } else {
                listener = (OnMarkerClickedListener) getActivity();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("AddZoneFragment container must implement OnPlayerSelectionSetListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean canZoom =
                getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // findViews must run before init, because init wires click listeners onto the views it
        // looks up.
        View rootView = inflater.inflate(R.layout.content_map_a, container, false);
        findViews(rootView);
        init();
        return rootView;
    }

    private void findViews(View rootView) {
        mapView = (org.osmdroid.views.MapView) rootView.findViewById(R.id.mapView);
        myLocationSwitcher = (ImageButton) rootView.findViewById(R.id.my_location);
        zoomInView = rootView.findViewById(R.id.zoom_in);
        zoomOutView = rootView.findViewById(R.id.zoom_out);
        showGeozone = (ImageView) rootView.findViewById(R.id.geozone_shown);
    }

    /**
     * Colors, dimensions and icons are loaded before initMap and before any marker or zone is
     * created, because createUnitMarker and createMapZone read these fields.
     */
    private void init() {
        colorZoneFill = ContextCompat.getColor(getContext(), R.color.colorZoneFill);
        colorZoneStroke = ContextCompat.getColor(getContext(), R.color.colorZoneStroke);
        widthZoneStroke = getResources().getDimensionPixelSize(R.dimen.zoneStrokeWidth);
        sizeZoneText = getResources().getDimensionPixelSize(R.dimen.zoneTextSize);
        sizeMarkerText = getResources().getDimensionPixelSize(R.dimen.markerTextSize);
        targetHeight = getResources().getDimensionPixelSize(R.dimen.icon_height);
        titleColorGreen = ContextCompat.getColor(getContext(), R.color.mapMarkerTitleColorGreen);
        titleColorYellow = ContextCompat.getColor(getContext(), R.color.mapMarkerTitleColorYellow);
        titleColorRed = ContextCompat.getColor(getContext(), R.color.mapMarkerTitleColorRed);
        titleColorBlack = ContextCompat.getColor(getContext(), R.color.colorBlack);
        pinIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_map_pin_selector);
        defIcon = Utils.getAttributeDrawable(getContext(), R.attr.dashboard_photo_user_default);
        bearingIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_map_moving_indicator);

        // setTitleSize is static, so the size applies to every MapZone rather than a single
        // instance.
        MapZone.setTitleSize(sizeZoneText);

        initMap();
        // Both zoom buttons, and pinch zoom through the map listener below, report zooming to the
        // host through onZoomClicked.
        zoomInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getController().zoomIn();
                listener.onZoomClicked();
            }
        });
        zoomOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getController().zoomOut();
                listener.onZoomClicked();
            }
        });
        // Flips the stored preference and then applies it; focusOnLocation runs only when the old
        // state was off, that is, when the user has just turned location on.
        myLocationSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean state = MainPrefs.INSTANCE.getShowMyPosition();
                MainPrefs.INSTANCE.setShowMyPosition(!state);
                setMyLocation();
                if (!state) focusOnLocation();
            }
        });

        // The new state is persisted so that onResume, which reads it back, restores the same zone
        // visibility.
        showGeozone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoneShown = !zoneShown;
                MainPrefs.INSTANCE.setSelectAllZones(zoneShown);
                syncShowGeozone();
            }
        });

        // The flag is stored on the activity's intent. Location is therefore applied only on the
        // first view creation for that intent, and later recreations skip it here; onStart
        // applies it while the setting is on.
        if (!getActivity().getIntent().hasExtra("reinit")) {
            setMyLocation();
            getActivity().getIntent().putExtra("reinit", true);
        }

        // Both callbacks return false, so neither event is marked as handled; only zooming
        // notifies the host.
        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                listener.onZoomClicked();
                return false;
            }
        });
    }

    /**
     * The button's image level is 0 while zones are shown and 1 while hidden. Hiding also drops
     * newZone through removeAllZones.
     */
    private void syncShowGeozone() {
        showGeozone.setImageLevel(zoneShown ? 0 : 1);
        if (zoneShown){
            notifyZoneSetChanged();
        }else{
            removeAllZones();
        }
        mapView.invalidate();
    }

    /**
     * Overlays draw in list order, so the order below puts zones at the bottom, then WPS zones,
     * the track, parking and stop markers, my-location, and unit markers on top.
     */
    private void initMap() {
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);

        // Runs before the zone layers are added, so a traffic overlay added here sits below them;
        // when setMapType runs again later, the traffic overlay is appended at the end and drawn
        // above everything.
        setMapType(MainPrefs.INSTANCE.getMapType());

         zoneLayer = new FolderOverlay();
         zoneWpsLayer = new FolderOverlay();
         mapView.getOverlays().add(zoneLayer);
         mapView.getOverlays().add(zoneWpsLayer);

        // One polyline is reused for every track; drawTrack replaces its points rather than adding
        // new overlays.
        pathOverlay = new Polyline(mapView);
        mapView.getOverlays().add(pathOverlay);

        parkingMarkers = new ParkingMarkersClusterer(getContext());
        mapView.getOverlays().add(parkingMarkers);

        stopMarkers = new ParkingMarkersClusterer(getContext());
        mapView.getOverlays().add(stopMarkers);


        // The overlay stays in the list while disabled; setMyLocation and onStop turn it on and
        // off.
        GpsLocationProvider provider = new GpsLocationProvider(getContext());
        myLocationOverlay = new MyLocationNewOverlay(provider, mapView);
        mapView.getOverlays().add(myLocationOverlay);

        //you can customize the marker / cluster icon:
        markersLayer = new UnitMarkersClusterer(getContext(), new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
                return false;
            }
        });
        // The cluster icon comes from the osmdroid bonuspack resources. The click handler passed
        // above returns false, so marker clicks fall through to each marker's own listener set in
        // createUnitMarker.
        markersLayer.setIcon(BitmapFactory.decodeResource(getResources(),
                org.osmdroid.bonuspack.R.drawable.marker_cluster));

        mapView.getOverlays().add(markersLayer);

        mapView.invalidate();
    }

    /**
     * When the preference is on, it cancels any earlier permission request and asks for both
     * location permissions again; the overlay turns on only if they are granted, otherwise a toast
     * is shown. When the preference is off, it turns the overlay off at once.
     */
    public void setMyLocation() {
        boolean state = MainPrefs.INSTANCE.getShowMyPosition();
        if (state) {
            // Cancelling stops a slower earlier request from delivering a result after the new
            // one.
            if (!ensureLocationPermissionSubscr.isUnsubscribed()) {
                ensureLocationPermissionSubscr.unsubscribe();
            }
            ensureLocationPermissionSubscr = RxPermissions.getInstance(getActivity())
                    .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {}

                        @Override
                        public void onNext(Boolean granted) {
                            // Image level 1 marks the button active and level 0 inactive, matching
                            // the else branch below.
                            if (granted) {
                                myLocationSwitcher.setImageLevel(1);
                                myLocationOverlay.enableMyLocation();
                                myLocationOverlay.setDrawAccuracyEnabled(true);
                            } else {
                                showError(getString(R.string.permission_error));
                            }
                        }
                    });
        } else {
            myLocationSwitcher.setImageLevel(0);
            myLocationOverlay.disableMyLocation();
            myLocationOverlay.setDrawAccuracyEnabled(false);
        }
    }

    /**
     * The focus event is posted even when no fix exists yet; the camera moves only when the
     * overlay already has a location.
     */
    public void focusOnLocation() {
        GeoPoint currentLocation = myLocationOverlay.getMyLocation();
        EventBus.getDefault().post(new FocusOnItemEvent(-1L, FocusOnItemEvent.ItemType.LOCATION));
        if (currentLocation != null) {
            ArrayList<GeoPoint> points = new ArrayList<>();
            points.add(currentLocation);
            // Zoom is set to 17 first because a box built from one point has no size to fit.
            mapView.getController().setZoom(17.0);
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
        }
    }

    /**
     * Builds the traffic overlay but does not add it; showTraffic decides whether it goes onto the
     * map. It replaces both tileProvider and trafficTilesOverlay.
     */
    public void setGoogleTrafficTilesOverlay() {
        org.osmdroid.tileprovider.tilesource.ITileSource tileSource = new GoogleMapProvider("GoogleTrafficProvider", GoogleMapProvider.TRAFFIC);
        tileProvider = new MapTileProviderBasic(getContext());
        tileProvider.setTileSource(tileSource);
        trafficTilesOverlay = new TilesOverlay(tileProvider, getContext());
        // A transparent loading background lets the base map show through until traffic tiles
        // arrive.
        trafficTilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
    }

    public void setYandexTrafficTilesOverlay() {
        org.osmdroid.tileprovider.tilesource.ITileSource tileSource = new YandexMapProvider("YandexTrafficProvider", YandexMapProvider.TRAFFIC);
        tileProvider = new MapTileProviderBasic(getContext());
        tileProvider.setTileSource(tileSource);
        trafficTilesOverlay = new TilesOverlay(tileProvider, getContext());
        trafficTilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Adds or removes whichever overlay trafficTilesOverlay holds at the time of the call.
     */
    private void showTraffic(boolean newState) {
        if (newState) {
            mapView.getOverlays().add(trafficTilesOverlay);
        } else {
            mapView.getOverlays().remove(trafficTilesOverlay);
        }
        mapView.invalidate();
    }

    // The type is not consulted: Google traffic and OSM (Mapnik) tiles are always used.
    private void setMapType(String type) {
        // The old traffic overlay is removed and detached before setGoogleTrafficTilesOverlay
        // replaces the field, so its tile provider is released.
        if (mapView.getOverlays().contains(trafficTilesOverlay)) {
            mapView.getOverlays().remove(trafficTilesOverlay);
            trafficTilesOverlay.onDetach(mapView);
        }

        mapView.setMinZoomLevel(1.0);
        mapView.setTilesScaledToDpi(true);

        // Traffic visibility comes from the traffic switch preference, independent of the map
        // type.
        setGoogleTrafficTilesOverlay();
        showTraffic(MainPrefs.INSTANCE.getTrafficSwitch());

        MapTileProviderBasic baseTileProvider = new MapTileProviderBasic(getContext());
        // Sharing the map's completion handler makes the map redraw when each base tile finishes
        // loading.
        baseTileProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        baseTileProvider.setTileSource(TileSourceFactory.MAPNIK);

        TilesOverlay tilesOverlay = new TilesOverlay(baseTileProvider, getContext());

        mapView.setMaxZoomLevel(18.0);

        // The current base tiles overlay is detached before it is replaced, which releases its
        // provider.
        mapView.getOverlayManager().getTilesOverlay().onDetach(mapView);
        mapView.getOverlayManager().setTilesOverlay(tilesOverlay);
    }

// Units //

    @Override
    public void showUnits(RealmResults<Unit> units) {
        // Replaces the unit set and rebuilds all markers; add and removeUnitsListener work on
        // whichever results mUnits holds, so call removeUnitsListener before replacing them and
        // addUnitsListener afterwards.
        logger.debug("UNITS: " + units.size());
        mUnits = units;
        notifyUnitSetChanged();
        markersLayer.invalidate();
        mapView.invalidate();
    }

    /**
     * With no results yet, both listener methods do nothing.
     */
    public void addUnitsListener() {
        if (mUnits!=null)
            mUnits.addChangeListener(unitListener);
    }

    public void removeUnitsListener() {
        if (mUnits!=null)
            mUnits.removeChangeListener(unitListener);
    }

    @Override
    public void removeUnits() {
        // Removes the markers but keeps mUnits, so a later full rebuild can recreate them.
        removeAllMarkers();
    }

    // Zones //

    @Override
    public void showGeoZones(RealmResults<Geozone> zones) {
       // The results are stored even while zones are hidden, so the toggle can draw them later.
       mZones = zones;
       if (zoneShown) {
           notifyZoneSetChanged();
           mapView.invalidate();
       }
    }

    /**
     * As with units, these act on the current mZones only.
     */
    public void addZonesListener(){
        if (mZones!=null)
            mZones.addChangeListener(zoneListener);
    }

    public void removeZonesListener(){
        if (mZones!=null)
            mZones.removeChangeListener(zoneListener);
    }

    /**
     * Only stores the results; nothing here draws them.
     */
    public void showLocation(RealmResults<Location> location) {
        this.mLocation = location;
    }


    /**
     * Removes from the highest index down so lower indices keep their meaning. The end is clamped
     * to the list: for start 2, length 3 and four markers, end becomes min(3, 4) = 3 and markers 3
     * then 2 are removed.
     */
    private void notifyUnitsRangeRemoved(int start, int length) {
        int end = start + length - 1;
        end = Math.min(markersList.size() - 1, end);
        for (int i = end; i >= start; i--) {
            UnitMarker marker = markersList.get(i);
            markersList.remove(i);
            markersLayer.remove(marker);
            marker.remove(mapView);
        }
    }

    /**
     * Inserts a marker at each index, then fills it from the unit now at that index in mUnits.
     */
    private void notifyUnitRangeInserted(int start, int length) {
        for (int i = start; i < start + length; i++) {
            UnitMarker newMarker = createUnitMarker();
            markersList.add(i, newMarker);
            // createUnitMarker has already put the marker in the clusterer; updateUnitMarker sets
            // its position, title and icon.
            Unit unit = mUnits.get(i);
            updateUnitMarker(unit, newMarker);
        }
    }

    /**
     * Reuses the existing marker at each index and refreshes its contents in place.
     */
    private void notifyUnitRangeChanged(int start, int length) {
        for (int i = start; i < start + length; i++) {
            Unit unit = mUnits.get(i);
            UnitMarker marker = markersList.get(i);
            updateUnitMarker(unit, marker);
        }
    }

    /**
     * Full rebuild: clears every marker, then creates one per unit in result order, which restores
     * the index alignment with markersList. mUnits must be set.
     */
    private void notifyUnitSetChanged() {
        removeAllMarkers();

        for (Unit unit : mUnits) {
            UnitMarker marker = createUnitMarker();
            markersList.add(marker);
            updateUnitMarker(unit, marker);
        }
    }

    /**
     * Clears every zone first, so repeated calls do not stack duplicates; with no results it
     * leaves the layer empty.
     */
    private void notifyZoneSetChanged() {
        removeAllZones();
        if (mZones == null) {
            return;
        }
        for (Geozone geozone : mZones) {
            addZone(geozone, true);
        }
    }

    /**
     * Track width is stored in dp and converted here; the color is used unchanged.
     */
    @Override
    public void showTrack(MapPresenter.TrackSummary trackInfo) {
        int trackColor = MainPrefs.INSTANCE.getTrackColor();
        int trackWidth = dpToPx(MainPrefs.INSTANCE.getTrackWidth());
        drawTrack(trackInfo, trackColor,  trackWidth);
    }

    /**
     * Requires at least one message, since the start and finish markers read the first and last
     * messages.
     */
    private void drawTrack(MapPresenter.TrackSummary trackInfo, int trackColor,  int trackWidth) {
        // Clearing parkingMarkers also removes the previous track's start and finish pins, which
        // live in the same clusterer.
        parkingMarkers.clear();
        pathOverlay.getPoints().clear();
        pathOverlay.setColor(trackColor);
        pathOverlay.getPaint().setStrokeWidth(trackWidth);
        List<Message> messages = trackInfo.getPoints();
        ArrayList<GeoPoint> points = new ArrayList<>(messages.size());
        for (Message message : messages) {
            Point p = message.getPosition();
            points.add(new GeoPoint(p.getLat(), p.getLon()));
        }
        pathOverlay.setPoints(points);
        // Stop times are in seconds. A stop lasting between 61 and 299 seconds gets a stop icon,
        // one over 300 seconds gets a parking icon, and other durations add no marker; for example
        // 120 s gives a stop, 900 s a parking.
        for (StopsHelper.Stop stop : trackInfo.getStopsList()) {
            Point p = messages.get(stop.beginStopIndex).getPosition();
            long diff = stop.endStopTime - stop.beginStopTime;
            // The bubble title is the stop's start time, converted from seconds to milliseconds
            // for formatting; the snippet is the stop's duration, likewise in milliseconds.
            if (diff > 60 && diff < 300) {
                Marker stopMarker = new ParkingMarker(mapView);
                stopMarker.setPosition(new GeoPoint(p.getLat(), p.getLon()));
                stopMarker.setIcon(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_stop_selector));
                stopMarker.setInfoWindow(new ParkingInfoWindow(R.layout.map_stop_bubble, mapView));
                stopMarker.setTitle(
                        new SimpleDateFormat("HH:mm:ss dd/MM", Locale.getDefault())
                                .format(stop.beginStopTime * 1000L));
                stopMarker.setSnippet(Utils.timeDiffFormat(getContext(), diff * 1000));

                parkingMarkers.add(stopMarker);
            } else if (diff > 300) {
                Marker parkingMarker = new ParkingMarker(mapView);
                parkingMarker.setPosition(new GeoPoint(p.getLat(), p.getLon()));
                parkingMarker.setIcon(ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_parking_selector));
                parkingMarker.setInfoWindow(
                        new ParkingInfoWindow(R.layout.map_stop_bubble, mapView));
                parkingMarker.setTitle(new SimpleDateFormat("HH:mm:ss dd/MM", Locale.getDefault())
                        .format(stop.beginStopTime * 1000L));
                parkingMarker.setSnippet(Utils.timeDiffFormat(getContext(), diff * 1000));

                parkingMarkers.add(parkingMarker);
            }
        }
        // The start time is passed only when the first message reports a positive speed; otherwise
        // buildMarker leaves the pin without a bubble.
        Message firstMessage = messages.get(0);
        Point startPoint = firstMessage.getPosition();
        Long startTime = firstMessage.getSpeed() != null && firstMessage.getSpeed() > 0 ? firstMessage.getTime() : null;

        Marker startMarker = buildMarker(startPoint.getLat(), startPoint.getLon(), startTime,
                R.drawable.ic_start_pin);
        // The anchor is given as fractions of the icon's width and height, so the pin's point, not
        // the icon centre, lands on the coordinate.
        startMarker.setAnchor(0.214285714f, 0.857142857f);
        parkingMarkers.add(startMarker);

        Message lastMessage = messages.get(messages.size() - 1);
        Point finishPoint = lastMessage.getPosition();
        Long finishTime = lastMessage.getSpeed() != null && lastMessage.getSpeed() > 0 ? lastMessage.getTime() : null;

        Marker finishMarker = buildMarker(finishPoint.getLat(), finishPoint.getLon(), finishTime,
                R.drawable.ic_finish_pin);
        finishMarker.setAnchor(0.214285714f, 0.857142857f);
        parkingMarkers.add(finishMarker);

        // Fits the whole track path into view; the markers are not part of the box.
        mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
        mapView.invalidate();
    }

    /**
     * With a time, the marker gets a start-track bubble titled with that time in seconds; without
     * one, it keeps the null info window set by the other overload.
     */
    private Marker buildMarker(double lat, double lon, Long time, @DrawableRes int id) {
        Marker marker = buildMarker(lat, lon, ContextCompat.getDrawable(getContext(), id));
        if (time != null) {
            marker.setInfoWindow(new ParkingInfoWindow(R.layout.map_start_track_bubble, mapView));
            marker.setTitle(new SimpleDateFormat("HH:mm:ss dd/MM", Locale.getDefault())
                    .format(time * 1000));
        }
        return marker;
    }

    /**
     * A null info window means tapping the marker opens no bubble.
     */
    private Marker buildMarker(double lat, double lon, Drawable icon) {
        Marker stopMarker = new ParkingMarker(mapView);
        stopMarker.setPosition(new GeoPoint(lat, lon));
        stopMarker.setIcon(icon);
        stopMarker.setInfoWindow(null);
        return stopMarker;
    }

    /**
     * Each new marker is added to the clusterer here, so callers must also record it in
     * markersList to keep the two in step.
     */
    protected UnitMarker createUnitMarker() {
        final UnitMarker marker = new UnitMarker(mapView);
        marker.setInnerIcon(defIcon);
        marker.setIcon(pinIcon);
        marker.setTextSize(sizeMarkerText);
        marker.setObjectIconSize(targetHeight);
        marker.setCourseIcon(null);
        // Returns true so the click is consumed after the host is told which unit it belongs to.
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            public boolean onMarkerClick(final Marker marker, final org.osmdroid.views.MapView mapView) {
                listener.onMarkerClicked((Unit) marker.getRelatedObject());
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        double markLat = marker.getPosition().getLatitude();
                        double southLat = mapView.getBoundingBox().getLatSouth();
                        double centerLat = mapView.getBoundingBox().getCenterWithDateLine().getLatitude();
                        // The south edge is below the centre, so diff is negative, a quarter of
                        // the visible latitude span. With the view from 50 to 52 and centre 51,
                        // diff is -0.5; a marker at 51.2 gets centre 50.7, so it sits above the
                        // middle.
                        double diff = (southLat-centerLat)/2.0;
                        GeoPoint newGeoPoint = new GeoPoint(markLat + diff,
                                marker.getPosition().getLongitude());
                        mapView.getController().setCenter(newGeoPoint);
                    }
                });
                // Posting runs the recentering on a later message-loop pass, after this click
                // handler has returned.
                return true;
            }
        });
        markersLayer.add(marker);

        return marker;
    }

    /**
     * Sets position, freshness level, title color, movement state and photo of one marker from the
     * unit's last message, and may draw a WPS zone; the last message and its position must not be
     * null.
     */
    protected void updateUnitMarker(Unit unit, UnitMarker marker) {
        String title = unit.getName();

        // The WPS circle's radius and centre come from these stored preferences, not from the
        // unit, with 0 as the default for each.
        int wpsRadius = Prefs.getInt("Accuracy", 0);
        double wpsLat = Prefs.getDouble("Lat", 0.0);
        double wpsLng = Prefs.getDouble("Lng", 0.0);

        Message lastMsg = unit.getLastMessage();
        Point position = lastMsg.getPosition();
        marker.setRelatedObject(unit);
        marker.setPosition(new GeoPoint(position.getLat(), position.getLon()));

        String paramsString = (lastMsg.getParams() != null) ? lastMsg.getParams() : "-";
        Long timeParam = (lastMsg.getTime() != null) ? lastMsg.getTime() : 0;

        Map<String, String> paramsMap = new HashMap<>();
        String[] paramsSet = paramsString.split(";");

        // Every call clears all WPS zones before deciding whether to draw one, so after any single
        // call at most one WPS zone remains.
        removeAllWpsZones();

        // The message time is the fallback; a lastCoordTm entry in the params overrides it. Params
        // have the form key:value;key:value, so "a:1;wifiX:2" sets hasWps because a key contains
        // "wifi".
        int iconLevel = timeLevelSwitcher(timeParam);
        boolean hasWps = false;
        // An entry without ':' throws on keyValue[1]. That stops parsing of the remaining entries,
        // but keeps what was read before it.
        try {
            for (String element : paramsSet) {
                String[] keyValue = element.split(":");
                paramsMap.put(keyValue[0], keyValue[1]);
                if (keyValue[0].contains("wifi")) {
                    hasWps = true;
                }
                if (keyValue[0].equals("lastCoordTm")){
                    iconLevel = timeLevelSwitcher(Long.parseLong(keyValue[1]));
                }
            }
        } catch (IndexOutOfBoundsException ioobe) {
            Log.e("Error ", "Error paramsMap");
        }

        marker.setImageLevel(iconLevel);
        marker.setTitle(title, titleColorSwitcher(iconLevel));

        // A WPS zone is drawn only for a unit that is not free, has a wifi key, and whose level is
        // 0, meaning no time or data older than 1800 seconds.
        if (!unit.isFree() && hasWps) {
            if (iconLevel == 0) {
                showWpsZone(wpsRadius, wpsLat, wpsLng, (title + " (WPS)"));
            }
        }

        // A null speed marks the state unknown; otherwise the course sets rotation (0 when
        // missing) and any positive speed counts as moving.
        if (lastMsg.getSpeed() != null) {
            marker.setUnknownState(false);
            marker.setRotation(lastMsg.getCourse() == null ? 0 : lastMsg.getCourse());
            marker.setMoving(lastMsg.getSpeed() > 0);
        } else {
            marker.setUnknownState(true);
        }
        // Picasso loads into the marker itself; only a unit's own photo is rounded, while the
        // theme's default photo is only resized and cropped.
        if (!TextUtils.isEmpty(unit.getPhoto())) {
            Uri path = Uri.fromFile(new File(unit.getPhoto()));
            Picasso.get().load(path)
                    .resizeDimen(R.dimen.map_photo_icon_width, R.dimen.map_photo_icon_height)
                    .transform(new RoundedTransformation()).centerCrop().into(marker);
        } else {
            @DrawableRes Integer defPhoto = Utils.getAttributeDrawableRes(getContext(),
                    R.attr.dashboard_photo_user_default);
            // Falls back to a fixed drawable when the theme attribute does not resolve.
            if (defPhoto == null) {
                defPhoto = R.drawable.dashboard_photo_user_default_pink;
            }
            Picasso.get().load(defPhoto)
                    .resizeDimen(R.dimen.map_photo_icon_width, R.dimen.map_photo_icon_height)
                    .centerCrop().into(marker);
        }
    }

    /**
     * Level 2 gives green, level 1 yellow, and any other level red.
     */
    private int titleColorSwitcher(int level) {
        int color;
        if (level == 2) {
            color = titleColorGreen;
        } else if (level == 1) {
            color = titleColorYellow;
        } else{
            color = titleColorRed;
        }
        return color;
    }

    /**
     * Times are Unix seconds. No time (0) gives level 0; up to 900 s old gives 2, up to 1800 s
     * gives 1, older gives 0. For example 600 s gives 2, 1200 s gives 1 and 3600 s gives 0.
     */
    private int timeLevelSwitcher(Long time) {
        int level = 0;
        if (time != 0) {
            long diff = System.currentTimeMillis() / 1000 - time;
            if (diff <= 1800) {
                level = 1;
            }
            if (diff <= 900) {
                level = 2;
            }
        }
        return level;
    }

    /**
     * Wraps the point and radius in a one-point Geozone with id 99, so createMapWpsZone draws it
     * as a circle.
     */
    private void showWpsZone(int radius, double lat, double lon, String title){

        Geozone wpsGeozone = new Geozone(99L, title, 1);
        wpsGeozone.setRadius(radius);
        RealmList<Point> wpsPoints = new RealmList<>();
        wpsPoints.add(new Point(lat, lon, null));
        wpsGeozone.setPoints(wpsPoints);

        addWpsZone(wpsGeozone);

        mapView.invalidate();

    }

    /**
     * Returns one set of copies and stores a second, separate set in locForZone; each copy also
     * overwrites the lat, lng and accuracy preferences, so the last location's values remain.
     */
    public RealmList<Location> convertResultToList(RealmList<Location> locations) {
        RealmList<Location> locList;
        locList = new RealmList<>();
        locForZone = new RealmList<>();

        for (Location location: locations) {
            locList.add(copy(location));
            locForZone.add(copy(location));
            mapView.invalidate();
        }
        return locList;
    }

    /**
     * Copies accuracy and the coordinate object onto a new Location and writes accuracy, latitude
     * and longitude to preferences under lowercase keys.
     */
    public Location copy(Location location) {

        Location loc = new Location();
        loc.setAccuracy(location.getAccuracy());
        loc.setLatlon(location.getLatlon());
        double acc = location.getAccuracy();
        double lat = location.getLatlon().getLat();
        double lon = location.getLatlon().getLng();
        // The accuracy goes through its string form to become a float, so 12.5 is stored as 12.5f.
        Prefs.putFloat("accuracy", Float.parseFloat(String.valueOf(acc)));
        Prefs.putDouble("lat", lat);
        Prefs.putDouble("lng", lon);
        mapView.invalidate();
        return loc;
    }

    /**
     * Picasso transformation that draws the source into a bitmap of the same size with rounded
     * corners.
     */
    public class RoundedTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Shader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);

            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // With the corner radius as large as the full width, the corners meet, so a square
            // source comes out as a circle.
            int radius = source.getWidth();

            canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);

            // Picasso's Transformation contract requires recycling the source when a new bitmap is
            // returned.
            if (source != output) {
                source.recycle();
            }

            return output;
        }

        @Override
        public String key() {
            // Picasso uses this key in its cache keys to tell this transformation apart from
            // others.
            return "rounded";
        }
    }

    /**
     * WPS zones use the wps_signal icon and a separate layer and list, so removeAllWpsZones clears
     * them without touching ordinary zones.
     */
    protected void addWpsZone(Geozone geozone) {
        try {
            MapWpsZone wpsZone = createMapWpsZone(geozone, true, (R.drawable.wps_signal));
            zoneWpsLayer.add(wpsZone);
            zonesWpsList.add(wpsZone);
        } catch (NoSuchMethodError nsme) {
            //noinspection ConstantConditions
            logger.warn(Log.getStackTraceString(nsme));
        }
    }

    /**
     * visible sets the zone's initial visibility.
     */
    protected void addZone(Geozone geozone, boolean visible) {
        // A NoSuchMethodError while building the zone is logged, and that zone is skipped while
        // the rest still draw.
        try {

            MapZone zone = createMapZone(geozone, visible, 0);
            zoneLayer.add(zone);
            zonesList.add(zone);
        } catch (NoSuchMethodError nsme) {
            //noinspection ConstantConditions
            logger.warn(Log.getStackTraceString(nsme));
        }
    }

    /**
     * Two or more points make a polygon whose bounds come from the geozone's max and min points;
     * exactly one point makes a circle of the zone's radius around it; zero points leave the shape
     * empty.
     */
    private MapZone createMapZone(Geozone geozone, boolean visible, @DrawableRes int iconId) {
        MapZone mapZone = new MapZone(mapView, iconId);
        mapZone.setRelatedObject(geozone);
        mapZone.setTitle(geozone.getName());
        mapZone.setStrokeColor(colorZoneStroke);
        mapZone.setFillColor(colorZoneFill);
        mapZone.setStrokeWidth(widthZoneStroke);
        mapZone.setVisible(visible);

        if (geozone.getPoints().size() > 1) {
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (Point point : geozone.getPoints()) {
                points.add(new GeoPoint(point.getLat(), point.getLon()));
            }
            mapZone.setPoints(points);

            mapZone.setBoundsEdge(new GeoPoint(geozone.getMaxPoint().getLat(), geozone.getMaxPoint().getLon()),
                    new GeoPoint(geozone.getMinPoint().getLat(), geozone.getMinPoint().getLon()));

        } else if (geozone.getPoints().size() == 1) {
            // Polygon.pointsAsCircle takes the radius in meters and returns the ring of points
            // around the centre.
            Point center = geozone.getPoints().get(0);

            mapZone.setPoints(Polygon.pointsAsCircle(new GeoPoint(center.getLat(), center.getLon()),
                    geozone.getRadius()));

            mapZone.calcBoundsEdge();
        }
        return mapZone;
    }

    /**
     * Builds the shape the same way as createMapZone, but as a MapWpsZone.
     */
    private MapWpsZone createMapWpsZone(Geozone geozone, boolean visible, @DrawableRes int iconId) {
        MapWpsZone mapZone = new MapWpsZone(mapView, iconId);
        mapZone.setRelatedObject(geozone);
        mapZone.setTitle(geozone.getName());
        mapZone.setStrokeColor(colorZoneStroke);
        mapZone.setFillColor(colorZoneFill);
        mapZone.setStrokeWidth(widthZoneStroke);
        mapZone.setVisible(visible);

        if (geozone.getPoints().size() > 1) {
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (Point point : geozone.getPoints()) {
                points.add(new GeoPoint(point.getLat(), point.getLon()));
            }
            mapZone.setPoints(points);

            mapZone.setBoundsEdge(new GeoPoint(geozone.getMaxPoint().getLat(), geozone.getMaxPoint().getLon()),
                    new GeoPoint(geozone.getMinPoint().getLat(), geozone.getMinPoint().getLon()));

        } else if (geozone.getPoints().size() == 1) {
            Point center = geozone.getPoints().get(0);

            mapZone.setPoints(Polygon.pointsAsCircle(new GeoPoint(center.getLat(), center.getLon()),
                    geozone.getRadius()));

            mapZone.calcBoundsEdge();
        }
        return mapZone;
    }

    /**
     * A zone being created, drawn straight into the overlay manager rather than zoneLayer;
     * removeAllZones also removes it, so hiding or rebuilding zones drops it.
     */
    MapZone newZone = null;

    public void showNewGeoZone(Geozone geozone) {
        // The id is set on the caller's Geozone object itself, not on a copy.
        geozone.setId(-1L);
        newZone = createMapZone(geozone, true, 0);
        mapView.getOverlayManager().add(newZone);
        mapView.invalidate();
    }


    /**
     * Redraws the new zone as a circle of the given radius around its first point and fits the
     * view to it; the geozone's stored radius stays unchanged, and with no new zone nothing
     * happens.
     */
    public void setNewZoneRadius(float radius) {
        if (newZone != null) {
            Geozone checkZone = (Geozone) newZone.getRelatedObject();
            Point center = checkZone.getPoints().get(0);
            ArrayList<GeoPoint> points = Polygon.pointsAsCircle(new GeoPoint(center.getLat(), center.getLon()), radius);
            newZone.setPoints(points);
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
        }
    }

    public IGeoPoint getCenterPoint() {
        return mapView.getMapCenter();
    }

    public int getZoomLevel() {
        return mapView.getZoomLevel();
    }

    /**
     * Removes every clusterer item from the map, then clears both the clusterer's item list and
     * markersList so they stay matched. It checks for a missing clusterer before initMap has run.
     */
    private void removeAllMarkers() {
        if (markersLayer != null) {
            List<Marker> items = markersLayer.getItems();
            for (Marker marker : items) {
                marker.remove(mapView);
            }
            // Clearing the list returned by getItems empties the clusterer's items.
            items.clear();
        }
        markersList.clear();
    }

    private void removeAllZones() {
        for (MapZone zone : zonesList) {
            // A failure while removing one zone is ignored, so the loop still reaches the others
            // and the list is cleared.
            try {
                zoneLayer.remove(zone);
            } catch (Exception e) {

            }
        }
        zonesList.clear();
        if (newZone != null) {
            mapView.getOverlayManager().remove(newZone);
            newZone = null;
        }
    }

    private void removeAllWpsZones() {
        for (MapWpsZone zone : zonesWpsList) {
            zoneWpsLayer.remove(zone);
        }
        zonesWpsList.clear();
    }

    /**
     * Black when there is no time, green up to 900 s old, yellow up to 3600 s and red beyond.
     */
    private int getUnitTitleColor(Long timeMess) {
        int color = titleColorBlack;
        if (timeMess != 0) {
            long diff = System.currentTimeMillis() / 1000 - timeMess;
            if (diff <= 900) {
                color = titleColorGreen;
            } else if (diff > 900 && diff <= 3600) {
                color = titleColorYellow;
            } else if (diff > 3600) {
                color = titleColorRed;
            }
        }
        return color;
    }

    private int getUnitIconLevel(Long timeMess) {
        int level = 0;
        if (timeMess != 0) {
            long diff = System.currentTimeMillis() / 1000 - timeMess;
            if (diff <= 900) {
                level = 1;
            } else if ((diff > 900 && diff <= 3600)) {
            } else if (diff > 3600) {
            }
        }
        return level;
    }

// Lifecycle stuff //

    @Override
    public void onDestroyView() {
        // Overlays are detached while mapView still exists; super is called last.
        removeAllMarkers();
        removeAllZones();

        if (pathOverlay != null ) {
            mapView.getOverlayManager().remove(pathOverlay);
            pathOverlay.onDetach(mapView);
            pathOverlay = null;
        }

        if (trafficTilesOverlay != null){
            trafficTilesOverlay.onDetach(mapView);
        }

        // Cancels a pending permission request so its result cannot reach views that are being
        // destroyed.
        if (!ensureLocationPermissionSubscr.isUnsubscribed()) {
            ensureLocationPermissionSubscr.unsubscribe();
        }

        mapView.getOverlays().remove(myLocationOverlay);

        myLocationOverlay.onDetach(mapView);

        mapView.setMapListener(null);

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Unregistering here means settings and focus events are delivered only while the fragment
        // is started.
        super.onStop();
        EventBus.getDefault().unregister(this);

        myLocationOverlay.disableFollowLocation();
        myLocationOverlay.disableMyLocation();
        myLocationOverlay.setDrawAccuracyEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before setMyLocation lets location start again while the setting is on.
        EventBus.getDefault().register(this);
        // Location updates stopped in onStop start again while the setting is on.
        if (MainPrefs.INSTANCE.getShowMyPosition()) setMyLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored zoom of 0 or less means nothing was saved, and the map keeps its current view.
        if (MainPrefs.INSTANCE.getMapLastZoomLevel() > 0) {
            mapView.getController().setZoom(MainPrefs.INSTANCE.getMapLastZoomLevel());
            GeoPoint point = new GeoPoint(MainPrefs.INSTANCE.getMapLastPositionLat(),
                    MainPrefs.INSTANCE.getMapLastPositionLong());
            mapView.getController().setCenter(point);
        }
        // Zone visibility is reread on every resume, which rebuilds or clears the zones.
        zoneShown = MainPrefs.INSTANCE.getSelectAllZones();
        syncShowGeozone();
    }

    /**
     * Rebuilds base and traffic tiles; the traffic overlay is then appended at the end of the
     * overlay list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MapSettingsChangedEvent event) {
        logger.debug("map type changed");
        setMapType(MainPrefs.INSTANCE.getMapType());
    }

    /**
     * Restyles the existing path without redrawing its points.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TrackSettingsChangedEvent event) {
        logger.debug("track type changed");
        pathOverlay.setColor(MainPrefs.INSTANCE.getTrackColor());
        pathOverlay.getPaint().setStrokeWidth(dpToPx(MainPrefs.INSTANCE.getTrackWidth()));
    }

    /**
     * Applies the stored preference and, when the new state is on, focuses on the current
     * position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyLocationStateChangedEvent event) {
        logger.debug("follow my location:" + event.getNewState());
        setMyLocation();
        if (event.getNewState()) {
            focusOnLocation();
        }
    }

    /**
     * Adds or removes traffic tiles according to the stored switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TrafficSettingsChangedEvent event) {
        logger.debug("map type changed");
        showTraffic(MainPrefs.INSTANCE.getTrafficSwitch());
    }

    /**
     * Received from EventBus on the main thread; it acts only when the last message has both
     * coordinates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void focusOnUnit(Unit unit) {
        if (unit == null) {
            return;
        }
        if (unit.getLastMessage() != null && unit.getLastMessage().getPosition() != null
                && unit.getLastMessage().getPosition().getLat() != null && unit.getLastMessage().getPosition().getLon() != null) {
            GeoPoint point = new GeoPoint(unit.getLastMessage().getPosition().getLat(),
                    unit.getLastMessage().getPosition().getLon());
            ArrayList<GeoPoint> points = new ArrayList<>();
            points.add(point);
            // Any running view animation is cancelled first so it does not conflict with the move.
            if (mapView.getAnimation() != null) mapView.getAnimation().cancel();
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
        }
    }

    /**
     * A single point with a positive radius is expanded to its circle so the whole zone fits;
     * otherwise the raw points are used.
     */
    public void focusOnZone(Geozone zone) {
        if (zone == null) {
            return;
        }
        ArrayList<GeoPoint> points = new ArrayList<>();
        // A one-point zone with radius 0 yields a single point, as in focusOnZones.
        if (zone.getPoints().size() == 1 && zone.getRadius() > 0) {
            Point point = zone.getPoints().get(0);
            points.addAll(Polygon.pointsAsCircle(new GeoPoint(point.getLat(), point.getLon()),
                    zone.getRadius()));
        } else {
            for (Point point : zone.getPoints()) {
                points.add(new GeoPoint(point.getLat(), point.getLon()));
            }
        }
        mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
    }

    /**
     * Units without a last message or full coordinates are skipped. One unit is centred at zoom 17
     * (when zoom is true), shifted by mapCenterOffset; more units are fitted into a bounding box.
     */
    public void focusOnUnits(final List<Unit> units, final boolean zoom) {
        if (units != null && units.size() > 0) {
            final ArrayList<GeoPoint> points = new ArrayList<>();
            for (Unit unit : units) {
                if (unit.getLastMessage() != null) {
                    Point pos = unit.getLastMessage().getPosition();
                    if (pos != null && pos.getLat() != null && pos.getLon() != null) {
                        points.add(new GeoPoint(pos.getLat(), pos.getLon()));
                    }
                }
            }
            if (mapView.getAnimation() != null) mapView.getAnimation().cancel();
            // Zoom is applied before the post so the posted code sees the new bounds; for a single
            // unit it is applied again inside.
            if (zoom) mapView.getController().setZoom(17.0);
            // Posting defers the move to a later message-loop pass so it uses the map's layout
            // after the zoom.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    if (units.size() == 1 && points.size() > 0 && zoom) {
                        mapView.getController().setZoom(17.0);
                    }
                    if (units.size() == 1 && points.size() > 0) {
                        double markLat = points.get(0).getLatitude();
                        // Adding the negative offset moves the centre south of the unit, so the
                        // unit appears higher on screen, above the info window.
                        GeoPoint newGeoPoint = new GeoPoint(markLat + mapCenterOffset(),
                                points.get(0).getLongitude());
                        try {
                            mapView.getController().setCenter(newGeoPoint);
                        } catch (Exception e){

                        }                    } else {
                        mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
                    }
                }
            });
        }
    }

    /**
     * Zero unless the host shows an info window; then it is minus a quarter of the visible
     * latitude span. With the view from 50 to 52 the offset is -0.5.
     */
    private double mapCenterOffset() {
        double offset = 0.0;
        if (listener!= null && listener.isInfoWindowVisible()){
            double southLat = mapView.getBoundingBox().getLatSouth();
            double northLat = mapView.getBoundingBox().getLatNorth();
            offset = (southLat-northLat)/4.0;
        }
        return offset;
    }

    /**
     * Builds the box from the two corners; zoom is set to 17 before fitting.
     */
    public void focusOnArea(double maxLat, double minLat, double maxLon, double minLon) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(maxLat, maxLon));
        points.add(new GeoPoint(minLat, minLon));
        mapView.getController().setZoom(17.0);
        mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
    }

    /**
     * Collects points from all zones, expanding one-point zones with a radius into circles, and
     * fits them in one box; null or empty lists do nothing.
     */
    public void focusOnZones(List<Geozone> zones) {
        if (zones != null && zones.size() > 0) {
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (Geozone zone : zones) {
                if (zone.getPoints().size() == 1 && zone.getRadius() > 0) {
                    Point point = zone.getPoints().get(0);
                    points.addAll(Polygon.pointsAsCircle(new GeoPoint(point.getLat(), point.getLon()),
                            zone.getRadius()));
                } else {
                    for (Point point : zone.getPoints()) {
                        points.add(new GeoPoint(point.getLat(), point.getLon()));
                    }
                }
            }
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false);
        }
    }

    /**
     * Result is truncated to int; at density 2.0, 4 dp gives 8 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void showError(Throwable e) {
        // GeliosException messages go through the error-code lookup; any other throwable shows its
        // raw message.
        if (e instanceof GeliosException) {
            showError(((GeliosException) e).getErrorCode(), e.getMessage());
        } else {
            showError(e.getMessage());
        }
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Utils.errorMessage builds the text from the code and message before it is shown as a toast.
     */
    public void showError(int errorCode, String message) {
        showError(Utils.errorMessage(getContext(), errorCode, message));
    }

    @Override
    public void showCommandInQuery() {
    }
}
