/*
 * Package-private checks that load a session through SessionManager and throw
 * WebApplicationException with HTTP 403 unless the session exists and lets the given user edit or
 * see it.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.user.ApplicationUser;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.service.managers.SessionManager;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
class SessionPermissionsService {
    private final SessionManager sessionManager;

    @Autowired
    public SessionPermissionsService(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public Session validateEditableBy(Integer sessionId, ApplicationUser user) {
        final Session session = sessionManager.getSession(sessionId);
        // A missing session and a refused user both give the same 403, so callers cannot tell them
        // apart; on success the loaded session is returned for reuse.
        if(session != null && session.isEditableBy(user)) {
            return session;
        }
        throw new WebApplicationException(Response.Status.FORBIDDEN.getStatusCode());
    }

    public void validateVisibleTo(Integer sessionId, ApplicationUser user) {
        final Session session = sessionManager.getSession(sessionId);
        if(session != null && session.isVisibleTo(user)) {
            return;
        }
        throw new WebApplicationException(Response.Status.FORBIDDEN.getStatusCode());
    }
}
