/*
 * Declares one GET request to the payment service that sends the login as the code query parameter
 * and returns the JSON body wrapped in a Response.
 */
package ru.rallerel.gelios.gogpsme.api;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface PaymentApiInterface {

	@GET("?")
	Observable<Response<JsonObject>> getPaymentInfo(
			@Query("code") String login
	);
}
