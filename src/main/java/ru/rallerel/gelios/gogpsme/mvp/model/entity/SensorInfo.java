/*
 * Realm-stored sensor description with no getters or setters, so its values come only from the
 * five-argument constructor; the empty constructor leaves every field at its default.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import io.realm.RealmObject;

/**
 * Description of a unit's sensor.
 */
public class SensorInfo extends RealmObject {
    private long id;
    private String name;
    private String type;
    private String measureUnit;
    private boolean visible;

    public SensorInfo() {
    }

    public SensorInfo(long id, String name, String type, String measureUnit, boolean visible) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.measureUnit = measureUnit;
        this.visible = visible;
    }
}
