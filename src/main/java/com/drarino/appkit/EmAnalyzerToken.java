package com.drarino.appkit;

import com.drarino.appkit.enums.EmTriggerType;

/**
 * The span [start, end) of typed text that one trigger matched. Tokens sort ascending by length,
 * so a sort followed by a reverse puts the longest first.
 */
public class EmAnalyzerToken implements Comparable<EmAnalyzerToken> {
    private final String _triggerID;
    private final EmTriggerType _triggerType;
    private final int _startPosition;
    private final int _endPosition;

    public EmAnalyzerToken(String triggerID, EmTriggerType triggerType, int startPosition, int endPosition) {
        _triggerID = triggerID;
        _triggerType = triggerType;
        _startPosition = startPosition;
        _endPosition = endPosition;
    }

    public String getTriggerID() {
        return _triggerID;
    }

    public int getEndPosition() {
        return _endPosition;
    }

    /**
     * Two tokens with the same ident string matched the same trigger at the same place.
     */
    public String getIdentString() {
        return _triggerID + "|" + _triggerType + "|" + _startPosition + "|" + _endPosition;
    }

    public boolean overlapsToken(EmAnalyzerToken other) {
        return _startPosition < other._endPosition && other._startPosition < _endPosition;
    }

    /**
     * A cursor at the end of the token still counts as inside it.
     */
    public boolean containsPosition(int position) {
        return position >= _startPosition && position <= _endPosition;
    }

    @Override
    public int compareTo(EmAnalyzerToken other) {
        return Integer.compare(_endPosition - _startPosition, other._endPosition - other._startPosition);
    }
}
