/*
 * Stands in for the stub site when a test needs one exact reply. It binds the stub site's port on
 * loopback, so the app's requests land here. A test can change the reply between calls and inspect
 * the last request afterwards. Binding a port already held fails, so it cannot run alongside the
 * stub.
 */
package com.zensario.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** A server on site_url's port that gives one fixed answer and keeps the last request it got. */
final class Canned {
    private final HttpServer server;
    /**
     * volatile because the handler runs on the server's threads while the test sets and reads
     * these fields from its own thread.
     */
    volatile int code = 200;
    volatile String type = "application/json", body = "{\"ok\":true}";
    volatile Headers headers;
    volatile byte[] received;
    final AtomicInteger calls = new AtomicInteger();

    Canned() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), com.zensario.stub.StubSite.PORT), 10);
        server.createContext("/", ex -> {
            headers = ex.getRequestHeaders();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = ex.getRequestBody()) {
                is.transferTo(in);
            }
            received = in.toByteArray();
            // The count rises only after the headers and body are kept, so a test that sees it
            // rise also sees that request's data.
            calls.incrementAndGet();
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer there is no body, as for an empty 404 reply; only a
            // non-empty body is written.
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
            ex.close();
        });
        server.start();
    }

    Canned answer(int code, String body) {
        this.code = code;
        this.body = body;
        return this;
    }

    private boolean stopped;

    void stop() {
        if (!stopped) server.stop(0);
        stopped = true;
    }
}
