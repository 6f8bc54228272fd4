/*
 * Result of analysing text for one experience: a list of analyzer tokens and a list of matches
 * that link to each other through case-insensitive trigger IDs. Callers can go from a token to its
 * match and contents, from a match back to its tokens, or from a text position to a token. The
 * position lookup depends on the token order, which sortTokens sets.
 */
package com.drarino.appkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmModel {
    private EmExperience _experience;
    private List<EmMatch> _matches = new ArrayList<EmMatch>();
    private String _modelID = EmGuid.generateGuid(10);
    private String _plasetID;
    private EmService _service;
    private List<EmAnalyzerToken> _tokens = new ArrayList<EmAnalyzerToken>();

    EmModel(String plasetID, EmService service, EmExperience experience) {
        this._plasetID = plasetID;
        this._service = service;
        this._experience = experience;
    }

    void addAnalyzerToken(EmAnalyzerToken token) {
        _tokens.add(token);
    }

    void addAnalyzerTokens(List<EmAnalyzerToken> tokens) {
        _tokens.addAll(tokens);
    }

    void addMatch(EmMatch match) {
        _matches.add(match);
    }

    void clearAnalyzerTokens() {
        _tokens.clear();
    }

    public List<EmAnalyzerToken> getAnalyzerTokens() {
        return _tokens;
    }

    public List<EmAnalyzerToken> getAnalyzerTokensForMatch(EmMatch match) {
        List<EmAnalyzerToken> outputTokens = new ArrayList<EmAnalyzerToken>();

        if (match == null) { return outputTokens; }

        for (EmAnalyzerToken token : _tokens) {
            // Tokens are compared by trigger ID without regard to case, so "AB" and "ab" pair up.
            if (match.getTriggerID().equalsIgnoreCase(token.getTriggerID())) {
                outputTokens.add(token);
            }
        }

        return outputTokens;
    }

    /**
     * A token with no match yields a fresh empty list; otherwise it yields the match's own live
     * list.
     */
    public List<EmContent> getContentForToken(EmAnalyzerToken token) {
        EmMatch match = getMatchForToken(token);

        if (match == null) { return new ArrayList<EmContent>(); }

        return match.getContents();
    }

    public EmExperience getExperience() {
        return _experience;
    }

    public EmMatch getMatchForToken(EmAnalyzerToken token) {
        String triggerID;
        if (token == null) {
            return null;
        } else {
            triggerID = token.getTriggerID();
        }

        // When several matches share a trigger ID, the first one added wins.
        for (EmMatch match : _matches) {
            if (match.getTriggerID().equalsIgnoreCase(triggerID)) { return match; }
        }

        return null;
    }

    Set<String> getMatchXplaIDs() {
        // A set, so matches with the same xpla ID count once.
        Set<String> xplaIDs = new HashSet<String>();
        for (EmMatch match : _matches) {
            xplaIDs.add(match.getXplaID());
        }

        return xplaIDs;
    }

    public List<EmMatch> getMatches() {
        return _matches;
    }

    String getModelID() {
        return _modelID;
    }

    String getPlasetID() {
        return _plasetID;
    }

    EmService getService() {
        return _service;
    }

    /**
     * Returns the first token in list order that contains the position. Say two tokens ending at 5
     * and 9 both contain position 4: after sortTokens the one ending at 9 comes first and is
     * returned.
     */
    public EmAnalyzerToken getTokenForPosition(int position) {
        for (EmAnalyzerToken token : _tokens) {
            if (token.containsPosition(position)) {
                return token;
            }
        }

        return null;
    }

    public boolean hasMatches() {
        return ((_matches != null) && (!_matches.isEmpty()));
    }

    void sortTokens() {
        // Descending by end position
        Collections.sort(_tokens, new Comparator<EmAnalyzerToken>() {
            @Override
            public int compare(EmAnalyzerToken token1, EmAnalyzerToken token2) {
                Integer endPos1 = new Integer(token1.getEndPosition());
                Integer endPos2 = new Integer(token2.getEndPosition());
                // The arguments are swapped to sort in descending order; ends 5 and 9 sort as 9,
                // then 5. Collections.sort is stable, so tokens with equal ends keep their
                // insertion order.
                return endPos2.compareTo(endPos1);
            }
        });
    }
}
