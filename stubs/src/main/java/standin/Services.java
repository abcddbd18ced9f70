// Stand-in for Jira: the host services that the plug-in is given (see README).
package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the property table first, then returns the host service objects.
 */
class Services {
    static List<Object> create(Host host) throws Exception {
        try (Connection c = host.ao.connection()) {
            DbPropertySet.createTable(c);
        }
        return Arrays.asList(host.ao, new Users(host), new Issues(host), new Boards(host), new Platform(host), new Licensing(),
                new Mail(host), new Templates(), new Cluster(host), new Pages(host));
    }

    static PluginSettings pluginSettings(Host host) {
        return host.hostContext.getBean(Platform.class).createGlobalSettings();
    }
}
