// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.service.rapid.view;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.jira.user.ApplicationUser;
public interface RapidViewPermissionService {
    boolean canEdit(ApplicationUser user, RapidView rapidView);
}
