package com.zoho.zanalytics.core;

/** Thrown by start2 when the configuration lacks a mandatory value. */
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
