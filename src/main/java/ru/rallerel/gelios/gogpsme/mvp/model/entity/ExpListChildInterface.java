/*
 * Contract for Parcelable Realm models used as expandable-list children, giving an icon, a title,
 * an id and a settable selection flag.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcelable;

import io.realm.RealmModel;

public interface ExpListChildInterface extends Parcelable, RealmModel {
    String getIcon();
    String getTitle();
    long getId();
    boolean isSelected();
    void setSelected(boolean selected);
    String toString();
}
