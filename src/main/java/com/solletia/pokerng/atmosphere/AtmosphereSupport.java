/*
 * Spring component that owns the single AtmosphereFramework instance used for push messaging and
 * sends messages to session channels. init configures the framework by hand, registering
 * AtmosphereRouter directly as the only managed service, and only then calls framework.init();
 * destroy tears it down. SolletiaAtmosphereFilter reads the package-private framework field to run
 * requests through it, while other code calls broadcast to push a JSON message to every client on
 * one session channel.
 */
package com.solletia.pokerng.atmosphere;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.atmosphere.annotation.ManagedServiceProcessor;
import org.atmosphere.container.Servlet30CometSupport;
import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.Broadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AtmosphereSupport {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Re-declared as public so SolletiaAtmosphereFilter can call it to read the tracking id from
     * the query string.
     */
    class SolletiaAtmosphereFramework extends AtmosphereFramework {
        // No handler auto-detection: without a servlet context it fails on Java 9 and later.
        SolletiaAtmosphereFramework() {
            super(false, false);
        }

        @Override
        public Map<String, String> configureQueryStringAsRequest(AtmosphereRequest req) {
            return super.configureQueryStringAsRequest(req);
        }
    }

    final SolletiaAtmosphereFramework framework = new SolletiaAtmosphereFramework();

    @PostConstruct
    public void init() {
        // Annotation scanning is replaced by NoopAnnotationProcessor, so the explicit
        // ManagedServiceProcessor call on the next line is what registers AtmosphereRouter.
        this.framework.annotationProcessorClassName(NoopAnnotationProcessor.class.getName());
        new ManagedServiceProcessor().handle(this.framework, (Class) AtmosphereRouter.class);
        this.framework.setAsyncSupport(new Servlet30CometSupport(this.framework.getAtmosphereConfig()));
        // All settings must be added before framework.init(), which reads them; the heartbeat
        // interval is given in seconds.
        this.framework.addInitParameter("org.atmosphere.interceptor.HeartbeatInterceptor.heartbeatFrequencyInSeconds", "55");
        this.framework.init();
    }

    @PreDestroy
    public void destroy() {
        this.framework.destroy();
    }

    public void broadcast(int sessionId, Object message) {
        ObjectMapper om = new ObjectMapper();
        String serialized;
        try {
            serialized = om.writeValueAsString(message);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // For session 42 this builds "/plugins/servlet/jpp-ng/atmosphere/session/42", which
        // matches the path pattern declared on AtmosphereRouter.
        String channelId = "session/" + sessionId;
        String channelPath = SolletiaAtmosphereFilter.SERVLET_PREFIX + "/" + channelId;
        final Broadcaster broadcaster = framework.getBroadcasterFactory().lookup(channelPath);
        // lookup returns null when no broadcaster is registered for the path, so the message is
        // logged and dropped instead of opening a new channel.
        if (broadcaster != null) {
            broadcaster.broadcast(serialized);
        } else {
            log.debug("Channel " + channelPath + " doesn't exist.");
        }
    }
}
