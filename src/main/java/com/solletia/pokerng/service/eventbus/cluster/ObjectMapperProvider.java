/*
 * Holds a single default Jackson ObjectMapper, so senders and receivers share one JSON
 * configuration.
 */
package com.solletia.pokerng.service.eventbus.cluster;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

import org.springframework.stereotype.Component;

@Component
@Data
public class ObjectMapperProvider {

    private final ObjectMapper mapper = new ObjectMapper();

}
