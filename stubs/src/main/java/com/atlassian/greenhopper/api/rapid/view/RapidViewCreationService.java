// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.api.rapid.view;
public interface RapidViewCreationService {
}
