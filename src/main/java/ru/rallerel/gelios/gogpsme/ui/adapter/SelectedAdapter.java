/*
 * Contract for list adapters that keep a selection of items by id and name, with a callback told
 * of each selection change.
 */
package ru.rallerel.gelios.gogpsme.ui.adapter;

import java.util.Set;

public interface SelectedAdapter {
    void setFilter(String text);

    Set<Long> getSelectedIds();
    Set<String> getSelectedNames();

    interface OnUnitClicked {
        OnUnitClicked NULL = new OnUnitClicked() {
            @Override
            public void onUnitSelected(long id, boolean isChecked) { }
        };
        void onUnitSelected(long id, boolean isChecked);
    }
}
