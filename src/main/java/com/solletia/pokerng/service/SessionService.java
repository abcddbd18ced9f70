/*
 * Exposes session operations and delegates each to SessionManager. Get, delete, join and
 * participant updates first run a check through AgileEstimatesPermissionService, while create and
 * save pass straight through. The list methods return only sessions visible to the current user.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.service.managers.SessionManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SessionService {
    private final SessionManager sessionManager;
    private final JiraAuthenticationContext context;
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    @Autowired
    public SessionService(SessionManager sessionManager, JiraAuthenticationContext context, AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.sessionManager = sessionManager;
        this.context = context;
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }

    public Session createNewSession(String name) {
        return sessionManager.createNewSession(name);
    }

    public Session saveSession(Session session) {
        return sessionManager.saveSession(session);
    }

    public Session getSession(Integer sessionId) {
        // The visibility check runs before the session is loaded, so the session is returned only
        // after that check has returned.
        agileEstimatesPermissionService.validateSessionVisibleTo(sessionId, context.getUser());
        return sessionManager.getSession(sessionId);
    }

    public List<Session> getSessionsForCurrentUser() {
        // Filters all sessions by visibility to the current user and copies the result into an
        // immutable list, so later changes in the manager don't show in it; the user is looked up
        // once per session.
        return ImmutableList.copyOf(Iterables.filter(sessionManager.getSessions(), (session) -> session.isVisibleTo(context.getUser())));
    }

    public List<Session> getAllSessionsForCurrentUser(Long boardId) {
        // Same filter as above, limited to the sessions SessionManager returns for boardId.
        return ImmutableList.copyOf(Iterables.filter(sessionManager.getSessions(boardId), (session) -> session.isVisibleTo(context.getUser())));
    }

    public Session deleteSession(Integer sessionId) {
        // Deleting needs edit rights, not just visibility.
        agileEstimatesPermissionService.validateSessionEditableByCurrentUser(sessionId);
        return sessionManager.deleteSession(sessionId);
    }

    public boolean joinSession(final int sessionId, ApplicationUser user) {
        agileEstimatesPermissionService.validateSessionVisibleTo(sessionId, user);
        return sessionManager.joinSession(sessionId, user);
    }

    public void updateParticipant(int sessionId, Participant participant) {
        // Visibility is checked for the participant's own user, not for the current user.
        agileEstimatesPermissionService.validateSessionVisibleTo(sessionId, participant.getApplicationUser());
        sessionManager.updateParticipant(sessionId, participant);
    }
}
