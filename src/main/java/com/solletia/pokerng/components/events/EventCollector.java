/*
 * Sends analytics events as HTTP GET requests whose query string holds the event name, the context
 * from EventContextProvider and any custom parameters. Both collect methods send only when
 * analytics collection is allowed. collectAnalyticsState always sends one event, and its name
 * reports whether collection is allowed. The URL is built on the caller's thread, while the
 * request runs on a single background thread through one shared HttpClient with 5-second timeouts.
 * destroy shuts down that thread and client. URL and network failures are logged and the event is
 * dropped.
 */
package com.solletia.pokerng.components.events;

import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.data.AnalyticsStatusDataProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventCollector {

    private static final Logger log = LoggerFactory.getLogger(EventCollector.class);
    private static final String METRICS_URL = "https://diagnostics.example/plugin-backend-event";

    /**
     * All three limits are 5000 ms: connecting, leasing a connection from the pool, and waiting
     * for data on the socket.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
                                                                     .setConnectTimeout(5000)
                                                                     .setConnectionRequestTimeout(5000)
                                                                     .setSocketTimeout(5000)
                                                                     .build();

    private final CloseableHttpClient httpClient = HttpClientBuilder.create()
                                                                    .setDefaultRequestConfig(REQUEST_CONFIG)
                                                                    .build();

    private final EventContextProvider eventContextProvider;
    /**
     * One worker thread sends requests one at a time in submission order, so callers never wait on
     * the network.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final AnalyticsStatusDataProvider analyticsStatusDataProvider;

    public EventCollector(EventContextProvider eventContextProvider, AnalyticsStatusDataProvider analyticsStatusDataProvider) {
        this.eventContextProvider = eventContextProvider;
        this.analyticsStatusDataProvider = analyticsStatusDataProvider;
    }

    /**
     * Stops the worker and closes the HTTP client when the plug-in's context is closed.
     */
    @PreDestroy
    public void destroy() {
        // shutdown stops new tasks from being accepted but does not wait for queued requests
        // before the client is closed.
        executorService.shutdown();
        HttpClientUtils.closeQuietly(httpClient);
    }

    /**
     * Collects analytics state, it will do it even if analytics state prevents collecting any analytics data.
     */
    public void collectAnalyticsState() {
        if (analyticsStatusDataProvider.canCollectAnalytics()) {
            sendEvent("analyticsEnabled", Collections.emptyMap());
        }
        else {
            sendEvent("analyticsDisabled", Collections.emptyMap());
        }
    }

    /**
     * Collects event if analytics status allows
     *
     * @param event event for which the request will be sent.
     */
    public void collect(final String event) {
        collect(event, Collections.emptyMap());
    }

    /**
     * Collects event if analytics status allows
     *
     * @param event event for which the request will be sent.
     * @param customParameters parameters to be added to the URL.
     */

    public void collect(final String event, final Map<String,String> customParameters) {
        // Without permission the event is dropped silently and no context is built.
        if (!analyticsStatusDataProvider.canCollectAnalytics()) {
            return;
        }

        sendEvent(event, customParameters);
    }


    /**
     * The parameters and URL are built synchronously; only the HTTP call is handed to the
     * executor. A URISyntaxException drops the event after a warning.
     */
    private void sendEvent(String event, Map<String, String> customParameters) {
        try {
            Map<String,String> parameters = buildEventParameters(event, customParameters);
            URI url = buildUrl(parameters);
            executorService.submit(new RequestRunnable(httpClient, url));
        } catch (URISyntaxException e) {
            log.warn("Failed to build event collector URL");
        }
    }

    /**
     * Keys are added in order: context, then custom parameters, then "event". Guava's builder
     * throws on duplicate keys at build, so custom parameters must not reuse a context key or
     * "event".
     */
    private Map<String, String> buildEventParameters(String event, Map<String, String> customParameters) {
        return ImmutableMap.<String, String>builder()
                           .putAll(eventContextProvider.getContext())
                           .putAll(customParameters)
                           .put("event", event)
                           .build();
    }

    /**
     * setParameter replaces any earlier parameter with the same name, and URIBuilder encodes keys
     * and values into the query string.
     */
    private static URI buildUrl(Map<String, String> parameters) throws URISyntaxException {
        URIBuilder builder = new URIBuilder(METRICS_URL);

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.setParameter(entry.getKey(), entry.getValue());
        }

        return builder.build();
    }


    /**
     * Holds one prepared URL and the shared client, and performs a single request on the executor
     * thread.
     */
    private static class RequestRunnable implements Runnable  {

        private final URI url;
        private final HttpClient httpClient;

        private RequestRunnable(HttpClient httpClient, URI url) {
            this.httpClient = httpClient;
            this.url = url;
        }

        @Override
        public void run()  {
            try {
                HttpGet request = new HttpGet(url);
                // The status code is never checked; any response counts as sent.
                HttpResponse response = httpClient.execute(request);
                // release the pooled connection
                HttpClientUtils.closeQuietly(response);
            } catch (IOException e) {
                log.warn("Failed to call send collector request");
            }
        }
    }
}
