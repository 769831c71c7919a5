/*
 * Checks DeviceEnv.collect and DeviceEnv.attest on Robolectric's host. Each collect test first
 * shapes what the host reports, through Build fields, system properties, installed packages, a
 * sticky battery broadcast, a global setting, system features, sensors, telephony and cameras,
 * then reads the returned array: indexes 0 and 1 hold flag masks as decimal strings, 2 to 5 hold
 * plain strings, and 6 a detail string of entries each ended by ";". The attest tests parse the
 * returned DER chain and read attestError after each call.
 */
package dev.soltevo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1OctetString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceEnvTest {
    /**
     * Robolectric gives each test a fresh application, so the packages, settings and sensors one
     * test adds do not carry into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void collectFlagsAnEmulatorLikeDevice() {
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        ShadowBuild.setSupportedAbis(new String[] { "x86_64", "arm64-v8a" });
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "orange");
        // One package for each of the pkg, cloudpkg and rootpkg entries that the expected detail
        // string names.
        install("com.bluestacks.home", "com.vmos.pro", "com.topjohnwu.magisk");
        // Temperature 0 and 5000 mV, which the detail shows as t0 and v5000.
        battery(0, 5000);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc", true);

        String[] env = DeviceEnv.collect(app);

        // QEMU, hardware, emulator and cloud-phone package bits; then the ABI, sensor, battery,
        // telephony, camera, adb, root, bootloader and ARC bits.
        assertEquals(Integer.toString(1 | 2 | 8 | 1024), env[0]);
        // 0b1110_0011_1111 is 3647, and shifted left by 16 it is 239009792: bits 16 to 21 and 25
        // to 27 set, bits 22 to 24 clear.
        assertEquals(Integer.toString(0b1110_0011_1111 << 16), env[1]);
        // Index 2 joins six values with "|"; the values this test does not set show Robolectric's
        // defaults.
        assertArrayEquals(new String[] {
                "robolectric|sdk_gphone64_x86_64|robolectric|ranchu|robolectric|unknown unknown",
                "robolectric", "/", "x86_64,arm64-v8a" }, Arrays.copyOfRange(env, 2, 6));
        // In battery=100/100,p1,t0,v5000 the level and scale come from battery(), p1 is the AC
        // plug value, and t and v are the temperature and voltage; motion=noaccel,nogyro follows
        // from no sensors being added, and jqemu=1, and jvbs=orange, show an empty second field.
        assertEquals("jbuild=ranchu,robolectric,sdk_gphone64_x86_64,robolectric,robolectric;"
                + "jabi=x86_64,arm64-v8a;jqemu=1,;jvbs=orange,;pkg=com.bluestacks.home;"
                + "cloudpkg=com.vmos.pro;rootpkg=com.topjohnwu.magisk;motion=noaccel,nogyro;"
                + "battery=100/100,p1,t0,v5000;telephony=nofeature;camera=0;adb=1;arc=1;", env[6]);
    }

    @Test
    public void collectLeavesAnOrdinaryPhoneClear() throws Exception {
        // A green boot state with the flash locked; the next test shows that green with an
        // unlocked flash is still reported.
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green");
        ShadowSystemProperties.override("ro.boot.flash.locked", "1");
        addMotionSensors("Bosch accelerometer");
        // 300 is 30.0 °C, since BatteryManager gives tenths of a degree, and 4200 is in
        // millivolts.
        battery(300, 4200);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0",
                ShadowCameraCharacteristics.newCameraCharacteristics());

        String[] env = DeviceEnv.collect(app);

        // The expected answer for a phone like this: both masks "0" and no detail entries at all.
        assertArrayEquals(new String[] { "0", "0" }, Arrays.copyOf(env, 2));
        assertEquals("", env[6]);
    }

    @Test
    public void collectMatchesPrefixesTokensAndPartialSignals() {
        // An exact name wins over an earlier prefix match; prefixes and "cloudphone" catch the rest.
        install("com.bignox.helper", "com.mumu.store", "org.example.cloudphone");
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green");
        // An unlocked flash with a green boot state gives jvbs=green,0 in the detail.
        ShadowSystemProperties.override("ro.boot.flash.locked", "0");
        // Both motion sensors are present, so there is no motion entry, but this accelerometer
        // name yields accel= with the name lower-cased after a slash.
        addMotionSensors("Goldfish 3-axis Accelerometer");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // An absent SIM with the operator name "Android" shows as sim=absent,Android.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(telephony).setNetworkOperatorName("Android");

        // No battery broadcast is sent here, and the expected detail has no battery entry;
        // camera=0 appears because no camera is added.
        String detail = DeviceEnv.collect(app)[6];

        assertEquals("jvbs=green,0;pkg=com.mumu.store;cloudpkg=org.example.cloudphone;"
                + "accel=/goldfish 3-axis accelerometer;sim=absent,Android;camera=0;", detail);
    }

    @Test
    public void attestGivesAFreshChainCarryingTheChallenge() throws Exception {
        byte[] challenge = { 7, 1, 2, 3 };
        // certificates parses each DER array in order, so chain[0] is the leaf and chain[1] its
        // issuer.
        X509Certificate[] chain = certificates(DeviceEnv.attest(challenge));
        assertEquals("", DeviceEnv.attestError());
        assertEquals(2, chain.length);
        // verify throws unless the leaf was signed with the key of the second certificate.
        chain[0].verify(chain[1].getPublicKey());
        byte[] extension = chain[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
        // getExtensionValue returns the extension value wrapped in a further DER octet string, so
        // two unwraps are needed to reach the challenge bytes.
        assertArrayEquals(challenge, ASN1OctetString.getInstance(
                ASN1OctetString.getInstance(extension).getOctets()).getOctets());

        X509Certificate[] again = certificates(DeviceEnv.attest(challenge));
        // A second call with the same challenge must yield a different leaf key, so a key pair is
        // not reused between calls.
        assertNotEquals(chain[0].getPublicKey(), again[0].getPublicKey());
    }

    @Test
    public void attestFailureIsToldUntilTheNextSuccess() {
        // The provider is kept so it can be put back; the finally block restores it even when an
        // assertion fails, and the call after it relies on that.
        Provider keystore = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore");
        try {
            assertNull(DeviceEnv.attest(new byte[] { 1 }));
            // While the failure stands, attestError gives the simple class name of the exception.
            assertEquals("KeyStoreException", DeviceEnv.attestError());
        } finally {
            Security.addProvider(keystore);
        }
        DeviceEnv.attest(new byte[] { 1 });
        // A successful call clears the error back to the empty string.
        assertEquals("", DeviceEnv.attestError());
    }

    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Sent sticky, as the system sends ACTION_BATTERY_CHANGED, so it can be read later without a
     * registered receiver; level and scale are fixed at 100, so the level is always full.
     */
    private void battery(int temperature, int voltage) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage));
    }

    /**
     * Only the accelerometer's name is chosen; the gyroscope keeps ShadowSensor's default name.
     */
    private void addMotionSensors(String accelerometerName) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName(accelerometerName);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    private static X509Certificate[] certificates(byte[][] der) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] chain = new X509Certificate[der.length];
        for (int i = 0; i < der.length; i++) {
            chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der[i]));
        }
        return chain;
    }
}
