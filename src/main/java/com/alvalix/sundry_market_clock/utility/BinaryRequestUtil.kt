package com.alvalix.sundry_market_clock.utility

import java.io.InputStream

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.Util

import okio.BufferedSink
import okio.Okio
import okio.Source

class BinaryRequestUtil {


    /**
     * Wraps a stream as an OkHttp body; the stream can be read only once, so a retry would send
     * nothing.
     */
    fun create(mediaType: MediaType?, inputStream: InputStream): RequestBody {
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return mediaType
            }

            /**
             * Unknown (-1) until the stream is read: available() is only an estimate of readable
             * bytes, so the body goes out chunked.
             */
            override fun contentLength(): Long {
                return -1
            }

            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null
                try {
                    source = Okio.source(inputStream)
                    sink.writeAll(source)
                } finally {
                    // Closing the source also closes the stream, so this body must not be written
                    // twice.
                    Util.closeQuietly(source)
                }
            }
        }
    }
}
