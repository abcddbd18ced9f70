// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.service.rapid;
public class RapidViewHistoryServiceImpl {
    public RapidViewHistoryServiceImpl() {
    }
}
