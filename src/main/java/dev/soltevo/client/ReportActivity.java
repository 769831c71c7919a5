/*
 * Shows a consent dialog. Share gathers every log through CrashReport.collectAll and passes a
 * non-null result to CrashReport.share. Any dismissal finishes the activity.
 */
package dev.soltevo.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * The manual "Send Logs" entry point. Asks for consent before sharing the collected logs.
 */
public class ReportActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dismiss listener finishes the activity after Share, "Not now" or back, so it never
        // stays open without the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Soltevo")
                .setMessage("Share game logs with the Soltevo team? They contain your "
                        + "device model, game logs and technical data.")
                .setPositiveButton("Share", (d, w) -> {
                    // A null report means nothing is shared.
                    String report = CrashReport.collectAll(this);
                    if (report != null) CrashReport.share(this, report);
                })
                .setNegativeButton("Not now", null)
                .setOnDismissListener(d -> finish())
                .show();
    }
}
