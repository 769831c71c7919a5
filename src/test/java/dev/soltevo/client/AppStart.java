/*
 * Starts the app under Robolectric, the host here, on a 1080x2400 phone, and prints what shows.
 * launcher() starts what the launcher starts; sendLogsShortcut() starts the intent that
 * xml/shortcuts holds. Not a test: the plain test run leaves it out, and the README runs it by name.
 */
package dev.soltevo.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class AppStart {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void launcher() throws Exception {
        show(start(launcherIntent()));
    }

    @Test
    public void sendLogsShortcut() throws Exception {
        show(start(shortcutIntent()));
    }

    /** The intent the launcher sends for the app's icon. */
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The intent of the static shortcut in xml/shortcuts. */
    static Intent shortcutIntent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XmlResourceParser xml = context.getResources().getXml(R.xml.shortcuts);
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.getEventType() == XmlResourceParser.START_TAG && xml.getName().equals("intent")) {
                return new Intent(xml.getAttributeValue(ANDROID, "action")).setClassName(
                        xml.getAttributeValue(ANDROID, "targetPackage"),
                        xml.getAttributeValue(ANDROID, "targetClass"));
            }
        }
        throw new IllegalStateException("no intent in xml/shortcuts");
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        ShadowLog.stream = System.out;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void show(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("activity: " + activity.getClass().getName());
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            System.out.println("content: " + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
            System.out.println("  buttons: [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }
}
