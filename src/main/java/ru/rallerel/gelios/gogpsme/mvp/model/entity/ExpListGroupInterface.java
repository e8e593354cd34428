/*
 * Contract for Parcelable Realm models used as expandable-list groups, whose getItems returns an
 * ordered Realm collection of children for a filter string.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

import android.os.Parcelable;

import io.realm.OrderedRealmCollection;
import io.realm.RealmModel;

public interface ExpListGroupInterface<T extends RealmModel> extends Parcelable, RealmModel{
    OrderedRealmCollection<T> getItems(String filter);
    Long getId();
    String getTitle();
    String toString();
}
