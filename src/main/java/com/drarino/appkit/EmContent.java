/*
 * Wraps one piece of content delivered for a match, holding identifiers copied from the service's
 * plaset records plus the EmAsset list built from them. The package-private constructor and
 * addAsset are used while the service assembles results. Callers then pick assets with getAsset
 * and report user actions through the content* methods. Each of those builds an event and passes
 * it to EmKit's single instance for logging, and the event constructors read this object's getters
 * to fill their fields.
 */
package com.drarino.appkit;

import android.view.View;

import com.drarino.appkit.enums.EmAssetFormat;
import com.drarino.appkit.enums.EmAssetType;
import com.drarino.appkit.enums.EmContentType;

import java.util.ArrayList;
import java.util.List;

public class EmContent implements Comparable<EmContent> {
    private List<EmAsset> _assets;
    private String _cd;
    private String _clickUrl;
    private String _clientID;
    private String _contentGroupID;
    private String _contentID;
    private EmContentType _contentType;
    private String _dataClassID;
    private String _gpsID;
    private boolean _isBranded;
    private EmMatch _match;
    private String _plasetID;
    private int _position;
    private String _segID;
    private EmService _service;
    private String _xd;

    /**
     * IDs are copied from the plaset content and xpla records once, so later changes to those
     * records are not seen here. Branding is fixed from whether the match has a branded
     * transaction at this moment.
     */
    EmContent(EmMatch match, EmService service, EmService.PlasetContent plasetContent, EmService.PlasetXpla plasetXpla, int position, String plasetID, String gpsID) {
        this._assets = new ArrayList<>();
        this._contentID = plasetContent.contentID;
        this._contentType = plasetContent.contentType;
        this._position = position;
        this._isBranded = match.getBrandedTransaction() != null;
        this._contentGroupID = plasetXpla.contentGroupID;
        this._segID = plasetXpla.segID;
        this._dataClassID = plasetXpla.dataClassID;
        this._clientID = plasetContent.clientID;
        this._match = match;
        this._service = service;
        this._plasetID = plasetID;
        this._gpsID = gpsID;
        this._cd = plasetContent.cd;
        this._xd = plasetXpla.xd;
    }

    /**
     * Each asset gets a back-reference to this content and is appended in call order, which is the
     * order getAsset scans.
     */
    void addAsset(EmService.PlasetAsset plasetAsset) {
        EmAsset emAsset = new EmAsset(plasetAsset, this);
        this._assets.add(emAsset);
    }

    /**
     * Orders content by position ascending: comparing position 1 with position 3 gives a negative
     * result, so sorting puts 1 first.
     */
    public int compareTo(EmContent arg0) {
        return new Integer(this._position).compareTo(Integer.valueOf(arg0.getPosition()));
    }

    public void contentAppeared(EmChat emChat, View view) {
        EmKit.getInstance().logEvent(new EmContentAppearEvent(this, emChat, view));
    }

    public void contentAppeared(EmChat emChat, View view, long viewTimestamp) {
        EmKit.getInstance().logEvent(new EmContentAppearEvent(this, emChat, view, viewTimestamp));
    }

    /**
     * Unlike the other report methods, the disappear event carries only the view, not this content
     * or a chat.
     */
    public void contentDisappeared(View view) {
        EmKit.getInstance().logEvent(new EmContentDisappearEvent(view));
    }

    public void contentSelected(EmChat emChat) {
        EmKit.getInstance().logEvent(new EmContentSelectEvent(this, emChat));
    }

    public void contentSelected(EmChat emChat, long selectTimestamp) {
        EmKit.getInstance().logEvent(new EmContentSelectEvent(this, emChat, selectTimestamp));
    }

    public void contentShared(EmChat emChat, int shareCount) {
        EmKit.getInstance().logEvent(new EmContentShareEvent(this, emChat, shareCount));
    }

    public void contentShared(EmChat emChat, int shareCount, long shareTimestamp) {
        EmKit.getInstance().logEvent(new EmContentShareEvent(this, emChat, shareCount, shareTimestamp));
    }

    public EmAsset getAsset(EmAssetFormat assetFormat) {
        return getAsset(assetFormat, null);
    }

    /**
     * Scans assets in list order, and a null format counts as a match for every asset. With no
     * type, the first asset of the format wins. With a type, the first asset matching both is
     * returned, otherwise the last format match seen. Example: for assets A(F1,T1), B(F1,T2),
     * C(F2,T2), getAsset(F1,T3) returns B, getAsset(F1,T2) returns B, and getAsset(null,T3)
     * returns C. Returns null when nothing matches or the list is empty.
     */
    public EmAsset getAsset(EmAssetFormat assetFormat, EmAssetType assetType) {
        EmAsset asset = null;
        for (EmAsset tempAsset : this._assets) {
            if (assetFormat == null || tempAsset.getAssetFormat() == assetFormat) {
                asset = tempAsset;
                if (assetType == null) {
                    break;
                } else if (tempAsset.getAssetType() == assetType) {
                    return asset;
                }
            }
        }
        return asset;
    }

    public EmAsset getAsset(EmAssetType assetType) {
        return getAsset(null, assetType);
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect what getAsset and
     * isEmpty see.
     */
    public List<EmAsset> getAssets() {
        return this._assets;
    }

    String getCd() {
        return this._cd;
    }

    public String getClickUrl() {
        return this._clickUrl;
    }

    String getClientID() {
        return this._clientID;
    }

    String getContentGroupID() {
        return this._contentGroupID;
    }

    public String getContentID() {
        return this._contentID;
    }

    public EmContentType getContentType() {
        return this._contentType;
    }

    String getDataClassID() {
        return this._dataClassID;
    }

    String getGpsID() {
        return this._gpsID;
    }

    public EmMatch getMatch() {
        return this._match;
    }

    String getPlasetID() {
        return this._plasetID;
    }

    public int getPosition() {
        return this._position;
    }

    String getSegID() {
        return this._segID;
    }

    EmService getService() {
        return this._service;
    }

    String getXd() {
        return this._xd;
    }

    public boolean isBranded() {
        return this._isBranded;
    }

    boolean isEmpty() {
        return this._assets == null || this._assets.isEmpty();
    }
}
