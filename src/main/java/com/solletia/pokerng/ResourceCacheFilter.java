/*
 * Servlet filter that adds a public one-year Cache-control header to each response it passes on,
 * unless Jira runs in dev mode, and then always continues the chain. The context path is read in
 * init only for the debug log messages.
 */
package com.solletia.pokerng;

import com.atlassian.jira.config.properties.JiraSystemProperties;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceCacheFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(ResourceCacheFilter.class);

    /**
     * Read once when the filter is constructed, so turning dev mode on or off takes effect only
     * for a new filter instance.
     */
    private final boolean isDevMode = JiraSystemProperties.getInstance().isDevMode();

    private String contextPath;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        contextPath = filterConfig.getServletContext().getContextPath();
        log.debug("Resource cache filter initialized " + contextPath);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if(!isDevMode) {
            setCacheHeaders(servletResponse);
            log.debug("Headers set for " + servletRequest.getServletContext().getContextPath());
        }
        // Runs in both modes; this filter never stops a request.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private void setCacheHeaders(ServletResponse servletResponse) {
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // max-age is in seconds: 31536000 = 365 × 24 × 3600, one non-leap year.
        response.addHeader("Cache-control", "max-age=31536000, public"); //One year cache...
    }

    @Override
    public void destroy() {
        log.debug("Resource cache filter destroyed " + contextPath);
    }
}
