/* Part of the stand-in for the networking library com.androidnetworking (see AndroidNetworking). */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/** Called on the main thread. */
public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
