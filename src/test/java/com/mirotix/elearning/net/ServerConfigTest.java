package com.mirotix.elearning.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.mirotix.elearning.TestHost;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import edulink.stub.SchoolServer;

/** Job 20: the server address from Remote Config. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {
    private static SchoolServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        server = TestHost.server();
    }

    @After
    public void republish() throws Exception {
        TestHost.publish(ServerConfig.PARAM, server.baseUrl());
    }

    @Test
    public void publishedAddressIsAdoptedAfterItsPingKeptAndFollowedLive() throws Exception {
        adopted();
        assertEquals(server.baseUrl() + "/api/v1/", ServerConfig.apiBaseUrl());
        // The next launch keeps it, while a published address whose ping fails is ignored.
        TestHost.publish(ServerConfig.PARAM, "https://localhost:1/EduLink");
        ServerConfig.init(app);
        assertEquals(server.baseUrl(), ServerConfig.baseUrl());
        settle();
        assertEquals(server.baseUrl(), ServerConfig.baseUrl());
        // An address published while the app runs is followed with no new start.
        SchoolServer moved = SchoolServer.start(0);
        try {
            TestHost.publish(ServerConfig.PARAM, moved.baseUrl());
            TestHost.await(() -> ServerConfig.baseUrl().equals(moved.baseUrl()));
        } finally {
            moved.stop();
        }
    }

    @Test
    public void nonHttpsAddressesAreIgnoredWithoutAPing() throws Exception {
        adopted();
        try (ServerSocket other = new ServerSocket(0)) {
            String base = "://localhost:" + other.getLocalPort() + "/EduLink";
            TestHost.publish(ServerConfig.PARAM, "http" + base);
            ServerConfig.init(app);
            TestHost.publish(ServerConfig.PARAM, "https" + base + "?x=1");
            ServerConfig.init(app);
            settle();
            other.setSoTimeout(1);
            assertThrows(SocketTimeoutException.class, other::accept);
        }
        assertEquals(server.baseUrl(), ServerConfig.baseUrl());
    }

    /** The app has taken the stub's address and saved it for later launches. */
    private void adopted() {
        TestHost.awaitServer();
        TestHost.await(() -> app.getSharedPreferences("server_config", Context.MODE_PRIVATE).contains("base_url"));
    }

    /** Lets the fetch listener and the ping (or other work) on a worker thread finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
