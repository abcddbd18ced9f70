// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.service.rapid.view;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
public interface RapidViewService {
    ServiceOutcome<RapidView> getRapidView(ApplicationUser user, Long id);
    ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user);
}
