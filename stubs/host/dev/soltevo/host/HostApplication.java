/*
 * The host's application for every Robolectric run, the start and the tests alike (named in
 * src/test/resources/robolectric.properties). It plays the device's part that Robolectric lacks:
 * it installs the stand-ins for the hardware keystore and the GL driver before the app runs.
 */
package dev.soltevo.host;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStandIn.install();
        GlDriverStandIn.install();
    }
}
