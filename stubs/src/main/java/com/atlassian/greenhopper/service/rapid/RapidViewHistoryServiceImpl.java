// Stand-in for the Jira host API (see README): the board history service, which the plug-in creates itself and
// wires by reflection (both private fields), then asks for the user's most recent board.
package com.atlassian.greenhopper.service.rapid;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryManager;
import standin.Boards;
public class RapidViewHistoryServiceImpl {
    private UserHistoryManager userHistoryManager;
    private RapidViewService rapidViewService;
    public RapidViewHistoryServiceImpl() {
    }
    /** The most recent board of the user's board history that the user may still see; null when there is none. */
    public RapidView getMostRecent(ApplicationUser user) {
        // Reads history from rapidViewService, which must be a standin.Boards, not from
        // userHistoryManager as GreenHopper does.
        for (Long boardId : ((Boards) rapidViewService).history(user)) {
            ServiceOutcome<RapidView> board = rapidViewService.getRapidView(user, boardId);
            if (board.isValid()) {
                return board.getValue();
            }
        }
        return null;
    }
}
