// Stand-in for the Jira host API (see README).
package com.atlassian.upm.api.license.entity;
import com.atlassian.upm.api.util.Option;
public interface PluginLicense {
    boolean isValid();
    boolean isEvaluation();
    String getServerId();
    Option<String> getSupportEntitlementNumber();
}
