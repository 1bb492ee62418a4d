/* Part of the stand-in for the networking library com.androidnetworking (see AndroidNetworking). */
package com.androidnetworking.common;

/** Accepted for the calls' sake: OkHttp sends requests in the order they are made. */
public enum Priority {
    /**
     * The library's Priority also has LOW and IMMEDIATE, which this stub leaves out.
     */
    MEDIUM,
    HIGH
}
