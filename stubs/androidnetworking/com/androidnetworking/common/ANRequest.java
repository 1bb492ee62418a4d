/*
 * Part of the stand-in for the networking library com.androidnetworking (see AndroidNetworking):
 * a request built from path and query parameters and a form or multipart body, sent through
 * OkHttp. A 2xx answer goes to onResponse, parsed by Gson where asked; anything else (another
 * status, a failed connection, a body that does not parse) goes to onError, except that
 * getAsOkHttpResponse hands on an answer of any status. Listeners are called on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {

    public enum Method { GET, POST, UPLOAD }

    private static final Gson GSON = new Gson();

    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    public <T> void getAsObject(Class<T> type, ParsedRequestListener<T> listener) {
        send(listener::onError, (response, body) -> {
            T value = parse(body, type);
            return () -> listener.onResponse(value);
        });
    }

    public void getAsString(StringRequestListener listener) {
        send(listener::onError, (response, body) -> () -> listener.onResponse(body));
    }

    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        send(listener::onError, (response, body) -> () -> listener.onResponse(response), true);
    }

    public <T> void getAsOkHttpResponseAndParsed(
            TypeToken<T> type, OkHttpResponseAndParsedRequestListener<T> listener) {
        send(listener::onError, (response, body) -> {
            T value = parse(body, type.getType());
            return () -> listener.onResponse(response, value);
        });
    }

    private interface Failure {
        void onError(ANError error);
    }

    /** Turns an answer into the call that hands it on; throws JsonParseException if it can't. */
    private interface Success {
        Runnable accept(Response response, String body);
    }

    private static <T> T parse(String body, Type type) {
        T value = GSON.fromJson(body, type);
        if (value == null) {
            throw new JsonParseException("empty answer");
        }
        return value;
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void send(Failure failure, Success success) {
        send(failure, success, false);
    }

    private void send(Failure failure, Success success, boolean anyStatus) {
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainThread(() -> failure.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                MediaType contentType;
                try (ResponseBody raw = response.body()) {
                    contentType = raw.contentType();
                    body = raw.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // the body was read here: hand on a response whose body can still be read
                Response answer = response.newBuilder()
                        .body(ResponseBody.create(contentType, body)).build();
                if (!answer.isSuccessful() && !anyStatus) {
                    onMainThread(() -> failure.onError(
                            new ANError(answer, body, ANError.RESPONSE_ERROR)));
                    return;
                }
                Runnable delivery;
                try {
                    delivery = success.accept(answer, body);
                } catch (JsonParseException e) {
                    onMainThread(() -> failure.onError(
                            new ANError(answer, body, ANError.PARSE_ERROR)));
                    return;
                }
                onMainThread(delivery);
            }
        });
    }

    public static class Builder {
        private final Method method;
        private final String url;
        private final Map<String, String> pathParameters = new LinkedHashMap<>();
        private final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private final Map<String, File> files = new LinkedHashMap<>();
        private CacheControl cacheControl;

        public Builder(Method method, String url) {
            this.method = method;
            this.url = url;
        }

        /** Fills the {key} placeholder of the URL. */
        public Builder addPathParameter(String key, String value) {
            pathParameters.put(key, value);
            return this;
        }

        public Builder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        /** A null value is left out of the body. */
        public Builder addBodyParameter(String key, String value) {
            if (value != null) {
                bodyParameters.put(key, value);
            }
            return this;
        }

        public Builder addMultipartFile(String key, File file) {
            files.put(key, file);
            return this;
        }

        /**
         * The priority is ignored in this stub, and every request goes straight to OkHttp. The
         * library instead uses it to order queued requests on its executor.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder getResponseOnlyFromNetwork() {
            cacheControl = CacheControl.FORCE_NETWORK;
            return this;
        }

        public ANRequest build() {
            String filled = url;
            for (Map.Entry<String, String> parameter : pathParameters.entrySet()) {
                filled = filled.replace("{" + parameter.getKey() + "}", encode(parameter.getValue()));
            }
            HttpUrl.Builder httpUrl = HttpUrl.get(filled).newBuilder();
            queryParameters.forEach(httpUrl::addQueryParameter);
            Request.Builder request = new Request.Builder().url(httpUrl.build());
            if (cacheControl != null) {
                request.cacheControl(cacheControl);
            }
            if (method == Method.POST) {
                FormBody.Builder form = new FormBody.Builder();
                bodyParameters.forEach(form::add);
                request.post(form.build());
            } else if (method == Method.UPLOAD) {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                bodyParameters.forEach(multipart::addFormDataPart);
                files.forEach((key, file) -> multipart.addFormDataPart(key, file.getName(),
                        RequestBody.create(MediaType.parse(mediaType(file)), file)));
                request.post(multipart.build());
            }
            return new ANRequest(request.build());
        }

        private static String mediaType(File file) {
            String guessed = URLConnection.guessContentTypeFromName(file.getName());
            return guessed != null ? guessed : "application/octet-stream";
        }

        private static String encode(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
