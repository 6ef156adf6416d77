package com.zoho.zanalytics;

/** A JSON request body. */
class JSONRequest {
    final String body;

    JSONRequest(String body) {
        this.body = body;
    }
}
