/*
 * Immutable value-and-name pair sent as JSON, both fields fixed by the constructor.
 */
package com.solletia.pokerng.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class VoteValueResponse {
    public final String value;
    public final String name;

    public VoteValueResponse(String value, String name) {
        this.value = value;
        this.name = name;
    }
}
