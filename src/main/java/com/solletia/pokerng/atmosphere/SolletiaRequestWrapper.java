/*
 * Wraps an incoming request so Atmosphere can run asynchronous requests inside a plugin servlet,
 * paired with a SolletiaResponseWrapper whose cutOutputStream flag both wrappers share. The
 * constructor and isAsyncSupported report async support, and the two-argument startAsync also sets
 * the private asyncSupported flag on each PluginHttpRequestWrapper in the chain by reflection
 * before delegating. Each AsyncContext handed out is decorated so that complete() first sets the
 * shared flag and swaps in blank Atmosphere request and response objects; from then on, attribute
 * writes and removals are dropped and only traced. digMaxConnectionsHandler separately unwraps to
 * the Tomcat request facade to reach the connector's protocol handler, and falls back to a no-op
 * handler on any failure.
 */
package com.solletia.pokerng.atmosphere;

import com.atlassian.plugin.servlet.PluginHttpRequestWrapper;
import com.google.common.base.Throwables;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.AsyncContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereRequestImpl;
import org.atmosphere.cpr.AtmosphereResponseImpl;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolletiaRequestWrapper extends HttpServletRequestWrapper {
    private final static Logger log = LoggerFactory.getLogger(SolletiaRequestWrapper.class);
    /**
     * Resolved once when the class loads; it is null when PluginHttpRequestWrapper has no such
     * field, and then forceAsyncSupport does nothing.
     */
    private static final Field ASYNC_SUPPORTED = getAsyncSupportedField();
    private static final int TOMCAT_EXCEPTION_WARNING_FREQUENCY = 10;
    /**
     * Starts one full interval in the past, so the first failure in digMaxConnectionsHandler logs
     * a warning at once; it is static and shared by every instance.
     */
    private static DateTime lastWarningTime = DateTime.now().minusMinutes(TOMCAT_EXCEPTION_WARNING_FREQUENCY);

    private static Field getAsyncSupportedField() {
        Field field = null;
        try {
            field = PluginHttpRequestWrapper.class.getDeclaredField("asyncSupported");
            field.setAccessible(true);
        } catch (NoSuchFieldException ignored) {
        }
        return field;
    }

    /**
     * Kept apart from the super delegate because complete() replaces that delegate through
     * setRequest, while tracing and digMaxConnectionsHandler still need the container's request.
     */
    private final HttpServletRequest wrappedRequest;
    /**
     * Shared with the response side; its cutOutputStream flag decides whether attribute changes
     * reach the delegate.
     */
    private final SolletiaResponseWrapper wrappedResponse;

    public SolletiaRequestWrapper(HttpServletRequest request, SolletiaResponseWrapper response) {
        super(request);
        this.wrappedRequest = request;
        this.wrappedResponse = response;

        // Marks the request as supporting asynchronous processing in Tomcat.
        request.setAttribute("org.apache.catalina.ASYNC_SUPPORTED", true);
    }

    @Override
    public boolean isAsyncSupported() {
        return true;
    }

    @Override
    public AsyncContext startAsync() {
        final AsyncContext toWrap = super.startAsync();
        return solletiaAsyncContext(toWrap);
    }

    @Override
    public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
        // Runs before delegating, so the flags are already set by the time the wrapped requests
        // handle startAsync; the no-argument form above skips this step.
        forceAsyncSupport();
        final AsyncContext toWrap = super.startAsync(request, response);
        return solletiaAsyncContext(toWrap);
    }

    /**
     * Sets the 'asyncSupported' flag on every plugin request wrapper in the chain,
     * so that #startAsync() works even when the servlet is decorated.
     */
    private void forceAsyncSupport() {
        if (ASYNC_SUPPORTED == null) {
            return;
        }

        // Starts at this wrapper and walks inward through getRequest until it reaches a request
        // that is not a ServletRequestWrapper.
        ServletRequest servletRequest = this;
        while (servletRequest instanceof ServletRequestWrapper) {
            if (servletRequest instanceof PluginHttpRequestWrapper) {
                try {
                    // An IllegalAccessException is ignored, and the remaining wrappers are still
                    // visited.
                    ASYNC_SUPPORTED.set(servletRequest, true);
                } catch (IllegalAccessException ignored) {
                }
            }
            servletRequest = ((HttpServletRequestWrapper) servletRequest).getRequest();
        }
    }


    @Override
    public void setAttribute(String name, Object o) {
        // Once complete() has run, the flag is true and the delegate is a blank Atmosphere
        // request, so the change is discarded; with trace on, the log shows the name, the new
        // value, this wrapper's and the container request's current values, and the calling stack.
        if (wrappedResponse.cutOutputStream.get()) {
            if (log.isTraceEnabled()) {
                log.trace(
                        "Atmosphere has set an attribute {} to {} (was {}/{}) on {}\n{}",
                        name, o, getAttribute(name), wrappedRequest.getAttribute(name), wrappedRequest,
                        Throwables.getStackTraceAsString(new Throwable())
                );
            }
        } else {
            super.setAttribute(name, o);
        }
    }

    @Override
    public void removeAttribute(String name) {
        // Same rule as setAttribute: after completion, removals are discarded and only traced.
        if (wrappedResponse.cutOutputStream.get()) {
            if (log.isTraceEnabled()) {
                log.trace(
                        "Atmosphere has removed attribute {} (was {}/{}) on {}\n{}",
                        name, getAttribute(name), wrappedRequest.getAttribute(name), wrappedRequest,
                        Throwables.getStackTraceAsString(new Throwable())
                );
            }
        } else {
            super.removeAttribute(name);
        }
    }

    /**
     * Try to dig into servlet container internals and get maxConnections option.
     * If accessing internal structure fails because of e.g. different version of
     * servlet container return NOOP implementation instead.
     * <p>
     * note: Tomcat-specific. The request wrappers are unwrapped down to
     * org.apache.catalina.connector.RequestFacade, then the connector's
     * protocol handler is reached by reflection.
     *
     * @return NOOP MaxConnectionsHandler or delegator to the Tomcat protocol handler
     */
    public MaxConnectionsHandler digMaxConnectionsHandler() {
        try {
            // Reads private fields by reflection, from the Catalina request to its connector and
            // then to the protocol handler; any failure along the way, including an unexpected
            // wrapper, lands in the catch below.
            final Object catalinaRequest = digRequestWrappers(wrappedRequest);
            final Object connector = FieldUtils.readField(catalinaRequest, "connector", true);
            final Object protocolHandler = FieldUtils.readField(connector, "protocolHandler", true);
            return (MaxConnectionsHandler) Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[]{MaxConnectionsHandler.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Each interface call is forwarded by method name and arguments, and
                            // MethodUtils resolves the method on every call, so a missing method
                            // shows up only when the proxy is used, not inside this try block.
                            return MethodUtils.invokeMethod(protocolHandler, method.getName(), args);
                        }
                    }
            );
        } catch (Exception e) {
            log.debug("Unable to dig into Tomcat intestines, maxConnections cannot be tweaked", e);
            // Every failure is logged at debug, but the warning appears at most once per 10
            // minutes: with the last warning at minute 0, a failure at minute 5 stays at debug,
            // while one at minute 11 warns and resets the time.
            if (lastWarningTime.plusMinutes(TOMCAT_EXCEPTION_WARNING_FREQUENCY).isBefore(DateTime.now())) {
                log.warn("Unable to integrate with Tomcat container. " +
                        "This may result in depleting connections on busy JIRA instance (more than 150 simultaneous http requests). " +
                        "Please contact support@vendor.example if you experience degradation in page loading time" +
                        " when running Agile Poker Enterprise add-on.", e);
                lastWarningTime = DateTime.now();
            }
            return MaxConnectionsHandler.NOOP;
        }
    }

    /**
     * Create wrapper for async context that hides response object on
     * completion to prevent message serializer (JSON/Protobuf)
     * from writing its content to closed async servlet response object.
     *
     * @param toWrap original async context
     * @return decorator with custom behaviours
     */
    private AsyncContextWrapper solletiaAsyncContext(final AsyncContext toWrap) {
        return new AsyncContextWrapper(toWrap) {
            @Override
            public void complete() {
                // Set first, so that any attribute change or getOutputStream call made while
                // completing is already cut off.
                wrappedResponse.cutOutputStream.set(true);

                // The blank request becomes this wrapper's delegate, so later reads no longer
                // reach the container's request; the response side gets a matching blank response
                // built from it.
                AtmosphereRequest noopAtmosphereRequest = AtmosphereRequestImpl.newInstance();
                SolletiaRequestWrapper.this.setRequest(noopAtmosphereRequest);
                wrappedResponse.setResponse(AtmosphereResponseImpl.newInstance(noopAtmosphereRequest));

                // The container's context is completed only after the swap.
                toWrap.complete();
            }
        };
    }

    private Object digRequestWrappers(ServletRequest wrappedRequest) throws IllegalAccessException {
        ServletRequest request = wrappedRequest;
        // Peels off every wrapper layer down to the innermost request.
        while ((request instanceof ServletRequestWrapper)) {
            request = ((ServletRequestWrapper) request).getRequest();
        }
        // Only Tomcat's RequestFacade is accepted; its private field 'request' holds the
        // connector-level request that digMaxConnectionsHandler reads next.
        if (request.getClass().getName().equals("org.apache.catalina.connector.RequestFacade")) {
            try {

                return FieldUtils.readDeclaredField(request, "request", true);
            } catch (IllegalAccessException e) {
                log.debug("Can't dig to 'request' field of {}", request.getClass());
                throw e;
            }
        } else {
            // Any other container ends here, and digMaxConnectionsHandler turns this exception
            // into the no-op handler.
            log.debug("Unexpected request wrapper: {}", request != null ? request.getClass(): "null");
            throw new IllegalStateException("Unexpected request wrapper");
        }
    }

}
