/*
 * JSON body with one flag asking for a dry run of a configuration-scheme operation. The flag is
 * false unless set.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class ConfigurationSchemeRequest {
    public boolean isDryRun;

    public ConfigurationSchemeRequest() {
    }

    public ConfigurationSchemeRequest(boolean isDryRun) {
        this.isDryRun = isDryRun;
    }
}
