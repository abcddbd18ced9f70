// Stand-in for the Jira host API (see README).
package com.atlassian.jira.issue;
import com.atlassian.jira.issue.fields.CustomField;
public interface CustomFieldManager {
    CustomField getCustomFieldObject(String id);
    void refreshConfigurationSchemes(Long customFieldId);
}
