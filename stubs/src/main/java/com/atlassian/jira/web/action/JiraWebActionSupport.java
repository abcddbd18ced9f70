// Stand-in for the Jira host API (see README).
package com.atlassian.jira.web.action;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import standin.Host;
public class JiraWebActionSupport {
    public static final String SUCCESS = "success";
    public static final String NONE = "none";
    public static final String INPUT = "input";
    public static final String ERROR = "error";
    private static final String XSRF_TOKEN_ATTRIBUTE = "atl.xsrf.token";
    public JiraWebActionSupport() {
    }
    protected String doExecute() throws Exception {
        return SUCCESS;
    }
    /**
     * Calls doExecute at once; Jira's action support first validates and can return INPUT instead
     * of running it.
     */
    public String execute() throws Exception {
        return doExecute();
    }
    public HttpServletRequest getHttpRequest() {
        return Host.request();
    }
    public String getXsrfToken() {
        HttpServletRequest request = getHttpRequest();
        if (request == null) {
            return null;
        }
        HttpSession session = request.getSession(true);
        synchronized (session) {
            Object token = session.getAttribute(XSRF_TOKEN_ATTRIBUTE);
            if (!(token instanceof String)) {
                token = UUID.randomUUID().toString();
                session.setAttribute(XSRF_TOKEN_ATTRIBUTE, token);
            }
            return (String) token;
        }
    }
}
