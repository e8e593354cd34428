package ru.rallerel.gelios.gogpsme.ui.events;

/**
 * Asks the map to refresh its units and zones.
 */
public class UpdateMapUnitAndZoneEvent {
}
