/*
 * Contract for the component that raises and clears the app's notifications: messages by media
 * type, calls, voicemail, delivery failures, joins, logout, fresh install and earnings. Several
 * create methods have a matching clear or remove counterpart, and removeNotification drops a
 * single notification by string id. By extending StateChangeListener, a handler can receive the
 * app's foreground and background switches, and it is also Destroyable.
 */
package com.gartabex.notification;

import com.gartabex.ads.NotificationEarningInterface;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;

import java.util.HashMap;
import java.util.List;

public interface NotificationHandlerWrapper extends GartaBexAPI.StateChangeListener, Destroyable {


    void createAudioMessageNotification(Conversation conversation, Message message);

    void createDeliveryFailureNotification(List<Message> messages);

    void clearDeliveryFailureNotification();

    void createImageMessageNotification(Conversation conversation, Message message);

    void createJoinNotification(String phoneNumber, String connectionId);

    void createLowConnectivityCallNotification(String connectionId);

    /**
     * The missed-call count comes from the caller, and this contract declares no counter of its
     * own.
     */
    void createMissedCallNotification(String displayName, ContactMethod
            fromContactMethod, Conversation conversation, int missedCallCount, String
                                              activeConversationConnectId);

    void createTextMessageNotification(Conversation conversation, Message message);

    /**
     * Takes both the active and the previous conversation connection ids, along with the
     * recording's duration and url, all as strings.
     */
    void createVoiceMailNotification(Conversation conversation, ContactMethod contactMethod, String duration, String url, String activeConversationConnectId, String previousConversationConnectId);

    void createSimpleNotification(String from);

    void createUnknownMediaMessageNotification(Conversation conversation, Message message);

    void clearUnknownNotifications();

    void createLogoutNotification();

    void createFreshInstallNotification();


    void clearMissedNotifications();

    void clearTextNotification();

    void clearPreviousConversation();

    void removeNotification(String id);

    void clearVoiceMailNotification();

    void clearLogoutNotification();

    void clearFreshInstallNotification();

    void clearCallingNotification();

    void registerImageLoader(ImageLoaderService imageLoaderService);

    void createStaticCallNotification(String displayName, ContactMethod fromContactMethod, GartaBexCall gartaBexCall);

    void removeStaticCallNotification();

    void removeFailedCallingNotification();

    void showNpConvoNotification(Conversation conversation, NpConvoMessage message, String id);

    void clearAllNotifications();

    void createEarningNotification(String earnedLabelValue, double msCoinCountValue);

    void removeEarningNotification();

    /**
     * The remover takes no argument and the getter returns one listener, so the contract deals
     * with a single earning listener at a time.
     */
    void addNotificationEarningInterfaceListener(NotificationEarningInterface listener);

    void removeNotificationEarningInterfaceListener();

    NotificationEarningInterface getNotificationEarningInterface();

    NotificationListener getNotificationListener();

    /**
     * Callers get the concrete HashMap type from string keys to integers; the contract does not
     * say whether it is a live map or a copy.
     */
    HashMap<String, Integer> getNotificationsMapping();

}
