package com.zoho.zanalytics;

/** The process-wide engine (set by EngineImpl.createInstance) and the store of not yet sent stats. */
class Singleton {
    static EngineImpl instance;
    static final Sync dataStore = new Sync();
}
