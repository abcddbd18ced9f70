/*
 * Exposes board sessions over a JSON REST API for listing by board, fetching, creating, updating,
 * closing, reopening and deleting. Every write path except creation goes through loadSession,
 * which runs the edit-permission check before the session is read. Creation and update share
 * updateSessionFromRequest. It copies the request onto a Session and resolves users through
 * UserManager by key or by name. For asynchronous sessions it also pushes issue ids to
 * SessionRoundManager. The caller then stores the session and returns it converted for the current
 * user.
 */
package com.solletia.pokerng.rest;

import com.atlassian.fugue.Option;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.rest.request.SessionRequest;
import com.solletia.pokerng.rest.state.SessionResponse;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;
import com.solletia.pokerng.service.NotificationsService;
import com.solletia.pokerng.service.SessionService;
import com.solletia.pokerng.service.managers.SessionRoundManager;
import com.solletia.pokerng.service.state.SessionStateService;
import com.solletia.pokerng.transformers.Transformers;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/session")
public class SessionResource {
    private final SessionService sessionService;
    private final UserManager userManager;
    private final JiraAuthenticationContext context;
    private final SessionStateService sessionStateService;
    private final SessionRoundManager sessionRoundManager;
    private final NotificationsService notificationsService;
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    @Inject
    public SessionResource(SessionService sessionService, UserManager userManager, JiraAuthenticationContext context, SessionStateService sessionStateService, SessionRoundManager sessionRoundManager, NotificationsService notificationsService, AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.sessionService = sessionService;
        this.userManager = userManager;
        this.context = context;
        this.sessionStateService = sessionStateService;
        this.sessionRoundManager = sessionRoundManager;
        this.notificationsService = notificationsService;
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }

    @GET
    @Path("/board/{boardId}")
    public Response getSessions(@PathParam("boardId") Long boardId) {
        List<Session> availableSessions = sessionService.getAllSessionsForCurrentUser(boardId);
        // Lists.transform gives a lazy view, so each Session is converted only when the list is
        // read, which happens when the response entity is serialized; the conversion is done for
        // the current user.
        List<SessionResponse> sessionResponses = Lists.transform(availableSessions, Transformers.sessionToSessionResponse(context.getUser()));
        return Response.ok(sessionResponses).build();
    }

    @GET
    @Path("/id/{sessionId}")
    public Response getSession(@PathParam("sessionId") Integer sessionId) {
        Session session = sessionService.getSession(sessionId);
        // A missing session yields 404 with no body.
        if (session == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return Response.ok(Transformers.sessionToSessionResponse(context.getUser()).apply(session)).build();
    }

    @PUT
    @Path("/id/{sessionId}")
    public Response updateSession(@PathParam("sessionId") Integer sessionId, @QueryParam("withUserKeys") Boolean withUserKeys, SessionRequest sessionRequest) {
        // loadSession checks that the caller can edit the session before it is read; the request
        // is then applied in memory and stored only by sessionStateService.updateSession
        // afterwards.
        Session session = loadSession(sessionId);

        updateSessionFromRequest(sessionRequest, session, withUserKeys);

        sessionStateService.updateSession(session);

        return Response.ok(Transformers.sessionToSessionResponse(context.getUser()).apply(session)).build();
    }

    @PUT
    @Path("/id/{sessionId}/close")
    public Response closeInteractiveSession(@PathParam("sessionId") Integer sessionId) {
        Session session = loadSession(sessionId);
        // Only the state changes here; the session is stored through the same state-service call
        // as a full update.
        session.setState(Session.State.CLOSED);
        sessionStateService.updateSession(session);
        return Response.ok(Transformers.sessionToSessionResponse(context.getUser()).apply(session)).build();
    }

    @PUT
    @Path("/id/{sessionId}/reopen")
    public Response reopenInteractiveSession(@PathParam("sessionId") Integer sessionId) {
        Session session = loadSession(sessionId);
        session.setState(Session.State.OPEN);
        sessionStateService.updateSession(session);
        return Response.ok(Transformers.sessionToSessionResponse(context.getUser()).apply(session)).build();
    }

    @DELETE
    @Path("/id/{sessionId}")
    public Response deleteSession(@PathParam("sessionId") Integer sessionId) {
        loadSession(sessionId); // to validate permissions

        // The boolean from the state service decides the status: true gives 204 with no body,
        // false gives 404.
        boolean isDeleted = sessionStateService.deleteSession(sessionId);
        if (isDeleted) {
            return Response.status(Response.Status.NO_CONTENT).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    @Path("/board/{boardId}")
    public Response createNewSession(@PathParam("boardId") Long boardId, @QueryParam("withUserKeys") Boolean withUserKeys,
                                     SessionRequest sessionRequest) {
        ApplicationUser creator = context.getUser();
        // An anonymous request is rejected with 401 before any session or round entity is created.
        if (creator == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Only the name is used to create the session; every other field comes from
        // updateSessionFromRequest below.
        Session session = sessionService.createNewSession(sessionRequest.name);
        // Every new session gets its own round entity.
        sessionRoundManager.createSessionRoundEntity(session.getSessionId());

        // The board id is set before the request is applied and before saving, so the stored
        // session carries it.
        session.setBoardId(boardId);

        updateSessionFromRequest(sessionRequest, session, withUserKeys);

        // A new session is stored through SessionService.saveSession, whereas edits to existing
        // sessions go through SessionStateService.updateSession.
        sessionService.saveSession(session);

        return Response.ok(Transformers.sessionToSessionResponse(context.getUser()).apply(session)).build();
    }

    // Copies a request onto a session in place. Mode and name are always overwritten, and
    // Session.Mode.valueOf throws if the mode string is null or matches no constant. The three
    // boolean options change only when given. Participants are replaced as a whole. withUserKeys
    // null or false means every user reference in the request is a user name, and true means a
    // user key. For example, withUserKeys=true with participants [k1, k2] resolves each through
    // userManager.getUserByKey.
    private void updateSessionFromRequest(SessionRequest sessionRequest, Session session, Boolean withUserKeys) {
        session.setMode(Session.Mode.valueOf(sessionRequest.mode));
        session.setName(sessionRequest.name);
        if (sessionRequest.allowCustomValues != null) {
            session.setAllowCustomValues(sessionRequest.allowCustomValues);
        }

        if (sessionRequest.resultSuggestion != null) {
            session.setResultSuggestion(sessionRequest.resultSuggestion);
        }

        if (sessionRequest.displayAverage != null) {
            session.setDisplayAverage(sessionRequest.displayAverage);
        }

        if (withUserKeys != null && withUserKeys) {
            // Collections2.transform is a lazy view, so copying it into a new list resolves every
            // participant once, here, rather than on each later read.
            session.setParticipants(Lists.newArrayList(
                    Collections2.transform(sessionRequest.participants,
                            Transformers.toParticipant(Transformers.userKeyToApplicationUser(userManager)))
            ));
        } else {
            session.setParticipants(Lists.newArrayList(
                    Collections2.transform(sessionRequest.participants,
                            Transformers.toParticipant(Transformers.userNameToApplicationUser(userManager)))
            ));
        }

        // A null scrumMaster clears it to none, and a lookup that returns null also ends up as
        // none through Option.option.
        if (sessionRequest.scrumMaster != null) {
            ApplicationUser scrumMaster =
                    (withUserKeys != null && withUserKeys)
                    ? userManager.getUserByKey(sessionRequest.scrumMaster)
                    : userManager.getUserByName(sessionRequest.scrumMaster);
            session.setScrumMaster(Option.option(scrumMaster));
        } else {
            session.setScrumMaster(Option.none());
        }

        // Unlike scrumMaster, a null scrumMasters list leaves the existing list untouched.
        if (sessionRequest.scrumMasters != null) {
            session.setScrumMasters(Lists.newArrayList(Collections2.transform(sessionRequest.scrumMasters,
                    (withUserKeys != null && withUserKeys) ? Transformers.userKeyToApplicationUser(userManager) : Transformers.userNameToApplicationUser(userManager))));
        }
        // Option.option turns a null field id into none, so omitting it clears any earlier
        // estimation field.
        session.setEstimationFieldId(Option.option(sessionRequest.estimationFieldId));

        // Runs after the participants are replaced, so the acting user is added back if the new
        // list would hide the session from them.
        if (!session.isVisibleTo(context.getUser())) {
            session.addParticipant(context.getUser());
        }

        // Only asynchronous sessions get issue ids and optional invitations; on creation the round
        // entity made beforehand already exists for this session id when setIssueIds runs.
        if (session.getMode() == Session.Mode.ASYNCHRONOUS) {
            sessionRoundManager.setIssueIds(session.getSessionId(), sessionRequest.issuesIds);

            if (sessionRequest.sendInvitations != null && sessionRequest.sendInvitations) {
                notificationsService.sendChangeNotification(session);
            }
        }

        // Timers are copied on every call, passing whatever the request holds, null included.
        session.setTimers(sessionRequest.timers);
    }

    // Validates edit permission for the current user before reading, then returns whatever
    // getSession gives, which the getSession endpoint treats as possibly null.
    private Session loadSession(Integer sessionId) {
        agileEstimatesPermissionService.validateSessionEditableBy(sessionId, context.getUser());
        return sessionService.getSession(sessionId);
    }

}
