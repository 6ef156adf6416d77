package com.zoho.zanalytics;

import java.util.HashMap;

/** Sends one request; params is a JSONRequest, FileRequest, ImageRequest, a List of two FileRequests or null. Returns the body or null. */
interface NetworkStack {
    String sendRequest(String url, String method, Object params, HashMap<String, String> headers, String userAgent);
}
