package com.melbenix.mapcelmsgmapa;

import org.junit.After;
import org.junit.Before;

/** A run on the test host (AppHost), set up afresh for each test. */
public abstract class HostTest {

    AppHost host;

    @Before public void startHost() { host = new AppHost(); }
    @After public void stopHost() { host.stop(); }
}
