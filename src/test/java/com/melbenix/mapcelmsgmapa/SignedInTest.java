package com.melbenix.mapcelmsgmapa;

import org.junit.After;
import org.junit.Before;

/** A run on the test host with Ana (O:101) logged in to MAPCel and the app started and synced. */
public abstract class SignedInTest {

    AppHost host;
    ChatsActivity chats;

    @Before public void setUp() {
        host = new AppHost();
        host.installMapcel("TOKEN-OP1", "ana");
        chats = host.launchSynced();
    }
    @After public void tearDown() { host.stop(); }
}
