/*
 * Wraps a response so that its output can be shut off once an async context completes, and on
 * construction turns off gzip compression further down the wrapper chain. The cutOutputStream flag
 * is set by SolletiaRequestWrapper's async completion, and it is read both here and by that
 * wrapper's attribute methods.
 */
package com.solletia.pokerng.atmosphere;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolletiaResponseWrapper extends HttpServletResponseWrapper {
    private final static Logger log = LoggerFactory.getLogger(SolletiaResponseWrapper.class);
    /**
     * Package-private so SolletiaRequestWrapper can set it; it starts false and is never reset in
     * this class.
     */
    final AtomicBoolean cutOutputStream = new AtomicBoolean(false);

    /**
     * Wrapper that cuts output stream on e.g. asynchronous completion to prevent
     * message serializer from writing to ended async context.
     *
     * @param wrappedResponse original response
     */
    public SolletiaResponseWrapper(HttpServletResponse wrappedResponse) {
        super(wrappedResponse);
        turnOffGzipCompression(wrappedResponse);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // After the cut, callers get null instead of a stream.
        return cutOutputStream.get() ? null : super.getOutputStream();
    }

    private void turnOffGzipCompression(HttpServletResponse wrappedResponse) {
        ServletResponse response = wrappedResponse;
        // Walks inward until it finds the gzip selecting wrapper by class name, deactivates only
        // that first match and stops; a reflection failure only logs a warning and construction
        // goes on.
        while (response != null && (response instanceof ServletResponseWrapper)) {
            if (!response.getClass().getName().equals("com.atlassian.gzipfilter.SelectingResponseWrapper")) {
                response = ((ServletResponseWrapper) response).getResponse();
            } else {
                try {
                    final Method method = response.getClass().getDeclaredMethod("deactivateGzip");
                    method.setAccessible(true);
                    method.invoke(response);
                } catch (Exception e) {
                    log.warn("Unable to deactivateGzip, this might " +
                            "lead to desynchronization of web-browsers " +
                            "when being in Agile Poker session", e);
                }
                break;
            }
        }
    }
}
