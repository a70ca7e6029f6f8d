/*
 * Sends requests through the OkHttp client of a fresh UserNetworkManager to a local HttpServer,
 * where one path answers 200 and the other 401. The test counts every
 * UnauthorizedResponseReceivedEvent the default EventBus delivers; only the 401 may add one.
 */
package net.solnemex.SolneMex.Utils.Network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import net.solnemex.SolneMex.Events.Authentication.UnauthorizedResponseReceivedEvent;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The interceptor as NetworkManager's constructor adds it to every manager's client.
 */
@RunWith(RobolectricTestRunner.class)
public class UnauthorizedResponseInterceptorTest {

    private HttpServer server;
    private final AtomicInteger unauthorizedEvents = new AtomicInteger();

    /**
     * Counts each unauthorized event the bus delivers to this test object.
     */
    @Subscribe
    public void onUnauthorizedResponseReceivedEvent(UnauthorizedResponseReceivedEvent event) {
        unauthorizedEvents.incrementAndGet();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which call reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/expired", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.createContext("/valid", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Registering in setUp and unregistering in tearDown keeps one test's events out of the
        // next test's count.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    private int call(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // execute runs the call on this thread, and the assertions right after it rely on any
        // event having been delivered by then. try-with-resources closes the response.
        try (Response response = new UserNetworkManager().client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        }
    }

    @Test
    public void only401AnswersAskForTheLogout() throws Exception {
        assertEquals(200, call("/valid"));
        assertEquals(0, unauthorizedEvents.get());

        assertEquals(401, call("/expired"));
        assertEquals(1, unauthorizedEvents.get());
    }
}
