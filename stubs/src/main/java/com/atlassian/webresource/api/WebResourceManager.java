// Stand-in for the Jira host API (see README).
package com.atlassian.webresource.api;
public interface WebResourceManager {
    void requireResource(String moduleCompleteKey);
}
