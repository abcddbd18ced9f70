// Stand-in for the Jira host API (see README).
package com.atlassian.templaterenderer;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
public interface TemplateRenderer {
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
