/*
 * Mutable conversation filled by MessageServiceImpl and the database through setters. The static
 * sortAndGenerateConversationId turns a member list into the key under which MessageServiceImpl
 * caches and looks up conversations. A one-member id is just that JID, and only ids of two or more
 * members contain a comma, which MessageServiceImpl.conversationFor relies on to recognize group
 * threads.
 */
package com.gartabex.data.impl;

import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.util.JidUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationImpl implements Conversation {

    private String id;

    /**
     * Conversation.TYPE_MULTICONVERSATION or TYPE_NON_MULTICONVERSATION; MessageServiceImpl picks
     * it from the member count and forces the group type when members change.
     */
    private int type;

    private String topic;

    private List<ContactMethod> contactMethods = new ArrayList<>();

    private String groupConversationAvatarUrl;

    /**
     * Set from the database's incremented count when a message arrives in a conversation that is
     * not open, and reset to 0 when it is marked read.
     */
    private int nrOfUnreadConversationMessages;

    /**
     * Milliseconds; the conversation list is sorted on this value, newest first.
     */
    private long lastActivityTimestamp;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public List<ContactMethod> getContactMethods() {
        return contactMethods;
    }

    @Override
    public String getGroupConversationAvatarUrl() {
        return groupConversationAvatarUrl;
    }

    @Override
    public int getNrOfUnreadConversationMessages() {
        return nrOfUnreadConversationMessages;
    }

    @Override
    public long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setContactMethods(List<ContactMethod> contactMethods) {
        this.contactMethods = contactMethods;
    }

    public void setNrOfUnreadConversationMessages(int nrOfUnreadConversationMessages) {
        this.nrOfUnreadConversationMessages = nrOfUnreadConversationMessages;
    }

    public void setLastActivityTimestamp(long lastActivityTimestamp) {
        this.lastActivityTimestamp = lastActivityTimestamp;
    }

    /**
     * The id of the conversation with these members: their JIDs sorted and joined with ",", so
     * the same members in any order give the same id.
     */
    public static String sortAndGenerateConversationId(List<ContactMethod> contactMethods) {
        List<String> jids = new ArrayList<>();
        for (ContactMethod contactMethod : contactMethods) {
            jids.add(JidUtil.getJid(contactMethod));
        }
        // Sorting makes the id independent of member order: ["b@x", "a@x"] becomes "a@x,b@x"
        // whichever order the members came in. An empty list gives "".
        Collections.sort(jids);
        StringBuilder id = new StringBuilder();
        for (String jid : jids) {
            if (id.length() > 0) {
                id.append(',');
            }
            id.append(jid);
        }
        return id.toString();
    }
}
