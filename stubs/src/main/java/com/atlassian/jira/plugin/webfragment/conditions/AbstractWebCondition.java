// Stand-in for the Jira host API (see README).
package com.atlassian.jira.plugin.webfragment.conditions;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import java.util.Map;
import standin.Host;
public abstract class AbstractWebCondition implements Condition {
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }
    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        Object user = context == null ? null : context.get("user");
        if (!(user instanceof ApplicationUser)) {
            JiraAuthenticationContext authentication = Host.component(JiraAuthenticationContext.class);
            user = authentication == null ? null : authentication.getLoggedInUser();
        }
        Object helper = context == null ? null : context.get("helper");
        return shouldDisplay((ApplicationUser) user, helper instanceof JiraHelper ? (JiraHelper) helper : new JiraHelper());
    }
    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
