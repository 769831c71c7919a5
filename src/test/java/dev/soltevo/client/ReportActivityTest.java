/*
 * Starts ReportActivity from the shortcut's intent through AppStart and drives its alert dialog.
 * The positive button must start a chooser around a send intent carrying a stream and finish the
 * activity, while the negative button or a cancel must finish it with nothing started.
 */
package dev.soltevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    @Test
    public void shortcutShareSendsTheLogsAndFinishes() throws Exception {
        Activity activity = AppStart.start(AppStart.shortcutIntent());
        assertTrue(activity instanceof ReportActivity);
        press(AlertDialog.BUTTON_POSITIVE);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).hasExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anyDismissalFinishesWithoutSharing() throws Exception {
        Activity activity = AppStart.start(AppStart.shortcutIntent());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // A second start gets a new dialog; cancel stands for back or a touch outside it.
        activity = AppStart.start(AppStart.shortcutIntent());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Idling the main looper runs any work the click posted before the caller checks the outcome.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
