/*
 * Holds a ticket string, a type and four flags parsed by Gson; ticket, type and dob use their
 * field names as keys, the rest use explicit keys, and asyncMessage is read from
 * "asyncMessageMigration". A missing flag reads as false.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class TicketData {

    private String ticket;
    private String type;

    @SerializedName("appToApp")
    private boolean appToApp;

    @SerializedName("asyncMessageMigration")
    private boolean asyncMessage;

    @SerializedName("groupChat")
    private boolean groupChat;

    private boolean dob;

    public String getTicket() {
        return ticket;
    }

    public String getType() {
        return type;
    }

    public boolean isAppToApp() {
        return appToApp;
    }

    public boolean isAsyncMessage() {
        return asyncMessage;
    }

    public boolean isDob() {
        return dob;
    }

    public boolean isGroupChat() {
        return groupChat;
    }
}
