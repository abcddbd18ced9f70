/*
 * Base for conditions that are evaluated while a web-resource URL is built. If the subclass check
 * passes, the subclass key is written into the query string with the value "true". shouldDisplay
 * later reads that key back from the request parameters. Both the plugin and webresource API
 * variants of each method behave the same way, and subclasses supply only the check and the key.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

public abstract class SimpleUrlReadingCondition  implements UrlReadingCondition {

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    /**
     * When the check is false nothing is added, so the parameter is absent rather than set to
     * "false".
     */
    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        if (isConditionTrue()) {
            urlBuilder.addToQueryString(queryKey(), String.valueOf(true));
        }
    }

    @Override
    public void addToUrl(com.atlassian.webresource.api.url.UrlBuilder urlBuilder) {
        if (isConditionTrue()) {
            urlBuilder.addToQueryString(queryKey(), String.valueOf(true));
        }
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case. A missing key gives null, which
     * becomes false.
     */
    @Override
    public boolean shouldDisplay(QueryParams params) {
        return Boolean.valueOf(params.get(queryKey()));
    }

    @Override
    public boolean shouldDisplay(com.atlassian.webresource.api.QueryParams params) {
        return Boolean.valueOf(params.get(queryKey()));
    }

    protected abstract boolean isConditionTrue();

    protected abstract String queryKey();
}
