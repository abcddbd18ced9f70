/*
 * Shows a web panel only when the context's "board" entry is a RapidView of kanban type.
 */
package com.solletia.pokerng.conditions.webpanel;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class IsKanbanBoardCondition implements Condition  {
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // required by atlassian's interface
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // If the "board" entry is missing, board is null and getType throws NullPointerException.
        // A non-RapidView value makes the cast throw.
        RapidView board = (RapidView) context.get("board");
        return board.getType() == RapidView.Type.KANBAN;
    }
}
