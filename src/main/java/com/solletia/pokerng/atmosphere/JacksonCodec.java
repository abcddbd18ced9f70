/*
 * Jackson-based Atmosphere encoder and decoder between objects and JSON strings. Serialization
 * errors are rethrown as unchecked RuntimeExceptions.
 */
package com.solletia.pokerng.atmosphere;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.atmosphere.config.managed.Decoder;
import org.atmosphere.config.managed.Encoder;

/**
 * Encode and Decode for JSON using Jackson.
 */
public abstract class JacksonCodec<T> implements Encoder<T, String>, Decoder<String, T> {
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public T decode(String s) {
        try {
            // The target type is the class that encloses the concrete codec subclass
            // (getClass().getDeclaringClass()), so a concrete codec is declared as a nested class
            // of the type it decodes.
            return (T) objectMapper.readValue(s, getClass().getDeclaringClass());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String encode(T t) {
        try {
            return objectMapper.writeValueAsString(t);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
