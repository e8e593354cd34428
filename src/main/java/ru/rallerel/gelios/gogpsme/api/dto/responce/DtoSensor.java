/*
 * Declares an empty class with no fields, methods or JSON keys.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

public class DtoSensor {
}
