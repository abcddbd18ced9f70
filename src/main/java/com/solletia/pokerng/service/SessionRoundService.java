/*
 * Lists the closed estimation rounds for one issue that the current user may see, by filtering the
 * rounds SessionRoundManager returns for that issue.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.solletia.pokerng.ao.entity.SessionEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.service.managers.SessionManager;
import com.solletia.pokerng.service.managers.SessionRoundManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionRoundService {
    private static final Logger log = LoggerFactory.getLogger(SessionRoundService.class);
    private final SessionRoundManager sessionRoundManager;
    private final SessionManager sessionManager;
    private final JiraAuthenticationContext context;

    @Autowired
    public SessionRoundService(SessionRoundManager sessionRoundManager,
                               SessionManager sessionManager,
                               JiraAuthenticationContext context) {
        this.sessionRoundManager = sessionRoundManager;
        this.sessionManager = sessionManager;
        this.context = context;
    }

    public ArrayList<SessionRoundEntity> getClosedSessionRoundsWithIssueVisibleToCurrentUser(final long issueId) {
        // Read once, so every round is judged against the same user.
        final ApplicationUser currentUser = context.getUser();
        // Collections2.filter gives a lazy view; copying it into a new ArrayList runs the
        // predicate once per round now and returns a list the caller can change.
        return Lists.newArrayList(Collections2.filter(sessionRoundManager.getSessionRoundEntitiesWithIssue(issueId), new Predicate<SessionRoundEntity>() {
            @Override
            public boolean apply(SessionRoundEntity sessionRoundEntity) {
                // A round counts as closed once it has an end date.
                final boolean isClosed = sessionRoundEntity.getEndDate() != null;
                final SessionEntity sessionEntity = sessionRoundEntity.getSessionEntity();
                // Rounds whose session link is missing are dropped and logged at debug level
                // instead of being checked for visibility.
                if(sessionEntity == null) {
                    log.debug("sessionEntity was null while processing session round entities for issue " + issueId);
                    return false;
                }
                // Visibility comes from the session model SessionManager returns for the entity's
                // id, and it is computed for open rounds as well.
                final boolean isVisible = sessionManager.getSession(sessionEntity.getID()).isVisibleTo(currentUser);
                return isVisible && isClosed;
            }
        }));
    }
}
