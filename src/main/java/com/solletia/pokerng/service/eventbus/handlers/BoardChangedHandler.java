/*
 * Handles a BoardChanged event by resolving the acting user from the event's user key and
 * recording that user as connected to the session through ParticipantService. It then reindexes
 * the Jira issue named by the event and broadcasts a BoardChangedResponse to everyone in the
 * session through AtmosphereSupport. The reindex call returns before the broadcast is sent. A
 * reindex failure or a missing issue is only logged, so the broadcast still goes out.
 */
package com.solletia.pokerng.service.eventbus.handlers;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.solletia.pokerng.atmosphere.AtmosphereSupport;
import com.solletia.pokerng.rest.state.BoardChangedResponse;
import com.solletia.pokerng.service.ParticipantService;
import com.solletia.pokerng.service.eventbus.EventHandler;
import com.solletia.pokerng.service.eventbus.events.BoardChanged;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BoardChangedHandler implements EventHandler<BoardChanged> {
    private static final Logger log = LoggerFactory.getLogger(BoardChangedHandler.class);

    private final AtmosphereSupport atmosphereSupport;
    private final UserManager userManager;
    private final IssueIndexManager issueIndexManager;
    private final IssueManager issueManager;
    private final ParticipantService participantService;

    @Autowired
    public BoardChangedHandler(AtmosphereSupport atmosphereSupportIn, UserManager userManager, IssueIndexManager issueIndexManager, IssueManager issueManager, ParticipantService participantServiceIn){
        this.atmosphereSupport = atmosphereSupportIn;
        this.userManager = userManager;
        this.issueIndexManager = issueIndexManager;
        this.issueManager = issueManager;
        this.participantService = participantServiceIn;
    }

    @Override
    public void handle(BoardChanged event){
        log.debug("Handling BoardChanged : " + event);
        // The same user object supplies the participant record and both author fields of the
        // broadcast.
        ApplicationUser user = userManager.getUserByKey(event.getUserKey());
        participantService.ensureUserConnected(event.getSessionId(), user);
        // Runs between the connection update and the broadcast; it catches its own IndexException,
        // so nothing it does stops the broadcast.
        reIndexUpdatedIssue(event);
        atmosphereSupport.broadcast(event.getSessionId(), BoardChangedResponse.builder()
                .sessionId(event.getSessionId())
                .issueId(event.getIssueId())
                .authorDisplayName(user.getDisplayName())
                .authorUserName(user.getName())
                .eventUuid(event.getEventUuid())
                .build());
    }

    /**
     * An issue id of 0 is taken as "no issue" and skipped without logging. A non-zero id that Jira
     * cannot resolve logs an error instead. For example, id 0 reindexes nothing, and id 10100 with
     * no matching issue gives the "doesn't exist" error.
     */
    private void reIndexUpdatedIssue(BoardChanged event) {
        if(event.getIssueId() != 0L) {
            MutableIssue issueObject = issueManager.getIssueObject(event.getIssueId());
            if (issueObject != null) {
                try {
                    issueIndexManager.reIndex(issueObject, false, false);
                } catch (IndexException e) {
                    // The exception is logged with the issue key and session id and is not
                    // rethrown, so the caller carries on to the broadcast.
                    log.error("Error while reindexing active issue:" + issueObject.getKey() +
                            " for agilepoker session:" + event.getSessionId(), e);
                }
            } else {
                log.error("Error while handling BoardChanged event for session:" + event.getSessionId() +
                        " issue :" + event.getIssueId() + " doesn't exist!");
            }
        }
    }
}
