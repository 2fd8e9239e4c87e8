package com.melbenix.mapcelmsgmapa;

import org.junit.Before;

/** A run on the test host with Ana (O:101) logged in to MAPCel and the app started and synced. */
public abstract class SignedInTest extends HostTest {

    ChatsActivity chats;

    @Before public void signIn() {
        host.installMapcel("TOKEN-OP1", "ana");
        chats = host.launchSynced();
    }
}
