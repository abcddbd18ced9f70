/*
 * Handles a SessionChanged event by resolving the acting user, making sure that user counts as
 * connected to the session, and broadcasting a SessionChangedResponse with the session id, event
 * UUID and author names. It has the same shape as the disconnect handler, with ensureUserConnected
 * in place of disconnectUser, so every session change also refreshes the author's participation.
 */
package com.solletia.pokerng.service.eventbus.handlers;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.solletia.pokerng.atmosphere.AtmosphereSupport;
import com.solletia.pokerng.rest.state.SessionChangedResponse;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.eventbus.EventHandler;
import com.solletia.pokerng.service.eventbus.events.SessionChanged;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionChangedHandler implements EventHandler<SessionChanged> {
    private static final Logger log = LoggerFactory.getLogger(SessionChangedHandler.class);

    private final AtmosphereSupport atmosphereSupport;
    private final UserManager userManager;
    private final ParticipantService participantService;

    @Autowired
    public SessionChangedHandler(AtmosphereSupport atmosphereSupportIn, UserManager userManager, ParticipantService participantServiceIn){
        this.atmosphereSupport = atmosphereSupportIn;
        this.userManager = userManager;
        this.participantService = participantServiceIn;
    }

    @Override
    public void handle(SessionChanged event){
        log.debug("Handling SessionChanged : " + event);
        ApplicationUser user = userManager.getUserByKey(event.getUserKey());
        // The author fields are filled from the user looked up above, before the connection
        // update. The response is built later, at broadcast time.
        SessionChangedResponse.SessionChangedResponseBuilder sessionChangedResponseBuilder = SessionChangedResponse.builder()
                .sessionId(event.getSessionId())
                .eventUuid(event.getEventUuid())
                .authorDisplayName(user.getDisplayName())
                .authorUserName(user.getName());
        // Called before the broadcast, so the author is registered in the session by the time
        // other clients are notified of the change.
        participantService.ensureUserConnected(event.getSessionId(), user);

        atmosphereSupport.broadcast(event.getSessionId(), sessionChangedResponseBuilder.build());
    }
}
