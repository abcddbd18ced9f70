// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.service.rapid;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
public interface SavedFilterService {
    ServiceOutcome<SearchRequest> getSavedFilter(ApplicationUser user, Long filterId);
}
