/*
 * Declares form-encoded POST calls that export either a single report or a group report. Each
 * sends the same login, pass, lang and params fields as ApiInterface, but returns the raw
 * ResponseBody unparsed, so callers read and close the bytes themselves.
 */
package ru.rallerel.gelios.gogpsme.api;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import ru.rallerel.gelios.gogpsme.api.dto.request.QueryExecGroupReportParams;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryExportReportParams;

import rx.Observable;

public interface ReportApiInterface {

	/**
	 * Wrapped in Response so ConnectionErrorTransformer can check the status before the body is
	 * read.
	 */
	@FormUrlEncoded
	@POST("./?svc=export_report")
	Observable<Response<ResponseBody>> exportReport(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryExportReportParams params);


	@FormUrlEncoded
	@POST("./?svc=export_report_group")
	Observable<Response<ResponseBody>> exportGroupReport(@Field("login") String login, @Field("pass") String pass, @Field("lang") String lang, @Field("params") QueryExecGroupReportParams params);
}
