// Stand-in for the Jira host API (see README).
package com.atlassian.sal.api.lifecycle;
public interface LifecycleAware {
    void onStart();
}
