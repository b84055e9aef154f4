/*
 * Acts as the HttpClient ResponseHandler that a client's execute call hands the upstream response
 * to. It writes into the servlet response it was built with, in a fixed order: status first, then
 * the kept headers, then the body. It returns null, since the whole result lives in that servlet
 * response.
 */
package com.pb.stratus.proxy;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Copies an upstream response's status code, headers and body to the servlet response.
 */
public class DefaultResponseHandler implements ResponseHandler<Void> {

    // These describe the upstream connection rather than the content, so the servlet container
    // sets its own.
    private static final Set<String> CONNECTION_HEADERS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    static {
        // The set compares names ignoring case, so a lowercase transfer-encoding from upstream is
        // left out as well.
        CONNECTION_HEADERS.addAll(Set.of("Connection", "Keep-Alive", "Proxy-Authenticate",
                "Proxy-Authorization", "TE", "Trailer", "Transfer-Encoding", "Upgrade"));
    }

    private final HttpServletResponse response;

    public DefaultResponseHandler(HttpServletResponse response)
    {
        this.response = response;
    }

    @Override
    public Void handleResponse(HttpResponse upstream) throws IOException {
        // Status and headers go first because writing the body can commit the response, after
        // which header changes no longer reach the client.
        response.setStatus(upstream.getStatusLine().getStatusCode());
        for (Header header : upstream.getAllHeaders()) {
            if (!CONNECTION_HEADERS.contains(header.getName())) {
                // addHeader keeps every repeated header, such as several Set-Cookie lines, where
                // setHeader would keep only the last.
                response.addHeader(header.getName(), header.getValue());
            }
        }
        HttpEntity entity = upstream.getEntity();
        // An upstream answer with no body, such as a 204, has a null entity; then only status and
        // headers are sent.
        if (entity != null) {
            entity.writeTo(response.getOutputStream());
        }
        // Committing here sends status and headers even when the body was empty.
        response.flushBuffer();
        return null;
    }
}
