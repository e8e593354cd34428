/*
 * Selection screen contract that receives one ordered Realm collection of grouped entries and has
 * separate refresh indicators for units and zones.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

import io.realm.OrderedRealmCollection;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.ExpListGroupInterface;

public interface SelectUnitsAndZoneView extends View {

    void showData(OrderedRealmCollection<? extends ExpListGroupInterface> data);

    void showRefreshUnit(Boolean refresh);

    void showRefreshZone(Boolean refresh);
}
