/*
 * Report screen contract that adds nothing beyond the base View callbacks.
 */
package ru.rallerel.gelios.gogpsme.mvp.views;

public interface ReportView extends View {
}
