/*
 * Serves a GET-only page that requires a logged-in user. An anonymous request is redirected to the
 * login URI that the SAL provider builds from the full current URL, query string included, so the
 * user can come back to the same page. A logged-in request simply gets SUCCESS.
 */
package com.solletia.pokerng.web.actions;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ServletActionContext;

@SupportedMethods(RequestMethod.GET)
public class AgileEnterpriseMainPageAction  extends JiraWebActionSupport {
    private final JiraAuthenticationContext context;
    private final LoginUriProvider loginUriProvider;

    public AgileEnterpriseMainPageAction(JiraAuthenticationContext context, LoginUriProvider loginUriProvider) {
        this.context = context;
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    public String doExecute() throws URISyntaxException, IOException {
        if (!context.isLoggedInUser()) {
            URI currentURI = getCurrentUri(getHttpRequest());
            URI loginURI = loginUriProvider.getLoginUri(currentURI);
            // The redirect is written directly to the servlet response, so returning NONE
            // afterwards keeps the framework from rendering a view on top of it.
            ServletActionContext.getResponse().sendRedirect(loginURI.toASCIIString());
            return NONE;
        }

        return SUCCESS;
    }

    private URI getCurrentUri(HttpServletRequest request) {
        // getRequestURL gives scheme, host, port and path but no query, so the query is appended:
        // a request to .../page with query a=1 becomes .../page?a=1. URI.create throws
        // IllegalArgumentException if the result is not a valid URI.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
            builder.append("?").append(request.getQueryString());
        return URI.create(builder.toString());
    }
}
