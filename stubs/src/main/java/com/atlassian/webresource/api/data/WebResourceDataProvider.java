// Stand-in for the Jira host API (see README).
package com.atlassian.webresource.api.data;
import com.atlassian.json.marshal.Jsonable;
public interface WebResourceDataProvider {
    Jsonable get();
}
