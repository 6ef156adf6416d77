/*
 * Implements NetworkStack with OkHttp. Each sendRequest call builds a new client over the
 * platform's default trust manager and a TLSSocketFactory, posts the payload to the URL and
 * returns the response body as a string. The payload's type picks the body: JSON text, one text
 * file, two text files as multipart form parts, or a bitmap as a PNG part. A null payload or one
 * of another type sends nothing, and any failure while sending is printed; both give a null
 * result.
 */
package com.zoho.zanalytics;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

class OkHttp3Stack implements NetworkStack
{
    @Override
    public String sendRequest(String url, String method, Object o, HashMap<String, String> headers, String userAgent)
    {
        // Built anew on every call, so no client state is shared between requests.
        OkHttpClient client;

        try
        {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore)null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Exactly one X509TrustManager is required. The IllegalStateException thrown otherwise
            // is not in the catch list below, so it propagates out of sendRequest to the caller.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager))
            {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }

            X509TrustManager trustManager = (X509TrustManager)trustManagers[0];

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            // OkHttp takes the trust manager together with the socket factory so it can verify
            // certificate chains.
            client = new OkHttpClient.Builder().sslSocketFactory(new TLSSocketFactory(), trustManager).build();
        }
        catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException nsa)
        {
            // If TLS setup fails with one of these checked exceptions, a default client is used
            // instead.
            client = new OkHttpClient();
        }

        Utils.logDebug("ZAnalytics Running network operation in OkHttp3 Stack...");
        Utils.logDebug(url);
        String result = null;
        MediaType mediaType = null;

        try
        {
            // With a null payload nothing is sent; result stays null and null is returned.
            if(o != null)
            {
                if (o instanceof JSONRequest)
                {
                    mediaType = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(mediaType, ((JSONRequest)o).body);

                    Request.Builder builder = new Request.Builder();
                    builder.url(url);

                    if(headers != null)
                    {
                        for(Map.Entry<String, String> header : headers.entrySet())
                        {
                            // addHeader appends rather than replaces, so a User-Agent entry in
                            // headers would be sent alongside the one added next.
                            builder.addHeader(header.getKey(), header.getValue());
                        }
                    }

                    builder.addHeader("User-Agent", userAgent);
                    builder.post(body);
                    Request request = builder.build();
                    // The status code is not checked, so whatever body the server returns becomes
                    // the result, error responses included.
                    result = client.newCall(request).execute().body().string();
                }
                else if (o instanceof FileRequest)
                {
                    mediaType = MediaType.parse("text/plain; charset=utf-8");

                    // The form part name is the file name before its first dot. For example,
                    // report.log.txt is sent as part report, with the full name as its file name.
                    RequestBody fileBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                              .addFormDataPart(((FileRequest)o).fileName.split("\\.")[0], ((FileRequest)o).fileName, RequestBody.create(mediaType, ((FileRequest)o).content))
                                              .build();
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);

                    if(headers != null)
                    {
                        for(Map.Entry<String, String> header : headers.entrySet())
                        {
                            builder.addHeader(header.getKey(), header.getValue());
                        }
                    }
                    builder.addHeader("User-Agent", userAgent);
                    builder.post(fileBody);

                    Request request = builder.build();
                    result = client.newCall(request).execute().body().string();
                }
                else if(o instanceof ImageRequest)
                {
                    // The bitmap is compressed to PNG at quality 100 and sent as a form part named
                    // bug with file name bug.
                    mediaType = MediaType.parse("image/png");
                    ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                    ((ImageRequest)o).bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);

                    byte[] imageByteData = outstr.toByteArray();
                    if(imageByteData == null)
                    {
                        return null;
                    }

                    RequestBody fileBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                              .addFormDataPart("bug", "bug", RequestBody.create(mediaType, imageByteData))
                                              .build();
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    // Unlike the other branches, User-Agent is added before the caller's headers.
                    builder.addHeader("User-Agent", userAgent);

                    if(headers != null)
                    {
                        for(Map.Entry<String, String> header : headers.entrySet())
                        {
                            builder.addHeader(header.getKey(), header.getValue());
                        }
                    }

                    builder.post(fileBody);

                    Request request = builder.build();
                    result = client.newCall(request).execute().body().string();
                }
                else if (o instanceof List)
                {
                    // Only the first two FileRequests are sent, each as its own part named as
                    // above. A list with fewer than two entries throws, and the catch turns that
                    // into null. The caller's headers map is not used here; only User-Agent is
                    // set.
                    List<FileRequest> list = (List<FileRequest>) o;
                    mediaType = MediaType.parse("text/plain; charset=utf-8");

                    RequestBody fileBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                              .addFormDataPart(list.get(0).fileName.split("\\.")[0], list.get(0).fileName, RequestBody.create(mediaType, list.get(0).content))
                              .addFormDataPart(list.get(1).fileName.split("\\.")[0], list.get(1).fileName, RequestBody.create(mediaType, list.get(1).content))
                              .build();

                    Request request = new Request.Builder().addHeader("User-Agent", userAgent).url(url).post(fileBody).build();

                    result = client.newCall(request).execute().body().string();
                }
            }
            // The body is written to debug output before being returned.
            Utils.logDebug(result);
            return result;
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
