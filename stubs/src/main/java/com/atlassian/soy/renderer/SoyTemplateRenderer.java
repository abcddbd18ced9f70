// Stand-in for the Jira host API (see README).
package com.atlassian.soy.renderer;
import java.util.Map;
public interface SoyTemplateRenderer {
    String render(String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;
}
