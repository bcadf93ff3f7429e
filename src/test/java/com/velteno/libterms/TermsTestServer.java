/*
 * Runs an HTTP server on a free loopback port and points the JVM-wide http.proxyHost and
 * http.proxyPort properties at it, so plain HTTP requests to any host arrive at its one handler.
 * Tests queue statuses, change body or set hold before a request, then read requests and languages
 * afterwards. These fields are concurrent collections or volatile because the handler runs on the
 * server's own threads. close must run after each test so the proxy properties don't reach later
 * tests, and waitFor polls while it drives the Robolectric main looper.
 */
package com.velteno.libterms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A terms config server of the tests' own on 127.0.0.1, reached through the proxy settings. It
 * records each request URI and accept-language, answers the statuses queued (else 200) with body,
 * and holds each answer while hold is set and not counted down.
 */
public final class TermsTestServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> languages = new CopyOnWriteArrayList<>();
    public final Deque<Integer> statuses = new ConcurrentLinkedDeque<>();
    public volatile String body = "{\"version\":3,\"ageRequired\":13,\"requiresTermsAccept\":true,"
            + "\"requiresReaccept\":false,\"countryCode\":\"GB\"}";
    public volatile CountDownLatch hold;
    private final HttpServer server;
    private boolean running = true;

    public TermsTestServer() throws IOException {
        // Port 0 lets the system pick a free port; the chosen port is read back from getAddress
        // for the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the request line carries the absolute URI, so the recorded string
            // includes the host as well as the path and query.
            requests.add(exchange.getRequestURI().toString());
            languages.add(exchange.getRequestHeaders().getFirst("Accept-Language"));
            try {
                if (hold != null) {
                    // The wait is capped at 10 s, so a test that never counts hold down still gets
                    // an answer instead of leaving the server thread blocked.
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Each request takes one queued status, and an empty queue gives 200; queuing 500, 500
            // answers 500, 500, 200.
            Integer status = statuses.poll();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status == null ? 200 : status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops answering; the proxy settings still point at the closed port. */
    public void down() {
        if (running) {
            running = false;
            server.stop(0);
        }
    }

    public void close() {
        down();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of a 20 ms sleep give the 30 s limit, and each round idles the main looper
        // so callbacks posted to it run before the next check.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still doesn't hold once the rounds run out.
        assertTrue(condition.getAsBoolean());
    }
}
