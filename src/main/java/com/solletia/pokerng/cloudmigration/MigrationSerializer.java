/*
 * Writes a MigrationDto as JSON to a given stream with a Jackson ObjectMapper configured to read
 * fields directly.
 */
package com.solletia.pokerng.cloudmigration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solletia.pokerng.cloudmigration.dto.MigrationDto;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationSerializer {
    private static final Logger log = LoggerFactory.getLogger(MigrationSerializer.class);
    private final ObjectMapper objectMapper;

    public MigrationSerializer() {
        this.objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        // Disabling every accessor and then enabling fields of any visibility means getters are
        // ignored and private fields are written under their field names.
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    public void serialize(MigrationDto migrationDto, OutputStream outputStream) throws IOException {
        objectMapper.writeValue(outputStream, migrationDto);
        if (log.isDebugEnabled()) {
            // Serializes the DTO a second time, to a string, only when debug logging is on, so the
            // cost falls only on debug runs.
            log.debug("app data is: {}", objectMapper.writeValueAsString(migrationDto));
        }
    }
}
