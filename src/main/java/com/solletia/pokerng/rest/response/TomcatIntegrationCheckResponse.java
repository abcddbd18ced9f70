/*
 * Immutable JSON result with a single flag, fixed by the constructor.
 */
package com.solletia.pokerng.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class TomcatIntegrationCheckResponse {
    public final boolean isFailed;

    public TomcatIntegrationCheckResponse(boolean isFailed) {
        this.isFailed = isFailed;
    }
}
