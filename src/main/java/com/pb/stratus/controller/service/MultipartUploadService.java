/*
 * Forwards a multipart upload from a servlet request to another URI. handleRequest parses the
 * incoming parts, copies each file and text part into a new UTF-8 multipart entity, and stores the
 * table path from the requestBody part as a request attribute used in logging.
 * doProxyWithHttpClient sends that entity with POST, or PUT for any other method. It passes on the
 * client's headers minus a few, adds the JWT headers, and lets DefaultResponseHandler write the
 * reply to the servlet response.
 */
package com.pb.stratus.controller.service;

import com.pb.stratus.controller.action.ProxyUtils;
import com.pb.stratus.onpremsecurity.util.JWTAuthorizationHandler;
import com.pb.stratus.proxy.DefaultResponseHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class MultipartUploadService {
    private static final Logger LOGGER = LogManager.getLogger(MultipartUploadService.class);
    private final JWTAuthorizationHandler authorizationHandler;


    private final JakartaServletFileUpload servletFileUpload;
    private final String TABLE_NAME_PARAM = "tableName";
    private final String NAMED_TABLE_PATH_ATTRIBUTE = "namedTablePath";
    private final String REQUEST_BODY_PARAM = "requestBody";


    private static final String MULTIPART_TIME_OUT_PARAM = "multipart.upload.timeout";
    /**
     * Read once when the class loads, so later changes to the property have no effect; an unset or
     * empty value gives 300 seconds, and a non-numeric one makes class initialization fail.
     */
    private static String timeoutParam = System.getProperty(MULTIPART_TIME_OUT_PARAM);
    private static int TIMEOUT_IN_SECONDS = (timeoutParam != null && !timeoutParam.isEmpty())? Integer.parseInt(timeoutParam): 300;

    public MultipartUploadService(JWTAuthorizationHandler authorizationHandler, JakartaServletFileUpload fileUpload)
    {
        this.authorizationHandler = authorizationHandler;
        this.servletFileUpload = fileUpload;
    }

    public void handleRequest(URI requestUri, HttpServletRequest request, HttpServletResponse response) throws FileUploadException, IOException {
        LOGGER.debug("Parsing of data upload request started for saving data at temp location.");
        List<FileItem> formItems = servletFileUpload.parseRequest(request);
        LOGGER.debug("Parsing of data upload request done and data saved at temp location.");


        if(CollectionUtils.isEmpty(formItems)) {
            throw new IllegalArgumentException("No data found in request");
        }

        // Process the uploaded items
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        for (FileItem item : formItems) {
            if (!item.isFormField()) {
                // A file part sent without a content type goes on as application/octet-stream.
                String contentTypeFull = item.getContentType() == null ? ContentType.DEFAULT_BINARY.getMimeType() : item.getContentType();
                ContentType contentType;
                // Parameters after the first semicolon are dropped, so "text/csv; charset=UTF-8"
                // becomes "text/csv".
                int index = contentTypeFull.indexOf(';');
                if (index == -1) {
                    contentType = ContentType.create(contentTypeFull);
                } else {
                    contentType = ContentType.create(contentTypeFull.substring(0, index));
                }

                // The part's stream is handed over, not read here; it is consumed when the client
                // writes the entity.
                builder.addBinaryBody(item.getFieldName(), item.getInputStream(), contentType, item.getName());

                LOGGER.debug("Parameter name = {}", item.getFieldName());
                LOGGER.debug("File name = {}", item.getName());
            } else {
                builder.addTextBody(item.getFieldName(), item.getString());
                // The requestBody part must be a JSON object with a string namedTablePath, or a
                // JSONException leaves handleRequest before anything is sent.
                if(REQUEST_BODY_PARAM.equals(item.getFieldName())) {
                    JSONObject obj = new JSONObject(item.getString());
                    String tableName = obj.getString(NAMED_TABLE_PATH_ATTRIBUTE);
                    request.setAttribute(TABLE_NAME_PARAM, tableName);
                }
                LOGGER.debug("Parameter name = {}", item.getFieldName());
                LOGGER.debug("Value = {}", item.getString());
            }

        }
        HttpEntity entity = builder.setCharset(StandardCharsets.UTF_8).build();

        doProxyWithHttpClient(requestUri, request, response, entity);

    }

    private void log(HttpServletRequest request)
    {
        LOGGER.debug("Url = {}",  request.getParameter("url"));
        LOGGER.debug("Method: {}",  request.getMethod());
        LOGGER.debug("QueryString: {}",  request.getQueryString());

    }

    /**
     * Host and Content-Length are left for the client to set for the new target and entity.
     * Authorization and Cookie are replaced by the JWT headers. The incoming multipart
     * Content-Type is dropped because its boundary belongs to the old body.
     */
    private static boolean shouldHeaderBeExcluded(String header, String value)
    {
        return header.equalsIgnoreCase("Host")
                || header.equalsIgnoreCase("Content-Length")
                || header.equalsIgnoreCase("Authorization")
                || header.equalsIgnoreCase("Cookie")
                || (header.equalsIgnoreCase("Content-Type") && value.contains("multipart/form-data"));
    }

    private void doProxyWithHttpClient(URI requestUri, HttpServletRequest request, HttpServletResponse response, HttpEntity entity) throws IOException {

        if(LOGGER.isDebugEnabled())
            log(request);

        String requestMethod = request.getMethod().toUpperCase();
        HttpRequestBase targetRequest;
        // Any method other than POST, GET included, is sent as PUT with the entity.
        if("POST".equals(requestMethod))
        {
            HttpPost post = new HttpPost();
            post.setEntity(entity);
            targetRequest = post;
        }else{
            HttpPut put = new HttpPut();
            put.setEntity(entity);
            targetRequest = put;
        }

        // A new client with the configured timeout is made for each call and closed once the
        // response has been handled.
        try (CloseableHttpClient httpClient = ProxyUtils.getHttpClient(TIMEOUT_IN_SECONDS)) {

            //set request params
            targetRequest.setURI(requestUri);

            //set Headers
            copyHeaders(request, targetRequest);
            // Runs after copyHeaders so that setHeader overrides any copied header of the same
            // name.
            setAuthenticationHeader(targetRequest);

            if(LOGGER.isDebugEnabled())
                LOGGER.debug(" Table: " + request.getAttribute(TABLE_NAME_PARAM) + " "+ requestMethod +
                        " Request fired at Spectrum Spatial :" + requestUri.toString());

            httpClient.execute(targetRequest, new DefaultResponseHandler(response));

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(" Table: " + request.getAttribute(TABLE_NAME_PARAM) + " Response sent back for request :" + requestUri.toString());
            }

        } catch (IOException iox) {
            // I/O failures are logged and rethrown; any other exception becomes a 400 carrying the
            // exception text, and if sending that fails it is only logged.
            LOGGER.error("Exception while executing request", iox);
            throw iox;
        } catch (Exception x) {
            try {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, x.toString());
            } catch (IOException iox) {
                LOGGER.error("Failed to send error for the following exception", x);
            }
        }
    }

    private void copyHeaders(HttpServletRequest request, HttpRequestBase targetRequest) {
        Enumeration<String> e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            String headerName = e.nextElement();
            // getHeader returns only the first value, so a repeated header reaches the target with
            // one value.
            String headerValue = request.getHeader(headerName);

            //Exclude host, content length, authorization, cookies and multipart content type
            if (!shouldHeaderBeExcluded(headerName, headerValue)) {
                targetRequest.addHeader(headerName, headerValue);
            }
        }//end of while loop
    }

    private void setAuthenticationHeader(HttpRequestBase targetRequest) {
        // Each header's value list must be non-empty, as only its first value is sent.
        Map<String, List<String>> map = authorizationHandler.getJWTHeaders(false);
        for (Map.Entry<String, List<String>> header : map.entrySet()) {
            targetRequest.setHeader(header.getKey(), header.getValue().get(0));
        }
    }
}
