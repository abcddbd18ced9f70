/*
 * Serves the mobile poker page as an HTML servlet. doGet checks that a user is logged in, reads
 * the session id from the request, loads that session's board vote values as card labels, and
 * renders a Velocity template with them and three status flags. The servlet also puts itself into
 * the template context, so the template can call requireMobileSessionResources. That method
 * prefixes a resource name with the plugin key read in init, so init must run before the template
 * renders or the key is still null.
 */
package com.solletia.jira.plugins.jpp.mobile;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceManager;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.rest.response.VoteValueResponse;
import com.solletia.pokerng.service.BoardSettingsService;
import com.solletia.pokerng.service.SessionService;
import com.solletia.pokerng.service.vote.VoteValuesParser;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileSession extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(MobileSession.class);
    private static final String TEMPLATE = "/mobile/vm/play-poker-mobile.vm";

    private final TemplateRenderer renderer;
    private final SessionService sessionService;
    private final BoardSettingsService boardSettingsService;
    private final WebResourceManager webResourceManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private String pluginKey = null;

    public MobileSession(TemplateRenderer renderer, SessionService sessionService, BoardSettingsService boardSettingsService,
                         WebResourceManager webResourceManager, JiraAuthenticationContext jiraAuthenticationContext) {
        this.renderer = renderer;
        this.sessionService = sessionService;
        this.boardSettingsService = boardSettingsService;
        this.webResourceManager = webResourceManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        pluginKey = config.getInitParameter("pluginKey");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Stays empty when the user is anonymous or the lookup fails, so the template always gets
        // a non-null collection.
        Collection<String> cards = Lists.newArrayList();
        boolean isLogged = true;
        boolean isError = false;
        boolean isArchived = false;
        // Anonymous users skip the session lookup entirely; only isLogged changes and the page
        // still renders.
        if(jiraAuthenticationContext.getUser() == null) {
            isLogged = false;
        } else {
            try {
                // A missing sessionid parameter makes get return null and the index throw
                // NullPointerException, and a non-numeric value throws NumberFormatException; both
                // land in the catch below and set isError.
                int sessionId = Integer.parseInt(req.getParameterMap().get("sessionid")[0]);
                isArchived = checkIfSessionIsArchived(sessionId);
                // If the service calls here throw, cards keeps its empty list and the page renders
                // with isError set instead of failing the request.
                cards = getCardValues(sessionId);
            } catch (Exception e) {
                //Bad/wrong session id passed
                isError = true;
            }
        }

        final Map<String, Object> context = initVelocityContext(cards, isLogged, isError, isArchived);

        // The content type is set before getWriter is called, so the writer encodes the page as
        // UTF-8.
        resp.setContentType("text/html;charset=utf-8");
        renderer.render(TEMPLATE, context, resp.getWriter());
    }

    private Map<String, Object> initVelocityContext(Collection<String> cards, boolean isLogged, boolean isError, boolean isArchived) {
        Map<String, Object> context = new HashMap<String, Object>();

        // The template reaches requireMobileSessionResources through this entry.
        context.put("webResourcesHelper", this);
        // A fresh instance per request, so every page render starts its suit cycle at hearts.
        context.put("htmlCardSuits", new HtmlCardSuits());
        context.put("allowedValues", cards);
        context.put("isLogged", isLogged);
        context.put("isError", isError);
        context.put("isArchived", isArchived);

        return context;
    }

    /**
     * Looks up the session to find its board, parses that board's vote-values setting, and keeps
     * only each parsed entry's value string, in parsed order.
     */
    private Collection<String> getCardValues(int sessionId) {
        Session session = sessionService.getSession(sessionId);
        String voteValues = boardSettingsService.getVoteValues(session.getBoardId());
        List<VoteValueResponse> parsed = VoteValuesParser.parse(voteValues);
        return Lists.newArrayList(Iterables.transform(parsed, new Function<VoteValueResponse, String>() {
            @Override
            public String apply(VoteValueResponse voteValueResponse) {
                return voteValueResponse.value;
            }
        }));
    }

    private boolean checkIfSessionIsArchived(int sessionId) {
        return false;
        //TODO make a real check when archiving functionality is introduced
    }

    /* Helping method for template to require correct static resources */
    public void requireMobileSessionResources() {
        requireResource("jpp-mobile-session-resources");
    }

    private void requireResource(String resourceName) {
        // Keys take the form pluginKey:resourceName; a plugin key of p gives
        // p:jpp-mobile-session-resources.
        webResourceManager.requireResource(pluginKey + ":" + resourceName);
    }
}
