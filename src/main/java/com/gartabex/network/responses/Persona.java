/*
 * One persona parsed by Gson, with avatarUrl, jid and lastSeen taken by field name and "_links"
 * read as a LastSeenSelf. getSelfRefString reads the href through LastSeenSelf and SelfObject, and
 * getFormattedSelfRefString trims a template suffix from that href.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;
import com.gartabex.util.Util;

public class Persona {
    private Persona(){}

    private String avatarUrl;
    private String jid;
    private String lastSeen;

    @SerializedName("_links")
    private LastSeenSelf self;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFormattedSelfRefString(){
        String path = getSelfRefString();
        if(!Util.isEmpty(path)) {
            // Cuts at the first "{?projection}" and drops everything after it, so
            // "/personas/5{?projection}" becomes "/personas/5"; a path without the token is
            // returned unchanged, as is one for which Util.isEmpty is true.
            if(path.contains("{?projection}")) {
                path = path.substring(0, path.indexOf("{?projection}"));
            }
        }
        return path;
    }

    public String getJid() {
        return jid;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public LastSeenSelf getSelfRef() {
        return self;
    }

    public String getSelfRefString(){
        if(self != null && self.getSelf() != null){
            return self.getSelf().getSelfRef();
        }
        else {
            return null;
        }
    }

    public void setSelfRef(LastSeenSelf self) {
        this.self = self;
    }
}
