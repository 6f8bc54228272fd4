/*
 * One matched trigger inside an EmModel. It carries the experience, trigger and xpla IDs, a score
 * and rank, an optional branded transaction and the service. Contents are added through addContent
 * after construction, and isEmpty reports whether any were added.
 */
package com.drarino.appkit;

import java.util.ArrayList;
import java.util.List;

public class EmMatch {
    private EmTransaction _brandedTransaction;
    private List<EmContent> _contents = new ArrayList<EmContent>();
    private String _experienceID;
    /**
     * Every match gets its own generated ID at creation.
     */
    private String _matchID = EmGuid.generateGuid();
    private EmModel _model;
    private int _rank;
    private float _score;
    private EmService _service;
    private String _triggerID;
    private String _xplaID;

    EmMatch(EmModel model, String experienceID, String triggerID, String xplaID, float score, int rank, EmTransaction brandedTransaction, EmService service) {
        this._model = model;
        this._experienceID = experienceID;
        this._triggerID = triggerID;
        this._xplaID = xplaID;
        this._score = score;
        this._rank = rank;
        // May be null; the constructor stores it without a check.
        this._brandedTransaction = brandedTransaction;
        this._service = service;
    }

    void addContent(EmContent content) {
        _contents.add(content);
    }

    EmTransaction getBrandedTransaction() {
        return _brandedTransaction;
    }

    public List<EmContent> getContents() {
        // Returns the live list, so changes made by a caller alter this match.
        return _contents;
    }

    String getExperienceID() {
        return _experienceID;
    }

    String getMatchID() {
        return _matchID;
    }

    EmModel getModel() {
        return _model;
    }

    public int getRank() {
        return _rank;
    }

    public float getScore() {
        return _score;
    }

    EmService getService() {
        return this._service;
    }

    String getTriggerID() {
        return _triggerID;
    }

    String getXplaID() {
        return _xplaID;
    }

    boolean isEmpty() {
        // True until addContent has been called at least once.
        return ((_contents == null) || (_contents.isEmpty()));
    }
}
