/*
 * Holds one ad's numeric ID, JSON text and placement ID as a Serializable bean whose accessors are
 * limited to the package and subclasses.
 */
package com.appnext.core;

import java.io.Serializable;

public class AdData2 implements Serializable {


    /**
     * A fixed value keeps serialized instances readable while these fields stay the same.
     */
    private static final long serialVersionUID = 8086013010302241826L;
    /**
     * -1 and empty strings mark values not yet set.
     */
    private int adID = -1;
    private String adJSON = "";
    private String placementID = "";

    /**
     * Instantiates a new ad data 2.
     */
    public AdData2() {
    }


    protected int getAdID() {
        return adID;
    }

    protected String getAdJSON() {
        return adJSON;
    }

    protected String getPlacementID() {
        return placementID;
    }

    protected void setAdID(int adID) {
        this.adID = adID;
    }

    protected void setAdJSON(String adJSON) {
        this.adJSON = adJSON;
    }

    protected void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

}
