/*
 * Plain holder of a report template's id and name, set by the constructor.
 */
package ru.rallerel.gelios.gogpsme.mvp.model.entity;

public class ReportTemplate {
    private String id;
    private String name;

    public ReportTemplate(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
