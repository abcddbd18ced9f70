/*
 * Handles a SessionConfigurationChanged event by resolving the acting user, ensuring that user is
 * connected to the session, and broadcasting a SessionConfigurationChangedResponse to the session.
 * Unlike the other session events, the response carries the event's timers, so clients receive the
 * new configuration values directly in the broadcast.
 */
package com.solletia.pokerng.service.eventbus.handlers;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.solletia.pokerng.atmosphere.AtmosphereSupport;
import com.solletia.pokerng.rest.state.SessionConfigurationChangedResponse;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.eventbus.EventHandler;
import com.solletia.pokerng.service.eventbus.events.SessionConfigurationChanged;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionConfigurationChangedHandler implements EventHandler<SessionConfigurationChanged> {
    private static final Logger log = LoggerFactory.getLogger(SessionConfigurationChangedHandler.class);

    private final AtmosphereSupport atmosphereSupport;
    private final UserManager userManager;
    private final ParticipantService participantService;

    @Autowired
    public SessionConfigurationChangedHandler(AtmosphereSupport atmosphereSupportIn, UserManager userManager, ParticipantService participantServiceIn){
        this.atmosphereSupport = atmosphereSupportIn;
        this.userManager = userManager;
        this.participantService = participantServiceIn;
    }

    @Override
    public void handle(SessionConfigurationChanged event){
        log.debug("Handling SessionConfigurationChanged : " + event);
        ApplicationUser user = userManager.getUserByKey(event.getUserKey());
        // Runs before the broadcast, so the participant state already includes the author when the
        // configuration change is sent out.
        participantService.ensureUserConnected(event.getSessionId(), user);
        // The timers value is passed through from the event without change or checks, together
        // with the author's display name and user name.
        atmosphereSupport.broadcast(event.getSessionId(), SessionConfigurationChangedResponse.builder()
                .sessionId(event.getSessionId())
                .authorDisplayName(user.getDisplayName())
                .authorUserName(user.getName())
                .eventUuid(event.getEventUuid())
                .timers(event.getTimers())
                .build());
    }
}
