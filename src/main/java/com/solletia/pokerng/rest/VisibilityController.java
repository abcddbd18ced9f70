/*
 * Lets clients read and change whether boards are visible, by delegating to
 * BoardVisibilityService. Changes can apply to one board, to a bulk list of ids, to all boards at
 * once, or to the default for new boards. Service exceptions are turned into statuses:
 * EntityNotFoundException becomes 404 and PermissionException becomes 403. Successful calls return
 * the service's result as the JSON body.
 */
package com.solletia.pokerng.rest;

import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.exception.PermissionException;
import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.bm.BoardVisibility;
import com.solletia.pokerng.rest.request.BoardVisibilityEditRequest;
import com.solletia.pokerng.rest.request.BulkBoardVisibilityEditRequest;
import com.solletia.pokerng.service.BoardVisibilityService;

import java.util.Collection;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Path("/visibility")
public class VisibilityController {

    private final BoardVisibilityService boardVisibilityService;
    // Fixed page size for listing; clients choose the start offset but never the page length.
    private final static int BOARD_LIMIT = 25;

    @Inject
    public VisibilityController(BoardVisibilityService boardVisibilityService) {
        this.boardVisibilityService = boardVisibilityService;
    }

    @GET
    public Response getBoardsVisibility(
            @QueryParam("start") Long start,
            @QueryParam("search") String search,
            @QueryParam("visible") Boolean visible,
            @QueryParam("sortedBy") String sortedBy,
            @QueryParam("sortedDesc") Boolean sortDesc
            ) {
        // Missing query parameters become empty Optionals, so the service can tell an absent
        // parameter from a given one; the limit is always present as BOARD_LIMIT.
        return Response.ok(boardVisibilityService.getBoardsVisibility(
                Optional.ofNullable(start),
                Optional.of(BOARD_LIMIT),
                Optional.ofNullable(search),
                Optional.ofNullable(visible),
                Optional.ofNullable(sortedBy),
                Optional.ofNullable(sortDesc)
        )).build();
    }

    @GET
    @Path("/{id}")
    public Response getBoardVisibilityById(@PathParam("id") long boardId) {
        try {
            BoardVisibility boardVisibility = boardVisibilityService.getBoardVisibilityById(boardId);
            return Response.ok(boardVisibility).build();
        } catch (EntityNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    public Response changeAllBoardsVisibility(BoardVisibilityEditRequest request) {
        try {
            // The body is the int returned by setAllBoardsVisibility rather than a list of boards.
            int allBoards = boardVisibilityService.setAllBoardsVisibility(request.isVisible());
            return Response.ok(allBoards).build();
        } catch (PermissionException e) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    @POST
    @Path("/{id}")
    public Response changeBoardVisibility(@PathParam("id") long boardId, BoardVisibilityEditRequest request) {
        try {
            // Both failures of a single-board change are told apart: an unknown id gives 404,
            // missing rights give 403.
            BoardVisibility boardVisibility = boardVisibilityService.setBoardVisibility(boardId, request.isVisible());
            return Response.ok(boardVisibility).build();
        } catch (EntityNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } catch (PermissionException e) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    @POST
    @Path("/bulk")
    public Response changeBoardsVisibility(BulkBoardVisibilityEditRequest request) {
        // Returns, as the body, the boards the service reports for the given ids.
        Collection<BoardVisibility> boardVisibility = boardVisibilityService.setBoardVisibility(request.getBoardIds(), request.isVisible());
        return Response.ok(boardVisibility).build();

    }

    @GET
    @Path("/new-boards")
    public Response getNewBoardsVisibility() {
        // Wrapped in a one-entry map so the JSON is an object such as {"visible": true} rather
        // than a bare boolean.
        boolean visible = boardVisibilityService.getNewBoardsVisibility();
        return Response.ok(ImmutableMap.of("visible", visible)).build();
    }

    @POST
    @Path("/new-boards")
    public Response setNewBoardsVisibility(BoardVisibilityEditRequest request) {
        try {
            boardVisibilityService.setNewBoardsVisibility(request.isVisible());
            // Echoes the requested value instead of reading it back, in the same one-key shape as
            // the GET endpoint.
            return Response.ok(ImmutableMap.of("visible", request.isVisible())).build();
        } catch (PermissionException e) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

}
