/*
 * Parameters for running a report over a unit group between two times, in a given language and
 * export format, optionally limited to given zones. toString serializes through ApiModule's Gson.
 */
package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryExecGroupReportParams {
  /**
   * The id of the unit group the report covers.
   */
  @SerializedName("id_group")
  private long groupId;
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
  @SerializedName("id_zones")
  private Long[] zonesId;


  public QueryExecGroupReportParams(long groupId, long from, long to, String lang, String reportId, Long[] zonesId, String reportFormat) {
    this.groupId = groupId;
    this.from = from;
    this.to = to;
    this.lang = lang;
    this.reportId = reportId;
    // The same report id fills both id_report and report_type, so the two JSON keys always carry
    // equal values.
    this.reportType = reportId;
    this.reportFormat = reportFormat;
    this.zonesId = zonesId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryExecGroupReportParams.class);
  }
}
