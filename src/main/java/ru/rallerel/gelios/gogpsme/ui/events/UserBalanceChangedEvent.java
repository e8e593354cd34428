package ru.rallerel.gelios.gogpsme.ui.events;

/**
 * Posted when the user's balance text has changed.
 */
public class UserBalanceChangedEvent {
    private final String newValue;

    public UserBalanceChangedEvent(String newValue) {
        this.newValue = newValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
