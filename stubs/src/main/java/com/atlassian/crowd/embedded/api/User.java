// Stand-in for the Jira host API (see README).
package com.atlassian.crowd.embedded.api;
/**
 * Empty here, unlike the Crowd User, which declares getName and getDisplayName.
 */
public interface User {
}
