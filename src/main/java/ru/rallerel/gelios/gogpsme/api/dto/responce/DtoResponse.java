/*
 * Wraps a payload of any type T under the data key, together with an error code and message, and
 * errorCode stays 0 when the JSON has no error_code key.
 */
package ru.rallerel.gelios.gogpsme.api.dto.responce;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DtoResponse<T> {
    @Expose
    @SerializedName("error_code")
    private int errorCode = 0; //no error
    @Expose
    @SerializedName("data_error")
    private String errorMessage;
    @Expose
    @SerializedName("data")
    private T response;

    public T getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
