// Stand-in for the Jira host API (see README).
package com.atlassian.plugin.webresource.condition;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import java.util.Map;
/**
 * Web-resource condition with overloads taking either package's UrlBuilder and QueryParams.
 */
public interface UrlReadingCondition {
    void init(Map<String, String> params) throws PluginParseException;
    void addToUrl(UrlBuilder urlBuilder);
    void addToUrl(com.atlassian.webresource.api.url.UrlBuilder urlBuilder);
    boolean shouldDisplay(QueryParams params);
    boolean shouldDisplay(com.atlassian.webresource.api.QueryParams params);
}
