// Stand-in for the Jira host API (see README).
package com.atlassian.sal.api.message;
public interface Message {
}
