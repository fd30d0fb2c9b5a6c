// Stand-in for xUtils' HttpUtils: real HTTP through HttpURLConnection on a worker thread, results posted to
// the main thread. send() POSTs RequestParams as multipart/form-data; download() saves a body to a file.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    private static final int TIMEOUT_MS = 15000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpUtils() {
    }

    // The body is written only for POST with params; a GET sends none.
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<String> callBack) {
        // One new thread per request here; xUtils runs requests on a shared executor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = open(url);
                    connection.setRequestMethod(method.name());
                    // params are ignored for GET here, while xUtils appends their query-string
                    // parameters to the URL.
                    if (method == HttpRequest.HttpMethod.POST && params != null) {
                        params.writeMultipart(connection);
                    }
                    int code = connection.getResponseCode();
                    if (code < 200 || code > 299) {
                        failure(callBack, new HttpException(code, connection.getResponseMessage()));
                        return;
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    copy(connection.getInputStream(), body);
                    // The body is always decoded as UTF-8 here, whatever charset the response
                    // names.
                    success(callBack, new ResponseInfo<String>(code,
                            new String(body.toByteArray(), StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    failure(callBack, new HttpException(e));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    // GETs url and writes the body to target (a failed download leaves no file).
    public void download(final String url, final String target, final RequestCallBack<File> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                File file = new File(target);
                try {
                    connection = open(url);
                    int code = connection.getResponseCode();
                    if (code < 200 || code > 299) {
                        failure(callBack, new HttpException(code, connection.getResponseMessage()));
                        return;
                    }
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    copy(connection.getInputStream(), new FileOutputStream(file));
                    success(callBack, new ResponseInfo<File>(code, file));
                } catch (IOException e) {
                    file.delete();
                    failure(callBack, new HttpException(e));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private <T> void success(final RequestCallBack<T> callBack, final ResponseInfo<T> info) {
        // Only onSuccess or onFailure ever reaches the callback here; xUtils also calls onStart
        // and reports progress through onLoading.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(info);
            }
        });
    }

    private <T> void failure(final RequestCallBack<T> callBack, final HttpException error) {
        final String msg = error.getMessage() != null ? error.getMessage() : error.toString();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }
}
