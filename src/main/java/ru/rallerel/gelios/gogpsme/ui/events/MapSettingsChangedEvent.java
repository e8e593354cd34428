package ru.rallerel.gelios.gogpsme.ui.events;

/**
 * The map type setting has changed.
 */
public class MapSettingsChangedEvent {
}
