/*
 * Mutable feedback form fields that Jackson reads from request JSON, with Lombok accessors.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.Data;

@JsonAutoDetect
@Data
public class FeedbackRequest {
    public String email;
    public String name;
    public String message;
}
