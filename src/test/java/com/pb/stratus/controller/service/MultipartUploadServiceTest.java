/*
 * Runs MultipartUploadService end to end. A JDK HttpServer on a free loopback port plays the
 * upstream /tables service and records each request's method, headers and body. An embedded Jetty
 * server hosts a servlet that hands every request to the service with that upstream URL. Tests
 * post multipart bodies to Jetty with an HttpClient, then check what reached the upstream and what
 * came back. Exceptions the service throws are kept in servletErrors, so a test can assert on them
 * after its client call returns.
 */
package com.pb.stratus.controller.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.stratus.onpremsecurity.util.JWTAuthorizationHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MultipartUploadServiceTest {

    private HttpServer upstream;
    private Server jetty;
    private String uploadUrl;
    /**
     * Entries for one upstream request share an index across these three lists, so index 0 is the
     * first forwarded request.
     */
    private final List<String> upstreamMethods = new ArrayList<>();
    private final List<Headers> upstreamHeaders = new ArrayList<>();
    private final List<String> upstreamBodies = new ArrayList<>();
    private final List<Exception> servletErrors = new ArrayList<>();

    /** The web application's servlet: it hands the upload to the service, as the program does. */
    private class UploadServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The upstream port is known only after binding port 0, so the target URL is built on
            // every request.
            URI target = URI.create("http://127.0.0.1:" + upstream.getAddress().getPort() + "/tables");
            try {
                // The token given here is what the test expects upstream as Bearer token-1.
                new MultipartUploadService(new JWTAuthorizationHandler("token-1"), ServletFileUploadFactory.getInstance())
                        .handleRequest(target, request, response);
            } catch (Exception e) {
                // Recording the exception lets the test check its type and message; the client
                // itself sees only a 500.
                servletErrors.add(e);
                response.sendError(500);
            }
        }
    }

    @BeforeEach
    public void start() throws Exception {
        // Port 0 takes any free port; a backlog of 0 takes the system default.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/tables", exchange -> {
            upstreamMethods.add(exchange.getRequestMethod());
            upstreamHeaders.add(exchange.getRequestHeaders());
            // Keeping the whole body as UTF-8 text lets the test search it for the CSV and JSON
            // parts.
            upstreamBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "stored".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Upstream", "yes");
            // A 201 status and the X-Upstream header mark the answer as coming from the upstream
            // and not from the servlet.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            // Closing finishes the exchange, so the next request, such as the PUT after the POST,
            // can be served.
            exchange.close();
        });
        upstream.start();

        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new UploadServlet()), "/upload");
        jetty.setHandler(context);
        jetty.start();
        // The connector's real port is known only after start.
        uploadUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/upload";
    }

    @AfterEach
    public void stop() throws Exception {
        jetty.stop();
        // stop(0) closes the upstream at once without waiting on open exchanges.
        upstream.stop(0);
    }

    /**
     * Sends one multipart form holding a CSV file part and a requestBody text part. It also sets a
     * session cookie, a Basic Authorization header and a custom header, so the test can see which
     * headers are passed on, dropped or replaced.
     */
    private HttpResponse send(CloseableHttpClient client, HttpEntityEnclosingRequestBase request) throws IOException {
        request.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody("file", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8), ContentType.create("text/csv"), "data.csv")
                .addTextBody("requestBody", "{\"namedTablePath\":\"/Samples/Roads\"}")
                .build());
        request.setHeader("Cookie", "JSESSIONID=abc");
        request.setHeader("Authorization", "Basic dXNlcjpwYXNz");
        request.setHeader("X-Custom", "kept");
        return client.execute(request);
    }

    @Test
    public void forwardsUploadAndReturnsUpstreamAnswer() throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The upstream's status, header and body must come back to the client. The upstream
            // must receive the same method, a Bearer token in place of Basic, no Cookie, the
            // custom header unchanged, and both form parts.
            HttpResponse response = send(client, new HttpPost(uploadUrl));

            assertEquals(201, response.getStatusLine().getStatusCode());
            assertEquals("yes", response.getFirstHeader("X-Upstream").getValue());
            assertEquals("stored", EntityUtils.toString(response.getEntity()));
            assertEquals("POST", upstreamMethods.get(0));
            Headers headers = upstreamHeaders.get(0);
            assertEquals("Bearer token-1", headers.getFirst("Authorization"));
            assertNull(headers.getFirst("Cookie"));
            assertEquals("kept", headers.getFirst("X-Custom"));
            // startsWith because the content type is followed by a boundary parameter.
            assertTrue(headers.getFirst("Content-Type").startsWith("multipart/form-data"));
            assertTrue(upstreamBodies.get(0).contains("a,b\n1,2\n"));
            assertTrue(upstreamBodies.get(0).contains("{\"namedTablePath\":\"/Samples/Roads\"}"));

            // Consuming the entity frees the client's connection for reuse; the test expects a PUT
            // to arrive upstream as PUT.
            EntityUtils.consume(send(client, new HttpPut(uploadUrl)).getEntity());
            assertEquals("PUT", upstreamMethods.get(1));
        }
    }

    @Test
    public void rejectsMultipartBodyWithNoParts() throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(uploadUrl);
            // A body holding only the closing boundary is valid multipart with zero parts.
            post.setEntity(new StringEntity("--empty--\r\n", ContentType.create("multipart/form-data")
                    .withParameters(new BasicNameValuePair("boundary", "empty"))));
            EntityUtils.consume(client.execute(post).getEntity());
        }
        // The error is added before sendError, so it is already recorded once the client has its
        // answer; nothing may reach the upstream.
        assertEquals(IllegalArgumentException.class, servletErrors.get(0).getClass());
        assertEquals("No data found in request", servletErrors.get(0).getMessage());
        assertTrue(upstreamMethods.isEmpty());
    }
}
