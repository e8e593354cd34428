/*
 * Declares the data operations used by the app's presenters, each returning an RxJava Observable:
 * refreshing and reading units, groups, geozones and zone groups, the user profile, command
 * templates and commands, report templates, graph data, notifications, messages and unit
 * properties. Callers chain them. For example, after sign-in, LoginManagerImpl runs ModelImpl's
 * updateProfile and then updateGroupsAndUnits.
 */
package ru.rallerel.gelios.gogpsme.mvp.model;

import java.util.List;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.CommandTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.DriverQualityResult;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GraphData;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Group;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Notification;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ReportTemplate;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.SensorInfo;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.User;

import rx.Observable;

public interface Model {

    public Observable<List<SensorInfo>> getSensorsInfo(long unitId);

    public Observable<Integer> updateUnits();

    /**
     * After sign-in it is called to completion before updateGroupsAndUnits. updateUserPreferences
     * calls it with a timeout.
     */
    public Observable<User> updateProfile();

    public Observable<Boolean> changePassword(String oldPass, String newPass);

    /**
     * LoginManagerImpl keeps only the last Integer this emits, and uses 0 if it emits none.
     */
    public Observable<Integer> updateGroupsAndUnits();

    public Observable<List<Group>> updateGroups();

    public Observable<Unit> updateUnit(long unitId);

    public Observable<Unit> getUnit(long unitId);

    public Observable<Unit> renameUnit(long unitId, String newName);

    public Observable<List<CommandTemplate>> getCommandTemplates(long unitId);

    public Observable<Boolean> sendCommand(long unitId, CommandTemplate command);

    public Observable<Boolean> deleteUnit(long unitId);

    public Observable<Integer> updateGeozones();

    public Observable<List<Geozone>> getGeozone(Long[] zoneIds, String nameFilter);

    public Observable<String> addGeozone(Geozone geozone, long groupId);

    public Observable<Boolean> removeGeozone(long geozoneId);

    /**
     * getGroupOfZone has two overloads: this one selects zone groups by IDs, the next one by a
     * name filter.
     */
    public Observable<List<GroupOfZone>> getGroupOfZone(Long[] groupIds);

    public Observable<List<GroupOfZone>> getGroupOfZone(String nameFilter);

    public Observable<Integer> updateGroupOfZone();

    public Observable<List<ReportTemplate>> getReportTemplates();

    public Observable<GraphData> getGraphData(long unitId, long dateFrom, long dateTo, List<String> sensorsList, List<String> paramsList);

    public Observable<List<Notification>> getNotifications(long fromTime, long tillTime);

    public Observable<Integer> addNotification(long zoneId, long unitId, long groupId, String name);

    /**
     * This overload takes an extra lastMsgPid argument; the next one queries the same unit and
     * time range without it.
     */
    public Observable<List<Message>> getMessages(long unitId, long from, long to, String lastMsgPid);

    public Observable<List<Message>> getMessages(long unitId, long from, long to);

    public Observable<Boolean> createProperty(long id, String propertyName, Object propertyValue);

    public Observable<String> addUnit(String hwId, String name, String hwType, boolean installPoints);

    public Observable<DriverQualityResult> execDriverQuality(long unitId, long from, long to, int maxSpeed);

    public Observable<Boolean> sendGoCommand(long unitId, CommandTemplate command);
}
