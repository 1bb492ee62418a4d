/* Part of the stand-in for the networking library com.androidnetworking (see AndroidNetworking). */
package com.androidnetworking.error;

import java.io.IOException;

import okhttp3.Response;

/** A request that got no 2xx answer, or an answer that could not be read. */
public class ANError extends Exception {

    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";

    private final String errorBody;
    private final String errorDetail;
    private final int errorCode;

    /** No answer, so no body: the connection failed. */
    public ANError(IOException cause) {
        super(cause);
        this.errorBody = null;
        this.errorDetail = CONNECTION_ERROR;
        this.errorCode = 0;
    }

    /** An answer with its status, its body and what went wrong with it. */
    public ANError(Response response, String errorBody, String errorDetail) {
        super(errorDetail + " " + response.code());
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
        this.errorCode = response.code();
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
