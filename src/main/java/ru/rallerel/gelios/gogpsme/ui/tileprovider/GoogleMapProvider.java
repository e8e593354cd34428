package ru.rallerel.gelios.gogpsme.ui.tileprovider;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Google tiles for osmdroid. TRAFFIC gives the traffic layer as transparent tiles drawn over a
 * base map. The name is the tile cache key.
 */
public class GoogleMapProvider extends OnlineTileSourceBase {

    public static final int TRAFFIC = 1;

    private final int type;

    public GoogleMapProvider(String name, int type) {
        super(name, 1, 18, 256, ".png", new String[]{
                "https://mt0.google.com/vt?",
                "https://mt1.google.com/vt?",
                "https://mt2.google.com/vt?",
                "https://mt3.google.com/vt?"});
        this.type = type;
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // TRAFFIC is the only type: traffic lines with no base map under them.
        return getBaseUrl() + "lyrs=h@159000000,traffic|seconds_into_week:-1&style=3"
                + "&x=" + MapTileIndex.getX(pMapTileIndex)
                + "&y=" + MapTileIndex.getY(pMapTileIndex)
                + "&z=" + MapTileIndex.getZoom(pMapTileIndex);
    }
}
