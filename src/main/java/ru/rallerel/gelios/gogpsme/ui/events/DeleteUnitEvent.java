package ru.rallerel.gelios.gogpsme.ui.events;

/**
 * Posted when a unit has been deleted; carries the deleted unit's id.
 */
public class DeleteUnitEvent {
    private final long id;

    public DeleteUnitEvent(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
