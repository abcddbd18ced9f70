/*
 * Implements Atmosphere's annotation processor so that it registers nothing: configure and destroy
 * do nothing, and every scan variant ignores its argument and hands back the same instance.
 */
package com.solletia.pokerng.atmosphere;

import java.io.File;
import java.io.IOException;

import org.atmosphere.cpr.AnnotationProcessor;
import org.atmosphere.cpr.AtmosphereConfig;

/**
 * Scans nothing: AtmosphereSupport registers the router by hand.
 */
public class NoopAnnotationProcessor implements AnnotationProcessor {
    @Override
    public void configure(AtmosphereConfig config) {
    }

    @Override
    public AnnotationProcessor scan(File rootDir) throws IOException {
        // Returning this rather than a new processor lets a caller chain several scans on one
        // object, each of them doing nothing.
        return this;
    }

    @Override
    public AnnotationProcessor scan(String packageName) throws IOException {
        return this;
    }

    @Override
    public AnnotationProcessor scanAll() throws IOException {
        return this;
    }

    @Override
    public void destroy() {
    }
}
