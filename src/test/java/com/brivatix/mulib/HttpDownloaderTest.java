/*
 * Checks each HttpDownloader call end to end. Every test gets its own loopback HttpServer, a
 * started Volley queue and a downloader built from it. The server echoes the method, request body
 * and X-Token header, so the expected strings show how each call encodes its input. Form and HEAD
 * calls return "" on failure, JSON calls return null, and login returns {"{}", ""}.
 */
package com.brivatix.mulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs each job through a real, started Volley queue against an echoing server on 127.0.0.1.
 * The instrumentation looper mode keeps the test thread off the main thread that Volley delivers on.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HttpDownloaderTest {
    private HttpServer server;
    /**
     * The server's handler thread writes this and the test thread reads it after a call returns,
     * hence volatile.
     */
    private volatile String lastMethod;
    /**
     * Set only after the server starts, because the OS picks the port.
     */
    private String base;
    private RequestQueue queue;
    private HttpDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the OS for a free port, and a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies "<method> <body> <X-Token>", or for /json {"echo": <body>}; 404 under /missing.
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Set-Cookie", "sid=42");
            // With no body and no X-Token header the echo is "GET" + " " + "" + " " + null, which
            // gives "GET  null" with two spaces. On /json the body {"k":"v"} becomes
            // {"echo":{"k":"v"}}.
            byte[] reply = (path.equals("/json") ? "{\"echo\":" + body + "}"
                    : lastMethod + " " + body + " " + exchange.getRequestHeaders().getFirst("X-Token"))
                    .getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange to send headers only, so 404 and HEAD replies
            // carry no body.
            if (path.equals("/missing") || lastMethod.equals("HEAD")) {
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
            // Needed on the -1 branch, where no response stream is opened and closed.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Volley.newRequestQueue starts its dispatcher threads, so downloads run as soon as they
        // are queued.
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        downloader = HttpDownloader_Factory.create(() -> queue).get();
    }

    @After
    public void tearDown() {
        // Stops the queue's threads before the server goes away. stop(0) does not wait for open
        // exchanges.
        queue.stop();
        server.stop(0);
    }

    /**
     * Takes key/value pairs in turn, and an odd count throws. LinkedHashMap keeps insertion order,
     * which expected bodies such as "a=1&b=x+y&" depend on.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private String refusedUrl() throws Exception {
        // The port is bound and then released on return, so no listener remains and a connection
        // to it is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test
    public void getReturnsTheBodyAndSendsTheHeaders() {
        assertEquals("GET  null", downloader.get(base + "/"));
        assertEquals("GET  t1", downloader.get(base + "/", map("X-Token", "t1")));
    }

    @Test
    public void postSendsTheFormEncodedParams() {
        // Each pair is form-encoded and followed by '&', and the space in "x y" becomes '+'.
        assertEquals("POST a=1&b=x+y& t2", downloader.post(base + "/", map("a", "1", "b", "x y"), map("X-Token", "t2")));
        assertEquals("POST a=1& null", downloader.qpost(base + "/", map("a", "1")));
    }

    @Test
    public void putSendsTheFormEncodedParams() {
        assertEquals("PUT a=1& t3", downloader.put(base + "/", map("a", "1"), map("X-Token", "t3")));
        assertEquals("PUT a=2& null", downloader.put(base + "/", map("a", "2")));
    }

    @Test
    public void deleteReturnsTheBody() {
        // The echoed body is empty, so DELETE params do not travel in the request body.
        assertEquals("DELETE  t4", downloader.delete(base + "/", map("a", "1"), map("X-Token", "t4")));
        assertEquals("DELETE  null", downloader.delete(base + "/", map("a", "1")));
        assertEquals("DELETE  null", downloader.delete(base + "/"));
    }

    @Test
    public void headReachesTheServerAndReturnsAnEmptyBody() {
        assertEquals("", downloader.head(base + "/", map("a", "1"), map("X-Token", "t5")));
        // A HEAD reply has no body to echo the method, so the handler's record confirms which
        // method arrived.
        assertEquals("HEAD", lastMethod);
        assertEquals("", downloader.head(base + "/", map("a", "1")));
        assertEquals("HEAD", lastMethod);
        assertEquals("", downloader.head(base + "/"));
        assertEquals("HEAD", lastMethod);
    }

    @Test
    public void failedFormCallsReturnEmptyAndLogUnderVolley() throws Exception {
        assertEquals("", downloader.get(base + "/missing"));
        assertEquals("", downloader.post(refusedUrl(), map("a", "1"), null));
        // ShadowLog captures android.util.Log output, and the refused post is expected to log its
        // ConnectException under the "volley" tag.
        assertTrue(ShadowLog.getLogsForTag("volley").stream()
                .anyMatch(item -> String.valueOf(item.msg).contains("ConnectException")));
    }

    @Test
    public void putJsonSendsJsonAndReturnsTheReplyObject() throws Exception {
        String reply = downloader.putJson(base + "/json", "{\"k\":\"v\"}", map("X-Token", "t7"));
        assertEquals("PUT", lastMethod);
        assertEquals("v", new JSONObject(reply).getJSONObject("echo").getString("k"));
        // Unlike the form calls, the JSON calls return null when they fail.
        assertNull(downloader.putJson(base + "/json", "not json", null));
        assertNull(downloader.putJson(base + "/missing", "{}", null));
    }

    @Test
    public void postJsonSendsJsonAndReturnsTheReplyObject() throws Exception {
        String reply = downloader.postJson(base + "/json", "{\"k\":1}", null);
        assertEquals("POST", lastMethod);
        assertEquals(1, new JSONObject(reply).getJSONObject("echo").getInt("k"));
        assertNull(downloader.postJson(base + "/json", "[1]", null));
        // A reply that is not a JSON object fails too.
        assertNull(downloader.postJson(base + "/", "{}", null));
    }

    @Test
    public void loginReturnsTheBodyAndTheCookie() {
        assertArrayEquals(new Object[] {"POST user=u& t9", "sid=42"},
                downloader.login(base + "/", map("user", "u"), map("X-Token", "t9")));
        // A failed login yields "{}" as the body and an empty cookie.
        assertArrayEquals(new Object[] {"{}", ""}, downloader.login(base + "/missing", map("user", "u"), null));
    }

    @Test
    public void factoryBuildsANewDownloaderOverTheProvidedQueueOnEachGet() {
        // A one-element array lets the lambda count calls despite the effectively-final rule.
        int[] asked = new int[1];
        var factory = HttpDownloader_Factory.create(() -> {
            asked[0]++;
            return queue;
        });
        HttpDownloader first = factory.get();
        assertNotSame(first, factory.get());
        // Each factory get asks the provider exactly once.
        assertEquals(2, asked[0]);
        assertEquals("GET  null", first.get(base + "/"));
    }
}
