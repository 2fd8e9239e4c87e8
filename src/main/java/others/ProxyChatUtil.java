/*
 * Routes an incoming chat message to whichever screen is showing. If the conversation screen has
 * focus, the message is added to that conversation. If the chat list has focus, the list is
 * reloaded. Otherwise a notification is raised. Each helper exists twice. One overload takes an
 * explicit playSound flag. The other always allows notification sound and decides conversation
 * sound from mute settings. Every path catches exceptions and hands them to Ex.onError.
 */
package others;

import DTO.Message;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.ChatsActivity;
import com.melbenix.mapcelmsgmapa.ConversationActivity;

import utils.Ex;
import utils.MediaPlayerManager;
import utils.NotificationAddOnManager;
import utils.PREF;

public class ProxyChatUtil {
    /**
     * Nothing is done when the list Activity's static instance is null, even if its FOCUSED flag
     * is set. The notification is configured in addition to the reload, with playSound used for
     * both of its flags.
     */
    private static void addToChats(Message msgNuevo, boolean playSound) {
        try {
            if (null != ChatsActivity.mInstance) {
                ChatsActivity.mInstance.reloadChats();
                NotificationAddOnManager.configNotification(msgNuevo, playSound, playSound);
            }
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    private static void addToChats(Message msgNuevo) {
        try {
            if (null != ChatsActivity.mInstance) {
                ChatsActivity.mInstance.reloadChats();
                NotificationAddOnManager.configNotification(msgNuevo, true, true);
            }
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * When the message belongs to the contact already open, the media sound plays and the message
     * is appended on screen, and playSound is not consulted. Messages for other contacts fall back
     * to a notification that uses playSound.
     */
    private static void addToConversation(Message msgNuevo, boolean playSound) {
        try {
            if (null != ConversationActivity.mInstance) {
                if (ConversationActivity.mInstance.isSameContactAbstract(msgNuevo.getContactAbstract())) {
                    MediaPlayerManager.playMedia();
                    ConversationActivity.mInstance.addMsgComing(msgNuevo);
                } else NotificationAddOnManager.configNotification(msgNuevo, playSound, playSound);

            }
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    private static void addToConversation(Message msgNuevo) {
        try {
            if (null != ConversationActivity.mInstance) {
                if (ConversationActivity.mInstance.isSameContactAbstract(msgNuevo.getContactAbstract())) {
                    // Sound plays only when the contact is not muted and the "silenciar_main"
                    // preference is false. For example, an unmuted contact with the preference set
                    // to true gives false, and the message is still appended silently.
                    final boolean contactIsMuted, configIsMute;
                    final boolean thePermittedToPlay;

                    contactIsMuted = App.app.isContactIDMuted(msgNuevo.getContactAbstract().getIdAbstract());
                    configIsMute = PREF.Get_BOOL("silenciar_main", false);
                    thePermittedToPlay = contactIsMuted ? false : !configIsMute;

                    if (thePermittedToPlay) MediaPlayerManager.playMedia();
                    ConversationActivity.mInstance.addMsgComing(msgNuevo);
                } else NotificationAddOnManager.configNotification(msgNuevo, true, true);
            }
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * ConversationActivity is tested first, so when both FOCUSED flags are true the conversation
     * path wins.
     */
    public static void addMessage(Message msgNuevo, boolean playSound) {
        try {

            if (ConversationActivity.FOCUSED)
                addToConversation(msgNuevo, playSound);
            else if (ChatsActivity.FOCUSED) addToChats(msgNuevo, playSound);
            else NotificationAddOnManager.configNotification(msgNuevo, playSound, playSound);

        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * Behaves like the playSound overload, but notifications always ask for sound, and the
     * conversation path applies the mute rules.
     */
    public static void addMessage(Message msgNuevo) {
        try {
            if (ConversationActivity.FOCUSED)
                addToConversation(msgNuevo);
            else if (ChatsActivity.FOCUSED) addToChats(msgNuevo);
            else NotificationAddOnManager.configNotification(msgNuevo, true, true);
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }
}
