/*
 * Parameters for exporting a report on one unit between two times, in a given language and export
 * format, optionally limited to a set of geozones; toString serializes via ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

/**
 * Параметры запроса отчёта
 */
public class QueryExportReportParams {
  @SerializedName("id_unit")
  private long unitId;
  @SerializedName("from")
  private long from;
  @SerializedName("to")
  private long to;
  @SerializedName("language")
  private String lang;
  @SerializedName("id_report")
  private String reportId;
  @SerializedName("report_type")
  private String reportType;
  @SerializedName("export_type")
  private String reportFormat;
  @SerializedName("id_geozones")
  private Long[] geozoneId;


  public QueryExportReportParams(long unitId, long from, long to, String lang, String reportId, Long[] geozoneId, String reportFormat) {
    this.unitId = unitId;
    this.from = from;
    this.to = to;
    this.lang = lang;
    this.reportId = reportId;
    // reportId feeds both id_report and report_type, so the two JSON keys always hold the same
    // value.
    this.reportType = reportId;
    this.reportFormat = reportFormat;
    this.geozoneId = geozoneId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryExportReportParams.class);
  }
}
