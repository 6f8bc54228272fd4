/*
 * Base class for content events that flattens a content item and its related objects into flat
 * fields for upload. The constructor walks from the content to its match, from the match to its
 * model and branded transaction, and from the model to its experience. It also reads the chat and
 * the service, copying each ID it finds. The @SerializedName keys serve both as Gson names and as
 * the header keys that EmEvent.getPostHeaderRow collects by reflection, private fields included.
 */
package com.drarino.appkit;

import com.drarino.appkit.enums.EmContentType;
import com.drarino.appkit.enums.EmExperienceType;
import com.google.gson.annotations.SerializedName;

public abstract class EmContentEvent extends EmEvent {
    @SerializedName("ad")
    protected String _adID;
    @SerializedName("av")
    protected String _advertiserID;
    @SerializedName("ss")
    protected String _appSessionID;
    @SerializedName("ca")
    protected String _campaignID;
    @SerializedName("cd")
    private String _cd;
    @SerializedName("ch")
    protected String _chatID;
    @SerializedName("cl")
    protected String _clientID;
    @SerializedName("cg")
    protected String _contentGroupID;
    @SerializedName("co")
    protected String _contentID;
    @SerializedName("ct")
    private EmContentType _contentType;
    @SerializedName("dc")
    protected String _dataClassID;
    @SerializedName("ex")
    protected String _experienceID;
    @SerializedName("et")
    protected EmExperienceType _experienceType;
    @SerializedName("ps")
    protected String _gpsID;
    @SerializedName("ma")
    protected String _matchID;
    @SerializedName("mo")
    protected String _modelID;
    @SerializedName("cp")
    protected Integer _numChatParticipants;
    @SerializedName("pi")
    protected String _plasetID;
    @SerializedName("sg")
    protected String _segID;
    @SerializedName("tx")
    protected String _transactionID;
    @SerializedName("tr")
    protected String _triggerID;
    /**
     * Holds the constructor's timestamp for every subclass, whether the event records a view, a
     * selection or a share.
     */
    @SerializedName("as")
    protected Long _viewTimestamp;
    @SerializedName("xd")
    private String _xd;
    @SerializedName("xp")
    protected String _xplaID;

    /**
     * Stamps the event with the current time in milliseconds.
     */
    public EmContentEvent(EmContent content, EmChat emChat) {
        this(content, emChat, System.currentTimeMillis());
    }

    /**
     * When content is null, every field stays null, including the timestamp and the chat fields,
     * since all copying sits inside that check. Each later object is read only if the one before
     * it exists, so a match without a model leaves the experience and model IDs null.
     */
    public EmContentEvent(EmContent content, EmChat emChat, long viewTimestamp) {
        EmModel model = null;
        EmExperience experience = null;
        EmTransaction transaction = null;
        if (content != null) {
            EmMatch match = content.getMatch();
            EmService service = content.getService();
            if (match != null) {
                model = match.getModel();
                // Non-null only for branded matches; it supplies the ad, advertiser, campaign and
                // transaction fields below.
                transaction = match.getBrandedTransaction();
                if (model != null) {
                    experience = model.getExperience();
                }
            }
            this._viewTimestamp = Long.valueOf(viewTimestamp);
            this._contentType = content.getContentType();
            this._contentID = content.getContentID();
            this._segID = content.getSegID();
            this._dataClassID = content.getDataClassID();
            this._contentGroupID = content.getContentGroupID();
            this._plasetID = content.getPlasetID();
            this._gpsID = content.getGpsID();
            this._clientID = content.getClientID();
            this._cd = content.getCd();
            this._xd = content.getXd();
            if (experience != null) {
                this._experienceID = experience.getExperienceID();
                this._experienceType = experience.getExperienceType();
            }
            if (model != null) {
                this._modelID = model.getModelID();
            }
            if (match != null) {
                this._matchID = match.getMatchID();
                this._triggerID = match.getTriggerID();
                this._xplaID = match.getXplaID();
            }
            if (transaction != null) {
                this._transactionID = transaction.getTransactionID();
                this._campaignID = transaction.getCampaignID();
                this._advertiserID = transaction.getAdvertiserID();
                this._adID = transaction.getAdID();
            }
            // Chat ID and participant count stay null when no chat is passed.
            if (emChat != null) {
                this._chatID = emChat.getChatID();
                this._numChatParticipants = emChat.getNumberOfParticipants();
            }
            if (service != null) {
                this._appSessionID = service.getAppSessionID();
            }
        }
    }

    String getAdID() {
        return this._adID;
    }

    String getAdvertiserID() {
        return this._advertiserID;
    }

    String getCampaignID() {
        return this._campaignID;
    }

    String getContentID() {
        return this._contentID;
    }

    /**
     * Subclasses get Eventual priority unless they override this.
     */
    EmEventPriority getEventPriority() {
        return EmEventPriority.Eventual;
    }

    String getMatchID() {
        return this._matchID;
    }

    String getTransactionID() {
        return this._transactionID;
    }
}
