// Stand-in for the Jira host API (see README).
package com.atlassian.sal.api.auth;
import java.net.URI;
public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
