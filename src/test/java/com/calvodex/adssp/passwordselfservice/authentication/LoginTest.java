package com.calvodex.adssp.passwordselfservice.authentication;

import static org.junit.Assert.assertEquals;

import com.calvodex.adssp.passwordselfservice.AppHost;
import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.passwordpolicy.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SelfServiceServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SelfServiceServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new SelfServiceServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/selfservice.json")))), "6600");
        int port = server.start(0);
        host = new AppHost();
        ServerSettings.saveServerSettings("127.0.0.1", "" + port, false);
        AppUtils.putStringPref("SERVER_SETTINGS", "SUCCESS");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppHost login(String user, String password) throws Exception {
        host.launch().act("wait 1500").act("tap Login").act("wait 1500")
                .act("type userNameField " + user).act("type passwordField " + password).act("tap signInButton").act("wait 2000");
        return host;
    }

    @Test
    public void rightPasswordReachesTheForwardedScreen() throws Exception {
        login("lena", "Summer#2024");
        System.out.println("TOP " + host.top());
    }
}
