// Stand-in for Jira: projects, issues, issue types, the estimation custom field and its schemes, from the seed file (see README).
package standin;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.compatibility.bridge.issue.IssueServiceBridge;
import com.atlassian.jira.compatibility.factory.issue.IssueServiceBridgeFactory;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.action.admin.customfields.CustomFieldContextConfigHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class Issues implements IssueManager, IssueIndexManager, IssueServiceBridgeFactory, IssueServiceBridge, ConstantsManager,
        ProjectManager, CustomFieldManager, FieldConfigSchemeManager, ManagedConfigurationItemService, ReindexMessageManager,
        CustomFieldContextConfigHelper, UserProjectHistoryManager {
    private final Host host;
    /** Keys of the issues re-indexed, in order. */
    public final List<String> reindexed = new CopyOnWriteArrayList<>();
    /** Re-index messages pushed to the administrators. */
    public final List<String> reindexMessages = new CopyOnWriteArrayList<>();

    Issues(Host host) {
        this.host = host;
    }

    static class SeedIssue implements MutableIssue {
        final Seed.Issue seed;

        SeedIssue(Seed.Issue seed) {
            this.seed = seed;
        }

        @Override
        public Long getId() {
            return seed.id;
        }

        @Override
        public String getKey() {
            return seed.key;
        }

        @Override
        public String getSummary() {
            return seed.summary;
        }
    }

    static Project project(Seed.Project p) {
        return p == null ? null : new Project() {
            @Override
            public Long getId() {
                return p.id;
            }

            @Override
            public String getKey() {
                return p.key;
            }

            @Override
            public String getName() {
                return p.name;
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof Project && getId().equals(((Project) o).getId());
            }

            @Override
            public int hashCode() {
                return getId().hashCode();
            }
        };
    }

    Project project(long id) {
        return project(host.seed.projects.stream().filter(p -> p.id == id).findFirst().orElse(null));
    }

    @Override
    public MutableIssue getIssueObject(Long id) {
        return host.seed.issues.stream().filter(i -> id != null && i.id == id).findFirst().map(SeedIssue::new).orElse(null);
    }

    @Override
    public MutableIssue getIssueObject(String key) {
        return host.seed.issues.stream().filter(i -> i.key.equals(key)).findFirst().map(SeedIssue::new).orElse(null);
    }

    @Override
    public void reIndex(Issue issue, boolean b1, boolean b2) {
        // Only the key is recorded and no search index is touched, unlike Jira, which re-indexes
        // the issue so that searches see its changes.
        reindexed.add(issue.getKey());
    }

    @Override
    public Object getObject() {
        return this;
    }

    /** The issue, when the user may browse it; otherwise the error Jira gives. */
    @Override
    public IssueService.IssueResult getIssue(ApplicationUser user, String issueKey) {
        Seed.Issue seed = host.seed.issues.stream().filter(i -> i.key.equals(issueKey)).findFirst().orElse(null);
        boolean visible = seed != null && (user == null || !seed.hiddenFrom.contains(user.getKey()));
        ErrorCollection errors = new ErrorCollection() {
            @Override
            public Collection<String> getErrorMessages() {
                return visible ? Collections.emptyList() : Collections.singletonList("You do not have the permission to see the specified issue.");
            }

            @Override
            public Map<String, String> getErrors() {
                return Collections.emptyMap();
            }
        };
        return new IssueService.IssueResult(visible ? new SeedIssue(seed) : null, errors);
    }

    @Override
    public IssueType getIssueType(String id) {
        return host.seed.issueTypes.stream().anyMatch(t -> t.id.equals(id)) ? new SeedType(id) : null;
    }

    /** An issue type equals another of the same id, as Jira's do. */
    static class SeedType implements IssueType {
        final String id;

        SeedType(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IssueType && id.equals(((IssueType) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /** The estimation field: "customfield_N" for a seeded custom field N. */
    @Override
    public CustomField getCustomFieldObject(String id) {
        Seed.CustomField field = host.seed.customFields.stream().filter(f -> ("customfield_" + f.id).equals(id)).findFirst().orElse(null);
        return field == null ? null : new SeedField(field);
    }

    static class SeedField implements CustomField {
        final Seed.CustomField seed;

        SeedField(Seed.CustomField seed) {
            this.seed = seed;
        }

        @Override
        public String getId() {
            return "customfield_" + seed.id;
        }

        @Override
        public Long getIdAsLong() {
            return seed.id;
        }
    }

    /**
     * Empty body: schemes are rebuilt from the seed on every call, so nothing is cached, whereas
     * Jira reloads the field's cached schemes here.
     */
    @Override
    public void refreshConfigurationSchemes(Long customFieldId) {
    }

    /**
     * Every scheme shares this one config, where Jira gives each scheme its own config with its
     * own id.
     */
    private static final FieldConfig CONFIG = new FieldConfig() {
    };

    class SeedScheme implements FieldConfigScheme {
        final Seed.Scheme seed;

        SeedScheme(Seed.Scheme seed) {
            this.seed = seed;
        }

        @Override
        public String getName() {
            return seed.name;
        }

        @Override
        public boolean isAllProjects() {
            return seed.allProjects;
        }

        @Override
        public List<Project> getAssociatedProjectObjects() {
            return seed.projectIds.stream().map(Issues.this::project).collect(Collectors.toList());
        }

        @Override
        public Collection<IssueType> getAssociatedIssueTypes() {
            return seed.issueTypeIds.stream().map(Issues.this::getIssueType).collect(Collectors.toList());
        }

        @Override
        public FieldConfig getOneAndOnlyConfig() {
            return CONFIG;
        }
    }

    @Override
    public List<FieldConfigScheme> getConfigSchemesForField(CustomField field) {
        return ((SeedField) field).seed.schemes.stream().map(SeedScheme::new).collect(Collectors.toList());
    }

    /** Stores the scheme's projects (from the contexts) and issue types under its name. */
    @Override
    public FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts, CustomField field) {
        Seed.CustomField seedField = ((SeedField) field).seed;
        // Schemes are matched by name, where Jira updates the scheme with the given id; a scheme
        // whose name is not seeded is not stored, and the argument comes back unchanged.
        Seed.Scheme stored = seedField.schemes.stream().filter(s -> s.name.equals(scheme.getName())).findFirst().orElse(null);
        if (stored != null) {
            List<Long> projectIds = new ArrayList<>();
            for (JiraContextNode node : contexts) {
                projectIds.add(((ProjectContext) node).getProjectId());
            }
            stored.allProjects = projectIds.contains(null);
            stored.projectIds = projectIds.stream().filter(id -> id != null).collect(Collectors.toList());
            // A null issue type stands for all issue types.
            stored.issueTypeIds = scheme.getAssociatedIssueTypes().stream().map(t -> t == null ? null : t.getId()).collect(Collectors.toList());
        }
        return scheme;
    }

    @Override
    public ManagedConfigurationItem getManagedCustomField(CustomField customField) {
        return new ManagedConfigurationItem() {
        };
    }

    /** Only Jira administrators may change a custom field's configuration. */
    @Override
    public boolean doesUserHavePermission(ApplicationUser user, ManagedConfigurationItem item) {
        return Users.isAdmin(user);
    }

    @Override
    public void pushMessage(ApplicationUser user, String i18nTask) {
        // The user is ignored; only the task key is recorded.
        reindexMessages.add(i18nTask);
    }

    /** Issues are affected when a project in the new context has issues of a type in it (a null type: all types). */
    @Override
    public boolean doesChangingContextAffectIssues(ApplicationUser user, CustomField field, FieldConfigScheme oldScheme,
                                                   boolean isNewSchemeGlobal, List<JiraContextNode> newProjectContexts, List<IssueType> newIssueTypes) {
        List<String> types = newIssueTypes.stream().map(t -> t == null ? null : t.getId()).collect(Collectors.toList());
        // Seeded issues are scanned directly rather than searched, and the user, field and old
        // scheme are ignored.
        return host.seed.issues.stream().anyMatch(i -> (types.contains(null) || types.contains(i.typeId)) && (isNewSchemeGlobal
                || newProjectContexts.stream().anyMatch(n -> Long.valueOf(i.projectId).equals(((ProjectContext) n).getProjectId()))));
    }

    /** The user's current project: the project of the user's most recent board (see Boards.history); null without one. */
    @Override
    public Project getCurrentProject(int permission, ApplicationUser user) {
        // The permission argument is ignored, and the project comes from the first administered
        // board rather than from Jira's stored project history.
        return user == null ? null : host.seed.boards.stream()
                .filter(b -> b.admins.contains(user.getKey())).findFirst().map(b -> project(b.projectId)).orElse(null);
    }
}
