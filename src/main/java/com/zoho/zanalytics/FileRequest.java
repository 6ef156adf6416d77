package com.zoho.zanalytics;

/** A text file sent as one multipart part named after the file. */
class FileRequest {
    final String fileName;
    final String content;

    FileRequest(String fileName, String content) {
        this.fileName = fileName;
        this.content = content;
    }
}
