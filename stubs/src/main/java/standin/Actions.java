// Stand-in for Jira: runs the plug-in's webwork actions at /secure/<alias>.jspa (see README).
package standin;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import java.beans.Introspector;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.w3c.dom.Element;

/** Finds the action by alias, creates it with injection, binds the parameters, runs it and renders the result's view. */
class Actions extends HttpServlet {
    private final transient Host host;

    Actions(Host host) {
        this.host = host;
    }

    private Element action(String alias) {
        for (Element module : host.descriptor.modules("webwork1")) {
            for (Element actions : Descriptor.children(module, "actions")) {
                for (Element action : Descriptor.children(actions, "action")) {
                    if (alias.equals(action.getAttribute("alias"))) {
                        return action;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String path = req.getServletPath();
        Element module = path.startsWith("/secure/") ? action(path.substring(8, path.length() - ".jspa".length())) : null;
        if (module == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        JiraWebActionSupport action = Web.create(host, module.getAttribute("name"));
        SupportedMethods methods = action.getClass().getAnnotation(SupportedMethods.class);
        if (methods != null && Arrays.stream(methods.value()).map(RequestMethod::name).noneMatch(req.getMethod()::equals)) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        try {
            bind(action, req.getParameterMap());
            String result = action.execute();
            if (JiraWebActionSupport.NONE.equals(result)) {
                return;
            }
            String view = viewOf(module, result);
            if (view == null) {
                throw new ServletException("No view for result " + result + " of " + module.getAttribute("alias"));
            }
            Map<String, Object> context = new HashMap<>();
            context.put("action", action);
            context.put("req", req);
            context.put("webResourceManager", host.hostContext.getBean(Pages.class));
            for (Method m : action.getClass().getMethods()) {
                if (m.isAnnotationPresent(ActionViewData.class) && m.getParameterCount() == 0) {
                    context.put(Introspector.decapitalize(m.getName().replaceFirst("^(get|is)", "")), m.invoke(action));
                }
            }
            StringWriter page = new StringWriter();
            host.hostContext.getBean(Templates.class).render(view, context, page);
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().write(host.hostContext.getBean(Pages.class).withResources(req, page.toString()));
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private static String viewOf(Element module, String result) {
        for (Element view : Descriptor.children(module, "view")) {
            if (view.getAttribute("name").equals(result)) {
                return view.getTextContent().trim();
            }
        }
        return null;
    }

    /** Webwork's parameter binding: each parameter through its one-argument setter, converted to the setter's type. */
    private static void bind(Object action, Map<String, String[]> params) throws Exception {
        for (Map.Entry<String, String[]> param : params.entrySet()) {
            if (param.getKey().isEmpty()) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(param.getKey().charAt(0)) + param.getKey().substring(1);
            for (Method m : action.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    Object value = convert(m.getParameterTypes()[0], param.getValue());
                    if (value != null) {
                        m.invoke(action, value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only String, String[], boolean, int and long setters receive values. Other types and numbers
     * that fail to parse are skipped silently, while webwork converts many more property types.
     */
    private static Object convert(Class<?> type, String[] values) {
        String value = values[0];
        if (type == String[].class) {
            return values;
        } else if (type == String.class) {
            return value;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(value);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(value);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
