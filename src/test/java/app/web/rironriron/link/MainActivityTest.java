/*
 * Checks the main screen of MainActivity: the version banner for an outdated installed package,
 * the prerequisite rows, controls that stay disabled until every prerequisite is met, the pause
 * dialog and its timed or indefinite pauses, the warning notification shown while paused, and the
 * static preference getters used by the rest of the app. Timed pauses are stored as an end time in
 * milliseconds under a preference key. The tests read that value through getMasterSwitchExpire or
 * write it directly to simulate the pause running out.
 */
package app.web.rironriron.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Package whose installed versionCode the activity checks. The store URL for the banner is
     * also built from it.
     */
    private static final String LINK = "jp.co.rakuten.mobile.rcs";

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    /**
     * Adds or replaces the package record, so a later resume sees the new versionCode.
     */
    private void install(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = LINK;
        info.versionCode = versionCode;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void startShowsMainScreenWithVersion() {
        start();
        // A debug build appends a suffix to the version text.
        assertEquals("Version 1.4.6 (野良apk版)", text(R.id.checkUpdateTextView));
        // With the package not installed, the banner stays hidden.
        assertEquals(View.GONE, visibility(R.id.versionLayout));
        assertEquals("詳細設定①", text(R.id.usageViewPagerStatus));
        // 既定アプリが何もないとき
        assertEquals("（アプリ名不明）", text(R.id.hintChromeTextView));
        assertFalse(view(R.id.hintChromeButton).isEnabled());
        assertEquals("（アプリ名不明）", text(R.id.hintMapsTextView));
        assertFalse(view(R.id.hintMapsButton).isEnabled());
    }

    @Test
    public void versionBannerShowsForOldLinkAndOpensStore() {
        // The banner shows for versionCode 128 and, further down, hides for 129.
        install(128);
        start();
        assertEquals(View.VISIBLE, visibility(R.id.versionLayout));

        click(R.id.versionButton);
        assertEquals("Playストアを呼び出しましたが、応答がありませんでした", ShadowToast.getTextOfLatestToast());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LINK))
                .setPackage("com.android.vending");
        handler(store, "com.android.vending", "Store");
        click(R.id.versionButton);
        assertEquals(store.getData(), started().getData());

        install(129);
        // The version is checked again on resume, so the banner disappears only after pause and
        // resume.
        reopen();
        assertEquals(View.GONE, visibility(R.id.versionLayout));
    }

    @Test
    public void prerequisiteRowsAskForWhatIsMissing() {
        start();
        assertEquals(View.VISIBLE, visibility(R.id.permissionLayout));
        assertEquals(View.VISIBLE, visibility(R.id.stabilityLayout));
        assertEquals(View.VISIBLE, visibility(R.id.notificationLayout));

        click(R.id.permissionButton);
        // The two phone permissions are requested together. The notification permission is
        // requested on its own by the next button.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        click(R.id.notificationButton);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        click(R.id.stabilityButton);
        assertTrue(dialogMessage().contains("【他のアプリの上に重ねて表示】"));
        ok();
        assertEquals("設定アプリを呼び出しましたが、応答がありませんでした", ShadowToast.getTextOfLatestToast());
        Intent overlay = settings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:" + activity.getPackageName());
        handler(overlay, "com.android.settings", "Overlay");
        click(R.id.stabilityButton);
        ok();
        assertEquals(overlay.getData(), started().getData());

        grantAll();
        // All three rows are evaluated again on resume and hide once their prerequisite is met.
        reopen();
        assertEquals(View.GONE, visibility(R.id.permissionLayout));
        assertEquals(View.GONE, visibility(R.id.stabilityLayout));
        assertEquals(View.GONE, visibility(R.id.notificationLayout));
    }

    @Test
    public void missingPrerequisiteGatesControlsUntilGranted() {
        // Phone permissions only, with overlay and notification missing, so every control stays
        // disabled.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        start();
        assertEquals("誤発信の防止機能は無効です", text(R.id.masterSwitchOff));
        for (int id : new int[]{R.id.masterSwitchButton, R.id.toastSwitchButton, R.id.whiteListSwitchButton, R.id.whiteListEditText}) {
            assertFalse(view(id).isEnabled());
        }
        // overlay2 is shown while the controls are disabled. overlay1 and overlay3 appear when
        // they become enabled and then fade out.
        assertEquals(View.GONE, visibility(R.id.overlay1));
        assertEquals(View.VISIBLE, visibility(R.id.overlay2));
        assertEquals(View.VISIBLE, visibility(R.id.overlay3));

        grantAll();
        // The looper is not drained here, so the overlays are checked before the fade has run.
        controller.pause().resume();
        assertTrue(view(R.id.masterSwitchButton).isEnabled());
        assertTrue(view(R.id.whiteListEditText).isEnabled());
        assertEquals(View.VISIBLE, visibility(R.id.masterSwitchOn));
        assertEquals(View.VISIBLE, visibility(R.id.overlay1));
        assertEquals(View.GONE, visibility(R.id.overlay2));
        assertEquals(View.VISIBLE, visibility(R.id.overlay3));

        // フェードは4秒待ってから1秒かけて消える（Robolectric は idle で時計を進めながら描画する）
        long shown = SystemClock.uptimeMillis();
        idle();
        // At least 5000 ms is 4 s of waiting plus 1 s of fading.
        assertTrue(SystemClock.uptimeMillis() - shown >= 5000);
        assertEquals(View.GONE, visibility(R.id.overlay1));
        assertEquals(View.GONE, visibility(R.id.overlay3));
        // overlay3 is GONE with its alpha back at 1, so the next time it is shown it starts
        // opaque.
        assertEquals(1f, view(R.id.overlay3).getAlpha(), 0f);
    }

    /** マスタースイッチを外して一時停止ダイアログを開く。 */
    private Dialog openPauseDialog() {
        ((ToggleButton) view(R.id.masterSwitchButton)).performClick();
        // Turning the switch off opens the pause dialog rather than switching off at once.
        idle();
        return dialog();
    }

    private void turn(Dialog dialog, int id, int value) {
        NumberPicker picker = dialog.findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        // setValue does not call the listener, so the listener is called by hand with the old and
        // new values, as a user's scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private int value(Dialog dialog, int id) {
        return ((NumberPicker) dialog.findViewById(id)).getValue();
    }

    @Test
    public void pauseDialogKeepsEndTimeAndLengthInStep() {
        grantAll();
        start();
        Dialog dialog = openPauseDialog();
        // The default length is 0 h 5 min, and the end time is now plus five minutes.
        assertEquals(0, value(dialog, R.id.numberPickerPeriodH));
        assertEquals(5, value(dialog, R.id.numberPickerPeriodM));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 5);
        assertEquals(end.get(Calendar.HOUR_OF_DAY), value(dialog, R.id.numberPickerExpireH));
        assertEquals(end.get(Calendar.MINUTE), value(dialog, R.id.numberPickerExpireM));

        // Changing the length moves the end time by the same amount.
        turn(dialog, R.id.numberPickerPeriodH, 2);
        end.add(Calendar.HOUR_OF_DAY, 2);
        assertEquals(end.get(Calendar.HOUR_OF_DAY), value(dialog, R.id.numberPickerExpireH));

        // 分の輪が 59→0 と回ると時が進み、0→59 と戻ると時が戻る（0時は23時へ）
        turn(dialog, R.id.numberPickerExpireH, 10);
        turn(dialog, R.id.numberPickerExpireM, 59);
        turn(dialog, R.id.numberPickerExpireM, 0);
        assertEquals(11, value(dialog, R.id.numberPickerExpireH));
        turn(dialog, R.id.numberPickerExpireH, 0);
        turn(dialog, R.id.numberPickerExpireM, 59);
        assertEquals(23, value(dialog, R.id.numberPickerExpireH));
        Calendar now = Calendar.getInstance();
        // Minutes from now until 23:59. At 10:00 that is 839, so "today" and 13 h 59 min. At 23:59
        // it is 0, not positive, so "tomorrow" and 1440, which reads as 24 h 0 min.
        int minutes = (23 * 60 + 59) - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
        assertEquals(minutes > 0 ? "今日の" : "明日の", ((TextView) dialog.findViewById(R.id.textViewExpireD)).getText().toString());
        minutes = minutes > 0 ? minutes : minutes + 24 * 60;
        assertEquals(minutes / 60, value(dialog, R.id.numberPickerPeriodH));
        assertEquals(minutes % 60, value(dialog, R.id.numberPickerPeriodM));
    }

    @Test
    public void pauseCancelTimedOpenAndResume() {
        grantAll();
        start();
        ToggleButton master = view(R.id.masterSwitchButton);
        openPauseDialog().findViewById(R.id.buttonCancel).performClick();
        idle();
        // Cancel leaves the switch on and stores no end time.
        assertTrue(master.isChecked());
        assertEquals(0, MainActivity.getMasterSwitchExpire(activity));

        long before = System.currentTimeMillis();
        openPauseDialog().findViewById(R.id.buttonTemporal).performClick();
        idle();
        assertFalse(master.isChecked());
        long expire = MainActivity.getMasterSwitchExpire(activity);
        // With the default five minutes, the test accepts any stored end time in the fifth minute
        // after the press.
        assertTrue(expire > before + 4 * 60 * 1000 && expire <= before + 5 * 60 * 1000);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(expire);
        // "Today" or "tomorrow" is decided by comparing the day of the month of the end time with
        // the current one.
        String day = end.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ? "今日" : "明日";
        assertEquals(String.format("誤発信の防止機能は無効です\n（%sの%02d:%02dまで）", day,
                end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)), text(R.id.masterSwitchOff));
        assertFalse(view(R.id.toastSwitchButton).isEnabled());

        // Tapping the switch while it is off turns it on at once and clears the end time to 0.
        master.performClick();
        idle();
        assertTrue(master.isChecked());
        assertEquals(0, MainActivity.getMasterSwitchExpire(activity));

        openPauseDialog().findViewById(R.id.buttonEternal).performClick();
        idle();
        // Long.MAX_VALUE marks a pause with no end. It survives reopen, and the text says it lasts
        // until re-enabled.
        assertEquals(Long.MAX_VALUE, MainActivity.getMasterSwitchExpire(activity));
        assertEquals("誤発信の防止機能は無効です\n（再び有効化するまで）", text(R.id.masterSwitchOff));
        reopen();
        assertFalse(master.isChecked());
    }

    @Test
    public void timedPauseRunsOutAtNextMinuteTick() {
        grantAll();
        start();
        openPauseDialog().findViewById(R.id.buttonTemporal).performClick();
        idle();
        // 停止の終わりを過去にして、時間が過ぎたことにする
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("PREF_KEY_MASTER_SWITCH_EXPIRE", System.currentTimeMillis() - 1000).commit();
        // Even with the end time in the past, the switch stays off until the next periodic check.
        assertFalse(((ToggleButton) view(R.id.masterSwitchButton)).isChecked());
        // Advancing 61 s passes the next minute tick, which re-reads the end time and turns the
        // switch back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(((ToggleButton) view(R.id.masterSwitchButton)).isChecked());
        assertEquals(View.GONE, visibility(R.id.masterSwitchOff));
    }

    @Test
    public void warningNotificationWhilePaused() {
        grantAll();
        start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        openPauseDialog().findViewById(R.id.buttonTemporal).performClick();
        idle();
        // While paused, notification id 2 is ongoing, silent, on the WARNING channel, and times
        // out when the pause ends (about five minutes here).
        Notification warning = shadowOf(manager).getNotification(2);
        assertEquals("WARNING", warning.getChannelId());
        assertTrue((warning.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNull(warning.sound);
        long timeout = warning.getTimeoutAfter();
        assertTrue(timeout > 4 * 60 * 1000 && timeout <= 5 * 60 * 1000);
        assertEquals("誤発信防止の警告表示", manager.getNotificationChannel("WARNING").getName().toString());
        Intent[] intents = shadowOf(warning.contentIntent).getSavedIntents();
        // The last saved intent is checked, since the pending intent may carry more than one
        // intent.
        assertEquals(MainActivity.class.getName(), intents[intents.length - 1].getComponent().getClassName());

        ((ToggleButton) view(R.id.masterSwitchButton)).performClick();
        idle();
        // Turning the switch back on cancels the warning.
        assertNull(shadowOf(manager).getNotification(2));

        openPauseDialog().findViewById(R.id.buttonEternal).performClick();
        idle();
        // A pause with no end gives a timeout of 0, meaning the notification does not time out.
        assertEquals(0, shadowOf(manager).getNotification(2).getTimeoutAfter());
    }

    @Test
    public void storedSettingsForTheRestOfTheApp() {
        Context context = app();
        // Defaults with empty preferences: on, toast on, whitelist off, and the default numbers.
        assertTrue(MainActivity.getMasterSwitch(context));
        assertTrue(MainActivity.getToastSwitch(context));
        assertFalse(MainActivity.getWhiteListSwitch(context));
        assertEquals("111,11112", MainActivity.getWhiteListNumbers(context));

        // 古い真偽値のキーは一度だけ変換されて消える。true は有効（0）を書き、false は保存済みの期限を残す
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("PREF_KEY_MASTER_SWITCH_EXPIRE", Long.MAX_VALUE).putBoolean("PREF_KEY_MASTER_SWITCH", false).commit();
        // After migrating false, the stored Long.MAX_VALUE end time remains, so the switch reads
        // as off.
        assertFalse(MainActivity.getMasterSwitch(context));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("PREF_KEY_MASTER_SWITCH"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_KEY_MASTER_SWITCH", true).commit();
        assertTrue(MainActivity.getMasterSwitch(context));
        assertEquals(0, MainActivity.getMasterSwitchExpire(context));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("PREF_KEY_MASTER_SWITCH"));
    }
}
