// Stand-in for the Jira host API (see README).
package com.atlassian.jira.ofbiz;
import org.ofbiz.core.entity.DelegatorInterface;
public interface OfBizDelegator {
    DelegatorInterface getDelegatorInterface();
}
