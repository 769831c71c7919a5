/*
 * Builds a plain-text crash report after the game's process ends, from the system's process exit
 * history, which is available from Android 11 on. collect looks up the latest exit of the main
 * process and saves its timestamp in shared preferences, so each exit is looked at only once; it
 * builds a report only when the exit reason counts as a crash. collectAll builds the same report
 * with no filtering. The report holds device and memory details, the tails of log files from app
 * storage, and the exit trace in base64. offer asks the user first and then calls share, which
 * saves the text to Downloads and opens a send chooser.
 */
package dev.soltevo.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Gathers crash diagnostics after an unexpected game exit.
 */
public final class CrashReport {
    /**
     * Upper limit on how much of each log file is copied; a 200 KiB log adds only its last 65536
     * bytes.
     */
    private static final int LOG_TAIL_BYTES = 64 * 1024;
    private static final String PREFERENCES = "crash_report";
    /**
     * Preference key for the timestamp of the newest exit already handled; the default of 0 makes
     * any real exit count as new.
     */
    private static final String LAST_EXIT = "last_exit";

    private CrashReport() {
    }

    /**
     * Returns null below API 30, when no exit is found, when the exit was already seen, when the
     * exit is not a crash, or on any exception.
     */
    public static String collect(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        try {
            ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
            ApplicationExitInfo exit = findLastGameExit(activity, activityManager);
            if (exit == null) {
                return null;
            }
            SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
            long seen = preferences.getLong(LAST_EXIT, 0L);
            // Using <= means a second launch after the same exit finds an equal timestamp and
            // reports nothing.
            if (exit.getTimestamp() <= seen) {
                return null;
            }
            // The timestamp is saved before the crash check, so non-crash exits are also marked as
            // seen and never looked at again.
            preferences.edit().putLong(LAST_EXIT, exit.getTimestamp()).apply();
            return isCrash(exit) ? build(activity, exit) : null;
        } catch (Exception error) {
            Log.e("Soltevo", "crash report", error);
            return null;
        }
    }

    /**
     * Skips the seen-check and the crash filter, so a report is always built. When exit is null,
     * build leaves out the exit line and the trace.
     */
    public static String collectAll(Activity activity) {
        try {
            ApplicationExitInfo exit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? findLastGameExit(activity, activity.getSystemService(ActivityManager.class)) : null;
            return build(activity, exit);
        } catch (Exception error) {
            Log.e("Soltevo", "report", error);
            return null;
        }
    }

    /**
     * Asks for up to 16 records for this package across all pids (pid 0). It returns the first one
     * whose process name equals the package name, skipping exits of the package's other processes.
     */
    private static ApplicationExitInfo findLastGameExit(
            Activity activity, ActivityManager activityManager) {
        for (ApplicationExitInfo exit : activityManager.getHistoricalProcessExitReasons(
                activity.getPackageName(), 0, 16)) {
            if (activity.getPackageName().equals(exit.getProcessName())) {
                return exit;
            }
        }
        return null;
    }

    /**
     * Only the Share button leads to share; "Not now" just closes the dialog and changes no state.
     */
    public static void offer(Activity activity, String report) {
        new AlertDialog.Builder(activity)
                .setTitle("Soltevo")
                .setMessage("The game closed unexpectedly. Save a crash report and share it with "
                        + "the Soltevo team? It contains your device model, game logs and "
                        + "technical crash data.")
                .setPositiveButton("Share", (dialog, which) -> share(activity, report))
                .setNegativeButton("Not now", null)
                .show();
    }

    /**
     * Low-memory kills count only when the process was visible or in the foreground. A smaller
     * importance value means more important, so <= IMPORTANCE_VISIBLE covers both. A
     * self-requested exit also counts as a crash.
     */
    private static boolean isCrash(ApplicationExitInfo exit) {
        return switch (exit.getReason()) {
            case ApplicationExitInfo.REASON_CRASH,
                    ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR,
                    ApplicationExitInfo.REASON_SIGNALED,
                    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                    ApplicationExitInfo.REASON_EXIT_SELF -> true;
            case ApplicationExitInfo.REASON_LOW_MEMORY -> exit.getImportance()
                    <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            default -> false;
        };
    }

    /**
     * Throws on any lookup or read failure; both callers catch the exception and return null.
     */
    private static String build(Activity activity, ApplicationExitInfo exit) throws Exception {
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activity.getSystemService(ActivityManager.class).getMemoryInfo(memory);

        StringBuilder report = new StringBuilder();
        report.append("app ").append(packageInfo.versionName)
                .append("\ndevice ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(' ')
                .append(Build.HARDWARE).append('\n');
        // The SoC fields only exist from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            report.append("soc ").append(Build.SOC_MANUFACTURER).append(' ')
                    .append(Build.SOC_MODEL).append('\n');
        }
        // The shift turns bytes into MiB; for example, 8589934592 >> 20 gives 8192.
        report.append("android ").append(Build.VERSION.RELEASE).append(" sdk ").append(Build.VERSION.SDK_INT)
                .append("\nram total ").append(memory.totalMem >> 20).append(" MB\n")
                .append("renderer ").append(BuildConfig.RENDERER).append('\n');
        if (exit != null) {
            report.append("exit ").append(exit).append('\n');
        }
        // getExternalFilesDir returns null when shared storage is unavailable; the log sections
        // are then left out.
        File storage = activity.getExternalFilesDir(null);
        if (storage != null) {
            appendLogs(report, storage);
            appendLogs(report, new File(storage, "logs"));
        }
        if (exit != null) {
            appendTrace(report, exit);
        }
        return report.toString();
    }

    private static void appendLogs(StringBuilder report, File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // Sorting by path gives the same file order each time, because listFiles does not
        // guarantee an order.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !(name.endsWith(".txt") || name.endsWith(".log"))) {
                continue;
            }
            report.append("\n===== ").append(name).append('\n');
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                // The int cast holds because the value is at most 65536. A 10 KiB file gives bytes
                // = 10240 and a seek to 0, so the whole file is read.
                int bytes = (int) Math.min(input.length(), LOG_TAIL_BYTES);
                input.seek(input.length() - bytes);
                byte[] buffer = new byte[bytes];
                input.readFully(buffer);
                report.append(new String(buffer, StandardCharsets.UTF_8)).append('\n');
            }
        }
    }

    private static void appendTrace(StringBuilder report, ApplicationExitInfo exit) throws IOException {
        // The stream is null when the system kept no trace for this exit, and the report then ends
        // after the logs.
        try (InputStream input = exit.getTraceInputStream()) {
            if (input == null) {
                return;
            }
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // Reads until read returns -1 at end of stream; with a non-empty buffer it never
            // returns 0.
            while ((read = input.read(buffer)) > 0) {
                trace.write(buffer, 0, read);
            }
            // Base64.DEFAULT breaks the encoded text into lines.
            report.append("\n===== trace base64\n")
                    .append(Base64.encodeToString(trace.toByteArray(), Base64.DEFAULT));
        }
    }

    /**
     * Does nothing below API 29, because MediaStore.Downloads and RELATIVE_PATH need it. All
     * failures are only logged.
     */
    public static void share(Activity activity, String report) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            // The millisecond timestamp gives each saved report its own file name.
            values.put(MediaStore.Downloads.DISPLAY_NAME, "soltevo_crash_" + System.currentTimeMillis() + ".txt");
            values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = activity.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return;
            }
            try (OutputStream output = resolver.openOutputStream(uri)) {
                output.write(report.getBytes(StandardCharsets.UTF_8));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the chosen app open the MediaStore entry through the shared URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Soltevo"));
        } catch (Exception error) {
            Log.e("Soltevo", "crash report share", error);
        }
    }
}
