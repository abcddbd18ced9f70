// Stand-in for the Jira host API (see README).
package com.atlassian.jira.security.request;
public enum RequestMethod {
    GET, POST
}
