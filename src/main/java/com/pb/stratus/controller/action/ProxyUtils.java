package com.pb.stratus.controller.action;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ProxyUtils {

    /**
     * A client whose connect, socket and connection-request timeouts are all the given number of
     * seconds. The caller closes it.
     */
    public static CloseableHttpClient getHttpClient(int timeoutInSeconds) {
        int timeoutInMillis = timeoutInSeconds * 1000;
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutInMillis)
                .setSocketTimeout(timeoutInMillis)
                .setConnectionRequestTimeout(timeoutInMillis)
                .build();
        return HttpClients.custom().setDefaultRequestConfig(config).build();
    }
}
