// Stand-in for the Jira host API (see README).
package com.atlassian.plugin.module;
import com.atlassian.plugin.Plugin;
public interface ContainerManagedPlugin extends Plugin {
    ContainerAccessor getContainerAccessor();
}
