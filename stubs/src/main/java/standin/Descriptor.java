// Stand-in for Jira: reads the plug-in's atlassian-plugin.xml (see README).
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import net.java.ao.RawEntity;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The plug-in's descriptor: its modules as DOM elements, with small readers for their parts. */
class Descriptor {
    static final String PLUGIN_KEY = "com.solletia.jira.plugins.jiraplanningpoker";
    final Element root;

    private Descriptor(Element root) {
        this.root = root;
    }

    static Descriptor load() {
        // The descriptor is read through the class loader that loaded Host, not from a plug-in jar
        // as Jira does, so atlassian-plugin.xml must be on that classpath.
        try (InputStream in = Host.resource("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
            }
            return new Descriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read atlassian-plugin.xml", e);
        }
    }

    List<Element> modules(String name) {
        return children(root, name);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) {
                out.add((Element) node);
            }
        }
        return out;
    }

    static Element child(Element parent, String name) {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    static List<String> texts(Element parent, String name) {
        List<String> out = new ArrayList<>();
        for (Element e : children(parent, name)) {
            out.add(e.getTextContent().trim());
        }
        return out;
    }

    /** The init-param or param children as a map. */
    static Map<String, String> params(Element parent) {
        Map<String, String> out = new HashMap<>();
        for (Element e : children(parent, "init-param")) {
            out.put(child(e, "param-name").getTextContent().trim(), child(e, "param-value").getTextContent().trim());
        }
        for (Element e : children(parent, "param")) {
            out.put(e.getAttribute("name"), e.hasAttribute("value") ? e.getAttribute("value") : e.getTextContent().trim());
        }
        return out;
    }

    /** The location of the velocity resource with that name (for example "view"). */
    static String view(Element module, String name) {
        for (Element e : children(module, "resource")) {
            if (name.equals(e.getAttribute("name"))) {
                return e.getAttribute("location");
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    List<Class<? extends RawEntity<?>>> entities() throws ClassNotFoundException {
        List<Class<? extends RawEntity<?>>> out = new ArrayList<>();
        for (Element ao : modules("ao")) {
            for (String name : texts(ao, "entity")) {
                out.add((Class<? extends RawEntity<?>>) Class.forName(name));
            }
        }
        return out;
    }
}
