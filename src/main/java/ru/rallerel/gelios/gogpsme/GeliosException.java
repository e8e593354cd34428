package ru.rallerel.gelios.gogpsme;

/**
 * Error with a numeric code (Utils.errorMessage turns a code into text). Unchecked, so it can be thrown
 * from Rx functions.
 */
public class GeliosException extends RuntimeException {

    private final int errorCode;

    public GeliosException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
