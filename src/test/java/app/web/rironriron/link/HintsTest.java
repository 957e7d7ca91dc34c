/*
 * Checks the usage pages and the hint rows of MainActivity: paging, saved switches and whitelist
 * numbers, rows that depend on the manufacturer and the default app, the data-usage shortcut, and
 * the update and FAQ links. Each test changes Build values, registered handlers or packages before
 * start(), so the new activity sees them. The usual pattern is to press a row's button, read the
 * dialog message, press OK, and then check either the toast or the intent that was started.
 * setDebug changes BuildConfig.DEBUG for one test and puts it back afterwards.
 */
package app.web.rironriron.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * 使い方のページ、保存されるスイッチ、機種と既定アプリの案内、データ使用量、最新版と FAQ のリンク。
 */
@RunWith(RobolectricTestRunner.class)
public class HintsTest extends AppTestBase {

    /**
     * Toast expected when OK is pressed but no settings activity has been registered for the
     * intent.
     */
    private static final String SETTINGS_UNANSWERED = "設定アプリを呼び出しましたが、応答がありませんでした";

    private void assertVisible(boolean visible, int id) {
        // Only tells VISIBLE from GONE. Arrows hidden with INVISIBLE are checked directly.
        assertEquals(visible ? View.VISIBLE : View.GONE, view(id).getVisibility());
    }

    @Test
    public void usagePagerMovesByArrowsAndTaps() {
        start();
        ViewPager pager = view(R.id.usageViewPager);
        // All three pages exist as child views. Their child order need not match the page order,
        // so the first page is found by its text.
        assertEquals(3, pager.getChildCount());
        View first = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            assertNotNull(((ImageView) page.findViewById(R.id.imageViewUsage)).getDrawable());
            // The page whose caption starts with ① is the first page. It is kept so the test can
            // tap it later.
            if (((TextView) page.findViewById(R.id.textViewUsage)).getText().toString().startsWith("①")) {
                first = page;
            }
        }
        click(R.id.usageViewPagerNext);
        assertEquals("詳細設定②", text(R.id.usageViewPagerStatus));
        // On page two the whitelist row and the toast-switch row are both hidden. The toast row
        // appears only on page three.
        assertVisible(false, R.id.whiteListSwitchLayout);
        assertVisible(false, R.id.toastSwitchLayout);
        assertVisible(true, R.id.usageViewPagerPrev);
        click(R.id.usageViewPagerNext);
        assertEquals("詳細設定③", text(R.id.usageViewPagerStatus));
        assertVisible(true, R.id.toastSwitchLayout);
        // On the last page the next arrow becomes INVISIBLE rather than GONE. The previous arrow
        // does the same on the first page.
        assertEquals(View.INVISIBLE, view(R.id.usageViewPagerNext).getVisibility());
        click(R.id.usageViewPagerPrev);
        assertEquals(1, pager.getCurrentItem());

        // Tapping a page view moves the pager to that page and updates the status text and rows to
        // match.
        first.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("詳細設定①", text(R.id.usageViewPagerStatus));
        assertVisible(true, R.id.whiteListSwitchLayout);
        assertEquals(View.INVISIBLE, view(R.id.usageViewPagerPrev).getVisibility());
    }

    @Test
    public void switchesAndNumbersAreSavedAsTheyChange() {
        grantAll();
        start();
        click(R.id.toastSwitchButton);
        click(R.id.whiteListSwitchButton);
        EditText numbers = view(R.id.whiteListEditText);
        // Setting the text alone saves the numbers, with no focus change or key press needed, as
        // the next three reads show.
        numbers.setText("110,119");
        assertFalse(MainActivity.getToastSwitch(activity));
        assertTrue(MainActivity.getWhiteListSwitch(activity));
        assertEquals("110,119", MainActivity.getWhiteListNumbers(activity));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(numbers, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Enter is consumed and hides the soft keyboard.
        assertTrue(numbers.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // A new activity reads the saved values back into the toggles and the field.
        start();
        assertFalse(((ToggleButton) view(R.id.toastSwitchButton)).isChecked());
        assertTrue(((ToggleButton) view(R.id.whiteListSwitchButton)).isChecked());
        assertEquals("110,119", text(R.id.whiteListEditText));
    }

    @Test
    public void makerRowsOpenThisAppsDetails() {
        start();
        assertVisible(false, R.id.hintOppo);
        assertVisible(false, R.id.hintXiaomi);

        // The manufacturer is read when the activity is built, so start() runs again after each
        // change.
        ShadowBuild.setManufacturer("OPPO");
        start();
        assertVisible(true, R.id.hintOppo);
        assertVisible(false, R.id.hintXiaomi);
        click(R.id.hintOppoButton);
        assertEquals("次の画面で【自動起動 ＞ ON】を順にタップして下さい", dialogMessage());
        ok();
        // No handler is registered yet, so pressing OK ends in the toast.
        assertEquals(SETTINGS_UNANSWERED, ShadowToast.getTextOfLatestToast());

        // The details screen of this app. Registering it lets the next OK actually start it.
        Intent details = settings(DETAILS, "package:" + activity.getPackageName());
        handler(details, "com.android.settings", "Details");
        ShadowBuild.setManufacturer("Xiaomi");
        start();
        assertVisible(false, R.id.hintOppo);
        assertVisible(true, R.id.hintXiaomi);
        click(R.id.hintXiaomiButton);
        ok();
        Intent intent = started();
        assertEquals(DETAILS, intent.getAction());
        assertEquals(details.getData(), intent.getData());
    }

    @Test
    public void defaultHandlerRowsNameTheAppOrTheChooser() {
        // The browsable tel: view resolves to a labelled, installed package, so that row names the
        // app. The DIAL intent resolves only to the system resolver activity, meaning no default
        // is set, so the other row offers the chooser.
        Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:111")).addCategory(Intent.CATEGORY_BROWSABLE);
        handler(browsable, "com.example.browser", "Browser");
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.nonLocalizedLabel = "ブラウザ";
        shadowOf(app().getPackageManager()).installPackage(browser);
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:111"));
        handler(dial, "android", "com.android.internal.app.ResolverActivity");
        start();

        assertEquals("ブラウザ", text(R.id.hintChromeTextView));
        // When a default app exists, the button offers to clear it.
        assertEquals("設定\n解除", text(R.id.hintChromeButton));
        click(R.id.hintChromeButton);
        assertTrue(dialogMessage().startsWith("次の画面で【詳細設定 ＞ デフォルトで開く ＞ 設定を消去】"));
        ok();
        assertEquals(SETTINGS_UNANSWERED, ShadowToast.getTextOfLatestToast());
        // With the browser's details screen registered, the same button now opens that package's
        // details.
        handler(settings(DETAILS, "package:com.example.browser"), "com.android.settings", "Details");
        click(R.id.hintChromeButton);
        ok();
        assertEquals(Uri.parse("package:com.example.browser"), started().getData());

        assertEquals("アプリ選択画面", text(R.id.hintMapsTextView));
        assertEquals("選択", text(R.id.hintMapsButton));
        click(R.id.hintMapsButton);
        assertEquals("次の画面で【Rakuten Link】を選択して【常時】をタップして下さい", dialogMessage());
        ok();
        // The chooser row starts the DIAL intent itself, so the system asks which app to use.
        Intent chooser = started();
        assertEquals(Intent.ACTION_DIAL, chooser.getAction());
        assertEquals(dial.getData(), chooser.getData());
    }

    @Test
    public void makerLabelsForSamsungAndOppo() {
        // A concrete default dialer, so the second row shows clear-default wording. The assertions
        // below show that this wording depends on the manufacturer.
        handler(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:111")), "com.example.dialer", "Dialer");
        ShadowBuild.setManufacturer("samsung");
        start();
        click(R.id.stabilityButton);
        assertTrue(dialogMessage().contains("【フローティング表示】"));
        click(R.id.hintQuotaButton);
        assertEquals("次の画面で【測定開始日と使用量警告】をタップして下さい", dialogMessage());
        click(R.id.hintMapsButton);
        assertTrue(dialogMessage().startsWith("次の画面で【標準アプリとして設定 ＞ 初期設定に戻す】"));

        // A lower-case manufacturer string here, which selects its own wording in the row message.
        ShadowBuild.setManufacturer("oppo");
        start();
        click(R.id.hintMapsButton);
        assertTrue(dialogMessage().startsWith("次の画面で【デフォルトで開く ＞ 標準設定を消去】"));
    }

    @Test
    public void quotaOpensDataUsageOrWirelessSettings() {
        start();
        click(R.id.hintQuotaButton);
        assertEquals("次の画面で【データの警告と制限】をタップして下さい", dialogMessage());
        ok();
        assertEquals(SETTINGS_UNANSWERED, ShadowToast.getTextOfLatestToast());

        // Both screens are registered. Which one starts depends on SDK_INT, as the next steps
        // show.
        handler(settings(Settings.ACTION_DATA_USAGE_SETTINGS, null), "com.android.settings", "DataUsage");
        handler(settings(Settings.ACTION_WIRELESS_SETTINGS, null), "com.android.settings", "Wireless");
        click(R.id.hintQuotaButton);
        ok();
        assertEquals(Settings.ACTION_DATA_USAGE_SETTINGS, started().getAction());
        // At SDK 27 the same button falls back to the wireless settings screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        click(R.id.hintQuotaButton);
        ok();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started().getAction());
    }

    @Test
    public void updateAndFaqLinks() throws Exception {
        start();
        click(R.id.checkUpdateButton);
        // No browser is registered yet, so the update button shows a toast.
        assertEquals("ブラウザを呼び出しましたが、応答がありませんでした", ShadowToast.getTextOfLatestToast());
        // In a debug build, update opens a web page anchored at the version and FAQ opens the same
        // page at another anchor. The store intent is used only by the release path below.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link-helper.example/link/#ver1.4.6"));
        Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link-helper.example/link/#faq"));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=app.example.link"))
                .setPackage("com.android.vending");
        handler(web, "com.example.browser", "Browser");
        handler(faq, "com.example.browser", "Browser");
        handler(store, "com.android.vending", "Store");
        click(R.id.checkUpdateButton);
        assertEquals(web.getData(), started().getData());
        click(R.id.checkFaqButton);
        assertEquals(faq.getData(), started().getData());

        // Restored in finally so later tests keep seeing the debug value.
        setDebug(false);
        try {
            start();
            // The release build shows the plain version, without the suffix that MainActivityTest
            // sees.
            assertEquals("Version 1.4.6", text(R.id.checkUpdateTextView));
            click(R.id.checkUpdateButton);
            Intent intent = started();
            assertEquals(store.getData(), intent.getData());
            assertEquals("com.android.vending", intent.getPackage());
        } finally {
            setDebug(true);
        }
    }

    /** リリースビルドの BuildConfig.DEBUG に差し替える（Gradle と同じく定数畳み込みされない値なので効く）。 */
    private static void setDebug(boolean debug) throws Exception {
        // DEBUG is public static final, so Field.set refuses to change it. Unsafe instead writes
        // the new boolean straight into the static storage at the field's base and offset.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field field = BuildConfig.class.getField("DEBUG");
        unsafe.putBoolean(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), debug);
    }
}
