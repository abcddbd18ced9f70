// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue.fields.config.manager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import java.util.List;
public interface FieldConfigSchemeManager {
    List<FieldConfigScheme> getConfigSchemesForField(CustomField field);
    FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts, CustomField field);
}
