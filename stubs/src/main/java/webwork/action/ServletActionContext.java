// Stand-in for the Jira host API (see README).
package webwork.action;
import javax.servlet.http.HttpServletResponse;
import standin.Host;
public final class ServletActionContext {
    private ServletActionContext() {
    }
    /**
     * Only the response is offered here, whereas webwork's class also hands out the request and
     * the servlet context.
     */
    public static HttpServletResponse getResponse() {
        return Host.response();
    }
}
