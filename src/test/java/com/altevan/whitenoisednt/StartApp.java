package com.altevan.whitenoisednt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host: MainActivity with App, from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch().get();
        System.out.println("Started " + activity.getLocalClassName() + " in " + activity.getApplication());
    }
}
