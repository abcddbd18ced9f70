// Stand-in for Jira's template renderers: Velocity templates from the plug-in's classpath, and a plain
// stand-in for the Soy renderer that lists the data handed to it (see README).
package standin;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class Templates implements TemplateRenderer, SoyTemplateRenderer {
    private final VelocityEngine engine;

    Templates() {
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine = new VelocityEngine(properties);
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        // Only the given map reaches the template here, whereas Atlassian's template renderer also
        // adds its default context items, such as i18n, before merging.
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
    }

    /** Soy can't be had here: the stand-in writes the template's name and its data as JSON. */
    @Override
    public String render(String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException {
        try {
            String json = new ObjectMapper().writeValueAsString(data).replace("&", "&amp;").replace("<", "&lt;");
            return "<div data-soy-template=\"" + templateName + "\">" + json + "</div>";
        } catch (JsonProcessingException e) {
            throw new SoyException(e.getMessage());
        }
    }
}
