// Stand-in for Jira: Jira's own data, read from the seed file (stubs/src/main/resources/seed.json, see README).
package standin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Users, permissions and visibility are plain flags and per-user key lists here, whereas Jira
 * grants permissions to groups through permission schemes and hides issues through issue security
 * levels.
 */
public class Seed {
    public List<User> users = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    public List<IssueType> issueTypes = new ArrayList<>();
    public List<Issue> issues = new ArrayList<>();
    public List<Board> boards = new ArrayList<>();
    public List<CustomField> customFields = new ArrayList<>();
    /** The default SMTP server's from address; none means no SMTP server is configured. */
    public String smtpFrom;
    /** Server-to-cloud id mappings by namespace, for the migration assistant. */
    public Map<String, Map<String, String>> cloudMappings = new LinkedHashMap<>();

    public static class User {
        public String key;
        public String name;
        public String password;
        public String displayName;
        public String email;
        /** Jira administrator (global permission 0). */
        public boolean admin;
        /** System administrator (global permission 44). */
        public boolean sysadmin;
    }

    public static class Project {
        public long id;
        public String key;
        public String name;
    }

    public static class IssueType {
        public String id;
        public String name;
    }

    public static class Issue {
        public long id;
        public String key;
        public String summary;
        public long projectId;
        public String typeId;
        /** User keys that may not browse this issue. */
        public List<String> hiddenFrom = new ArrayList<>();
    }

    public static class Board {
        public long id;
        public String name;
        public String type;
        public long filterId;
        public String filterName;
        public long projectId;
        /** Board admins: user keys. */
        public List<String> admins = new ArrayList<>();
        public String estimateFieldId;
        /** User keys that may not see the board's saved filter. */
        public List<String> filterHiddenFrom = new ArrayList<>();
    }

    public static class CustomField {
        public long id;
        public String name;
        public List<Scheme> schemes = new ArrayList<>();
    }

    public static class Scheme {
        public String name;
        public boolean allProjects;
        public List<Long> projectIds = new ArrayList<>();
        public List<String> issueTypeIds = new ArrayList<>();
    }

    static Seed load(String path) throws Exception {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        if (path != null) {
            return mapper.readValue(new File(path), Seed.class);
        }
        try (InputStream in = Host.resource("seed.json")) {
            return mapper.readValue(in, Seed.class);
        }
    }

    User user(String key) {
        return users.stream().filter(u -> u.key.equals(key)).findFirst().orElse(null);
    }
}
