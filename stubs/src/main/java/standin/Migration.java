// Stand-in for Jira's cloud migration assistant: POST /standin/migration (Jira admins) runs each
// DiscoverableListener with a gateway over the seed file's server-to-cloud mappings; app data goes to a file (see README).
package standin;

import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class Migration extends HttpServlet implements AppCloudMigrationGateway {
    private final transient Host host;

    Migration(Host host) {
        this.host = host;
    }

    Path folder() {
        return Paths.get(host.setting("migrationOutbox", "target/migration"));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!Users.isAdmin(Users.current())) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        List<String> transfers = new ArrayList<>();
        for (DiscoverableListener listener : host.pluginContext.getBeansOfType(DiscoverableListener.class).values()) {
            String transferId = UUID.randomUUID().toString();
            // Every listener gets its own transfer ID and a details record with a fixed scope,
            // client name and cloud URL, not those of a real migration.
            listener.onStartAppMigration(this, transferId, new MigrationDetailsV1("Migration of " + host.baseUrl(), UUID.randomUUID().toString(),
                    "scope-1", System.currentTimeMillis(), "jira-cloud-client", null, "https://cloud.example"));
            transfers.add("\"" + folder().resolve(transferId + ".json").toAbsolutePath() + "\"");
        }
        resp.setContentType("application/json");
        resp.getWriter().write("{\"appData\":" + transfers + "}");
    }

    @Override
    public OutputStream createAppData(String transferId) {
        try {
            Files.createDirectories(folder());
            // App data goes to <transferId>.json in the folder, replacing any file of that name,
            // instead of being uploaded to the cloud.
            return Files.newOutputStream(folder().resolve(transferId + ".json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Map<String, String> mappings(String namespace) {
        return host.seed.cloudMappings.getOrDefault(namespace, Collections.emptyMap());
    }

    @Override
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        Map<String, String> out = new HashMap<>();
        mappings(namespace).forEach((server, cloud) -> {
            if (ids.contains(server)) {
                out.put(server, cloud);
            }
        });
        return out;
    }

    @Override
    public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(mappings(namespace).entrySet());
        return new PaginatedMapping() {
            private int start = -pageSize;

            @Override
            public boolean next() {
                start += pageSize;
                return start < entries.size();
            }

            @Override
            public Map<String, String> getMapping() {
                Map<String, String> page = new HashMap<>();
                entries.subList(start, Math.min(start + pageSize, entries.size())).forEach(e -> page.put(e.getKey(), e.getValue()));
                return page;
            }
        };
    }
}
