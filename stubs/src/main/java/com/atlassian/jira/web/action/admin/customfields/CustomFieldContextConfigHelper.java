// Stand-in for the Jira host API (see README).
package com.atlassian.jira.web.action.admin.customfields;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
public interface CustomFieldContextConfigHelper {
    boolean doesChangingContextAffectIssues(ApplicationUser user, CustomField field, FieldConfigScheme oldScheme, boolean isNewSchemeGlobal, List<JiraContextNode> newProjectContexts, List<IssueType> newIssueTypes);
}
