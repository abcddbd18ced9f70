/*
 * Exposes per-board settings over REST as JSON: GET reads auto-show-votes, vote values, field ids
 * and sizing technique from BoardSettingsService and returns them as one BoardSettingsResponse,
 * while POST writes the same four values from a request body. Both handlers run the health check
 * before touching any setting. Vote values pass through VoteValuesParser.parse on both the read
 * and the write path.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.exception.PermissionException;
import com.solletia.pokerng.health.HealthChecksService;
import com.solletia.pokerng.rest.request.BoardSettingsRequest;
import com.solletia.pokerng.rest.response.BoardSettingsResponse;
import com.solletia.pokerng.service.BoardSettingsService;
import com.solletia.pokerng.service.vote.VoteValuesParser;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Path ("/board/{boardId}/settings")
public class BoardSettingsResource {
    private final static Logger log = LoggerFactory.getLogger(BoardSettingsResource.class);
    private final BoardSettingsService boardSettingsService;
    private final HealthChecksService healthChecksService;

    @Inject
    public BoardSettingsResource(BoardSettingsService boardSettingsService, HealthChecksService healthChecksService) {
        this.boardSettingsService = boardSettingsService;
        this.healthChecksService = healthChecksService;
    }

    @GET
    public Response getBoardSettings(@PathParam("boardId") Long boardId) {
        this.healthChecksService.check();
        boolean autoShowVotes = this.boardSettingsService.isAutoShowVotes(boardId);
        String voteValuesString = this.boardSettingsService.getVoteValues(boardId);
        String sizingTechnique = this.boardSettingsService.getSizingTechnique(boardId);
        // Field ids are stored as one comma-separated string. When no comma is present,
        // String.split returns the input as a single element, so an empty stored string becomes a
        // one-element list holding an empty string.
        List<String> fieldsIds = Arrays.asList(this.boardSettingsService.getFieldsIds(boardId).split(","));

        return Response.ok(new BoardSettingsResponse(autoShowVotes, VoteValuesParser.parse(voteValuesString), fieldsIds, sizingTechnique)).build();
    }

    @POST
    public Response setBoardSettings(@PathParam("boardId") Long boardId, BoardSettingsRequest boardSettingsRequest) {
        this.healthChecksService.check();
        try {
            log.debug("POST:/board/" + boardId + "/settings");
            // The timer only feeds the debug log line after the writes and has no effect on the
            // response.
            TimerMetric timer = new TimerMetric();

            // The four writes run in this order. A PermissionException from any of them skips the
            // remaining writes and yields 403 instead of 201.
            this.boardSettingsService.setAutoShowVotes(boardId, boardSettingsRequest.autoShowVotes);
            this.boardSettingsService.setVoteValues(boardId, VoteValuesParser.parse(boardSettingsRequest.voteValues));
            this.boardSettingsService.setFieldsIds(boardId, boardSettingsRequest.fieldsIds);
            this.boardSettingsService.setSizingTechnique(boardId, boardSettingsRequest.sizingTechnique);

            log.debug("POST:/board/" + boardId + "/settings took: " + timer.end() + " ms");
            return Response.status(Response.Status.CREATED).build();
        } catch (PermissionException e) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

}
