/*
 * Sends one HTTP request through HttpURLConnection and returns the response body as a string.
 * sendRequest sets the method, the User-Agent and the caller's headers, then writes a body whose
 * shape depends on the params object: a JSON string, a single multipart file, a multipart PNG
 * image, or a list holding two multipart files. Reading the input stream completes the exchange,
 * and any exception along the way ends in a null result.
 */
package com.zoho.zanalytics;

import android.graphics.Bitmap;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * NetworkStack built on HttpURLConnection, using TLSSocketFactory for every https connection.
 */
public class HUrlStack implements NetworkStack{

    /**
     * Returns the response body, or null on any failure. Failures include an error status (getInputStream throws). The body format is chosen by the
     * class of params. Null params sends no body.
     */
    @Override
    public String sendRequest(String url, String method, Object params, HashMap<String, String> headers, String userAgent) {
        // Declared outside the try so the finally block can flush and close it, after the response
        // is read or after a failure.
        DataOutputStream output = null;
        try{
            Utils.logDebug(url);
            URL uri = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
            // Only https connections get the TLSSocketFactory; plain http uses the platform
            // default.
            if (urlConnection instanceof HttpsURLConnection) ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TLSSocketFactory());
            urlConnection.setRequestMethod(method);

            if(userAgent!=null && !userAgent.trim().equals("")){
                urlConnection.setRequestProperty("User-Agent", userAgent);
            }

            // Headers are set after the User-Agent, and setRequestProperty replaces an existing
            // value, so a "User-Agent" entry here wins.
            if(headers != null) {
                for (Map.Entry<String, String> ent : headers.entrySet()) {
                    urlConnection.setRequestProperty(ent.getKey(), ent.getValue());
                }
            }

            // A params object of a class not listed below turns on output but writes no body.
            if(params!=null){
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                if(params instanceof JSONRequest){
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Content-type", "application/json");

                    output = new DataOutputStream(urlConnection.getOutputStream());
                    output.writeBytes(((JSONRequest)params).body);
                } else if(params instanceof FileRequest){
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ Utils.boundaryMask);
                    output = new DataOutputStream(urlConnection.getOutputStream());

                    output.writeBytes(Utils.boundaryPrefix + Utils.boundaryMask + Utils.lineEnd);
                    // The part name is the file name up to its first dot: "crash.log.txt" gives
                    // name "crash" and filename "crash.log.txt".
                    output.writeBytes("Content-Disposition: form-data; name=\""+((FileRequest)params).fileName.split("\\.")[0]+"\";filename=\""+((FileRequest)params).fileName+"\"" + Utils.lineEnd);
                    output.writeBytes(Utils.lineEnd);
                    output.writeBytes(((FileRequest)params).content);
                    output.writeBytes(Utils.lineEnd);
                    // The closing boundary repeats the prefix after the mask, marking the last
                    // part.
                    output.writeBytes(Utils.boundaryPrefix + Utils.boundaryMask + Utils.boundaryPrefix + Utils.lineEnd);

                } else if(params instanceof ImageRequest){
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ Utils.boundaryMask);
                    output = new DataOutputStream(urlConnection.getOutputStream());
                    output.writeBytes(Utils.boundaryPrefix + Utils.boundaryMask + Utils.lineEnd);
                    output.writeBytes("Content-Disposition: form-data; name=\""+((ImageRequest)params).fileName+"\";filename=\""+((ImageRequest)params).fileName+"\"" + Utils.lineEnd);
                    output.writeBytes(Utils.lineEnd);
                    ((ImageRequest)params).bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.writeBytes(Utils.lineEnd);
                    output.writeBytes(Utils.boundaryPrefix + Utils.boundaryMask + Utils.boundaryPrefix + Utils.lineEnd);
                } else if(params instanceof List){
                    List requests = (List) params;

                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ Utils.boundaryMask);
                    output = new DataOutputStream(urlConnection.getOutputStream());

                    output.writeBytes(Utils.boundaryPrefix + Utils.boundaryMask + Utils.lineEnd);
                    output.writeBytes("Content-Disposition: form-data; name=\""+((FileRequest)requests.get(0)).fileName.split("\\.")[0]+"\";filename=\""+((FileRequest)requests.get(0)).fileName+"\"" + Utils.lineEnd);
                    output.writeBytes(Utils.lineEnd);
                    output.writeBytes(((FileRequest)requests.get(0)).content);
                    output.writeBytes(Utils.lineEnd);
                    // A plain boundary line separates the two parts; only the last one gets the
                    // closing suffix.
                    output.writeBytes(Utils.boundaryPrefix + Utils.boundaryMask + Utils.lineEnd);
                    output.writeBytes("Content-Disposition: form-data; name=\""+((FileRequest)requests.get(1)).fileName.split("\\.")[0]+"\";filename=\""+((FileRequest)requests.get(1)).fileName+"\"" + Utils.lineEnd);
                    output.writeBytes(Utils.lineEnd);
                    output.writeBytes(((FileRequest)requests.get(1)).content);
                    output.writeBytes(Utils.lineEnd);
                    output.writeBytes(Utils.boundaryPrefix + Utils.boundaryMask + Utils.boundaryPrefix + Utils.lineEnd);
                }
            }

            // getResponseCode sends the request and waits for the status, which is only logged.
            Utils.logDebug("Response code:" + urlConnection.getResponseCode());

            String jsonResponse = Utils.readStreamToString(urlConnection.getInputStream());
            // disconnect runs only on the success path; on failure only the output stream is
            // closed.
            urlConnection.disconnect();
            return jsonResponse;
        }catch(Exception e){
            return null;
        }finally{
            if(output != null){
                try{
                    output.flush();
                    output.close();
                }catch(Exception ignored){

                }
            }
        }
    }
}
