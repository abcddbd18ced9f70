// Stand-in for the Jira host API (see README).
package org.ofbiz.core.entity;
public interface DelegatorInterface {
    String getEntityHelperName(String entityName);
}
