/*
 * Base for data providers. The map is built and turned into JSON by Gson only when the framework
 * writes the returned Jsonable, and subclasses supply the map through provideData. Any exception
 * while building or serializing is logged and swallowed, so the writer may receive nothing instead
 * of an error.
 */
package com.solletia.pokerng.data;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SafeDataProvider implements WebResourceDataProvider {

    private static final Logger log = LoggerFactory.getLogger(SafeDataProvider.class);

    /**
     * provideData runs inside write, not in get, so the data reflects the moment of writing.
     */
    @Override
    public Jsonable get() {
        return new Jsonable() {
            @Override
            public void write(Writer writer) throws IOException {
                try {
                    final Gson gson = new Gson();
                    // Passing Map as the type makes Gson write the entries as a JSON object, with
                    // nested maps as nested objects.
                    gson.toJson(provideData(), Map.class, new PrintWriter(writer));
                } catch (Exception e) {
                    log.error("Unable to provide data", e);
                }
            }
        };
    }

    abstract ImmutableMap<String, ? extends Serializable> provideData();
}
