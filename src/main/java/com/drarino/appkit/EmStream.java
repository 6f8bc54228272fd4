/*
 * Stream descriptor that Gson writes as "type", "id" and "psx". Four shared constants fix the type
 * strings, and id and psx are set later through setters.
 */
package com.drarino.appkit;

import com.google.gson.annotations.SerializedName;

public class EmStream extends EmJsonObject {
    /**
     * One value for each of the four constants below.
     */
    public enum EmStreamType { K_CONF, K_LOG, PLASET, DEV_APP }

    /**
     * Shared static instances: setID or setPsx on one of these changes it for every user.
     */
    static final EmStream K_CONF = new EmStream("kconf");
    static final EmStream K_LOG = new EmStream("klog");
    static final EmStream PLASET = new EmStream("plaset2b");
    static final EmStream DEV_APP = new EmStream("devapp");

    @SerializedName("type")
    private String _type;

    @SerializedName("id")
    private String _id;

    @SerializedName("psx")
    private String _psx;

    private EmStream(String type) {
        this._type = type;
    }

    public String getID() {
        return _id;
    }

    public String getPsx() {
        return _psx;
    }

    public String getType() {
        return _type;
    }

    public void setID(String id) {
        _id = id;
    }

    public void setPsx(String psx) {
        _psx = psx;
    }
}
