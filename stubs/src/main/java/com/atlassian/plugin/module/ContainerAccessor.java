// Stand-in for the Jira host API (see README).
package com.atlassian.plugin.module;
import java.util.Collection;
public interface ContainerAccessor {
    <T> Collection<T> getBeansOfType(Class<T> type);
}
