/*
 * Upgrade task that converts the deprecated global whitelist of board IDs into the newer scheme.
 * That scheme is a global flag saying whether new boards are visible, plus per-board visibility
 * records written through the board visibility manager. The old list is read first because it
 * decides which branch runs.
 */
package com.solletia.pokerng.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.solletia.pokerng.service.managers.BoardVisibilityManager;
import com.solletia.pokerng.util.AgileEstimatesSettings;
import com.solletia.pokerng.util.Constants;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import org.springframework.stereotype.Component;

@Component
public class Task003BoardVisibility implements PluginUpgradeTask {
    private final AgileEstimatesSettings agileEstimatesSettings;
    private final BoardVisibilityManager boardVisibilityManager;

    public Task003BoardVisibility(AgileEstimatesSettings agileEstimatesSettings, BoardVisibilityManager boardVisibilityManager) {
        this.agileEstimatesSettings = agileEstimatesSettings;
        this.boardVisibilityManager = boardVisibilityManager;
    }

    @Override
    public int getBuildNumber() {
        return 3;
    }

    @Override
    public String getShortDescription() {
        return "Migrates to the new board visibility configuration";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Reading can also convert the stored property from string to text type (see
        // getLimitToBoardsIds). An unparsable ID throws here and stops the upgrade.
        Set<Long> limitToBoardsIds = agileEstimatesSettings.getLimitToBoardsIds();

        if (limitToBoardsIds.isEmpty()) {
            // no limitations - preserve that old state
            agileEstimatesSettings.setNewBoardsVisibility(true);
        } else {
            // only some boards are selected -> seed BoardVisibility items and show only explicitly allowed boards
            agileEstimatesSettings.setNewBoardsVisibility(false);
            // Example: a stored list "10,12" turns new-board visibility off and marks boards 10
            // and 12 visible, so the previously whitelisted boards stay visible.
            boardVisibilityManager.setBoardVisibility(limitToBoardsIds, true);
        }

        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return Constants.PLUGIN_KEY;
    }
}
