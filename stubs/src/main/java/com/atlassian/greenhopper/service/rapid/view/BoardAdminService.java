// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.service.rapid.view;
import com.atlassian.greenhopper.model.rapid.BoardAdmin;
import com.atlassian.greenhopper.model.rapid.RapidView;
import java.util.List;
public interface BoardAdminService {
    List<BoardAdmin> getBoardAdmins(RapidView rapidView);
}
