// Stand-in for Jira: runs the plug-in's webwork actions at /secure/<alias>.jspa (see README).
package standin;

import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class Actions extends HttpServlet {
    private final transient Host host;

    Actions(Host host) {
        this.host = host;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
