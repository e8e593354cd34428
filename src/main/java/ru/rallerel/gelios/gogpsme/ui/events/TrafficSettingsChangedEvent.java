package ru.rallerel.gelios.gogpsme.ui.events;

/**
 * The traffic overlay setting has changed.
 */
public class TrafficSettingsChangedEvent {
}
