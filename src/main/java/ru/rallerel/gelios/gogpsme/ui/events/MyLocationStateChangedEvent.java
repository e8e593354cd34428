package ru.rallerel.gelios.gogpsme.ui.events;

/**
 * Posted when the "show my location" switch changes.
 */
public class MyLocationStateChangedEvent {
    private final boolean newState;

    public MyLocationStateChangedEvent(boolean newState) {
        this.newState = newState;
    }

    public boolean getNewState() {
        return newState;
    }
}
