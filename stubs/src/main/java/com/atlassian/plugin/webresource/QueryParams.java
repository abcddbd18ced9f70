// Stand-in for the Jira host API (see README).
package com.atlassian.plugin.webresource;
public interface QueryParams {
    String get(String key);
}
