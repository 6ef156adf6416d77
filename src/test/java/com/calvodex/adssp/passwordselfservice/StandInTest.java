package com.calvodex.adssp.passwordselfservice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import stubs.server.SelfServiceServer;

/**
 * Tests of the app against the self-service stand-in: before each test the stand-in starts on a
 * free port (with data() and server build()) and the app is pointed at it; after it, it stops.
 */
public abstract class StandInTest {
    protected SelfServiceServer server;
    protected AppHost host;

    protected JSONObject data() throws Exception {
        return SelfServiceServer.dataFile("stubs/server/selfservice.json");
    }

    protected String build() {
        return "6600";
    }

    @Before
    public void startStandIn() throws Exception {
        server = new SelfServiceServer(data(), build());
        host = new AppHost().settings(server.start(0));
    }

    @After
    public void stopStandIn() {
        server.stop();
    }
}
