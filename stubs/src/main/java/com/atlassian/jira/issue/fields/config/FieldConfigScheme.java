// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.fields.config;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import standin.Host;
public interface FieldConfigScheme {
    String getName();
    boolean isAllProjects();
    List<Project> getAssociatedProjectObjects();
    Collection<IssueType> getAssociatedIssueTypes();
    FieldConfig getOneAndOnlyConfig();
    class Builder {
        private final FieldConfigScheme scheme;
        private Map<String, FieldConfig> configs;
        public Builder(FieldConfigScheme scheme) {
            this.scheme = scheme;
        }
        public Builder setConfigs(Map<String, FieldConfig> configs) {
            this.configs = configs;
            return this;
        }
        public FieldConfigScheme toFieldConfigScheme() {
            return new Built(scheme, configs);
        }
        private static final class Built implements FieldConfigScheme {
            private final String name;
            private final boolean allProjects;
            private final List<Project> projects;
            private final Collection<IssueType> issueTypes;
            private final Map<String, FieldConfig> configs;
            private final FieldConfig fallbackConfig;
            Built(FieldConfigScheme scheme, Map<String, FieldConfig> configs) {
                this.name = scheme == null ? null : scheme.getName();
                this.allProjects = scheme != null && scheme.isAllProjects();
                this.projects = scheme == null || scheme.getAssociatedProjectObjects() == null ? Collections.<Project>emptyList() : Collections.unmodifiableList(new ArrayList<Project>(scheme.getAssociatedProjectObjects()));
                Collection<IssueType> original = scheme == null || scheme.getAssociatedIssueTypes() == null ? Collections.<IssueType>emptyList() : scheme.getAssociatedIssueTypes();
                this.issueTypes = Collections.unmodifiableList(configs == null ? new ArrayList<IssueType>(original) : issueTypesOf(configs.keySet(), original));
                this.configs = configs == null ? null : Collections.unmodifiableMap(new LinkedHashMap<String, FieldConfig>(configs));
                this.fallbackConfig = configs == null && scheme != null ? scheme.getOneAndOnlyConfig() : null;
            }
            private static List<IssueType> issueTypesOf(Collection<String> ids, Collection<IssueType> known) {
                List<IssueType> result = new ArrayList<IssueType>();
                for (String id : ids) {
                    IssueType found = null;
                    for (IssueType type : known) {
                        if (type != null && id != null && id.equals(type.getId())) {
                            found = type;
                        }
                    }
                    if (found == null && id != null) {
                        ConstantsManager constants = Host.component(ConstantsManager.class);
                        found = constants == null ? null : constants.getIssueType(id);
                        if (found == null) {
                            continue;
                        }
                    }
                    result.add(found);
                }
                return result;
            }
            @Override
            public String getName() {
                return name;
            }
            @Override
            public boolean isAllProjects() {
                return allProjects;
            }
            @Override
            public List<Project> getAssociatedProjectObjects() {
                return projects;
            }
            @Override
            public Collection<IssueType> getAssociatedIssueTypes() {
                return issueTypes;
            }
            @Override
            public FieldConfig getOneAndOnlyConfig() {
                if (configs == null) {
                    return fallbackConfig;
                }
                Set<FieldConfig> distinct = new HashSet<FieldConfig>(configs.values());
                return distinct.size() == 1 ? distinct.iterator().next() : null;
            }
        }
    }
}
