// Stand-in for Jira: serves the plug-in's web modules in embedded Tomcat (see README).
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

/** Tomcat wiring: Basic authentication, the plug-in's filters, servlets, REST resources and actions. */
class Web {
    private static final String SERVLET_PREFIX = "/plugins/servlet";

    static void install(Host host, Tomcat tomcat, File base) throws Exception {
        Context ctx = tomcat.addContext("", base.getAbsolutePath());
        addFilter(ctx, "auth", new AuthFilter(host));
        addFilter(ctx, "plugin-filters", new PluginFilters(host, ctx.getServletContext()));

        // Only the first rest module is served here, and only at its stated version, whereas Jira
        // serves every rest module of a plug-in and also answers at latest in place of the
        // version.
        Element rest = host.descriptor.modules("rest").get(0);
        String restPath = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
        addServlet(ctx, "rest", new ServletContainer(restConfig(host, rest)), restPath + "/*");
        addServlet(ctx, "plugin-servlets", new PluginServlets(host), SERVLET_PREFIX + "/*");
        addServlet(ctx, "actions", new Actions(host), "*.jspa");
        addServlet(ctx, "migration", new Migration(host), "/standin/migration");
        Pages.install(host, ctx);
    }

    static void addFilter(Context ctx, String name, Filter filter) {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        def.setFilter(filter);
        def.setAsyncSupported("true");
        ctx.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(name);
        map.addURLPattern("/*");
        ctx.addFilterMap(map);
    }

    static void addServlet(Context ctx, String name, Servlet servlet, String pattern) {
        Wrapper wrapper = Tomcat.addServlet(ctx, name, servlet);
        wrapper.setAsyncSupported(true);
        wrapper.setLoadOnStartup(1);
        ctx.addServletMappingDecoded(pattern, name);
    }

    static <T> T create(Host host, String className) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(className);
            return host.pluginContext.getAutowireCapableBeanFactory().createBean(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ResourceConfig restConfig(Host host, Element rest) {
        ResourceConfig config = new ResourceConfig();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (String pkg : Descriptor.texts(rest, "package")) {
            scanner.findCandidateComponents(pkg).forEach(bd -> config.register((Object) create(host, bd.getBeanClassName())));
        }
        ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule());
        config.register(JacksonFeature.class);
        // An anonymous class, not a lambda: Jersey needs the ObjectMapper type argument to pick this resolver.
        config.register(new ContextResolver<ObjectMapper>() {
            @Override
            public ObjectMapper getContext(Class<?> type) {
                return mapper;
            }
        });
        // Jira's REST answers 401 to anonymous callers of resources that are not marked anonymous-allowed.
        config.register((ContainerRequestFilter) request -> {
            // No resource is exempt here: the anonymous-allowed mark is never looked at, so every
            // anonymous call gets 401.
            if (Users.current() == null) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            }
        }, ContainerRequestFilter.class);
        // A resource that names no type answers JSON (Jersey 2 alone picks some writer's type, often one that can't write it).
        config.register((ContainerResponseFilter) (request, response) -> {
            ResourceMethod method = ((ContainerRequest) request).getUriInfo().getMatchedResourceMethod();
            if (response.hasEntity() && method != null && method.getProducedTypes().stream().allMatch(MediaType::isWildcardType)) {
                response.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
            }
        }, ContainerResponseFilter.class);
        return config;
    }

    /** Takes the user from HTTP Basic authentication and keeps the request and response for the host's services. */
    static class AuthFilter implements Filter {
        private final Host host;

        AuthFilter(Host host) {
            this.host = host;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse resp = (HttpServletResponse) response;
            // This filter takes the user only from HTTP Basic, whereas Jira also accepts a login
            // session; a request without the header runs as anonymous and is not refused.
            String header = req.getHeader("Authorization");
            Seed.User user = null;
            if (header != null && header.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                // The username must match exactly here, whereas Jira ignores its case.
                user = host.seed.users.stream().filter(u -> u.name.equals(pair[0]) && pair.length == 2 && pair[1].equals(u.password))
                        .findFirst().orElse(null);
                if (user == null) {
                    resp.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            Host.THREAD_HOST.set(host);
            Users.CURRENT.set(user == null ? null : Users.of(user));
            Host.REQUEST.set(req);
            Host.RESPONSE.set(resp);
            try {
                chain.doFilter(request, response);
            } finally {
                Users.CURRENT.remove();
                Host.THREAD_HOST.remove();
                Host.REQUEST.remove();
                Host.RESPONSE.remove();
            }
        }
    }

    /** Jira's url-pattern: "*" matches any run of characters. */
    static boolean matches(List<String> patterns, String path) {
        for (String pattern : patterns) {
            String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q");
            if (path.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    static class Config implements FilterConfig, ServletConfig {
        private final String name;
        private final ServletContext context;
        private final Map<String, String> params;

        Config(String name, ServletContext context, Map<String, String> params) {
            this.name = name;
            this.context = context;
            this.params = params;
        }

        @Override
        public String getFilterName() {
            return name;
        }

        @Override
        public String getServletName() {
            return name;
        }

        @Override
        public ServletContext getServletContext() {
            return context;
        }

        @Override
        public String getInitParameter(String key) {
            return params.get(key);
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            return Collections.enumeration(params.keySet());
        }
    }

    /** The descriptor's servlet-filter modules, ordered by weight, on their url-patterns. */
    static class PluginFilters implements Filter {
        private final List<Filter> filters = new ArrayList<>();
        private final List<List<String>> patterns = new ArrayList<>();

        PluginFilters(Host host, ServletContext context) throws ServletException {
            List<Element> modules = new ArrayList<>(host.descriptor.modules("servlet-filter"));
            // Modules are ordered by weight alone, and a missing weight counts as 100; Jira also
            // places each filter by its location attribute, which is ignored here, so all plug-in
            // filters run after authentication.
            modules.sort(Comparator.comparingInt(m -> m.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(m.getAttribute("weight"))));
            for (Element module : modules) {
                Filter filter = create(host, module.getAttribute("class"));
                filter.init(new Config(module.getAttribute("key"), context, Descriptor.params(module)));
                filters.add(filter);
                patterns.add(Descriptor.texts(module, "url-pattern"));
            }
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            String path = req.getRequestURI().substring(req.getContextPath().length());
            List<Filter> matching = new ArrayList<>();
            for (int i = 0; i < filters.size(); i++) {
                if (matches(patterns.get(i), path)) {
                    matching.add(filters.get(i));
                }
            }
            FilterChain plugins = new FilterChain() {
                int next;

                @Override
                public void doFilter(ServletRequest rq, ServletResponse rs) throws IOException, ServletException {
                    if (next < matching.size()) {
                        matching.get(next++).doFilter(rq, rs, this);
                    } else {
                        chain.doFilter(rq, rs);
                    }
                }
            };
            try {
                plugins.doFilter(request, response);
            } catch (WebApplicationException e) { // a plug-in filter refuses with its status (the push channel: 402)
                ((HttpServletResponse) response).sendError(e.getResponse().getStatus());
            }
        }
    }

    /** The descriptor's servlet modules at /plugins/servlet/url-pattern. */
    static class PluginServlets extends HttpServlet {
        private final transient Host host;
        private final List<Servlet> servlets = new ArrayList<>();
        private final List<List<String>> patterns = new ArrayList<>();

        PluginServlets(Host host) {
            this.host = host;
        }

        @Override
        public void init() throws ServletException {
            for (Element module : host.descriptor.modules("servlet")) {
                Servlet servlet = create(host, module.getAttribute("class"));
                servlet.init(new Config(module.getAttribute("key"), getServletContext(), Descriptor.params(module)));
                servlets.add(servlet);
                patterns.add(Descriptor.texts(module, "url-pattern"));
            }
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            for (int i = 0; i < servlets.size(); i++) {
                if (matches(patterns.get(i), path)) {
                    servlets.get(i).service(req, resp);
                    return;
                }
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
