// Stand-in for the Jira host API (see README).
package com.atlassian.jira.util;
import java.util.Collection;
import java.util.Map;
public interface ErrorCollection {
    Collection<String> getErrorMessages();
    Map<String, String> getErrors();
}
