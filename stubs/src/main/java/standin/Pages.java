// Stand-in for Jira: the host's own pages and the web resources that pages require (see README).
package standin;

import com.atlassian.webresource.api.WebResourceManager;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.apache.catalina.Context;

public class Pages implements WebResourceManager {
    private static final String REQUIRED = "standin.requiredResources";
    private final Host host;

    Pages(Host host) {
        this.host = host;
    }

    static void install(Host host, Context ctx) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void requireResource(String moduleCompleteKey) {
        HttpServletRequest request = Host.request();
        if (request == null) {
            return;
        }
        List<String> keys = (List<String>) request.getAttribute(REQUIRED);
        if (keys == null) {
            keys = new ArrayList<>();
            request.setAttribute(REQUIRED, keys);
        }
        if (!keys.contains(moduleCompleteKey)) {
            keys.add(moduleCompleteKey);
        }
    }
}
