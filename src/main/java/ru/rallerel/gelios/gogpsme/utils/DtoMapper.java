package ru.rallerel.gelios.gogpsme.utils;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoGeoZone;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoGroup;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoGroupOfZone;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoLastMsgParams;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoLmsg;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoReportTemplate;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoSensorInfo;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoUnitInfo;
import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoUser;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsParams;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Group;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.LatLon;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Location;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Point;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ReportTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.SensorInfo;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;
import ru.rallerel.gelios.utils.Utils;

/**
 * Turns server DTOs into the app's entities.
 */
public class DtoMapper {

    /**
     * A unit of a free account counts as free. The unit info string holds the device settings
     * (GoGpsParams JSON). hw_type containing "tracker" marks a tracker, anything else a GoGPS watch.
     */
    public static Unit map(DtoUnitInfo dto, boolean isFreeAccount) {
        RealmList<SensorInfo> sensors = new RealmList<>();
        if (dto.getSensorsInfo() != null) {
            for (DtoSensorInfo s : dto.getSensorsInfo()) {
                sensors.add(new SensorInfo(s.getId(), s.getName(), s.getType(), s.getMeasureUnit(), s.getIs_visible() == 1));
            }
        }
        Unit unit = new Unit(dto.getUnitId(), dto.getName(), dto.getHvId(), Utils.fixIconUrl(dto.getIcon()),
                dto.getIsFree() == 1 || isFreeAccount,
                dto.getHwType() != null && dto.getHwType().toLowerCase().contains("tracker"),
                dto.getLmsg() != null ? map(dto.getLmsg()) : null,
                sensors,
                dto.getInfo() != null ? GoGpsParams.fromJson(dto.getInfo()) : null);
        if (dto.getDriver() != null) {
            unit.setDriverName(dto.getDriver().getName());
            unit.setDriverPhone(dto.getDriver().getPhone());
        }
        return unit;
    }

    public static List<Unit> map(DtoUnitInfo[] dtos, boolean isFreeAccount) {
        List<Unit> units = new ArrayList<>();
        for (DtoUnitInfo dto : dtos) {
            units.add(map(dto, isFreeAccount));
        }
        return units;
    }

    private static Message map(DtoLmsg dto) {
        return new Message(dto.getTime(), dto.getSpeed(), dto.getCourse(),
                new Point(dto.getLat(), dto.getLon(), dto.getHeight()), dto.getAddress(), dto.getRealSensorValues());
    }

    /**
     * The sensors info is not needed for the message fields and may be null.
     */
    public static List<Message> map(DtoLmsg[] dtos, RealmList<SensorInfo> sensorsInfo) {
        List<Message> messages = new ArrayList<>();
        for (DtoLmsg dto : dtos) {
            messages.add(map(dto));
        }
        return messages;
    }

    /**
     * Group members become stub units that carry only their ids.
     */
    public static List<Group> map(DtoGroup[] dtos) {
        List<Group> groups = new ArrayList<>();
        for (DtoGroup dto : dtos) {
            Group group = new Group();
            group.setId(dto.getId());
            group.setName(dto.getName());
            group.setIcon(dto.getIcon());
            RealmList<Unit> units = new RealmList<>();
            if (dto.getUnits() != null) {
                for (long id : dto.getUnits()) {
                    units.add(new Unit(id));
                }
            }
            group.setUnits(units);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Group members become stub zones that carry only their ids.
     */
    public static List<GroupOfZone> map(DtoGroupOfZone[] dtos) {
        List<GroupOfZone> groups = new ArrayList<>();
        for (DtoGroupOfZone dto : dtos) {
            GroupOfZone group = new GroupOfZone();
            group.setId(dto.getId());
            group.setName(dto.getName());
            RealmList<Geozone> zones = new RealmList<>();
            if (dto.getGeozones() != null) {
                for (long id : dto.getGeozones()) {
                    zones.add(new Geozone(id));
                }
            }
            group.setUnits(zones);
            groups.add(group);
        }
        return groups;
    }

    /**
     * points is the string create_geozone takes: "lat,lon;lat,lon;" for a polygon, or "lat,lon,0"
     * with a radius for a circle. maxPoint and minPoint bound the points.
     */
    public static List<Geozone> map(DtoGeoZone[] dtos) {
        List<Geozone> zones = new ArrayList<>();
        for (DtoGeoZone dto : dtos) {
            Geozone zone = new Geozone(dto.getId(), dto.getName(), Utils.parseColor(dto.getColor()));
            if (dto.getRadius() != null && !dto.getRadius().isEmpty()) {
                zone.setRadius(Float.parseFloat(dto.getRadius()));
            }
            if (dto.getDescr() != null) {
                zone.setDescr(dto.getDescr());
            }
            zone.setMaxSpeed(dto.getMaxSpeed());
            if (dto.getPoints() != null) {
                double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
                double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
                for (String p : dto.getPoints().split(";")) {
                    String[] coords = p.trim().split(",");
                    if (coords.length < 2) continue;
                    double lat = Double.parseDouble(coords[0].trim());
                    double lon = Double.parseDouble(coords[1].trim());
                    zone.getPoints().add(new Point(lat, lon, null));
                    minLat = Math.min(minLat, lat);
                    minLon = Math.min(minLon, lon);
                    maxLat = Math.max(maxLat, lat);
                    maxLon = Math.max(maxLon, lon);
                }
                if (zone.getPoints().size() > 0) {
                    zone.setMaxPoint(new Point(maxLat, maxLon, null));
                    zone.setMinPoint(new Point(minLat, minLon, null));
                }
            }
            zones.add(zone);
        }
        return zones;
    }

    public static List<ReportTemplate> map(DtoReportTemplate[] dtos) {
        List<ReportTemplate> templates = new ArrayList<>();
        for (DtoReportTemplate dto : dtos) {
            templates.add(new ReportTemplate(dto.getId(), dto.getName()));
        }
        return templates;
    }

    /**
     * Fills location (a new one when null) with the estimated position and its accuracy.
     */
    public static Location map(DtoLastMsgParams dto, Location location) {
        if (location == null) {
            location = new Location();
        }
        location.setAccuracy(dto.getAccuracy());
        location.setLatlon(new LatLon(dto.getLocation().getLat(), dto.getLocation().getLng()));
        return location;
    }

    /**
     * The balance is set later from its own call. Without a restricted flag the user stays
     * restricted.
     */
    public static User map(DtoUser dto) {
        User user = new User(dto.getId(), dto.getName(), dto.getPhone(), dto.getMail());
        user.setUnitCost(dto.getUnitCost());
        if (dto.getRestricted() != null) {
            user.setRestricted(dto.getRestricted());
        }
        return user;
    }
}
