/*
 * Tracks, per agile board, whether this add-on's estimation feature is shown, and lists, filters,
 * sorts and pages boards for the logged-in user. Stored per-board rows come from
 * BoardVisibilityManager, and AgileEstimatesSettings holds the default used for boards without a
 * row. Board lookups, edit checks, board filters and board admins come from agile services. Only
 * RapidViewService is fetched as a component; the other three are read reflectively from private
 * fields of already-loaded services and then cached. Changing the default or every board's setting
 * requires an add-on admin, while single-board and bulk changes require edit rights on each board.
 */
package com.solletia.pokerng.service;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.SavedFilterService;
import com.atlassian.greenhopper.service.rapid.view.BoardAdminService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewPermissionService;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.solletia.pokerng.ao.entity.BoardVisibilityEntity;
import com.solletia.pokerng.bm.BoardAdmins;
import com.solletia.pokerng.bm.BoardVisibility;
import com.solletia.pokerng.bm.SavedFilter;
import com.solletia.pokerng.rest.response.BoardVisibilityPaginated;
import com.solletia.pokerng.service.managers.BoardVisibilityManager;
import com.solletia.pokerng.util.AgileEstimatesSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BoardVisibilityService {

    private final BoardVisibilityManager manager;
    private final AgileEstimatesSettings settings;
    private final JiraAuthenticationContext context;
    private final AgileEstimatesPermissionService agileEstimatesPermissionService;

    /**
     * Lazily filled and then cached for the life of this bean; the three fields after it are
     * filled the same way and read through their getters.
     */
    private RapidViewService rapidViewService;
    private RapidViewPermissionService rapidViewPermissionService;
    private BoardAdminService boardAdminService;
    private SavedFilterService savedFilterService;

    @Autowired
    public BoardVisibilityService(BoardVisibilityManager manager, AgileEstimatesSettings settings,
                                  JiraAuthenticationContext context,
                                  AgileEstimatesPermissionService agileEstimatesPermissionService) {
        this.manager = manager;
        this.settings = settings;
        this.context = context;
        this.agileEstimatesPermissionService = agileEstimatesPermissionService;
    }

    private RapidViewService getRapidViewService() {
        if (rapidViewService == null) {
            rapidViewService = ComponentAccessor.getOSGiComponentInstanceOfType(RapidViewService.class);
        }
        return rapidViewService;
    }

    // read from a private field of the RapidViewService implementation
    private SavedFilterService getSavedFilterService() {
        if (savedFilterService == null) {
            try {
                // Reads from the field rather than getRapidViewService(), so that getter must
                // already have run. Every caller here loads boards through getBoard or
                // getAllBoards before mapping them, which sets it.
                savedFilterService = (SavedFilterService) FieldUtils.readDeclaredField(rapidViewService, "savedFilterService", true);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to find SavedFilterService component");
            }
        }
        return savedFilterService;
    }

    private BoardAdminService getBoardAdminService() {
        if (boardAdminService == null) {
            try {
                // Chains through getRapidViewPermissionService(), since the board admin service is
                // held inside the permission service rather than inside RapidViewService.
                boardAdminService = (BoardAdminService) FieldUtils.readDeclaredField(getRapidViewPermissionService(), "boardAdminService", true);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to find BoardAdminService component");
            }
        }
        return boardAdminService;
    }

    private RapidViewPermissionService getRapidViewPermissionService() {
        if (rapidViewPermissionService == null) {
            try {
                // Same field-order precondition as the saved filter service: callers reach this
                // only after getBoard or getAllBoards has loaded rapidViewService.
                rapidViewPermissionService = (RapidViewPermissionService) FieldUtils.readDeclaredField(rapidViewService, "rapidViewPermissionService", true);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to find RapidViewPermissionService component");
            }
        }
        return rapidViewPermissionService;
    }

    /**
     * Turns an invalid outcome into EntityNotFoundException, so a board that does not exist and
     * one the user may not see are reported the same way.
     */
    private RapidView getBoard(ApplicationUser user, long boardId) throws EntityNotFoundException {
        ServiceOutcome<RapidView> rapidViewOutcome = getRapidViewService().getRapidView(user, boardId);
        if (rapidViewOutcome.isValid()) {
            return rapidViewOutcome.get();
        } else {
            throw new EntityNotFoundException("Board not found");
        }
    }

    /**
     * An invalid outcome yields an empty list, so the bulk operations below then touch no boards
     * and report zero instead of failing.
     */
    private List<RapidView> getAllBoards(ApplicationUser user) {
        ServiceOutcome<List<RapidView>> rapidViewsOutcome = getRapidViewService().getRapidViews(user);
        if (rapidViewsOutcome.isValid()) {
            return rapidViewsOutcome.get();
        }
        return Collections.emptyList();
    }

    private boolean canEditBoard(ApplicationUser user, RapidView rapidView) {
        return getRapidViewPermissionService().canEdit(user, rapidView);
    }

    public boolean getNewBoardsVisibility() {
        return settings.getNewBoardsVisibility();
    }

    /**
     * Before changing the default, stores the opposite of the new default for every board the
     * admin can see, through setBoardVisibilityIfNotSet. Rows written this way are no longer
     * affected by the default that is saved next.
     */
    public void setNewBoardsVisibility(boolean visible) throws PermissionException {
        if (!agileEstimatesPermissionService.isCurrentUserAdmin()) {
            throw new PermissionException("Only admin can modify visibility for new boards");
        }

        List<RapidView> rapidViews = getAllBoards(context.getLoggedInUser());
        Set<Long> boardIds = rapidViews.stream().map(RapidView::getId).collect(Collectors.toSet());

        // Must run before the setting changes. After it, isVisibleOnBoard uses the new default
        // only for boards that have no row.
        manager.setBoardVisibilityIfNotSet(boardIds, !visible);
        settings.setNewBoardsVisibility(visible);
    }

    public boolean isVisibleOnBoard(long boardId) {
        return isVisibleOnBoard(boardId, settings.getNewBoardsVisibility());
    }

    /**
     * The caller supplies the default so a listing reads the setting once instead of once per
     * board. Example: with no stored row and a default of false, the result is false; with a
     * stored row of true, it is true whatever the default.
     */
    private boolean isVisibleOnBoard(long boardId, boolean newBoardsVisibility) {
        BoardVisibilityEntity boardVisibility = manager.getBoardVisibility(boardId);

        if (boardVisibility == null) {
            return newBoardsVisibility;
        } else {
            return boardVisibility.getVisible();
        }
    }

    public BoardVisibility getBoardVisibilityById(Long boardId) throws EntityNotFoundException {
        RapidView rapidView = getBoard(context.getLoggedInUser(), boardId);
        boolean visible = isVisibleOnBoard(boardId);

        return new BoardVisibility(rapidView, visible);
    }

    /**
     * Only the value "name" sorts, ascending unless sortedDesc is true. Any other or missing key
     * keeps the order returned by getRapidViews.
     */
    private Stream<BoardVisibility> sort(Stream<BoardVisibility> stream, Optional<String> sortedBy, Optional<Boolean> sortedDesc) {
        if (sortedBy.isPresent() && sortedBy.get().equals("name")) {
            return sortedDesc.orElse(false)
                    ? stream.sorted(Comparator.comparing(BoardVisibility::getName).reversed())
                    : stream.sorted(Comparator.comparing(BoardVisibility::getName));
        }

        return stream;
    }

    private Stream<BoardVisibility> limitTo(Stream<BoardVisibility> stream, Optional<Integer> limit) {
        // Optional.map applies the limit only when one is given; otherwise the stream passes
        // through unchanged. skipFirst below works the same way.
        return limit.map(stream::limit).orElse(stream);
    }

    private Stream<BoardVisibility> skipFirst(Stream<BoardVisibility> stream, Optional<Long> start) {
        return start.map(stream::skip).orElse(stream);
    }

    private Stream<BoardVisibility> filterByName(Stream<BoardVisibility> stream, Optional<String> search) {
        // Case-insensitive substring match on the board name; an empty search string matches every
        // board.
        return search.map(s -> stream.filter(board -> board.getName().toLowerCase().contains(s.toLowerCase()))).orElse(stream);
    }

    private Stream<BoardVisibility> filterByVisibility(Stream<BoardVisibility> stream, Optional<Boolean> visible) {
        // Boxed Boolean is unboxed against the primitive isVisible(), so == compares values here.
        return visible.map(expectedVisible -> stream.filter(board -> expectedVisible == board.isVisible())).orElse(stream);
    }

    /**
     * Null when the board's filter was deleted or is hidden from the logged-in user.
     */
    private SavedFilter getSavedFilterForBoard(RapidView rapidView) {
        SearchRequest searchRequest = getSavedFilterService().getSavedFilter(context.getLoggedInUser(), rapidView.getSavedFilterId()).getValue();
        return searchRequest == null ? null : new SavedFilter(searchRequest.getId(), searchRequest.getName());
    }

    /**
     * Copies each admin's key and type into the add-on's own response type.
     */
    private List<BoardAdmins> getBoardAdminsForBoard(RapidView rapidView) {
        return getBoardAdminService().getBoardAdmins(rapidView).stream()
                .map(admin -> new BoardAdmins(admin.getKey(), admin.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Lazy: the filter and admin lookups run per board only when the stream is consumed. Because
     * mapping comes before filtering, every board the user can see is looked up, not only those
     * that match.
     */
    private Stream<BoardVisibility> mapToBoardVisibility(Stream<RapidView> stream, boolean newBoardsVisibility) {
        return stream.map(rapidView -> {
            SavedFilter savedFilter = getSavedFilterForBoard(rapidView);
            List<BoardAdmins> boardAdmins = getBoardAdminsForBoard(rapidView);

            return new BoardVisibility(rapidView, isVisibleOnBoard(rapidView.getId(), newBoardsVisibility), boardAdmins, savedFilter);
        });
    }

    /**
     * Filters first, counts, and then sorts and pages, so total is the filtered count before skip
     * and limit. Example: 30 boards, 12 match the search, start 10, limit 5 gives total 12,
     * maxResults 5, startAt 10 and 2 boards.
     */
    public BoardVisibilityPaginated getBoardsVisibility(Optional<Long> start,
                                                        Optional<Integer> limit,
                                                        Optional<String> search,
                                                        Optional<Boolean> visible,
                                                        Optional<String> sortedBy,
                                                        Optional<Boolean> sortedDesc) {
        // Read once and passed into the mapping, so every board in one listing uses the same
        // default.
        boolean newBoardsVisibility = settings.getNewBoardsVisibility();

        List<RapidView> rapidViews = getAllBoards(context.getLoggedInUser());

        Stream<BoardVisibility> stream = mapToBoardVisibility(rapidViews.stream(), newBoardsVisibility);
        stream = filterByVisibility(stream, visible);
        stream = filterByName(stream, search);

        // Collected here so the filtered size can be counted; a stream cannot be both counted and
        // reused.
        List<BoardVisibility> filteredBoards = stream.collect(Collectors.toList());
        int total = filteredBoards.size();

        stream = filteredBoards.stream();
        stream = sort(stream, sortedBy, sortedDesc);
        stream = skipFirst(stream, start);
        stream = limitTo(stream, limit);

        // Without a limit, maxResults falls back to the filtered total and startAt falls back to
        // 0.
        return BoardVisibilityPaginated.builder()
                .total(total)
                .maxResults(limit.orElse(total))
                .startAt(start.orElse(0L))
                .boards(stream.collect(Collectors.toList()))
                .build();
    }

    /**
     * Loads the board first, which also fills the cached RapidViewService that the permission
     * lookup reads reflectively. It then checks edit rights and writes the row only if they pass.
     */
    public BoardVisibility setBoardVisibility(Long boardId, boolean visible) throws EntityNotFoundException, PermissionException {
        ApplicationUser user = context.getLoggedInUser();
        RapidView rapidView = getBoard(user, boardId);

        if (canEditBoard(user, rapidView)) {
            manager.setBoardVisibility(boardId, visible);
            SavedFilter savedFilter = getSavedFilterForBoard(rapidView);
            List<BoardAdmins> boardAdmins = getBoardAdminsForBoard(rapidView);

            // Returns the requested value directly instead of reading it back from storage.
            return new BoardVisibility(rapidView, visible, boardAdmins, savedFilter);
        }
        else {
            throw new PermissionException("No permissions to edit board");
        }
    }

    /**
     * Unlike the single-board form, unknown boards and boards the user cannot edit are dropped
     * without an error. The result lists only boards that were actually changed.
     */
    public Collection<BoardVisibility> setBoardVisibility(Collection<Long> boardIds, boolean visible) {
        ApplicationUser user = context.getLoggedInUser();

        Collection<RapidView> editableBoards = boardIds.stream()
                .flatMap(boardId -> {
                    try {
                        return Stream.of(getBoard(user, boardId));
                    } catch (EntityNotFoundException e) {
                        return Stream.empty(); // skip rapid view with non-existing id
                    }
                })
                .filter(rapidView -> canEditBoard(user, rapidView))
                .collect(Collectors.toSet());

        Set<Long> editableBoardIds = editableBoards.stream()
                .map(RapidView::getId)
                .collect(Collectors.toSet());

        manager.setBoardVisibility(editableBoardIds, visible);

        // Passes visible as the default, but rows for these boards were just written, so
        // isVisibleOnBoard reads each stored row instead.
        return mapToBoardVisibility(editableBoards.stream(), visible).collect(Collectors.toList());
    }

    /**
     * Overwrites rows for every board the admin can see and returns how many distinct boards that
     * was. Example: 3 boards give 3. Boards hidden from this admin are left unchanged.
     */
    public int setAllBoardsVisibility(boolean visible) throws PermissionException {
        if (!agileEstimatesPermissionService.isCurrentUserAdmin()) {
            throw new PermissionException("Only admin can modify visibility for all boards");
        }

        List<RapidView> rapidViews = getAllBoards(context.getLoggedInUser());
        Set<Long> boardIds = rapidViews.stream().map(RapidView::getId).collect(Collectors.toSet());

        manager.setBoardVisibility(boardIds, visible);

        return boardIds.size();
    }
}
