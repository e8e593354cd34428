/*
 * Declares an empty public class with no fields, methods or superclass.
 */
package ru.rallerel.gelios.gogpsme.ui.adapter;

public class ExpUnitListAdapter {
}
