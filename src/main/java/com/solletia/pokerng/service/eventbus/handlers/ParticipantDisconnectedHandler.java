/*
 * Handles a ParticipantDisconnected event by looking up the user from the event's key and removing
 * that user from the session through ParticipantService.disconnectUser. It then broadcasts a
 * SessionChangedResponse naming the user to the session. It follows the same steps as the
 * session-changed handler, except that it disconnects the user instead of ensuring a connection,
 * and it writes no debug log.
 */
package com.solletia.pokerng.service.eventbus.handlers;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.solletia.pokerng.atmosphere.AtmosphereSupport;
import com.solletia.pokerng.rest.state.SessionChangedResponse;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.eventbus.EventHandler;
import com.solletia.pokerng.service.eventbus.events.ParticipantDisconnected;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParticipantDisconnectedHandler implements EventHandler<ParticipantDisconnected> {
    private static final Logger log = LoggerFactory.getLogger(ParticipantDisconnectedHandler.class);

    private final AtmosphereSupport atmosphereSupport;
    private final UserManager userManager;
    private final ParticipantService participantService;

    @Autowired
    public ParticipantDisconnectedHandler(AtmosphereSupport atmosphereSupportIn, UserManager userManager, ParticipantService participantServiceIn){
        this.atmosphereSupport = atmosphereSupportIn;
        this.userManager = userManager;
        this.participantService = participantServiceIn;
    }

    @Override
    public void handle(ParticipantDisconnected event){
        ApplicationUser user = userManager.getUserByKey(event.getUserKey());
        // The builder captures the session id, event UUID and author names before the disconnect,
        // and is built only when broadcasting. The response carries no participant list of its
        // own.
        SessionChangedResponse.SessionChangedResponseBuilder sessionChangedResponseBuilder = SessionChangedResponse.builder()
                .sessionId(event.getSessionId())
                .eventUuid(event.getEventUuid())
                .authorDisplayName(user.getDisplayName())
                .authorUserName(user.getName());
        participantService.disconnectUser(event.getSessionId(), user);

        // Sent only after disconnectUser has returned, so the participant state has already
        // changed when clients receive it.
        atmosphereSupport.broadcast(event.getSessionId(), sessionChangedResponseBuilder.build());
    }
}
