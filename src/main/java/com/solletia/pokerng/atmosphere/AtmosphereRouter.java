/*
 * Atmosphere managed service that maps a browser push connection for one planning session onto the
 * session state service. Atmosphere injects the session id from the URL path, then calls the
 * annotated methods as the connection becomes ready, receives a GET, or disconnects. Each handler
 * times itself and logs the duration in a finally block, so the timing is logged even when the
 * service call throws. The id "-1" marks a test connection that only logs. Any other id is parsed
 * as an int and passed to the state service.
 */
package com.solletia.pokerng.atmosphere;

import com.atlassian.jira.component.ComponentAccessor;
import com.google.common.annotations.VisibleForTesting;
import com.solletia.pokerng.rest.TimerMetric;
import com.solletia.pokerng.service.state.SessionStateService;

import java.util.Objects;

import org.atmosphere.client.TrackMessageSizeInterceptor;
import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.Get;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.PathParam;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor;
import org.atmosphere.interceptor.NginxInterceptor;
import org.atmosphere.interceptor.SuspendTrackerInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The path pattern admits only "-1" or a run of digits, so the later Integer.parseInt calls
 * receive either the test id or a decimal numeral.
 */
@ManagedService(path = "/plugins/servlet/jpp-ng/atmosphere/session/{sessionId: -1|[0-9]+}",
        interceptors = {
                AtmosphereResourceLifecycleInterceptor.class,
                TrackMessageSizeInterceptor.class,
                SuspendTrackerInterceptor.class,
                NginxInterceptor.class
        }
)
public class AtmosphereRouter {
    private static final Logger log = LoggerFactory.getLogger(AtmosphereRouter.class);
    private static final String TEST_SESSION_ID = "-1";

    // Filled per request by Atmosphere from the {sessionId} path segment; every handler reads it.
    @PathParam("sessionId")
    private String sessionId;

    @Ready
    public void userConnected(AtmosphereResource resource) {
        TimerMetric timer = new TimerMetric();
        try {
            if (isTestConnection()) {
                log.debug("Atmosphere servlet test connection - userConnected");
            } else {
                // A client that sends X-Atmosphere-solletia-flags=no-broadcast connects without
                // being registered as a session user.
                final boolean shouldBroadcast = shouldBroadcast(resource.getRequest());
                if (shouldBroadcast) {
                    getSessionStateService().connectUser(Integer.parseInt(sessionId));
                }
            }
        } finally {
            log.debug("Atmosphere servlet: userConnected, sessionId:" + sessionId + " took: " + timer.end() + " ms.");
        }
    }

    @Disconnect
    public void userDisconnected(AtmosphereResourceEvent resource) {
        TimerMetric timer = new TimerMetric();
        try {
            if (isTestConnection()) {
                log.debug("Atmosphere servlet test connection: userDisconnected");
            } else {
                // Unlike connect and GET, disconnect does not check the no-broadcast flag, so
                // every non-test disconnect is reported to the state service.
                getSessionStateService().disconnectUser(Integer.parseInt(sessionId));
            }
        } finally {
            log.debug("Atmosphere servlet: userDisconnected, sessionId:" + sessionId + " took: " + timer.end() + " ms.");
        }

    }

    @Get
    public void onGet(AtmosphereResource resource) {
        log.debug("Atmosphere servlet: " + sessionId);
        TimerMetric timer = new TimerMetric();
        try {
            if (isTestConnection()) {
                log.debug("Atmosphere servlet test connection: GET");
            } else {
                final boolean shouldBroadcast = shouldBroadcast(resource.getRequest());
                if (shouldBroadcast) {
                    // Registers the user first, then asks the service to refresh its sessions from
                    // its buffer, so a GET both counts the connection and triggers that refresh.
                    getSessionStateService().connectUser(Integer.parseInt(sessionId));
                    getSessionStateService().refreshSessionsFromBuffer();
                }
            }
        } finally {
            log.debug("Atmosphere servlet: GET sessionId:" + sessionId + " took: " + timer.end() + " ms.");
        }
    }

    @VisibleForTesting
    private boolean shouldBroadcast(AtmosphereRequest request) {
        // Only the exact value "no-broadcast" suppresses broadcasting; a missing parameter gives
        // null, and null never equals the literal, so the result is true.
        return !"no-broadcast".equals(request.getParameter("X-Atmosphere-solletia-flags"));
    }

    private SessionStateService getSessionStateService() {
        // Looked up from OSGi on every call rather than held in a field.
        return ComponentAccessor.getOSGiComponentInstanceOfType(SessionStateService.class);
    }

    private boolean isTestConnection() {
        return Objects.equals(TEST_SESSION_ID, sessionId);
    }
}
