// Stand-in for the Jira host API (see README).
package com.atlassian.migration.app;
import java.util.Map;
public interface PaginatedMapping {
    boolean next();
    Map<String, String> getMapping();
}
