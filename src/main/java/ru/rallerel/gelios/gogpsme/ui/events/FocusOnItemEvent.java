package ru.rallerel.gelios.gogpsme.ui.events;

/**
 * Asks the map to focus on an item. An id of -1 means all selected items of the type.
 */
public class FocusOnItemEvent {

    public enum ItemType {
        INIT, NONE, UNIT, ZONE, LOCATION
    }

    private final long id;
    private ItemType type;

    public FocusOnItemEvent(long id, ItemType type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }
}
