/*
 * Uses the board id as primary key instead of a generated id, so at most one row exists per board.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * Active objects entity - storage for board visibility flag
 */
@Preload
@Table("BoardVisibility")
public interface BoardVisibilityEntity extends RawEntity<Long> {

    static final String BOARD_ID = "BOARD_ID";
    static final String VISIBLE = "VISIBLE";

    @NotNull
    @PrimaryKey(BOARD_ID)
    public Long getBoardId();

    public void setBoardId(Long boardId);

    /**
     * Boolean wrapper, so the stored flag may be null as well as true or false.
     */
    public Boolean getVisible();

    public void setVisible(Boolean visible);
}
