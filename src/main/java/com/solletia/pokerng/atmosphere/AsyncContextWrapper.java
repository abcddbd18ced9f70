/*
 * Forwards every AsyncContext call, unchanged, to the context passed to the constructor. A
 * subclass can override single methods and let all the others keep delegating. No state is kept
 * apart from the wrapped reference, so listeners, timeouts and dispatch targets all live in the
 * wrapped context.
 */
package com.solletia.pokerng.atmosphere;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AsyncContextWrapper implements AsyncContext {

    /**
     * Set once in the constructor and used by every method; the constructor does not check it for
     * null, so a null context only fails on the first call.
     */
    final AsyncContext wrappedAsyncContext;

    public AsyncContextWrapper(AsyncContext wrappedAsyncContext) {
        this.wrappedAsyncContext = wrappedAsyncContext;
    }

    @Override
    public void complete() {
        wrappedAsyncContext.complete();
    }

    @Override
    public ServletRequest getRequest() {
        return wrappedAsyncContext.getRequest();
    }

    @Override
    public ServletResponse getResponse() {
        return wrappedAsyncContext.getResponse();
    }

    @Override
    public boolean hasOriginalRequestAndResponse() {
        return wrappedAsyncContext.hasOriginalRequestAndResponse();
    }

    @Override
    public void dispatch() {
        wrappedAsyncContext.dispatch();
    }

    @Override
    public void dispatch(String path) {
        wrappedAsyncContext.dispatch(path);
    }

    @Override
    public void dispatch(ServletContext context, String path) {
        wrappedAsyncContext.dispatch(context, path);
    }

    @Override
    public void start(Runnable runnable) {
        wrappedAsyncContext.start(runnable);
    }

    @Override
    public void addListener(AsyncListener listener) {
        wrappedAsyncContext.addListener(listener);
    }

    @Override
    public void addListener(AsyncListener listener, ServletRequest request, ServletResponse response) {
        wrappedAsyncContext.addListener(listener, request, response);
    }

    @Override
    public <T extends AsyncListener> T createListener(Class<T> clazz) throws ServletException {
        return wrappedAsyncContext.createListener(clazz);
    }

    @Override
    public long getTimeout() {
        return wrappedAsyncContext.getTimeout();
    }

    @Override
    public void setTimeout(long timeout) {
        wrappedAsyncContext.setTimeout(timeout);
    }
}
