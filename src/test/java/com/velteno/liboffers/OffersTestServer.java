/*
 * Stands up a local HTTP server that the code under test reaches through the JVM-wide http proxy
 * properties, so an http URL with any host name ends up on this socket. Each accepted connection
 * is served on its own thread. The path and query are recorded, the longest registered prefix
 * picks a canned Answer, and image paths are also bracketed in imageEvents and can be held back by
 * imageDelayMillis. Static helpers build offer and feed JSON and a ready OfferSession, and waitFor
 * drives the Robolectric main looper while background work finishes. close must run after each
 * test, because the constructor sets the proxy properties for the whole JVM.
 */
package com.velteno.liboffers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.model.OfferImageData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Raw HTTP on 127.0.0.1 reached as the proxy of every host, so header names keep their case.
 * Answers are set per path prefix; every request path and the image downloads' start and end
 * are recorded.
 */
public class OffersTestServer implements AutoCloseable {
    /**
     * Bytes served as the body of image answers and set directly as bitmap data by sessionWith and
     * by the tests.
     */
    public static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /** One answer: status, extra header lines, body. */
    public static class Answer {
        final int status;
        /**
         * Pasted raw into the response just before the blank line, so every header line must end
         * in CRLF, as in "Cache-Control: max-age=600\r\n". An empty string adds nothing.
         */
        final String headers;
        final byte[] body;

        public Answer(int status, String headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }

    private final ServerSocket socket;
    /**
     * Keyed by path prefix. answerFor consumes each list from the front until one answer is left.
     * Both answer and answerFor guard the map with this object's lock.
     */
    private final Map<String, List<Answer>> answers = new HashMap<>();
    /**
     * Holds the path plus raw query of every request, in arrival order. The per-connection threads
     * write to it, so it is synchronized, and requestsStartingWith reads it under the list's own
     * lock.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** "+name" when an image request arrives, "-name" when its answer is about to go. */
    public final List<String> imageEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read by each connection thread after it logs an image arrival. volatile makes a value that
     * the test sets before requests come in visible to those threads.
     */
    public volatile long imageDelayMillis = 0;

    public OffersTestServer() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is bound to loopback only, and the
        // chosen port is then published as the proxy port.
        socket = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        // Set for the whole JVM. close clears them, and a server left open would keep pulling
        // later tests' http traffic here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        Thread accept = new Thread(() -> {
            // close shuts the socket, which makes accept throw and ends this loop. The daemon flag
            // keeps this thread from holding the JVM open.
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    // One thread per connection, so an image answer held back by imageDelayMillis
                    // does not hold up the feed or tracker requests.
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Answers in turn to requests whose path starts with the prefix; the last one repeats. */
    public synchronized void answer(String pathPrefix, Answer... inTurn) {
        // Replaces any earlier list for the same prefix. Copying into an ArrayList makes the list
        // removable, which answerFor needs. At least one answer must be given, because answerFor
        // reads element 0.
        answers.put(pathPrefix, new ArrayList<>(List.of(inTurn)));
    }

    /**
     * Builds a status-200 answer whose body is the string encoded as UTF-8. The header lines are
     * passed through unchanged.
     */
    public static Answer json(String body, String headers) {
        return new Answer(200, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies the matches while holding the list's lock, so a connection thread that adds a path
     * mid-scan cannot break the iteration. The caller gets a snapshot.
     */
    public List<String> requestsStartingWith(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(prefix)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /**
     * The longest matching prefix wins. With "/images/" and "/" registered, "/images/a.png" takes
     * the "/images/" answers. A path with no matching prefix gets a 404 with a plain-text body.
     */
    private synchronized Answer answerFor(String path) {
        String best = null;
        for (String prefix : answers.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) {
            return new Answer(404, "", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        List<Answer> inTurn = answers.get(best);
        // Takes answers from the front while more than one remains. So answer(p, A, B) gives A to
        // the first request and B to every later one.
        return inTurn.size() > 1 ? inTurn.remove(0) : inTurn.get(0);
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            // ISO-8859-1 maps each byte to exactly one char, so the request bytes are read without
            // decoding errors.
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            // Skips the headers up to the blank line. If the stream ends first, readLine returns
            // null and the call throws. The catch below then drops the connection without a reply.
            while (in.readLine().length() > 0) {
                // headers are not needed
            }
            URI uri = URI.create(requestLine.split(" ")[1]);
            // The raw query is kept undecoded, so tests can look for parameters exactly as they
            // were sent.
            String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            requests.add(path);
            boolean image = path.startsWith("/images/");
            if (image) {
                // substring(8) drops the eight characters of "/images/", so "/images/a.png" is
                // logged as "+a.png".
                imageEvents.add("+" + path.substring(8));
                // The delay falls between the two events. With imageDelayMillis 1500, every image
                // request waits 1.5 s before its answer is even chosen.
                Thread.sleep(imageDelayMillis);
            }
            Answer answer = answerFor(path);
            if (image) {
                imageEvents.add("-" + path.substring(8));
            }
            OutputStream out = c.getOutputStream();
            // Content-Length is the body's byte count. Connection: close tells the client that no
            // further request comes on this socket. Content-Type depends only on the /images/
            // prefix, not on the Answer.
            out.write(("HTTP/1.1 " + answer.status + " X\r\nContent-Length: " + answer.body.length
                    + "\r\nContent-Type: " + (image ? "image/png" : "application/json")
                    + "\r\nConnection: close\r\n" + answer.headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(answer.body);
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    /** An offer whose images are served under /images/. */
    public static String offer(long id, String fields, String... images) {
        // Builds one offer's JSON with the given fields spliced in before imageBundles. fields
        // must be zero or more complete JSON members with no trailing comma. offer(1,
        // "\"transitionType\":\"none\"", "a.png") gives id 1, name "Offer 1", bundle id
        // com.example.o1 and one image under /images/a.png.
        StringBuilder bundles = new StringBuilder();
        for (String image : images) {
            bundles.append(bundles.length() > 0 ? "," : "").append("{\"imageUrl\":\"http://api.sdkvendor.example/images/")
                    .append(image).append("\",\"imageName\":\"").append(image).append("\"}");
        }
        return "{\"id\":" + id + ",\"name\":\"Offer " + id + "\",\"type\":\"googleplay\",\"targetBundleId\":\"com.example.o" + id
                + "\",\"splitGroup\":\"A\"," + fields + (fields.isEmpty() ? "" : ",") + "\"imageBundles\":[" + bundles + "]}";
    }

    public static String feed(String config, String... offers) {
        // config is the inside of the config object: JSON members without braces, possibly empty.
        // The offers are joined with commas.
        return "{\"data\":{\"offers\":[" + String.join(",", offers) + "],\"config\":{" + config + "}}}";
    }

    /**
     * A session for Google Play, with no cached data, given the feed as its download listener,
     * images of "bad.png" left missing and the others already held.
     */
    public static OfferSession sessionWith(Context context, String config, String... offers) throws IOException {
        // Removes any cached feed file, so the session cannot start from data left by an earlier
        // test.
        new java.io.File(context.getFilesDir(), "offerdata.cache").delete();
        OfferSession session = new OfferSession(context, OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY);
        // Parses the feed into the model with Jackson. The loop then fills in bitmaps so no image
        // request is needed, except for images named "bad.png".
        OfferData data = new ObjectMapper().readValue(feed(config, offers), OfferDataContainer.class).getData();
        for (Offer offer : data.getOffers()) {
            for (OfferImageData image : offer.getImageBundles()) {
                if (!image.getImageName().equals("bad.png")) {
                    image.setBitmapData(PNG);
                }
            }
        }
        session.offerDataDownloaded(data, 600000L);
        return session;
    }

    @Override
    public void close() throws IOException {
        // The proxy is cleared before the socket closes, so no later request is routed to a dead
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        socket.close();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock because idle() does not advance it, and the background
        // threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever is already posted to the main looper before each check, such as
            // callbacks from finished downloads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A real sleep, which gives background threads time between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws an AssertionError, so a condition that never holds fails the test rather
        // than hanging it.
        fail("Timed out waiting");
    }
}
