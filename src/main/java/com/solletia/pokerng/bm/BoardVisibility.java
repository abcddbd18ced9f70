/*
 * Describes one board for JSON output: its id and name, whether it is visible, and optionally its
 * admins and saved filter. Two constructors copy the id and name from a RapidView, and the third
 * takes them directly. Of these values, only the visibility has a setter, although boardAdmins and
 * savedFilter are also public and non-final.
 */
package com.solletia.pokerng.bm;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class BoardVisibility {
    public final long id;
    public final String name;
    public boolean visible;
    public List<BoardAdmins> boardAdmins;
    public SavedFilter savedFilter;

    /**
     * With this constructor, boardAdmins and savedFilter stay null.
     */
    public BoardVisibility(RapidView rapidView, boolean visible) {
        this.id = rapidView.getId();
        this.name = rapidView.getName();
        this.visible = visible;
    }

    public BoardVisibility(RapidView rapidView, boolean visible, List<BoardAdmins> boardAdmins, SavedFilter savedFilter) {
        this.id = rapidView.getId();
        this.name = rapidView.getName();
        this.visible = visible;
        this.boardAdmins = boardAdmins;
        this.savedFilter = savedFilter;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public List<BoardAdmins> getBoardAdmins() {
        return boardAdmins;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public SavedFilter getSavedFilter() {
        return savedFilter;
    }

    /**
     * Takes the id and name as given instead of reading them from a RapidView.
     */
    public BoardVisibility(long id, String name, boolean visible, List<BoardAdmins> boardAdmins, SavedFilter savedFilter) {
        this.id = id;
        this.name = name;
        this.visible = visible;
        this.boardAdmins = boardAdmins;
        this.savedFilter = savedFilter;
    }
}
