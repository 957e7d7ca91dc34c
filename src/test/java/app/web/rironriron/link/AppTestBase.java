/*
 * Shared Robolectric helpers that tests use to launch MainActivity, grant its prerequisites, press
 * buttons and dialog buttons, and register fake external apps. start() sets the controller and
 * activity fields, and the view, click, dialog, reopen and started() helpers all read them, so
 * start() must run before those helpers. Calling start() again replaces both fields with a new
 * activity. Each helper that clicks also drains the main looper, so posted UI work has finished
 * before the test asserts.
 */
package app.web.rironriron.link;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * MainActivity をランチャーと同じ順（create〜resume）で動かし、ボタン・ダイアログ・外部アプリを扱うテスト用の手助け。
 */
abstract class AppTestBase {

    /**
     * Set by start(). reopen() drives the lifecycle of the current activity through it.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity start() {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible, as a launcher would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** 前提条件（電話の権限・重ねて表示・通知）をすべて満たす。 */
    void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.POST_NOTIFICATIONS);
        // Together with the three permissions above, this is what the activity treats as every
        // prerequisite being met.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** アプリに戻ってきたときと同じく onPause〜onResume を通す。 */
    void reopen() {
        controller.pause().resume();
        idle();
    }

    void idle() {
        // Runs the tasks already queued on the main looper, so clicks, listeners and posted UI
        // updates have completed before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    AlertDialog dialog() {
        // Returns the most recently shown alert dialog. After several clicks that each open a
        // dialog, it is the last one opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** intent に応える外部アプリを置く。 */
    void handler(Intent intent, String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        // After this, the package manager resolves a matching intent to this package, so the
        // activity can start it. Without it nothing resolves, and the tests expect the activity's
        // "did not respond" toast instead.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    Intent started() {
        // Removes the intent from Robolectric's queue of started activities. Each call returns the
        // next one, or null if none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent settings(String action, String uri) {
        Intent intent = new Intent(action);
        // A null uri gives an intent with only an action, for example
        // settings(Settings.ACTION_DATA_USAGE_SETTINGS, null).
        return uri == null ? intent : intent.setData(Uri.parse(uri));
    }

    static final String DETAILS = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
}
