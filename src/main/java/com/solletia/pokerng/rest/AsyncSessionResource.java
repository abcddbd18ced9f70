/*
 * REST endpoints for asynchronous estimation sessions, which are split into rounds, each with its
 * own issue scope and end date. Creating a session also creates its first round. A new round may
 * only be added once the latest round has an end date. PUT closes rounds and updates which issues
 * have saved estimates. Writes check the license first and, apart from creation, the caller's edit
 * rights; reads only require the session to exist.
 */
package com.solletia.pokerng.rest;

import com.atlassian.fugue.Option;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.Lists;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.license.License;
import com.solletia.pokerng.rest.request.AsyncSessionCreateRequest;
import com.solletia.pokerng.rest.request.AsyncSessionRoundCreateRequest;
import com.solletia.pokerng.rest.request.AsyncSessionRoundPatchRequest;
import com.solletia.pokerng.rest.response.SessionRoundResponse;
import com.solletia.pokerng.service.AgileEstimatesPermissionService;
import com.solletia.pokerng.service.NotificationsService;
import com.solletia.pokerng.service.RequestForReviewService;
import com.solletia.pokerng.service.SessionService;
import com.solletia.pokerng.service.managers.SessionRoundManager;
import com.solletia.pokerng.transformers.SessionRoundEntityToSessionRoundResponseTransformer;
import com.solletia.pokerng.transformers.Transformers;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/session/async")
public class AsyncSessionResource {

    private final SessionService sessionService;
    private final SessionRoundManager sessionRoundManager;
    private final License license;
    private final RequestForReviewService requestForReviewService;
    private final UserManager userManager;
    private final JiraAuthenticationContext context;
    private final NotificationsService notificationsService;
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    @Inject
    public AsyncSessionResource(SessionService sessionService,
                                SessionRoundManager sessionRoundManager,
                                License license,
                                RequestForReviewService requestForReviewService,
                                UserManager userManager,
                                JiraAuthenticationContext context, NotificationsService notificationsService,
                                AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.sessionService = sessionService;
        this.sessionRoundManager = sessionRoundManager;
        this.license = license;
        this.requestForReviewService = requestForReviewService;
        this.userManager = userManager;
        this.context = context;
        this.notificationsService = notificationsService;
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }

    @POST
    @Path("/")
    public Response createAsyncSession(@QueryParam("boardId") Long boardId,
                                       AsyncSessionCreateRequest request) {
        // The license is checked before the user, so an unlicensed instance answers 403 even to
        // anonymous callers, and 401 comes only after that.
        if(!license.isValid()) return Response.status(Response.Status.FORBIDDEN).build();
        ApplicationUser creator = context.getUser();
        if(creator == null) return Response.status(Response.Status.UNAUTHORIZED).build();

        // The round is created right after the session, using its new id, before the session's
        // other fields are set and saved.
        Session session = sessionService.createNewSession(request.name);
        SessionRoundEntity sessionRoundEntity = sessionRoundManager.createSessionRoundEntity(session.getSessionId());

        // setting fields
        session.setBoardId(boardId);
        session.setName(request.name);
        session.setMode(Session.Mode.ASYNCHRONOUS);
        // Async sessions get no single scrum master. The scrum masters list set below names them
        // instead.
        session.setScrumMaster(Option.none());
        // Option.option turns a null field id into none.
        session.setEstimationFieldId(Option.option(request.estimationFieldId));
        session.setResultSuggestion(request.resultSuggestion);
        // Lists.transform returns a lazy view, so the user keys are resolved through userManager
        // whenever the list is read, not once here.
        session.setParticipants(Lists.transform(request.participantsUserKeys, Transformers.userKeyToParticipant(userManager, false)));
        session.setScrumMasters(Lists.transform(request.scrumMastersUserKeys, Transformers.userKeyToApplicationUser(userManager)));

        // saving data
        sessionService.saveSession(session);
        // matching session round and issues
        sessionRoundManager.addIssuesToScope(sessionRoundEntity, request.issueIds);

        // notifications
        if(request.sendInvitations != null && request.sendInvitations) {
            // Invitations are sent only when sendInvitations is explicitly true, so null counts as
            // false. A null message is sent as an empty string.
            notificationsService.sendSessionInvitation(session, request.invitationMessage == null ? "" : request.invitationMessage);
        }

        // The response is built for the current user from the updated session.
        return Response.ok(Transformers.sessionToSessionResponse(context.getUser()).apply(session)).build();
    }

    @GET
    @Path("/{sessionId}/rounds")
    public Response getSessionRounds(@PathParam("sessionId") Integer sessionId) {
        // Reads need no license or permission check, only an existing session.
        Session session = sessionService.getSession(sessionId);
        if (session == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        List<SessionRoundEntity> rounds = sessionRoundManager.getAllSessionRoundEntities(sessionId);
        // This is a lazy view too: each round is transformed when the list is read, for example
        // during serialization.
        List<SessionRoundResponse> response = Lists.transform(rounds, new SessionRoundEntityToSessionRoundResponseTransformer(context.getUser()));
        return Response.ok(response).build();
    }

    @GET
    @Path("/{sessionId}/rounds/{sessionRoundId}")
    public Response getSessionRound(@PathParam("sessionId") Integer sessionId,
                                    @PathParam("sessionRoundId") String sessionRoundId) {
        Session session = sessionService.getSession(sessionId);
        if (session == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        SessionRoundEntity sessionRoundEntity;
        // "latest" selects the most recent round and creates one if the session has none. Any
        // other value must parse as an integer, otherwise Integer.parseInt throws
        // NumberFormatException.
        if("latest".equals(sessionRoundId))
        {
            sessionRoundEntity = sessionRoundManager.getLastSessionRoundEntityOrCreateOne(sessionId);
        } else {
            sessionRoundEntity = sessionRoundManager.getSessionRoundEntity(Integer.parseInt(sessionRoundId));
        }

        if(sessionRoundEntity == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // A round that belongs to a different session is rejected with 400, so one session's URL
        // cannot read another session's round.
        if (sessionRoundEntity.getSessionEntity().getID() != sessionId) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        SessionRoundResponse response = new SessionRoundEntityToSessionRoundResponseTransformer(context.getUser()).apply(sessionRoundEntity);
        return Response.ok(response).build();
    }

    @POST
    @Path("/{sessionId}/rounds")
    public Response addSessionRound(@PathParam("sessionId") Integer sessionId,
                                    AsyncSessionRoundCreateRequest request) {
        if(!license.isValid()) return Response.status(Response.Status.FORBIDDEN).build();
        // This runs before the session lookup, and nothing it returns is inspected. A denial stops
        // the request only if the permission service throws.
        ensureUserCanEditSession(sessionId);

        Session session = sessionService.getSession(sessionId);
        if (session == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        SessionRoundEntity lastRound = sessionRoundManager.getLastSessionRoundEntityOrCreateOne(sessionId);
        // A new round is allowed only once the latest round has an end date. If the latest round
        // is still open, the request returns 409 before anything is changed.
        if (lastRound.getEndDate() == null) {
            return Response.status(Response.Status.CONFLICT).build();
        }
        // change participants and scrum masters
        session.setParticipants(Lists.transform(request.participantsUserKeys, Transformers.userKeyToParticipant(userManager, false)));
        session.setScrumMasters(Lists.transform(request.scrumMastersUserKeys, Transformers.userKeyToApplicationUser(userManager)));
        sessionService.saveSession(session);

        // create session round
        SessionRoundEntity sessionRoundEntity = sessionRoundManager.createSessionRoundEntity(sessionId);
        // The new round's scope holds only the issues named in this request.
        sessionRoundManager.addIssuesToScope(sessionRoundEntity, request.issueIds);

        // send notifications
        if(request.sendInvitations != null && request.sendInvitations) {
            notificationsService.sendSessionInvitation(session, request.invitationMessage == null ? "" : request.invitationMessage);
        }

        // Unlike PUT, this returns the new round rather than the session.
        SessionRoundResponse response = new SessionRoundEntityToSessionRoundResponseTransformer(context.getUser()).apply(sessionRoundEntity);
        return Response.ok(response).build();
    }

    @PUT
    @Path("/{sessionId}/rounds/{sessionRoundId}")
    public Response patchSessionRound(@PathParam("sessionId") Integer sessionId,
                                      @PathParam("sessionRoundId") String sessionRoundId,
                                      AsyncSessionRoundPatchRequest request) {
        if(!license.isValid()) return Response.status(Response.Status.FORBIDDEN).build();
        ensureUserCanEditSession(sessionId);

        Session session = sessionService.getSession(sessionId);
        if (session == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        SessionRoundEntity sessionRoundEntity;
        // Equivalent to the "latest".equals check in getSessionRound, and also null-safe.
        if(Objects.equals(sessionRoundId, "latest"))
        {
            sessionRoundEntity = sessionRoundManager.getLastSessionRoundEntityOrCreateOne(sessionId);
        } else {
            sessionRoundEntity = sessionRoundManager.getSessionRoundEntity(Integer.parseInt(sessionRoundId));
        }

        if(sessionRoundEntity == null)
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (sessionRoundEntity.getSessionEntity().getID() != sessionId) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // changing session round
        if (sessionRoundEntity.getEndDate() == null && request.closeRound != null && request.closeRound) {
            sessionRoundEntity.setEndDate(new Date());
            // notifications
            if (request.sendCloseNotifications != null && request.sendCloseNotifications) {
                 notificationsService.sendSessionClosedNotification(session);
            }
        }

        // A null list skips the update; a non-null list, even an empty one, is passed to the
        // manager.
        if(request.idsOfIssuesWithEstimationSaved != null) {
            sessionRoundManager.setEstimatedStatus(sessionRoundEntity, request.idsOfIssuesWithEstimationSaved);
        }
        if(request.idsOfIssuesWithoutEstimationSaved != null) {
            sessionRoundManager.clearEstimatedStatus(sessionRoundEntity, request.idsOfIssuesWithoutEstimationSaved);
        }

        // setEndDate changes the entity only in memory, so this save is what persists the close.
        sessionRoundEntity.save();

        // Runs after every successful patch, once the round has been saved.
        requestForReviewService.saveCurrentUserFirstActivity();

        // PUT returns the session response, not the patched round.
        return Response.ok(Transformers.sessionToSessionResponse(context.getUser()).apply(session)).build();
    }

    private void ensureUserCanEditSession(Integer sessionId) {
        // Checks edit rights for the current user on the given session id.
        agileEstimatesPermissionService.validateSessionEditableBy(sessionId, context.getUser());
    }
}
