/*
 * Starts the launcher activity under Robolectric and checks what it does with the log folder and
 * with earlier exits of the app's process. Exits are fed through ShadowActivityManager before the
 * start; a start that finds a qualifying new exit shows a dialog whose Share button saves a report
 * to Downloads and opens a chooser to send it. The report's text is read back through the content
 * resolver, and its saved name through a query on the same uri.
 */
package dev.soltevo.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SoltevoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder under the app's external files dir that holds game.log and the renderer marker
     * files.
     */
    private final File logs = new File(app.getExternalFilesDir(null), "logs");
    /**
     * The last activity offeredOnStart started, so a test can press its dialog and see what it
     * launched.
     */
    private Activity started;

    @Test
    public void startClearsRendererMarkersAndShowsTheSurface() throws Exception {
        logs.mkdirs();
        // Three marker files, all of which must be gone once the activity has started.
        for (String marker : new String[] { "use_opengl.txt", "force_gles", "force_vulkan" }) {
            assertTrue(new File(logs, marker).createNewFile());
        }
        Activity activity = AppStart.start(AppStart.launcherIntent());

        assertEquals(0, logs.list().length);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SoltevoSurface);
        assertEquals("Soltevo", activity.getString(R.string.app_name));
        // The SDL tag's warning for library main shows that onCreate asked for that library and
        // still went on to show the surface.
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(log -> log.msg.contains("library main absent")));
        // No exit was fed in, so no dialog may be shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void crashIsOfferedAndShareSavesItToDownloads() throws Exception {
        logs.mkdirs();
        Files.writeString(new File(logs, "game.log").toPath(), "last words");
        byte[] trace = "native backtrace".getBytes(UTF_8);
        // A native crash while in the foreground, with a trace stream that the report must carry
        // in base64.
        addExit(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 1000)
                .setTraceInputStream(new ByteArrayInputStream(trace)));
        Activity activity = AppStart.start(AppStart.launcherIntent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Share", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        String report;
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            report = new String(input.readAllBytes(), UTF_8);
        }
        // The report opens with the app version line and then a device line.
        assertTrue(report.startsWith("app 0.1.66\ndevice "));
        assertTrue(report.contains("\nrenderer auto\nexit "));
        assertTrue(report.contains("\n===== game.log\nlast words\n"));
        // Base64.DEFAULT breaks lines and ends with a line break, so the report must end with
        // exactly this encoding of the trace.
        assertTrue(report.endsWith("\n===== trace base64\n" + Base64.encodeToString(trace, Base64.DEFAULT)));
        // Querying the shared uri returns the Downloads row; its display name is checked only for
        // the soltevo_crash_ prefix and the .txt suffix.
        try (Cursor saved = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            String name = saved.getString(saved.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
            assertTrue(name.startsWith("soltevo_crash_") && name.endsWith(".txt"));
        }
    }

    @Test
    public void onlyNewCrashesOfTheGameProcessAreOffered() throws Exception {
        assertFalse(offeredOnStart());

        // A low-memory kill while visible counts as a crash worth offering.
        addExit(exit(ApplicationExitInfo.REASON_LOW_MEMORY, RunningAppProcessInfo.IMPORTANCE_VISIBLE, 1));
        assertTrue(offeredOnStart());
        // "Not now" saves and sends nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(started).getNextStartedActivity());
        // The same exit on the next start.
        assertFalse(offeredOnStart());

        // The same reason while only cached is not offered, nor, below, a user-requested exit
        // while in the foreground.
        addExit(exit(ApplicationExitInfo.REASON_LOW_MEMORY, RunningAppProcessInfo.IMPORTANCE_CACHED, 2));
        assertFalse(offeredOnStart());
        addExit(exit(ApplicationExitInfo.REASON_USER_REQUESTED, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 3));
        assertFalse(offeredOnStart());
        // A crash of another of the package's processes.
        addExit(exit(ApplicationExitInfo.REASON_CRASH, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 4)
                .setProcessName(app.getPackageName() + ":service"));
        assertFalse(offeredOnStart());
    }

    private boolean offeredOnStart() throws Exception {
        // ShadowDialog keeps every dialog shown during the test, across starts, so an offer is
        // detected by the count growing.
        int shown = ShadowDialog.getShownDialogs().size();
        started = AppStart.start(AppStart.launcherIntent());
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    /** An exit of the game's own process. */
    private ApplicationExitInfoBuilder exit(int reason, int importance, long timestamp) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                .setReason(reason).setImportance(importance).setTimestamp(timestamp);
    }

    /**
     * Adds the built exit to the list that ShadowActivityManager keeps for the app.
     */
    private void addExit(ApplicationExitInfoBuilder exit) {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(exit.build());
    }
}
