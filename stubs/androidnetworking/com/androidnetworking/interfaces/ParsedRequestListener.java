/* Part of the stand-in for the networking library com.androidnetworking (see AndroidNetworking). */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/** Called on the main thread. */
public interface ParsedRequestListener<T> {

    void onResponse(T response);

    void onError(ANError anError);
}
