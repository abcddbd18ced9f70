// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.model.rapid;
import com.atlassian.jira.issue.fields.Field;
public interface StatisticsField {
    boolean isFieldBased();
    Field getField();
}
