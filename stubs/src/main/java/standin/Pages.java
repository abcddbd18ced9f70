// Stand-in for Jira: the host's own pages and the web resources that pages require (see README).
package standin;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.atlassian.webresource.api.WebResourceManager;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.w3c.dom.Element;

public class Pages implements WebResourceManager {
    private static final String REQUIRED = "standin.requiredResources";
    private final Host host;
    /** The plug-in's conditions, context providers, data providers and tab panels: one object per module and class. */
    private final Map<String, Object> objects = new ConcurrentHashMap<>();

    Pages(Host host) {
        this.host = host;
    }

    interface Page {
        String render(HttpServletRequest req, HttpServletResponse resp) throws Exception;
    }

    /** A host page: the HTML it gives (null: it answered itself), with the required resources in its head. */
    static class PageServlet extends HttpServlet {
        private final transient Pages pages;
        private final transient Page page;

        PageServlet(Pages pages, Page page) {
            this.pages = pages;
            this.page = page;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                String html = page.render(req, resp);
                if (html != null) {
                    resp.setContentType("text/html;charset=utf-8");
                    resp.getWriter().write(pages.withResources(req, "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"></head>\n<body>\n" + html + "</body>\n</html>\n"));
                }
            } catch (IOException | ServletException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    static void install(Host host, Context ctx) {
        Pages pages = host.hostContext.getBean(Pages.class);
        // Only these five host pages exist, and each gives a bare HTML page holding just what the
        // plug-in contributes, unlike Jira's full pages.
        Web.addServlet(ctx, "login", new PageServlet(pages, pages::login), "/login.jsp");
        Web.addServlet(ctx, "projects", new PageServlet(pages, pages::project), "/projects/*");
        Web.addServlet(ctx, "browse", new PageServlet(pages, pages::issue), "/browse/*");
        Web.addServlet(ctx, "board", new PageServlet(pages, pages::board), "/secure/RapidBoard.jspa");
        Web.addServlet(ctx, "download", new PageServlet(pages, pages::download), "/download/*");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void requireResource(String moduleCompleteKey) {
        HttpServletRequest request = Host.request();
        if (request == null) {
            return;
        }
        List<String> keys = (List<String>) request.getAttribute(REQUIRED);
        if (keys == null) {
            keys = new ArrayList<>();
            request.setAttribute(REQUIRED, keys);
        }
        if (!keys.contains(moduleCompleteKey)) {
            keys.add(moduleCompleteKey);
        }
    }

    /** The page with the tags of its required resources (URL with the conditions' query, and the data) before its head ends. */
    @SuppressWarnings("unchecked")
    String withResources(HttpServletRequest req, String html) throws IOException {
        List<String> keys = (List<String>) req.getAttribute(REQUIRED);
        StringBuilder out = new StringBuilder();
        for (String key : keys == null ? new ArrayList<String>() : keys) {
            Element module = webResource(key);
            Map<String, String> query = new LinkedHashMap<>();
            if (module == null || !displayed(module, query, true)) {
                continue;
            }
            String params = query.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).collect(Collectors.joining("&"));
            out.append("<script src=\"").append(esc(req.getContextPath() + "/download/batch/" + key + "/" + key + ".js"
                    + (params.isEmpty() ? "" : "?" + params))).append("\"></script>\n");
            for (Element data : Descriptor.children(module, "data")) {
                StringWriter json = new StringWriter();
                this.<WebResourceDataProvider>object(module, data).get().write(json);
                out.append("<script type=\"application/json\" data-key=\"").append(esc(key + "." + data.getAttribute("key"))).append("\">")
                        .append(json.toString().replace("</", "<\\/")).append("</script>\n");
            }
        }
        int head = html.indexOf("</head>");
        return head < 0 ? out + html : html.substring(0, head) + out + html.substring(head);
    }

    /** The resource's URL-reading conditions: each adds to the query what it decides (when asked), then reads it back. */
    private boolean displayed(Element module, Map<String, String> query, boolean addToUrl) {
        List<Element> conditions = Descriptor.children(module, "condition");
        if (addToUrl) {
            conditions.forEach(c -> this.<UrlReadingCondition>object(module, c).addToUrl((UrlBuilder) query::put));
        }
        return conditions.stream().allMatch(c -> this.<UrlReadingCondition>object(module, c).shouldDisplay((QueryParams) query::get)
                != Boolean.parseBoolean(c.getAttribute("invert")));
    }

    private Element webResource(String completeKey) {
        return host.descriptor.modules("web-resource").stream()
                .filter(m -> completeKey.equals(Descriptor.PLUGIN_KEY + ":" + m.getAttribute("key"))).findFirst().orElse(null);
    }

    /** The plug-in object that the module's element names by its class, created with injection and initialised once. */
    @SuppressWarnings("unchecked")
    private <T> T object(Element module, Element part) {
        return (T) objects.computeIfAbsent(module.getAttribute("key") + "/" + part.getAttribute("class"), k -> {
            Object o = Web.create(host, part.getAttribute("class"));
            Map<String, String> params = Descriptor.params(part);
            if (o instanceof Condition) {
                ((Condition) o).init(params);
            } else if (o instanceof UrlReadingCondition) {
                ((UrlReadingCondition) o).init(params);
            } else if (o instanceof ContextProvider) {
                ((ContextProvider) o).init(params);
            } else if (o instanceof AbstractIssueTabPanel) {
                try {
                    Field descriptor = AbstractIssueTabPanel.class.getDeclaredField("descriptor");
                    descriptor.setAccessible(true);
                    // The tab panel's descriptor field is set by reflection to an empty anonymous
                    // descriptor, so the panel sees none of its module's key, params or texts,
                    // unlike Jira, which calls init with the module's own descriptor.
                    descriptor.set(o, new IssueTabPanelModuleDescriptor() {
                    });
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return o;
        });
    }

    /** Web items and panels: shown when each condition holds (or fails, when inverted). */
    private boolean shown(Element module, Map<String, Object> context) {
        return Descriptor.children(module, "condition").stream()
                .allMatch(c -> this.<Condition>object(module, c).shouldDisplay(context) != Boolean.parseBoolean(c.getAttribute("invert")));
    }

    private List<Element> fragments(String name, String attribute, String value) {
        return host.descriptor.modules(name).stream().filter(m -> value.equals(m.getAttribute(attribute)))
                .sorted(Comparator.comparingInt(m -> m.getAttribute("weight").isEmpty() ? 1000 : Integer.parseInt(m.getAttribute("weight"))))
                .collect(Collectors.toList());
    }

    private Map<String, Object> context() {
        Map<String, Object> context = new HashMap<>();
        ApplicationUser user = Users.current();
        if (user != null) {
            context.put("user", user);
        }
        context.put("helper", new JiraHelper());
        return context;
    }

    private String render(String template, Map<String, Object> context) throws IOException {
        StringWriter out = new StringWriter();
        host.hostContext.getBean(Templates.class).render(template, context, out);
        return out.toString();
    }

    /** Log-in: HTTP Basic. Anonymous callers are asked for credentials; logged-in ones go on to os_destination. */
    private String login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String destination = req.getParameter("os_destination");
        ApplicationUser user = Users.current();
        if (user == null) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
            return "<h1>Log in</h1>\n<p id=\"login\">Log in with your user name and password"
                    + (destination == null ? "" : " to continue to " + esc(destination)) + ".</p>\n";
        }
        if (destination != null && (destination.startsWith(host.baseUrl() + "/") || destination.matches("/[^/].*"))) {
            resp.sendRedirect(destination);
            return null;
        }
        return "<h1>Log in</h1>\n<p id=\"logged-in\">Logged in as " + esc(user.getDisplayName()) + ".</p>\n";
    }

    /** The project page: the project sidebar's items (section jira.project.sidebar.plugins.navigation) whose conditions hold. */
    private String project(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String key = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        Seed.Project project = host.seed.projects.stream().filter(p -> p.key.equals(key)).findFirst().orElse(null);
        if (project == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        Map<String, Object> context = context();
        context.put("project", Issues.project(project));
        context.put("projectKey", key);
        try {
            context.put("selectedBoardId", Long.valueOf(req.getParameter("rapidView")));
        } catch (NumberFormatException e) {
            // no board selected
        }
        StringBuilder html = new StringBuilder("<h1>" + esc(project.name) + " (" + esc(key) + ")</h1>\n<ul id=\"sidebar\">\n");
        for (Element item : fragments("web-item", "section", "jira.project.sidebar.plugins.navigation")) {
            if (shown(item, context)) {
                Element link = Descriptor.child(item, "link");
                String completeKey = Descriptor.PLUGIN_KEY + ":" + item.getAttribute("key");
                html.append("<li").append(completeKey.equals(req.getParameter("selectedItem")) ? " class=\"selected\"" : "").append("><a id=\"")
                        .append(esc(link.getAttribute("linkId"))).append("\" href=\"").append(esc(req.getContextPath() + substitute(link.getTextContent().trim(), context)))
                        .append("\">").append(esc(Descriptor.texts(item, "label").get(0))).append("</a></li>\n");
            }
        }
        return html.append("</ul>\n").toString();
    }

    /** A web item's link: $name and ${name} are the context's values. */
    private static String substitute(String link, Map<String, Object> context) {
        // Links are filled by this pattern, not rendered by Velocity as in Jira: only plain $name
        // and ${name} references are replaced, their values are URL-encoded, and unknown names
        // stay as written.
        Matcher m = Pattern.compile("\\$\\{?(\\w+)}?").matcher(link);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Object value = context.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : encode(value.toString())));
        }
        return m.appendTail(out).toString();
    }

    /** The issue page, with each issue tab panel that says it shows for this issue and user. */
    private String issue(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String key = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        ApplicationUser user = Users.current();
        IssueService.IssueResult result = host.hostContext.getBean(Issues.class).getIssue(user, key);
        if (!result.isValid() || result.getIssue() == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.join(" ", result.getErrorCollection().getErrorMessages()));
            return null;
        }
        Issue issue = result.getIssue();
        StringBuilder html = new StringBuilder("<h1>" + esc(key) + ": " + esc(result.getIssue().getSummary()) + "</h1>\n");
        // Each action's HTML is built here by filling a fresh context through its protected
        // populateVelocityParams and rendering the module's view template, instead of calling the
        // action's own getHtml as Jira does.
        Method populate = AbstractIssueAction.class.getDeclaredMethod("populateVelocityParams", Map.class);
        populate.setAccessible(true);
        for (Element module : host.descriptor.modules("issue-tabpanel")) {
            AbstractIssueTabPanel panel = object(module, module);
            if (panel.showPanel(issue, user)) {
                html.append("<div class=\"issue-tab\" id=\"").append(esc(module.getAttribute("key"))).append("\">\n<h2>")
                        .append(esc(Descriptor.texts(module, "label").get(0))).append("</h2>\n");
                for (IssueAction action : panel.getActions(issue, user)) {
                    Map<String, Object> params = context();
                    populate.invoke(action, params);
                    html.append(render(Descriptor.view(module, "view"), params));
                }
                html.append("</div>\n");
            }
        }
        return html.toString();
    }

    /** The board page (?rapidView=N), with the issue detail web panels for the selected issue (&selectedIssue=KEY). */
    private String board(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RapidView board;
        try {
            board = Boards.view(host.hostContext.getBean(Boards.class).board(Long.valueOf(req.getParameter("rapidView"))));
        } catch (NumberFormatException e) {
            board = null;
        }
        if (board == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        StringBuilder html = new StringBuilder("<h1>" + esc(board.getName()) + " (" + board.getType() + ")</h1>\n");
        String key = req.getParameter("selectedIssue");
        IssueService.IssueResult result = key == null ? null : host.hostContext.getBean(Issues.class).getIssue(Users.current(), key);
        if (result != null && result.isValid() && result.getIssue() != null) {
            html.append("<div id=\"issue-detail\" data-issue-key=\"").append(esc(key)).append("\">\n<h2>").append(esc(key)).append(": ")
                    .append(esc(result.getIssue().getSummary())).append("</h2>\n");
            Map<String, Object> context = context();
            context.put("board", board);
            context.put("issue", result.getIssue());
            for (Element panel : fragments("web-panel", "location", "atl.gh.issue.details.tab")) {
                if (shown(panel, context)) {
                    Map<String, Object> panelContext = new HashMap<>(context);
                    Element provider = Descriptor.child(panel, "context-provider");
                    if (provider != null) {
                        panelContext.putAll(this.<ContextProvider>object(panel, provider).getContextMap(context));
                    }
                    html.append(render(Descriptor.view(panel, "view"), panelContext));
                }
            }
            html.append("</div>\n");
        }
        return html.toString();
    }

    /** The plug-in's static resources: /download/batch/<resource>/<name>.<ext> (its download files of that type, when its
     *  URL-reading conditions still hold for the URL's query) and /download/resources/<resource>/<name>. */
    private String download(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] parts = req.getPathInfo() == null ? new String[0] : req.getPathInfo().split("/", 4);
        Element module = parts.length == 4 ? webResource(parts[2]) : null;
        if (module == null || !parts[1].matches("batch|resources")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        String type = parts[3].substring(parts[3].lastIndexOf('.') + 1);
        boolean batch = parts[1].equals("batch");
        StringBuilder body = new StringBuilder();
        Map<String, String> query = new HashMap<>();
        req.getParameterMap().forEach((k, v) -> query.put(k, v[0]));
        if (!batch || displayed(module, query, false)) {
            for (Element resource : Descriptor.children(module, "resource")) {
                if ("download".equals(resource.getAttribute("type"))
                        && (batch ? resource.getAttribute("name").endsWith("." + type) : resource.getAttribute("name").equals(parts[3]))) {
                    try (InputStream in = Host.resource(resource.getAttribute("location"))) {
                        body.append(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                    }
                }
            }
        }
        if (!batch && body.length() == 0) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        resp.setContentType(type.equals("css") ? "text/css;charset=utf-8" : type.equals("js") ? "application/javascript;charset=utf-8" : "text/plain;charset=utf-8");
        resp.getWriter().write(body.toString());
        return null;
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
