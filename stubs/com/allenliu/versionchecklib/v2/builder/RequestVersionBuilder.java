// Stand-in for com.allenliu.versionchecklib.v2.builder.RequestVersionBuilder (versionchecklib):
// asks the given URL (okhttp3, in the background) for the version text and reports it to the
// listener on the main thread; a bad URL or a failed request is reported as a failure.
package com.allenliu.versionchecklib.v2.builder;

import android.os.Handler;
import android.os.Looper;

import com.allenliu.versionchecklib.core.http.HttpRequestMethod;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Starts the version request as soon as request() is called, whereas in versionchecklib the
 * returned DownloadBuilder starts it only when executeMission is called; the UIData the listener
 * returns is dropped here, while the library uses it to offer an update.
 */
public class RequestVersionBuilder {
    private HttpRequestMethod mMethod = HttpRequestMethod.GET;
    private String mUrl;

    public RequestVersionBuilder setRequestMethod(HttpRequestMethod method) {
        mMethod = method;
        return this;
    }

    public RequestVersionBuilder setRequestUrl(String url) {
        mUrl = url;
        return this;
    }

    public DownloadBuilder request(final RequestVersionListener listener) {
        final DownloadBuilder downloadBuilder = new DownloadBuilder();
        final Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(mUrl);
            if (mMethod == HttpRequestMethod.POST) {
                builder.post(RequestBody.create(null, new byte[0]));
            }
            request = builder.build();
        } catch (RuntimeException e) {
            main.post(() -> listener.onRequestVersionFailure("bad version url: " + mUrl));
            return downloadBuilder;
        }
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onRequestVersionFailure(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final String body = response.body().string();
                    if (response.isSuccessful()) {
                        main.post(() -> listener.onRequestVersionSuccess(downloadBuilder, body));
                    } else {
                        main.post(() -> listener.onRequestVersionFailure("response code " + response.code()));
                    }
                } finally {
                    response.close();
                }
            }
        });
        return downloadBuilder;
    }
}
