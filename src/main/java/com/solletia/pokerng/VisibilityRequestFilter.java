/*
 * Servlet filter that lets a request through only when Jira's authentication context reports a
 * logged-in user. Otherwise it answers 401 with a short message and stops the chain. The context
 * path is kept only for the debug messages in init and destroy.
 */
package com.solletia.pokerng;

import com.atlassian.jira.security.JiraAuthenticationContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisibilityRequestFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(VisibilityRequestFilter.class);

    private final JiraAuthenticationContext jiraAuthenticationContext;

    private String contextPath;

    public VisibilityRequestFilter(JiraAuthenticationContext jiraAuthenticationContext) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        contextPath = filterConfig.getServletContext().getContextPath();
        log.debug("Visibility request filter initialized " + contextPath);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (jiraAuthenticationContext.getLoggedInUser() == null) {
            ((HttpServletResponse) servletResponse).sendError(Response.Status.UNAUTHORIZED.getStatusCode(), "User is not logged in");
            // Returning without calling the chain keeps later filters and the target from running
            // for an anonymous request whose error response is already sent.
            return;
        }

        // Reached only for a logged-in user.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
        log.debug("Visibility request filter destroyed " + contextPath);
    }
}
