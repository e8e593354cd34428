package ru.rallerel.gelios.gogpsme.ui.tileprovider;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Yandex tiles for osmdroid. TRAFFIC gives the traffic layer as transparent tiles drawn over a
 * base map. The name is the tile cache key. Yandex tiles use the ellipsoidal Mercator
 * projection, so they sit slightly off a spherical Mercator base map in latitude.
 */
public class YandexMapProvider extends OnlineTileSourceBase {

    public static final int TRAFFIC = 1;

    private final int type;

    public YandexMapProvider(String name, int type) {
        super(name, 1, 18, 256, ".png", new String[]{
                "https://core-jams-rdr-cache.maps.yandex.net/1.1/tiles?"});
        this.type = type;
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // TRAFFIC is the only type.
        return getBaseUrl() + "trf&l=trf&lang=ru_RU&scale=1"
                + "&x=" + MapTileIndex.getX(pMapTileIndex)
                + "&y=" + MapTileIndex.getY(pMapTileIndex)
                + "&z=" + MapTileIndex.getZoom(pMapTileIndex);
    }
}
