/*
 * Stores a visible flag for each board in BoardVisibilityEntity rows whose primary key is the
 * board id, so every read is a direct ao.get. The single-board setter updates an existing row or
 * creates one. The collection setter repeats that for each id inside one transaction.
 * setBoardVisibilityIfNotSet only creates missing rows and leaves existing flags as they are.
 */
package com.solletia.pokerng.service.managers;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.solletia.pokerng.ao.entity.BoardVisibilityEntity;

import java.util.Collection;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BoardVisibilityManager {
    private final ActiveObjects ao;

    @Autowired
    public BoardVisibilityManager(ActiveObjects ao) {
        this.ao = ao;
    }

    public BoardVisibilityEntity setBoardVisibility(long boardId, boolean visible) {
        // The board id passed to ao.get is the same value written to BOARD_ID on create, so the
        // lookup uses the primary key.
        BoardVisibilityEntity boardVisibilityEntity = ao.get(BoardVisibilityEntity.class, boardId);
        if (boardVisibilityEntity == null) {
            return ao.create(BoardVisibilityEntity.class, new DBParam("BOARD_ID", boardId), new DBParam("VISIBLE", visible));
        } else {
            boardVisibilityEntity.setVisible(visible);
            boardVisibilityEntity.save();
            return boardVisibilityEntity;
        }
    }

    public void setBoardVisibility(Collection<Long> boardIds, boolean visible) {
        // All ids are applied in one transaction. The callback returns null only because
        // executeInTransaction expects a result value.
        ao.executeInTransaction(() -> {
            boardIds.forEach((boardId) -> {
                setBoardVisibility(boardId, visible);
            });
            return null;
        });
    }

    /**
     * For example, ids [1, 2] with board 1 already stored as hidden and visible=true: board 1
     * stays hidden and board 2 is created as visible.
     */
    public void setBoardVisibilityIfNotSet(Collection<Long> boardIds, boolean visible) {
        ao.executeInTransaction(() -> {
            for (long boardId : boardIds) {
                BoardVisibilityEntity boardVisibilityEntity = ao.get(BoardVisibilityEntity.class, boardId);
                if (boardVisibilityEntity == null) {
                    ao.create(BoardVisibilityEntity.class, new DBParam("BOARD_ID", boardId), new DBParam("VISIBLE", visible));
                }
            }

            return null;
        });
    }

    /**
     * Returns null when no row exists for the board; the default is left to the caller.
     */
    public BoardVisibilityEntity getBoardVisibility(long boardId) {
        return ao.get(BoardVisibilityEntity.class, boardId);
    }
}
