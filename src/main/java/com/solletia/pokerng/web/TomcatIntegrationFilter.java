package com.solletia.pokerng.web;

import com.solletia.pokerng.atmosphere.MaxConnectionsHandler;
import com.solletia.pokerng.atmosphere.SolletiaRequestWrapper;
import com.solletia.pokerng.atmosphere.SolletiaResponseWrapper;
import com.solletia.pokerng.service.TomcatIntegrationInfoService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks whether the Tomcat max connections handler can be reached through the wrapped
 * request and records the result in {@link TomcatIntegrationInfoService}, then passes
 * the original request and response on down the chain.
 */
public class TomcatIntegrationFilter implements Filter {
    private final TomcatIntegrationInfoService tomcatIntegrationInfoService;

    public TomcatIntegrationFilter(TomcatIntegrationInfoService tomcatIntegrationInfoService) {
        this.tomcatIntegrationInfoService = tomcatIntegrationInfoService;
    }

    @Override
    public void init(FilterConfig filterConfig)
            throws ServletException {
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // prepare wrapped versions of request and response
        final SolletiaResponseWrapper cutOutputStreamSupportedResponse = new SolletiaResponseWrapper((HttpServletResponse) response);
        final SolletiaRequestWrapper asyncSupportedRequest = new SolletiaRequestWrapper((HttpServletRequest) request, cutOutputStreamSupportedResponse);

        // The handler is compared by identity with the NOOP sentinel. Getting NOOP back means the
        // handler could not be reached.
        MaxConnectionsHandler maxConnectionsHandler = asyncSupportedRequest.digMaxConnectionsHandler();
        // postpone resolution until the first actual request
        tomcatIntegrationInfoService.setFailed(maxConnectionsHandler == MaxConnectionsHandler.NOOP);
        tomcatIntegrationInfoService.setChecked(true);

        // The wrappers are used only for the probe. The chain receives the original request and
        // response, so code further down never sees the wrappers.
        chain.doFilter(request, response);
    }
}
