/*
 * Tests HttpRequester against a local HttpServer under Robolectric. The test is its own completion
 * listener and logs each callback into answers, while the server logs every request into requests.
 * The nordavex.server system property redirects a request: the host of the given url gives way to
 * the property's value, the path is kept, and the map's other entries become the query. serve sets
 * that property before a request, and stop clears it and stops the server after each test.
 */
package com.nordavex.apputils;

import com.nordavex.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest implements AsyncTaskCompleteListener {

    /**
     * request calls host.settle() so the callbacks have run before the asserts read answers.
     */
    @Rule
    public final Host host = new Host();
    /**
     * One entry per callback: "serviceCode isStatusOk response" on completion, or "error".
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * One "METHOD path?query" entry per request received, kept raw so the percent-encoding stays
     * visible.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @Override
    public void onTaskCompleted(String response, int serviceCode, ParseContent parseContent) {
        answers.add(serviceCode + " " + parseContent.isStatusOk(response) + " " + response);
    }

    @Override
    public void onError() {
        answers.add("error");
    }

    @After
    public void stop() {
        // Cleared so a later test does not send its requests to this test's stopped server.
        System.clearProperty("nordavex.server");
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(int code, String body) throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back for the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so any request gets the same code and body.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            byte[] bytes = body.getBytes("UTF-8");
            // The byte count is sent as a fixed content length, which must be given before the
            // body is written.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("nordavex.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void request() {
        Map<String, String> map = new LinkedHashMap<>();
        // The url's trailing '?' is followed directly by the encoded entries, so the server sees a
        // single '?'.
        map.put("url", "https://app.device-vendor.example/API3.0/get_cms.php?");
        // The space and '&' test the form encoding: they arrive as '+' and '%26'.
        map.put("cms_page", "a b&c");
        // 3 comes back as serviceCode in onTaskCompleted, as the expected "3 true ..." answer
        // shows.
        new HttpRequester(RuntimeEnvironment.getApplication(), map, 3, true, this);
        host.settle();
    }

    @Test
    public void theServerSettingTakesTheHostAndTheOtherEntriesGoInTheQuery() throws Exception {
        serve(200, "{\"status\":\"success\"}");
        request();
        assertEquals("GET /API3.0/get_cms.php?cms_page=a+b%26c", requests.get(0));
        assertEquals("[3 true {\"status\":\"success\"}]", answers.toString());
    }

    @Test
    public void aStatusOtherThanSuccessOrNoJsonIsNotOk() {
        ParseContent parseContent = new ParseContent();
        // Only JSON whose status is "success" counts as ok; another status, or text that is not
        // JSON, gives false.
        assertTrue(parseContent.isStatusOk("{\"status\":\"success\",\"data\":{}}"));
        assertFalse(parseContent.isStatusOk("{\"status\":\"failure\",\"message\":\"none\"}"));
        assertFalse(parseContent.isStatusOk("<html>"));
    }

    @Test
    public void anErrorAnswerOrAnUnreachableServerCallsOnError() throws Exception {
        // A 500 answer goes to onError, not to onTaskCompleted.
        serve(500, "oops");
        request();
        int port;
        // Opening and closing a socket on port 0 gives a free port with nothing listening, for the
        // unreachable case.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("nordavex.server", "http://127.0.0.1:" + port);
        request();
        // One error per request, and no completed task.
        assertEquals("[error, error]", answers.toString());
    }
}
