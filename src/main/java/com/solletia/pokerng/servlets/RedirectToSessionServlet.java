/*
 * Redirects a GET request to the planning poker page that suits the caller and the Jira version.
 * Anonymous users go to the login page with the current URL as the return target. A user who sends
 * no rapidView parameter and has never visited a board is sent to an external page. Otherwise the
 * original query string is forwarded, with the last visited board added as rapidView when the
 * parameter is absent. The target is the enterprise action page on major version 6 and earlier,
 * and a project side panel on later versions.
 */
package com.solletia.pokerng.servlets;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.solletia.pokerng.service.GreenHopperUtilsService;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectToSessionServlet extends HttpServlet {

    private final JiraAuthenticationContext context;
    private final BuildUtilsInfo buildUtilsInfo;
    private final GreenHopperUtilsService greenHopperUtilsService;
    private final LoginUriProvider loginUriProvider;
    private final UserProjectHistoryManager userProjectHistoryManager;


    public RedirectToSessionServlet(
            final JiraAuthenticationContext context,
            final BuildUtilsInfo buildUtilsInfo,
            GreenHopperUtilsService greenHopperUtilsService, LoginUriProvider loginUriProvider,
            UserProjectHistoryManager userProjectHistoryManager) {
        this.context = context;
        this.buildUtilsInfo = buildUtilsInfo;
        this.greenHopperUtilsService = greenHopperUtilsService;
        this.loginUriProvider = loginUriProvider;
        this.userProjectHistoryManager = userProjectHistoryManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final ApplicationUser applicationUser = context.getUser();
        if (applicationUser == null) {
            // The full request URL, query included, is rebuilt so that after login the user comes
            // back to this same redirect.
            final URI currentURI = getCurrentUri(req);
            URI loginURI = loginUriProvider.getLoginUri(currentURI);
            resp.sendRedirect(loginURI.toASCIIString());
            return;
        }

        final boolean hasRapidViewParam = req.getParameterMap().containsKey("rapidView");
        if (!hasRapidViewParam && !hasUserVisitedAnyRapidView()) {
            resp.sendRedirect("https://docs.example/ap/doc/dc");
            return;
        }

        final String customRapidViewParameter = hasRapidViewParam ? "" : "&rapidView=" + getLastVisibleRapidViewId();
        final String queryString = req.getQueryString() != null ? req.getQueryString() : "";

        // Only the major version number is compared, so version 6.4 goes to the action page and
        // version 7.0 goes to the project side panel.
        if (buildUtilsInfo.getVersionNumbers()[0] <= 6) {

            // JIRA 6.x and older
            resp.sendRedirect(req.getContextPath() + "/secure/AgilePokerEnterprise.jspa?" +
                    queryString + customRapidViewParameter);

        } else {
            // identify project for which side panel should display
            String projectKey;
            // An explicit projectKey parameter takes precedence over the user's current project
            // from the project history.
            if (req.getParameterMap().containsKey("projectKey")) {
                projectKey = req.getParameter("projectKey");
            } else {
                // The current project is looked up under the browse permission for this user.
                final Project currentProject = userProjectHistoryManager.getCurrentProject(Permissions.BROWSE, applicationUser);
                // With no browsable current project there is no side panel to show, so the main
                // page opens instead.
                if (currentProject == null) {
                    resp.sendRedirect(req.getContextPath() + "/secure/AgilePokerEnterprise.jspa?" + queryString + customRapidViewParameter);
                    return;
                }
                projectKey = currentProject.getKey();
            }

            // show the project side panel
            final String sidePanelPageKey = "com.solletia.jira.plugins.jiraplanningpoker:pokerng-project-side-panel-link";
            // For example, key ABC and query rapidView=42 give
            // <context>/projects/ABC?selectedItem=<panel key>&rapidView=42.
            resp.sendRedirect(req.getContextPath() + "/projects/" + projectKey + "?selectedItem=" + sidePanelPageKey +  "&" + queryString + customRapidViewParameter);
        }


    }

    /**
     * True once the directory user has a last visible rapid view; doGet checks this before it can
     * reach the get() in getLastVisibleRapidViewId.
     */
    private boolean hasUserVisitedAnyRapidView() {
        final ApplicationUser applicationUser = context.getUser();
        return greenHopperUtilsService.getLastVisibleRapidView(applicationUser.getDirectoryUser()).isDefined();
    }

    private Long getLastVisibleRapidViewId() {
        final ApplicationUser applicationUser = context.getUser();
        return greenHopperUtilsService.getLastVisibleRapidView(applicationUser.getDirectoryUser()).get().getId();
    }

    /**
     * When a query is present it is appended after '?', so .../poker with rapidView=42 becomes
     * .../poker?rapidView=42 before URI.create parses it.
     */
    private URI getCurrentUri(HttpServletRequest request) {
        final StringBuffer builder = request.getRequestURL();

        if (request.getQueryString() != null) {
            builder.append("?").append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
