/*
 * Builds the body for adding a zone: a name, a coordinate string, an optional radius and an
 * optional group id. The geozone constructor flattens the zone's points into that string, treating
 * a single point as a circle with a radius; toString serializes through ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Point;

public class QueryAddZoneParams {
  @SerializedName("name")
  String name;
  @SerializedName("coords")
  String points;
  @SerializedName("radius")
  Float radius;
  @SerializedName("id_group")
  Long groupId;

  public QueryAddZoneParams(String name, String points, float radius) {
    this.name = name;
    this.points = points;
    this.radius = radius;
  }

  public QueryAddZoneParams(Geozone geozone, long groupId) {
    name = geozone.getName();
    StringBuffer strPoints = new StringBuffer();
    // Two or more points form a polygon string in which each point becomes "lat,lon;", so points
    // (55.7,37.6) and (55.8,37.5) give "55.7,37.6;55.8,37.5;" with a trailing semicolon.
    if (geozone.getPoints().size()>1) {
      for (Point p : geozone.getPoints()) {
        strPoints.append(p.getLat().toString());
        strPoints.append(",");
        strPoints.append(p.getLon().toString());
        strPoints.append(";");
      }
    } else {
      // a single point is a circle: "lat,lon,0" plus radius
      strPoints.append(geozone.getPoints().get(0).getLat());
      strPoints.append(",");
      strPoints.append(geozone.getPoints().get(0).getLon());
      strPoints.append(",");
      strPoints.append("0");
      this.radius = geozone.getRadius();
    }
    points =strPoints.toString();
    // A group id of 0 is stored as null rather than as the number 0.
    this.groupId = groupId !=0 ? groupId : null;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryAddZoneParams.class);
  }
}
