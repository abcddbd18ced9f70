/*
 * Lets the client record its changelog display state through ChangelogService: whether to show the
 * changelog, the last version seen and when it last checked.
 */
package com.solletia.pokerng.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.solletia.pokerng.service.ChangelogService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path("/changelog")
public class ChangelogResource {
    private final ChangelogService changelogService;

    @Inject
    public ChangelogResource(ChangelogService changelogService) {
        this.changelogService = changelogService;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @JsonAutoDetect
    public static class ChangelogStatus {
        Boolean showChangelog;
        String lastVersion;
        DateTime lastCheck;
    }

    // Acts as a partial update. Each field left null or absent in the body is skipped, so its
    // stored value is kept. A body with all three fields null writes nothing and still answers
    // 204.
    @POST
    @Path ("/status")
    public Response setStatus(ChangelogStatus status) {
        if (status.showChangelog != null) {
            changelogService.setShowChangelog(status.showChangelog);
        }
        if (status.lastVersion != null) {
            changelogService.setLastVersionNumber(status.lastVersion);
        }
        if (status.lastCheck != null) {
            changelogService.setLastCheck(status.lastCheck);
        }
        return Response.noContent().build();
    }
}
