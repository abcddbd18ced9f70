// Stand-in for the Jira host API (see README).
package com.atlassian.jira.plugin.webfragment.model;
public class JiraHelper {
}
