package com.gartabex.data;

import java.io.Serializable;
import java.util.List;

/**
 * A user's identity as other users see it. Travels in Intent extras, so it is Serializable.
 */
public interface Persona extends Serializable {

    String getId();

    String getAvatarUrl();

    /**
     * The JID contact method of this persona, or null when it has none.
     */
    ContactMethod getJidContactMethod();

    List<Tptn> getTptns();
}
