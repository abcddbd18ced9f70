// Stand-in for the Jira host API (see README).
package com.atlassian.webresource.api.url;
public interface UrlBuilder {
    void addToQueryString(String key, String value);
}
