/*
 * Cycles through four HTML suit entities for a template: nextSuit advances an index that wraps
 * back to the first suit, and getCurrentSuit and getCurrentColor both read the suit at that index.
 */
package com.solletia.jira.plugins.jpp.mobile;

import com.atlassian.templaterenderer.annotations.HtmlSafe;

public class HtmlCardSuits {
    /* Helping class to hold HTML code of card suits */
    final String HEARTS = "&hearts;";
    final String CLUBS = "&clubs;";

    //DIAMS -> RED
    final String DIAMS = "&diams;";
    final String SPADES = "&spades;";

    private int index = 0;

    private final String[] htmlCardSuitName = {HEARTS, CLUBS, DIAMS, SPADES};

    public void nextSuit() {
        // With four suits, index 3 becomes (3+1) % 4 = 0, so the cycle restarts at hearts.
        index = (index+1) % htmlCardSuitName.length;
    }

    @HtmlSafe
    public String getCurrentSuit() {
        return htmlCardSuitName[index];
    }

    public String getCurrentColor() {
        return (getCurrentSuit().equals(HEARTS) || getCurrentSuit().equals(DIAMS)) ? "red" : "black";
    }
}
