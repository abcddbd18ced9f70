/*
 * Serves the current state of one estimation session as JSON at GET
 * /pokerState/session/{sessionId}. A request first passes the visibility check and then the
 * interactive-mode check. Only then does the state provider build the payload, which is returned
 * with one shared private, one-minute cache policy. Both checks run before any state is assembled,
 * so a rejected request builds nothing. Timing is measured on every request but read only when
 * debug logging is on.
 */
package com.solletia.pokerng.rest.state;

import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.rest.TimerMetric;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;
import com.solletia.pokerng.service.SessionService;
import com.solletia.pokerng.service.state.PokerStateProvider;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/pokerState")
public class PokerStateResource {
    private static final Logger log = LoggerFactory.getLogger(PokerStateResource.class);
    /**
     * Sent as max-age, so the client's own cache may reuse a state response for up to a minute.
     */
    private static final int SESSION_STATE_FOR_EVENT_CACHE_TIMEOUT = 60;//seconds
    /**
     * Built once when the class initializes, and the same instance is attached to every response.
     */
    private static final CacheControl CACHE_CONTROL = prepareCacheControl();

    private final PokerStateProvider pokerStateProvider;
    private final AgileEstimatesPermissionService estimatesPermissionService;
    private final SessionService sessionService;

    @Inject
    public PokerStateResource(PokerStateProvider pokerStateProvider,
                              AgileEstimatesPermissionService estimatesPermissionService,
                              SessionService sessionService) {
        this.pokerStateProvider = pokerStateProvider;
        this.estimatesPermissionService = estimatesPermissionService;
        this.sessionService = sessionService;
    }

    @GET
    @Path("/session/{sessionId}")
    public Response getSessionState(@PathParam("sessionId") Integer sessionId,
                                    @QueryParam("eventUuid") String eventUuid) {
        // The eventUuid query parameter appears only in the log messages of this method.
        log.debug("Request for session state: " + sessionId + " with eventUuid:" + eventUuid);
        TimerMetric timerMetric = new TimerMetric();
        // Checks visibility before the session is loaded, so a user who cannot see the session
        // gets no hint about its mode.
        estimatesPermissionService.validateSessionVisibleToCurrentUser(sessionId);
        // Throws 403 for a missing or asynchronous session, so the state provider below only runs
        // for existing interactive sessions.
        assertInteractiveSession(sessionId);
        QuickSessionStateResponse pokerStateResponse = pokerStateProvider.createSessionStateResponse(sessionId);
        // Caching rests on the permission checks above, because the result is marked private to
        // the requesting client.
        Response response = Response.ok(pokerStateResponse).cacheControl(CACHE_CONTROL).build();
        // timerMetric.end() is evaluated only inside this guard, so the elapsed time is computed
        // only when it will be logged.
        if (log.isDebugEnabled()) {
            log.debug("GET:/session/" + sessionId + " took: " + timerMetric.end() + " ms");
            log.debug("Response for session state: " + sessionId + " with eventUuid:" + eventUuid + ", : " + pokerStateResponse);
        }
        return response;
    }

    /**
     * Private, so only the requesting client may store the permission-checked response; shared
     * caches may not.
     */
    private static CacheControl prepareCacheControl() {
        CacheControl cc = new CacheControl();
        cc.setPrivate(true);
        cc.setMaxAge(SESSION_STATE_FOR_EVENT_CACHE_TIMEOUT);
        cc.setNoTransform(false);
        cc.setNoStore(false);
        cc.setNoCache(false);
        return cc;
    }

    private void assertInteractiveSession(int sessionId) {
        final Session session = sessionService.getSession(sessionId);

        // A missing session and an asynchronous one give the same 403 rather than a 404, so a
        // caller cannot tell the two apart.
        if (session == null || session.getMode() == Session.Mode.ASYNCHRONOUS) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

}
