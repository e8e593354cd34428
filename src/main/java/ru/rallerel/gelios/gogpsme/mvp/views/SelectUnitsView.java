/*
 * Selection screen contract. It can receive grouped entries, or units and geozones as separate
 * ordered Realm collections, together with a refresh indicator and an enable switch for its
 * button.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

import io.realm.OrderedRealmCollection;

import ru.rallerel.gelios.gogpsme.mvp.model.entity.ExpListGroupInterface;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

public interface SelectUnitsView extends View {

    void showData(OrderedRealmCollection<? extends ExpListGroupInterface> data);

    void showDataUnits(OrderedRealmCollection<Unit> data);

    void showDataZones(OrderedRealmCollection<Geozone> data);

    /**
     * Boxed Boolean parameter, unlike the primitive flag that enableButton takes.
     */
    void showRefreshData(Boolean refresh);

    void enableButton(boolean enable);
}
