package com.gartabex.android.activity;

/**
 * A group conversation: shown like a one-to-one conversation, titled with the group's topic.
 */
public class GroupConversationActivity extends ConversationActivity {
}
