// Stand-in for the Jira host API (see README).
package com.atlassian.plugin.servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
public class PluginHttpRequestWrapper extends HttpServletRequestWrapper {
    private boolean asyncSupported;
    public PluginHttpRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
