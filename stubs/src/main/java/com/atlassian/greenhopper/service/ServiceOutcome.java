// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.service;
public interface ServiceOutcome<T> {
    boolean isValid();
    T getValue();
    T get();
}
