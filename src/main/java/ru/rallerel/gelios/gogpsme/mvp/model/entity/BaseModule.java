/*
 * Realm library module listing the main entity classes, including RealmLong from the model
 * package, so a RealmConfiguration can register them as one schema.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import io.realm.annotations.RealmModule;

import ru.rallerel.gelios.gogpsme.mvp.model.RealmLong;

@RealmModule(library = true, classes = {Message.class, Group.class, Report.class, Unit.class, Sensor.class, Geozone.class,
    GroupOfZone.class, Point.class, SensorInfo.class, RealmLong.class, User.class,
    GoGpsParams.class, GoGpsAlarm.class, GoGpsAlarmOld.class, GoGpsContact.class, GoGpsSilent.class, GoGpsLocale.class,
    Cmd.class
    })
public class BaseModule {
}
