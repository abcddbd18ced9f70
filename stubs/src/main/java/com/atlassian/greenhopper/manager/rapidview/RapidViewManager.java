// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.manager.rapidview;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
public interface RapidViewManager {
    ServiceOutcome<RapidView> get(Long id);
}
