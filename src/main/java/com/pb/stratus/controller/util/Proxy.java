/*
 * Declares two ways to fetch a URL: one takes the servlet request and response and returns
 * nothing, the other hands back the content as an InputStream.
 */
package com.pb.stratus.controller.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public interface Proxy {
    void proxy(URL url, HttpServletRequest req, HttpServletResponse response) throws IOException, MalformedURLException;
    InputStream proxy(URL url) throws IOException, MalformedURLException;
}
