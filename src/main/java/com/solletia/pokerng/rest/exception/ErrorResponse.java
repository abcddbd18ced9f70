/*
 * Error body that Jackson writes as one error field; it is built through Lombok's builder.
 */
package com.solletia.pokerng.rest.exception;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.Builder;

@JsonAutoDetect
@Builder
public class ErrorResponse {
    public final String error;
}
