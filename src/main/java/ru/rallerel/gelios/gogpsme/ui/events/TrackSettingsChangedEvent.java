package ru.rallerel.gelios.gogpsme.ui.events;

/**
 * The track colour or width setting has changed.
 */
public class TrackSettingsChangedEvent {
}
