/*
 * Realm entity with no fields; it only declares the Sensor class.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import io.realm.RealmObject;

public class Sensor extends RealmObject {
}
