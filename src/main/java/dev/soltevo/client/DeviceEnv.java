/*
 * Gathers device-environment signals and can produce a hardware-backed key attestation chain.
 * collect runs a fixed series of checks, each wrapped by guard so an exception in one leaves the
 * rest running. Every check ORs bits into a shared two-element int array and appends "key=value;"
 * records to a shared StringBuilder through append. flags[0] holds emulator-hardware, QEMU,
 * subsystem and package markers; flags[1] holds ABI, sensor, battery, telephony, camera, debug,
 * bootloader, root and ARC markers. attest runs separately and leaves its last failure reason in a
 * static field that attestError reads.
 */
package dev.soltevo.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.Locale;

/**
 * On-device environment collection.
 *
 * <p>Detection results are reported as two bitmasks plus a detail string.
 */
public final class DeviceEnv {
    /**
     * Static-only utility; the private constructor blocks instantiation.
     */
    private DeviceEnv() {
    }

    /**
     * Which mask a bit goes into is decided by the check that sets it, not by the constant. Shift
     * values not declared here are never set by this class.
     */
    private static final int QEMU_PROP         = 1 << 0;
    private static final int EMU_HARDWARE      = 1 << 1;
    private static final int EMU_PACKAGE       = 1 << 3;
    private static final int WINDOWS_SUBSYSTEM = 1 << 7;   // Windows Subsystem for Android
    private static final int CLOUD_PHONE_PACKAGE = 1 << 10;
    private static final int NATIVE_BRIDGE     = 1 << 16;  // x86 ABI present
    private static final int NO_MOTION_SENSORS = 1 << 17;  // accel or gyro missing, or accelerometer reports an emulator vendor/name
    private static final int STATIC_BATTERY    = 1 << 18;  // full battery while plugged, with zero temperature or voltage
    private static final int NO_TELEPHONY      = 1 << 19;  // no telephony feature, or feature present but SIM absent with empty operator
    private static final int NO_CAMERA         = 1 << 20;  // no camera service or zero cameras enumerated through Camera2
    private static final int ADB_ENABLED       = 1 << 21;
    private static final int CHROMEBOOK        = 1 << 27;

    /**
     * These two go into flags[1], so they must stay distinct from the other flags[1] constants.
     */
    private static final int ROOT_DETECTED     = 1 << 25;  // root manager package installed
    private static final int UNLOCKED_BOOTLOADER = 1 << 26; // ro.boot.verifiedbootstate != green / ro.boot.flash.locked=0

    /**
     * Probed one by one in array order; the first installed name becomes the reported hit, so
     * order decides what the detail shows.
     */
    private static final String[] EMULATOR_PACKAGES = {
            "com.bluestacks.appmart", "com.bluestacks.home", "com.bluestacks.launcher",
            "com.bluestacks.settings", "com.bluestacks.BstCommandProcessor", "com.bluestacks.bstfolder",
            "com.bluestacks.appguidance", "com.bluestacks.filemanager",
            "com.bignox.app.store.hd", "com.bignox.launcher", "com.bignox.google.installer",
            "com.microvirt.launcher", "com.microvirt.launcher2", "com.microvirt.tools",
            "com.microvirt.download", "com.microvirt.guide", "com.microvirt.market",
            "com.microvirt.memuime",
            "com.ldmnq.launcher3",
            "com.android.ld.appstore",
            "com.changzhi.store",
            "com.mumu.launcher", "com.mumu.store",
            "com.netease.mumu.cloner",
            "com.tencent.tinput",
            "com.vphone.launcher", "com.vphone.helper",
    };

    /**
     * Used only when no exact name matched. Entries without a trailing dot also match any longer
     * package name that starts the same way.
     */
    private static final String[] EMULATOR_PREFIXES = {
            "com.bluestacks.", "com.bignox.", "com.microvirt.", "com.ldmnq.",
            "com.android.ld.", "com.changzhi.", "com.mumu.", "com.netease.mumu",
            "com.vphone.", "com.tencent.tinput",
    };

    // Cloud-phone ecosystem packages/prefixes feed CLOUD_PHONE_PACKAGE.
    private static final String[] CLOUD_PACKAGES = {
            "com.vmos.pro", "com.vmos.app", "com.vmos.glb",
            "com.redfinger.app", "com.redfinger.global",
            "com.ugphone.app", "com.geelark.app",
            "com.duoplus.app", "com.ldcloud.app", "com.nox.cloudphone",
    };

    /**
     * Scanned alongside EMULATOR_PREFIXES. A package whose lowercased name contains "cloudphone"
     * also counts.
     */
    private static final String[] CLOUD_PREFIXES = {
            "com.vmos.", "com.redfinger.", "com.ugphone.",
            "com.geelark.", "com.duoplus.", "com.ldcloud.", "com.nox.cloud",
    };

    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk",
    };

    /**
     * Matched as substrings of the lowercased "vendor/name" of the default accelerometer, so a
     * token can match anywhere in either part.
     */
    private static final String[] SENSOR_EMULATOR_TOKENS = {
            "goldfish", "genymotion", "bluestacks", "nox", "android open source", "aosp",
    };

    /** Runs every detection step. Each entry collects independently; one failure does not affect others. */
    public static String[] collect(Context context) {
        // Masks live in an array so the lambdas can OR into them. detail gathers records in the
        // order the checks run.
        int[] flags = new int[2];
        StringBuilder detail = new StringBuilder();
        // Prefers the application context for services and the battery broadcast, and falls back
        // to the given context when getApplicationContext returns null.
        Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        // Bits are OR-combined, so this order changes only the order of detail records, not the
        // masks.
        guard(() -> checkBuild(flags, detail));
        guard(() -> checkProperties(flags, detail));
        guard(() -> checkPackages(ctx, flags, detail));
        guard(() -> checkSensors(ctx, flags, detail));
        guard(() -> checkBattery(ctx, flags, detail));
        guard(() -> checkTelephony(ctx, flags, detail));
        guard(() -> checkCamera(ctx, flags, detail));
        guard(() -> checkAdb(ctx, flags, detail));
        guard(() -> checkChromebook(ctx, flags, detail));

        // Not wrapped in guard because its value is returned. A failure records gl_err=<exception
        // class> and leaves the renderer slot empty.
        String glRenderer;
        try {
            glRenderer = readGlRenderer();
        } catch (Throwable t) {
            append(detail, "gl_err", t.getClass().getSimpleName());
            glRenderer = "";
        }
        // Fixed slots: 0 and 1 are the masks as decimal text (never negative, since the highest
        // bit set is 1 << 27), 2 modelString, 3 fingerprint, 4 "renderer/vendor", 5 comma-joined
        // ABIs, 6 detail.
        return new String[] {
                Integer.toString(flags[0]),
                Integer.toString(flags[1]),
                modelString(),
                safe(Build.FINGERPRINT),
                glRenderer,
                String.join(",", Build.SUPPORTED_ABIS),
                detail.toString(),
        };
    }

    // ===== Key Attestation =====

    private static final String ATTEST_ALIAS = "soltevo_attest";
    /**
     * Holds the outcome of the most recent attest call; attest resets it to empty when it starts.
     */
    private static String sAttestError = "";

    /** Cert-chain failure reason (class simple name), "EmptyChain", or empty. */
    public static String attestError() {
        // Empty means the last attest call succeeded or none has run yet.
        return sAttestError;
    }

    /** Returns [leaf, intermediate, ..., root] DER cert chain, or null on failure. */
    public static byte[][] attest(byte[] challenge) {
        // Cleared first so a previous failure is not reported for this call.
        sAttestError = "";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore is loaded with no stream or password.
            keyStore.load(null);
            // Generate a fresh key on every call so the chain carries the current challenge.
            if (keyStore.containsAlias(ATTEST_ALIAS)) {
                keyStore.deleteEntry(ATTEST_ALIAS);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // P-256 signing key with SHA-256. setAttestationChallenge places the challenge bytes
            // in the leaf certificate's attestation data, so a verifier can tie the chain to this
            // request.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    ATTEST_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build();
            generator.initialize(spec);
            // The returned key pair is not kept; only the chain stored under the alias is used.
            generator.generateKeyPair();

            Certificate[] chain = keyStore.getCertificateChain(ATTEST_ALIAS);
            // A null or empty chain is reported as "EmptyChain" rather than as an exception name.
            if (chain == null || chain.length == 0) {
                sAttestError = "EmptyChain";
                return null;
            }
            // DER encodings keep the keystore order, so the leaf is at index 0.
            byte[][] der = new byte[chain.length][];
            for (int i = 0; i < chain.length; i++) {
                der[i] = chain[i].getEncoded();
            }
            return der;
        } catch (Throwable t) {
            // Any Throwable is reduced to its simple class name, e.g. a ProviderException yields
            // "ProviderException".
            sAttestError = t.getClass().getSimpleName();
            return null;
        }
    }

    /**
     * Own interface because Runnable cannot throw checked exceptions, while checkProperties and
     * checkCamera declare throws Exception.
     */
    private interface Check {
        void run() throws Exception;
    }

    /**
     * Catches Throwable, Errors included, so collect never aborts. Bits a check set before
     * throwing stay set.
     */
    private static void guard(Check check) {
        try {
            check.run();
        } catch (Throwable ignored) {
            // Detection collection must never throw.
        }
    }

    // ===== Build fingerprints =====

    private static void checkBuild(int[] flags, StringBuilder detail) {
        // Hardware, board and product are lowercased for the token tests; model and manufacturer
        // keep their case because they are compared with mixed-case literals.
        String hardware = lower(Build.HARDWARE);
        String board = lower(Build.BOARD);
        String model = safe(Build.MODEL);
        String product = lower(Build.PRODUCT);
        String manufacturer = safe(Build.MANUFACTURER);

        // Any one match sets the bit. The detail records all five raw values joined by commas.
        boolean emuHw = isEmulatorHardware(hardware) || isEmulatorHardware(board)
                || model.contains("sdk_gphone") || model.contains("Android SDK built for")
                || model.contains("Emulator") || product.startsWith("sdk_gphone")
                || manufacturer.contains("Genymotion");
        if (emuHw) {
            flags[0] |= EMU_HARDWARE;
            append(detail, "jbuild", hardware + "," + board + "," + model + "," + product
                    + "," + manufacturer);
        }

        // Case-sensitive substring test on the model.
        if (model.contains("Subsystem for Android")) {
            flags[0] |= WINDOWS_SUBSYSTEM;
            append(detail, "jwsa", model);
        }

        // Any x86/x86_64 ABI in the supported list.
        // Stops at the first x86 entry, so jabi is appended once even when both x86 and x86_64 are
        // listed; the record still lists every ABI.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                flags[1] |= NATIVE_BRIDGE;
                append(detail, "jabi", String.join(",", Build.SUPPORTED_ABIS));
                break;
            }
        }
    }

    /**
     * Mostly substring tests, but "vsoc" must be a prefix and "nox" must be the whole value.
     * Callers pass lowercased values.
     */
    private static boolean isEmulatorHardware(String hardware) {
        return hardware.contains("goldfish") || hardware.contains("ranchu")
                || hardware.contains("vbox86") || hardware.contains("ttvm_x86")
                || hardware.contains("cutf_cvm") || hardware.startsWith("vsoc")
                || hardware.equals("nox") || hardware.contains("android_x86");
    }

    // ===== System properties =====

    private static void checkProperties(int[] flags, StringBuilder detail) throws Exception {
        // Reached through reflection. If lookup or invoke throws, guard swallows it and neither
        // the QEMU nor the bootloader bit is set.
        Method get = Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class);

        // Either property equal to exactly "1" is enough.
        String qemu = (String) get.invoke(null, "ro.kernel.qemu");
        String qemuBoot = (String) get.invoke(null, "ro.boot.qemu");
        if ("1".equals(qemu) || "1".equals(qemuBoot)) {
            flags[0] |= QEMU_PROP;
            append(detail, "jqemu", qemu + "," + qemuBoot);
        }

        String vbs = (String) get.invoke(null, "ro.boot.verifiedbootstate");
        String flashLocked = (String) get.invoke(null, "ro.boot.flash.locked");
        // An unset or empty verified-boot state does not count; any other non-"green" value does.
        // flash.locked counts only when it is exactly "0".
        boolean emuVbs = (vbs != null && !vbs.isEmpty() && !"green".equals(vbs));
        boolean notLocked = "0".equals(flashLocked);
        if (emuVbs || notLocked) {
            flags[1] |= UNLOCKED_BOOTLOADER;
            // Null properties appear as the text "null" through string concatenation.
            append(detail, "jvbs", vbs + "," + flashLocked);
        }
    }

    // ===== Packages =====

    private static void checkPackages(Context ctx, int[] flags, StringBuilder detail) {
        PackageManager pm = ctx.getPackageManager();
        // Exact names are checked first; each miss throws NameNotFoundException inside
        // findInstalled.
        String emuHit = findInstalled(pm, EMULATOR_PACKAGES);
        String cloudHit = findInstalled(pm, CLOUD_PACKAGES);
        String rootHit = findInstalled(pm, ROOT_PACKAGES);

        // Prefix scan hits both emulator and cloud-phone ecosystems.
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        // Only hits still null are filled, so exact matches win and the first prefix match in list
        // order is kept. Under package-visibility rules the list can omit packages the app cannot
        // see.
        for (ApplicationInfo info : apps) {
            String pkg = info.packageName;
            if (emuHit == null && startsWithAny(pkg, EMULATOR_PREFIXES)) {
                emuHit = pkg;
            }
            if (cloudHit == null && (startsWithAny(pkg, CLOUD_PREFIXES)
                    || pkg.toLowerCase(Locale.ROOT).contains("cloudphone"))) {
                cloudHit = pkg;
            }
        }

        if (emuHit != null) {
            flags[0] |= EMU_PACKAGE;
            append(detail, "pkg", emuHit);
        }
        if (cloudHit != null) {
            flags[0] |= CLOUD_PHONE_PACKAGE;
            append(detail, "cloudpkg", cloudHit);
        }
        // Root is detected by exact name only, with no prefix scan.
        if (rootHit != null) {
            flags[1] |= ROOT_DETECTED;
            append(detail, "rootpkg", rootHit);
        }
    }

    /**
     * Returns the first name in array order that resolves, or null when none do.
     */
    private static String findInstalled(PackageManager pm, String[] packages) {
        for (String pkg : packages) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
                // Not installed.
            }
        }
        return null;
    }

    private static boolean startsWithAny(String value, String[] prefixes) {
        for (String prefix : prefixes) {
            if (value.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // ===== Sensors =====

    private static void checkSensors(Context ctx, int[] flags, StringBuilder detail) {
        // A missing sensor service sets the same bit as missing sensors, with detail sensors=none.
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) {
            flags[1] |= NO_MOTION_SENSORS;
            append(detail, "sensors", "none");
            return;
        }

        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Both sensors are required. With only the gyroscope missing, the detail is
        // "motion=accel,nogyro".
        if (accel == null || gyro == null) {
            flags[1] |= NO_MOTION_SENSORS;
            append(detail, "motion", (accel == null ? "noaccel" : "accel") + ","
                    + (gyro == null ? "nogyro" : "gyro"));
            return;
        }

        // Accelerometer vendor/name matching a known emulator token.
        String accelId = lower(accel.getVendor()) + "/" + lower(accel.getName());
        // Runs only when both sensors exist. For example, a vendor "The Android Open Source
        // Project" lowercases to contain "android open source" and sets the bit; the first
        // matching token returns.
        for (String token : SENSOR_EMULATOR_TOKENS) {
            if (accelId.contains(token)) {
                flags[1] |= NO_MOTION_SENSORS;
                append(detail, "accel", accelId);
                return;
            }
        }
    }

    // ===== Battery =====

    private static void checkBattery(Context ctx, int[] flags, StringBuilder detail) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything; null means no sticky broadcast exists.
        Intent intent = ctx.registerReceiver(null, filter);
        if (intent == null) {
            return;
        }
        // A missing level defaults to -1, which keeps fullBattery false.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        // Integer percent: level 100 with scale 100 gives 100 and counts as full, while 99 does
        // not. scale > 0 prevents division by zero.
        boolean fullBattery = scale > 0 && (level * 100 / scale) >= 100;
        // All must hold. E.g. 100/100, plugged 1, temperature 0, voltage 5000 is flagged because
        // the temperature is 0.
        boolean staticBattery = fullBattery && plugged != 0 && (temperature <= 0 || voltage <= 0);
        if (staticBattery) {
            flags[1] |= STATIC_BATTERY;
            append(detail, "battery", level + "/" + scale + ",p" + plugged
                    + ",t" + temperature + ",v" + voltage);
        }
    }

    // ===== Telephony =====

    private static void checkTelephony(Context ctx, int[] flags, StringBuilder detail) {
        PackageManager pm = ctx.getPackageManager();
        // Without the feature the bit is set and the SIM test is skipped.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            flags[1] |= NO_TELEPHONY;
            append(detail, "telephony", "nofeature");
            return;
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing service skips the check without setting the bit.
        if (tm == null) {
            return;
        }
        String operatorName = safe(tm.getNetworkOperatorName());
        int simState = tm.getSimState();
        // Both conditions are needed: SIM absent and an operator name that is empty or exactly
        // "Android".
        if (simState == TelephonyManager.SIM_STATE_ABSENT
                && (operatorName.isEmpty() || operatorName.equals("Android"))) {
            flags[1] |= NO_TELEPHONY;
            append(detail, "sim", "absent," + operatorName);
        }
    }

    // ===== Camera =====

    private static void checkCamera(Context ctx, int[] flags, StringBuilder detail) throws Exception {
        CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        // If getCameraIdList throws, the exception reaches guard and the bit stays unset.
        if (cm == null || cm.getCameraIdList().length == 0) {
            flags[1] |= NO_CAMERA;
            append(detail, "camera", "0");
        }
    }

    // ===== ADB and ARC =====

    private static void checkAdb(Context ctx, int[] flags, StringBuilder detail) {
        // Defaults to 0 when the setting is missing; only the value 1 sets the bit.
        int adb = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        if (adb == 1) {
            flags[1] |= ADB_ENABLED;
            append(detail, "adb", "1");
        }
    }

    private static void checkChromebook(Context ctx, int[] flags, StringBuilder detail) {
        PackageManager pm = ctx.getPackageManager();
        // Either feature string is enough.
        boolean arc = pm.hasSystemFeature("org.chromium.arc")
                || pm.hasSystemFeature("org.chromium.arc.device_management");
        if (arc) {
            flags[1] |= CHROMEBOOK;
            append(detail, "arc", "1");
        }
    }

    // ===== GL renderer =====

    /**
     * Returns "GL_RENDERER/GL_VENDOR" read through a minimal headless EGL pbuffer context,
     * or an empty string when no context can be made current.
     */
    private static String readGlRenderer() {
        // The method creates and tears down its own EGL objects, so it needs no GL state from the
        // caller.
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || EGL14.EGL_NO_DISPLAY.equals(display)) {
            return "";
        }
        int[] version = new int[2];
        // Major and minor versions land in version[0] and version[1] but are not used.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return "";
        }

        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        boolean madeCurrent = false;
        try {
            // Any ES2-renderable config that supports pbuffers is acceptable; no color sizes are
            // requested.
            int[] configAttrs = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE,
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for a single config; a failed call or zero matches returns empty.
            if (!EGL14.eglChooseConfig(display, configAttrs, 0,
                    configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
                return "";
            }
            if (configs[0] == null) {
                return "";
            }

            int[] contextAttrs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE,
            };
            // Client version 2 matches the ES2 renderable bit chosen above.
            context = EGL14.eglCreateContext(display, configs[0],
                    EGL14.EGL_NO_CONTEXT, contextAttrs, 0);
            int[] pbufferAttrs = {
                    EGL14.EGL_WIDTH, 1,
                    EGL14.EGL_HEIGHT, 1,
                    EGL14.EGL_NONE,
            };
            // The 1x1 pbuffer exists only so the context can be made current, which glGetString
            // needs.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0], pbufferAttrs, 0);
            // Failed creation yields EGL_NO_* or null. Returning here still runs finally, which
            // destroys whatever was created.
            if (context == null || surface == null
                    || EGL14.EGL_NO_CONTEXT.equals(context)
                    || EGL14.EGL_NO_SURFACE.equals(surface)) {
                return "";
            }
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return "";
            }
            madeCurrent = true;
            // null strings become empty, so the smallest possible result is "/".
            String renderer = safe(GLES20.glGetString(GLES20.GL_RENDERER));
            String vendor = safe(GLES20.glGetString(GLES20.GL_VENDOR));
            return renderer + "/" + vendor;
        } finally {
            // Unbinding before destroying lets EGL free the surface and context at once instead of
            // deferring while they are current.
            if (madeCurrent) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
            }
            if (surface != null && !EGL14.EGL_NO_SURFACE.equals(surface)) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null && !EGL14.EGL_NO_CONTEXT.equals(context)) {
                EGL14.eglDestroyContext(display, context);
            }
        }
    }

    // ===== Helpers =====

    private static String modelString() {
        String soc = "";
        // The SoC fields exist only from API 31; on older versions soc stays empty and the string
        // ends with "|".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            soc = safe(Build.SOC_MANUFACTURER) + " " + safe(Build.SOC_MODEL);
        }
        // Six pipe-separated fields. trim removes the stray space when one SoC value is empty, and
        // leaves "" when both are.
        return safe(Build.MANUFACTURER) + "|" + safe(Build.MODEL) + "|"
                + safe(Build.DEVICE) + "|" + safe(Build.HARDWARE) + "|"
                + safe(Build.BOARD) + "|" + soc.trim();
    }

    private static void append(StringBuilder out, String key, String value) {
        // Replacing ';' and '=' keeps records parseable: the value "a=b;c" becomes "a:b,c". Keys
        // are not escaped, so callers must pass keys without these characters.
        out.append(key).append('=').append(safe(value).replace(';', ',').replace('=', ':')).append(';');
    }

    /**
     * Turns null into the empty string.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String lower(String value) {
        // Locale.ROOT keeps case mapping independent of the device locale, so token matches behave
        // the same everywhere.
        return safe(value).toLowerCase(Locale.ROOT);
    }
}
