package ru.rallerel.gelios.gogpsme.api.dto.request;

import com.google.gson.annotations.SerializedName;

import ru.rallerel.gelios.gogpsme.api.ApiModule;

public class QueryExecGroupReportParams {
  /**
   * This field is named unitId but serialized as "id_group", so pass a group id here.
   */
  @SerializedName("id_group")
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
  @SerializedName("id_zones")
  private Long[] zonesId;


  /**
   * reportId fills both id_report and report_type, so both keys carry the same string.
   */
  public QueryExecGroupReportParams(long unitId, long from, long to, String lang, String reportId, Long[] zonesId, String reportFormat) {
    this.unitId = unitId;
    this.from = from;
    this.to = to;
    this.lang = lang;
    this.reportId = reportId;
    this.reportType = reportId;
    this.reportFormat = reportFormat;
    this.zonesId = zonesId;
  }

  @Override
  public String toString() {
    return ApiModule.getInstance().getGson().toJson(this, QueryExecGroupReportParams.class);
  }
}
