/*
 * Servlet filter in front of the Atmosphere push endpoint that checks the license and raises the
 * server's connection limit for each long-lived push connection it tracks. Each request is wrapped
 * and given a tracking id, taken from a header or the query string. A returning connection has its
 * activity timestamp refreshed; new connections are counted after the framework handles them. A
 * scheduler started in init runs inspectConnectionsLastActivity, which removes connections idle
 * longer than the expiry timeout and lowers the limit again. destroy force-releases every tracked
 * connection and warns if increases and decreases do not balance.
 */
package com.solletia.pokerng.atmosphere;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.solletia.pokerng.license.License;
import com.solletia.pokerng.rest.TimerMetric;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang3.ObjectUtils;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereRequestImpl;
import org.atmosphere.cpr.AtmosphereResponse;
import org.atmosphere.cpr.AtmosphereResponseImpl;
import org.atmosphere.util.ExecutorsFactory;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolletiaAtmosphereFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(SolletiaAtmosphereFilter.class);

    public static final String SERVLET_PREFIX = "/plugins/servlet/jpp-ng/atmosphere";
    
    public static final int EXPECTED_OPEN_CONNECTIONS = 512;
    
    /**
     * A tracked connection counts as expired once its last activity is more than 90 seconds old;
     * the sweep starts after 90 seconds and repeats every 20 seconds.
     */
    public static final int MAX_CONNECTION_BOOST_EXPIRY_TIMEOUT = 90; // seconds
    public static final int MAX_CONNECTION_BOOST_EXPIRY_INTERVAL = 20; // seconds

    private final AtmosphereSupport atmosphereSupport;
    private final License license;

    /**
     * Maps tracking id to the time and limit handler of its latest request. Every entry
     * corresponds to one maxConnections increase, which is undone when the entry expires or is
     * force-closed.
     */
    private final ConcurrentMap<String,ConnectionActivity> connectionsLastActivity =
            new ConcurrentHashMap<String,ConnectionActivity>(EXPECTED_OPEN_CONNECTIONS);
    /**
     * Net count of increases minus decreases across all filter instances;
     * closeConnectionsLastActivity expects it to be zero at shutdown.
     */
    private static AtomicInteger connectionsCounter = new AtomicInteger();

    // diagnostic values to track balance issues with MaxConnections api (possible internal leak)
    @SuppressWarnings("FieldCanBeLocal")
    private static int initialMaxConnection;
    @SuppressWarnings("FieldCanBeLocal")
    private static int lastMaxConnection;
    
    private ScheduledExecutorService scheduler;

    public SolletiaAtmosphereFilter(AtmosphereSupport atmosphereSupport, License license) {
        this.atmosphereSupport = atmosphereSupport;
        this.license = license;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        scheduler = ExecutorsFactory.getScheduler(atmosphereSupport.framework.getAtmosphereConfig());
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                inspectConnectionsLastActivity();
            }
        },
                MAX_CONNECTION_BOOST_EXPIRY_TIMEOUT, MAX_CONNECTION_BOOST_EXPIRY_INTERVAL
                , TimeUnit.SECONDS);
        
    }
    
    @Override
    public void destroy() {
        scheduler.shutdown();
        closeConnectionsLastActivity();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!license.isValid()) {
            // An invalid license stops the request with status 402 before anything is wrapped or
            // counted.
            throw new WebApplicationException(402);
        }

        log.debug("Atmosphere filter started for remote addr:" + request.getRemoteAddr());
        TimerMetric timer = new TimerMetric();
        SolletiaResponseWrapper cutOutputStreamSupportedResponse = new SolletiaResponseWrapper((HttpServletResponse) response);
        SolletiaRequestWrapper asyncSupportedRequest = new SolletiaRequestWrapper((HttpServletRequest)request, cutOutputStreamSupportedResponse);

        // 1. necessary boost
        MaxConnectionsHandler maxConnectionsHandler = asyncSupportedRequest.digMaxConnectionsHandler();
        // Only the first value seen is kept, and it is kept only while the stored value is still
        // 0; the no-op handler's -1 is therefore also kept.
        ensureInitialMaxConnectionsSaved(maxConnectionsHandler);
        ConnectionActivity connectionActivity = new ConnectionActivity(maxConnectionsHandler);

        AtmosphereRequest atmosphereRequest = AtmosphereRequestImpl.wrap(asyncSupportedRequest);
        AtmosphereResponse atmosphereResponse = AtmosphereResponseImpl.wrap(cutOutputStreamSupportedResponse);

        // 2. handle async connection
        String untouchedQueryString = atmosphereRequest.getQueryString();
        String requestUuid = ObjectUtils.firstNonNull(
                // check current header
                atmosphereRequest.getHeader("X-Atmosphere-tracking-id"),
                // or check query string
                atmosphereSupport.framework.configureQueryStringAsRequest(atmosphereRequest).get("X-Atmosphere-tracking-id")
        );
        // configureQueryStringAsRequest rewrites the request's query string as a side effect, so
        // the original is restored before the framework sees the request.
        atmosphereRequest.queryString(untouchedQueryString); // revert query string changes done in atmosphereSupport.framework.configureQueryStringAsRequest call

        log.debug("Atmosphere filter running for remote addr:" + request.getRemoteAddr()+" and uuid:"+requestUuid);
        // "0" is treated like no id at all. Any other id counts as returning if this filter tracks
        // it or the framework still holds a resource for it.
        boolean isReturningConnection = requestUuid != null && !requestUuid.equals("0")
                && isKnownConnection(requestUuid);

        if (isReturningConnection) {
            // Storing the new activity refreshes the timestamp the expiry sweep compares against.
            ConnectionActivity previousConnectionActivity = connectionsLastActivity.put(requestUuid, connectionActivity);
            // No previous entry means the framework knows the id but this filter had already
            // released its boost, so the limit is raised again and the request ends here without
            // calling the framework.
            if (previousConnectionActivity == null) {
                increaseMaxConnections(maxConnectionsHandler);
                log.debug("Atmosphere filter end after connection increased for uuid:"+requestUuid+", took:"+timer.end()+" ms.");
                return; // no need to call atmo framework - nothing to do - resurrection used.
            }
        }
        // Reached for new connections and for returning ones that were already tracked; the
        // framework suspends, resumes or answers the request.
        atmosphereSupport.framework.doCometSupport(atmosphereRequest, atmosphereResponse);

        // The framework marks a connection's first request with this response header, and its
        // tracking-id header carries the uuid that later requests will send.
        if ("true".equals(atmosphereResponse.getHeader("X-Atmosphere-first-request"))) {
            String newUuid = atmosphereResponse.getHeader("X-Atmosphere-tracking-id");
            ConnectionActivity previousConnectionActivity = connectionsLastActivity.put(newUuid, connectionActivity);
            if (previousConnectionActivity == null) { // new again
                increaseMaxConnections(maxConnectionsHandler);
            } // else resurrection happened (atmo assigned new UUID anyway - so nothing to do)
        }

        log.debug("Atmosphere filter end for uuid:"+requestUuid+", took:"+timer.end()+" ms.");
    }

    private boolean isKnownConnection(String uuid) {
        return connectionsLastActivity.containsKey(uuid)
                || atmosphereSupport.framework.atmosphereFactory().find(uuid) != null;
    }

    private void ensureInitialMaxConnectionsSaved(MaxConnectionsHandler maxConnectionsHandler) {
        if (initialMaxConnection == 0) {
            initialMaxConnection = maxConnectionsHandler.getMaxConnections();
        }
    }

    /**
     * Static synchronized so that concurrent read-increment-write sequences on the handler's
     * limit, from any instance, do not interleave with each other or with decreases.
     */
    private static synchronized void increaseMaxConnections(MaxConnectionsHandler maxConnectionsHandler) {
        connectionsCounter.incrementAndGet();
        int prev = maxConnectionsHandler.getMaxConnections();
        maxConnectionsHandler.setMaxConnections(prev+1);
        log.debug("Increased maxConnections to {}", prev+1);
    }

    private static synchronized void decreaseMaxConnections(MaxConnectionsHandler maxConnectionsHandler) {
        // maxConnections is only decremented while it is strictly greater than maxThreads.
        connectionsCounter.decrementAndGet();
        int prev = maxConnectionsHandler.getMaxConnections();
        int threads = maxConnectionsHandler.getMaxThreads();
        // With maxThreads 200: a limit of 201 becomes 200, while a limit of 200 stays unchanged
        // and logs a warning, although the counter was still decremented.
        if (prev > threads) {
            log.debug("Decreasing maxConnections to {} ({} maxThreads)", prev-1, threads);
            maxConnectionsHandler.setMaxConnections(prev-1);
        } else {
            log.warn("Not decreasing maxConnections below maxThreads ({}) - resource leak?", threads);
        }
        lastMaxConnection = maxConnectionsHandler.getMaxConnections();
    }
    
    private void inspectConnectionsLastActivity() {
        log.debug("removing expired connections...");

        // Collections2.filter gives a live view over the map's entry set; releaseConnections
        // removes entries from the map while iterating it, which the ConcurrentHashMap's weakly
        // consistent iterator permits.
        Collection<Map.Entry<String,ConnectionActivity>> outdatedConnections =
                Collections2.filter(connectionsLastActivity.entrySet(),
                        new Predicate<Map.Entry<String, ConnectionActivity>>() {
                            @Override
                            public boolean apply(Map.Entry<String,ConnectionActivity> connectionActivityEntry) {
                                // Example: an entry last active 100 seconds ago gives now minus 10
                                // seconds, which is before now, so it is selected; one active 30
                                // seconds ago is not.
                                return connectionActivityEntry.getValue().lastActivity
                                        .plusSeconds(MAX_CONNECTION_BOOST_EXPIRY_TIMEOUT).isBeforeNow();
                            }
                        });
        releaseConnections(outdatedConnections);
    }

    private void closeConnectionsLastActivity() {
        log.trace("closing all connections...");
        // The entries are copied into a list first, and forceClose releases every one of them
        // regardless of age.
        releaseConnections(Lists.newArrayList(connectionsLastActivity.entrySet()), true);
        int connections = connectionsCounter.get();
        if (connections != 0) {
            log.warn("Possible connections leak detected. Calculated connections balance should be zero and is {}. ",
                    connections);
            log.warn("Retrieved maxConnections initially was {} and now is {}", initialMaxConnection, lastMaxConnection);
        }
    }

    private void releaseConnections(Collection<Map.Entry<String, ConnectionActivity>> connectionsToRelease) {
        releaseConnections(connectionsToRelease, false);
    }
    
    private void releaseConnections(Collection<Map.Entry<String,ConnectionActivity>> connectionsToRelease, boolean forceClose) {
        for (Map.Entry<String,ConnectionActivity> connectionActivityEntry : connectionsToRelease) {
            String expiredUuid = connectionActivityEntry.getKey();
            // Removing first ensures only one caller decreases the limit for a given entry; a null
            // result means someone else already removed it.
            ConnectionActivity removed = connectionsLastActivity.remove(expiredUuid);
            if (removed != null) {
                // The removed value is checked again because a request may have replaced the entry
                // with a fresh timestamp after the sweep selected it.
                if (removed.lastActivity.plusSeconds(MAX_CONNECTION_BOOST_EXPIRY_TIMEOUT).isBeforeNow() || forceClose) {
                    log.debug("removed connection {}", expiredUuid);
                    decreaseMaxConnections(connectionActivityEntry.getValue().maxConnectionsHandler);
                } else { // this means that between connectionsLastActivity.remove and if-check - connection was re-activated meanwhile
                    log.debug("putting back connection {}", expiredUuid);
                    connectionsLastActivity.put(expiredUuid, removed);
                }
            }
        }
    }
    
    /**
     * Captures the time of one request and the limit handler of the connector that served it, so a
     * later decrease adjusts the same handler.
     */
    class ConnectionActivity {
        final DateTime lastActivity;
        final MaxConnectionsHandler maxConnectionsHandler;

        public ConnectionActivity(MaxConnectionsHandler maxConnectionsHandler) {
            this.lastActivity = DateTime.now();
            this.maxConnectionsHandler = maxConnectionsHandler;
        }
    }
}
