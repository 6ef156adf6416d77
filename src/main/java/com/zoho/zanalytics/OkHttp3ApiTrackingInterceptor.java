/*
 * Passes each OkHttp request through unchanged: it takes the chain's request and returns the
 * response from proceeding with it.
 */
package com.zoho.zanalytics;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttp3ApiTrackingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            return chain.proceed(request);
        }
}
