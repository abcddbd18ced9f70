/*
 * Serves an HTML page listing the current user's sessions for mobile clients. It loads the
 * sessions from SessionService, converts each to a MobileSessionResponse, and renders them with a
 * server-side Soy template whose output becomes the 200 body.
 */
package com.solletia.pokerng.rest.mobile;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.service.SessionService;
import com.solletia.pokerng.transformers.Transformers;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/mobile")
public class MobileViewResource {
    private final SoyTemplateRenderer soyTemplateRenderer;
    private final SessionService sessionService;

    @Inject
    public MobileViewResource(SoyTemplateRenderer soyTemplateRenderer, SessionService sessionService) {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.sessionService = sessionService;
    }

    @GET
    @Path("/sessions")
    @Produces(MediaType.TEXT_HTML)
    public Response getSessionsList() throws SoyException {

        List<Session> sessionsForCurrentUser = sessionService.getSessionsForCurrentUser();

        // Collections2.transform returns a lazy view that converts on each iteration, and
        // Lists.newArrayList below copies it once into a concrete list for the template.
        Collection<MobileSessionResponse> sessionResponses = Collections2.transform(sessionsForCurrentUser, Transformers.sessionToMobileSessionResponse());

        // The first argument names the web-resource module that holds the templates, and the
        // second names the template. A SoyException from rendering propagates out of the method.
        String template = soyTemplateRenderer.render("com.solletia.jira.plugins.jiraplanningpoker:mobile-resources-server",
            "Solletia.Poker.Mobile.Soy.sessions", ImmutableMap.of("sessions", Lists.newArrayList(sessionResponses)));

        return Response.ok(template).build();
    }
}
