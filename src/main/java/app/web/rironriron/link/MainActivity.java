/*
 * Runs the settings screen: onCreate wires every button, toggle and dialog once, and onResume
 * re-reads runtime permissions, overlay access, notification access, the installed version of the
 * dialer package that shortcuts target, and the stored preferences to decide what is shown and
 * enabled. The master switch is stored as one long in the default SharedPreferences: 0 means on,
 * Long.MAX_VALUE means off until turned back on, and any other value is an epoch-millisecond time
 * after which the switch counts as on again. ExpireTime converts between that timestamp and the
 * hour and minute pickers of the pause dialog. A Handler reruns onResume at each minute boundary
 * while a timed pause is stored, and onPause removes it. Results from the image and contact
 * pickers opened by the shortcut dialog come back through onActivityResult, which writes them into
 * the still-open shortcutDialog.
 */
package app.web.rironriron.link;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.web.rironriron.link.notification.NotificationUtil;
import app.web.rironriron.link.view.ScrollImageView;
import app.web.rironriron.link.view.UsageViewPagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String PREF_KEY_MASTER_SWITCH = "PREF_KEY_MASTER_SWITCH"; // 古い実装
    private static final String PREF_KEY_MASTER_SWITCH_EXPIRE = "PREF_KEY_MASTER_SWITCH_EXPIRE"; // 新しい実装
    /**
     * When unset, the toast switch reads as true and the whitelist switch as false; the whitelist
     * numbers are kept as one raw string with no parsing or validation here.
     */
    private static final String PREF_KEY_TOAST_SWITCH = "PREF_KEY_TOAST_SWITCH";
    private static final String PREF_KEY_WHITELIST_SWITCH = "PREF_KEY_WHITELIST_SWITCH";
    private static final String PREF_KEY_WHITELIST_NUMBERS = "PREF_KEY_WHITELIST_NUMBERS";

    private LinearLayout versionLayout;
    private Button versionButton;
    private LinearLayout permissionLayout;
    private Button permissionButton;
    private LinearLayout stabilityLayout;
    private Button stabilityButton;
    private LinearLayout notificationLayout;
    private Button notificationButton;
    private TextView masterSwitchOff;
    private TextView masterSwitchOn;
    private ToggleButton masterSwitchButton;
    private ViewPager usageViewPager;
    private TextView usageViewPagerPrev;
    private TextView usageViewPagerStatus;
    private TextView usageViewPagerNext;
    private LinearLayout toastSwitchLayout;
    private ToggleButton toastSwitchButton;
    private LinearLayout whiteListSwitchLayout;
    private ToggleButton whiteListSwitchButton;
    private EditText whiteListEditText;
    private LinearLayout hintOppo;
    private Button hintOppoButton;
    private LinearLayout hintXiaomi;
    private Button hintXiaomiButton;
    private TextView hintChromeTextView;
    private Button hintChromeButton;
    private TextView hintMapsTextView;
    private Button hintMapsButton;
    private TextView hintShortcutButton;
    private Button hintQuotaButton;
    private TextView checkUpdateTextView;
    private Button checkUpdateButton;
    private Button checkFaqButton;

    /**
     * Their visibility pattern doubles as state: overlays 2 and 3 shown with 1 hidden is what a
     * resume with missing access leaves behind, and onResume later reads that pattern to play a
     * one-time fade-out once everything is granted.
     */
    private TextView overlay1;
    private TextView overlay2;
    private TextView overlay3;

    /**
     * Minute-aligned refresh loop for the screen; onResume creates it only when null and onPause
     * clears both fields, so at most one runnable is posted while the activity is in the
     * foreground.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * The shortcut dialog currently or last shown; onActivityResult finds its views by id to fill
     * in a picked contact or image, and the dialog's TextWatcher reads its positive button.
     */
    private AlertDialog shortcutDialog;

    /**
     * Requested together by permissionButton; onResume keeps the permission banner visible until
     * both are granted.
     */
    private static final String[] dangerousPermissions = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
    };

    /**
     * The same code serves both permission requests and their result is never inspected; the two
     * picker codes tell onActivityResult which result it is handling.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PICK_CONTACT_REQUEST_CODE = 2;
    private static final int PICK_IMAGE_REQUEST_CODE = 3;

    /**
     * Shared by whiteListEditText and the shortcut number field: on Enter key-down it hides the
     * soft keyboard and consumes the event so the field does not handle Enter itself; key-up and
     * every other key fall through with false.
     */
    private final View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        }
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every view is looked up once here; the listeners below and every onResume dereference
        // these fields without null checks.
        versionLayout = findViewById(R.id.versionLayout);
        versionButton = findViewById(R.id.versionButton);
        permissionLayout = findViewById(R.id.permissionLayout);
        permissionButton = findViewById(R.id.permissionButton);
        stabilityLayout = findViewById(R.id.stabilityLayout);
        stabilityButton = findViewById(R.id.stabilityButton);
        notificationLayout = findViewById(R.id.notificationLayout);
        notificationButton = findViewById(R.id.notificationButton);
        masterSwitchOff = findViewById(R.id.masterSwitchOff);
        masterSwitchOn = findViewById(R.id.masterSwitchOn);
        masterSwitchButton = findViewById(R.id.masterSwitchButton);
        usageViewPager = findViewById(R.id.usageViewPager);
        usageViewPagerPrev = findViewById(R.id.usageViewPagerPrev);
        usageViewPagerStatus = findViewById(R.id.usageViewPagerStatus);
        usageViewPagerNext = findViewById(R.id.usageViewPagerNext);
        toastSwitchLayout = findViewById(R.id.toastSwitchLayout);
        toastSwitchButton = findViewById(R.id.toastSwitchButton);
        whiteListSwitchLayout = findViewById(R.id.whiteListSwitchLayout);
        whiteListSwitchButton = findViewById(R.id.whiteListSwitchButton);
        whiteListEditText = findViewById(R.id.whiteListEditText);
        hintOppo = findViewById(R.id.hintOppo);
        hintOppoButton = findViewById(R.id.hintOppoButton);
        hintXiaomi = findViewById(R.id.hintXiaomi);
        hintXiaomiButton = findViewById(R.id.hintXiaomiButton);
        hintChromeTextView = findViewById(R.id.hintChromeTextView);
        hintChromeButton = findViewById(R.id.hintChromeButton);
        hintMapsTextView = findViewById(R.id.hintMapsTextView);
        hintMapsButton = findViewById(R.id.hintMapsButton);
        hintShortcutButton = findViewById(R.id.hintShortcutButton);
        hintQuotaButton = findViewById(R.id.hintQuotaButton);
        checkUpdateTextView = findViewById(R.id.checkUpdateTextView);
        checkUpdateButton = findViewById(R.id.checkUpdateButton);
        checkFaqButton = findViewById(R.id.checkFaqButton);

        overlay1 = findViewById(R.id.overlay1);
        overlay2 = findViewById(R.id.overlay2);
        overlay3 = findViewById(R.id.overlay3);

        // バージョンが古いリンクをPlayストアで開く
        versionButton.setOnClickListener(v -> {
            // The listing is opened in the store app package only; resolveActivity is checked
            // first so a device without that app gets a toast instead of an
            // ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.rakuten.mobile.rcs"));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "Playストアを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
            }
        });

        // 権限の許可リンク
        permissionButton.setOnClickListener(v -> requestPermissions(dangerousPermissions, PERMISSION_REQUEST_CODE));

        // 他のアプリの上に重ねて表示リンク
        stabilityButton.setOnClickListener(v -> {
            // Only the wording of the instruction changes by manufacturer; the same
            // overlay-permission screen for this package opens either way, and onResume hides the
            // banner once access is granted.
            String procedure = "他のアプリの上に重ねて表示";
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                procedure = "フローティング表示";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("次の画面で、Rakuten Linkサポーターに【" + procedure + "】を許可した後、戻って来て下さい");
            builder.setPositiveButton("OK", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        });

        // 通知の許可リンク
        notificationButton.setOnClickListener(v -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE));

        // マスタースイッチのタップ
        masterSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // State of the pause dialog, held in the anonymous listener so the picker callbacks,
            // updateUI and the dialog's minute timer all work on the same ExpireTime; each uncheck
            // inflates new views and replaces these fields.
            AlertDialog mainSwitchDialog;
            TextView textViewExpireD;
            NumberPicker numberPickerExpireH;
            NumberPicker numberPickerExpireM;
            NumberPicker numberPickerPeriodH;
            NumberPicker numberPickerPeriodM;

            ExpireTime expireTime;

            // Copies every ExpireTime field back into the dialog, so changing the end-time pickers
            // rewrites the duration pickers and the other way round.
            private void updateUI() {
                textViewExpireD.setText(expireTime.isToday ? "今日の" : "明日の");
                numberPickerExpireH.setValue(expireTime.expireH);
                numberPickerExpireM.setValue(expireTime.expireM);
                numberPickerPeriodH.setValue(expireTime.periodH);
                numberPickerPeriodM.setValue(expireTime.periodM);
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isEnabled()) { // ここを通るとonResume()が呼ばれるため無限ループ防止
                    return;
                }
                if (isChecked) { // チェックを入れて一時停止を解除
                    // Storing 0 turns the switch on, since getMasterSwitch treats any stored time
                    // before now as on; the direct onResume call redraws the banners and
                    // re-enables the dependent toggles at once.
                    setMasterSwitchExpire(MainActivity.this, 0);
                    onResume();
                } else { // チェックを外して一時停止する
                    // Unchecking only opens a dialog; the stored value changes only through the
                    // temporal or eternal buttons, and the dismiss listener's onResume sets the
                    // toggle back to whatever is stored, so Cancel leaves it checked again.
                    View view = View.inflate(MainActivity.this, R.layout.dialog_main_switch, null);
                    textViewExpireD = view.findViewById(R.id.textViewExpireD);
                    numberPickerExpireH = view.findViewById(R.id.numberPickerExpireH);
                    numberPickerExpireM = view.findViewById(R.id.numberPickerExpireM);
                    numberPickerPeriodH = view.findViewById(R.id.numberPickerPeriodH);
                    numberPickerPeriodM = view.findViewById(R.id.numberPickerPeriodM);
                    Button buttonCancel = view.findViewById(R.id.buttonCancel);
                    Button buttonTemporal = view.findViewById(R.id.buttonTemporal);
                    Button buttonEternal = view.findViewById(R.id.buttonEternal);

                    numberPickerExpireH.setMinValue(0);
                    numberPickerExpireH.setMaxValue(23);
                    // Editing the end hour rebuilds the end time on today's date, moving it to
                    // tomorrow if that time has already passed, then refreshes the duration
                    // pickers through updateUI.
                    numberPickerExpireH.setOnValueChangedListener((picker, oldVal, newVal) -> {
                        expireTime.setExpire(numberPickerExpireH.getValue(), numberPickerExpireM.getValue());
                        updateUI();
                    });

                    numberPickerExpireM.setMinValue(0);
                    numberPickerExpireM.setMaxValue(59);
                    numberPickerExpireM.setOnValueChangedListener((picker, oldVal, newVal) -> {
                        // Minute wrap-around carries into the hour: scrolling 59 to 0 moves 10:59
                        // to 11:00, and 0 to 59 moves 11:00 back to 10:59, before the end time is
                        // rebuilt from both pickers.
                        if (oldVal == 59 && newVal == 0) {
                            numberPickerExpireH.setValue((numberPickerExpireH.getValue() + 1) % 24);
                        }
                        if (oldVal == 0 && newVal == 59) {
                            numberPickerExpireH.setValue((numberPickerExpireH.getValue() - 1) % 24);
                        }
                        expireTime.setExpire(numberPickerExpireH.getValue(), numberPickerExpireM.getValue());
                        updateUI();
                    });

                    numberPickerPeriodH.setMinValue(0);
                    numberPickerPeriodH.setMaxValue(23);
                    numberPickerPeriodH.setOnValueChangedListener((picker, oldVal, newVal) -> {
                        // Durations are measured from the current minute with seconds cleared, so
                        // 1 h 30 min picked at 14:10 gives an end of 15:40.
                        expireTime.setPeriod(numberPickerPeriodH.getValue(), numberPickerPeriodM.getValue());
                        updateUI();
                    });

                    numberPickerPeriodM.setMinValue(0);
                    numberPickerPeriodM.setMaxValue(59);
                    numberPickerPeriodM.setOnValueChangedListener((picker, oldVal, newVal) -> {
                        // Applies the same hour carry as the end-time minute picker, this time to
                        // the duration.
                        if (oldVal == 59 && newVal == 0) {
                            numberPickerPeriodH.setValue((numberPickerPeriodH.getValue() + 1) % 24);
                        }
                        if (oldVal == 0 && newVal == 59) {
                            numberPickerPeriodH.setValue((numberPickerPeriodH.getValue() - 1) % 24);
                        }
                        expireTime.setPeriod(numberPickerPeriodH.getValue(), numberPickerPeriodM.getValue());
                        updateUI();
                    });

                    // Default pause is five minutes from the current minute: at 23:58:30 the
                    // seconds are dropped and the end becomes 00:03, so the day label reads
                    // tomorrow and the duration pickers show 0 h 5 min.
                    expireTime = new ExpireTime(0, 5);
                    updateUI();

                    buttonCancel.setOnClickListener(v -> {
                        mainSwitchDialog.dismiss();
                    });

                    buttonTemporal.setOnClickListener(v -> {
                        // Stores the absolute end time in epoch milliseconds; getMasterSwitch
                        // reports on again as soon as the clock passes it, and the screen's minute
                        // loop redraws at that point.
                        setMasterSwitchExpire(MainActivity.this, expireTime.expireTime);
                        mainSwitchDialog.dismiss();
                    });

                    buttonEternal.setOnClickListener(v -> {
                        // The clock can never pass Long.MAX_VALUE, so this pause lasts until the
                        // toggle is checked again; onResume shows its own message for this value.
                        setMasterSwitchExpire(MainActivity.this, Long.MAX_VALUE);
                        mainSwitchDialog.dismiss();
                    });

                    // Timer that lives only while this dialog is open: at each minute boundary the
                    // end time is rebuilt from the duration pickers, so the chosen duration stays
                    // fixed while the displayed end time moves with the clock.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            expireTime.setPeriod(numberPickerPeriodH.getValue(), numberPickerPeriodM.getValue());
                            updateUI();
                            handler.postDelayed(this, 60 * 1000 - System.currentTimeMillis() % (60 * 1000));
                        }
                    };
                    // The first run is aligned to the next full minute: at 12:34:45.300 the
                    // remainder is 45300 ms, giving a delay of 14700 ms.
                    handler.postDelayed(runnable, 60 * 1000 - System.currentTimeMillis() % (60 * 1000));

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("誤発信の防止機能を無効にしますか？");
                    builder.setView(view);
                    // Any dismissal, by button or otherwise, stops the dialog's timer and reruns
                    // onResume, which sets the toggle to the stored state while the enabled guard
                    // is off.
                    builder.setOnDismissListener(dialog -> {
                        handler.removeCallbacks(runnable);
                        onResume();
                    });
                    mainSwitchDialog = builder.create();
                    mainSwitchDialog.show();
                }
            }
        });

        // インフォグラフィック表示部分
        usageViewPager.setAdapter(new UsageViewPagerAdapter());
        usageViewPager.setOffscreenPageLimit(3); // 両隣も読込
        usageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page index decides which extra setting sits under the pager: the toast
                // switch only on index 2 and the whitelist only on index 0, while the arrows turn
                // INVISIBLE at the first and last index so the row keeps its width.
                toastSwitchLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                whiteListSwitchLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                usageViewPagerStatus.setText("詳細設定" + (position == 0 ? "①" : position == 1 ? "②" : "③"));
                usageViewPagerPrev.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE); // 左矢印
                usageViewPagerNext.setVisibility(position == 2 ? View.INVISIBLE : View.VISIBLE); // 右矢印
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        usageViewPagerPrev.setOnClickListener(v -> {
            // Moves one page with smooth scrolling; the arrow that would leave the range is
            // already hidden by onPageSelected.
            usageViewPager.setCurrentItem(usageViewPager.getCurrentItem() - 1, true);
        });
        usageViewPagerNext.setOnClickListener(v -> {
            usageViewPager.setCurrentItem(usageViewPager.getCurrentItem() + 1, true);
        });

        // トーストのスイッチ
        toastSwitchButton.setChecked(getToastSwitch(this));
        // The stored value is loaded before the listener is attached, so initialising the toggle
        // does not write it back; the whitelist toggle below follows the same order.
        toastSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setToastSwitch(this, isChecked);
        });

        // ホワイトリストのスイッチ
        whiteListSwitchButton.setChecked(getWhiteListSwitch(this));
        whiteListSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setWhiteListSwitch(this, isChecked);
        });

        // ホワイトリスト番号
        whiteListEditText.setText(getWhiteListNumbers(this));
        whiteListEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is saved at once, with no debounce or validation; the raw text,
                // separators included, is what getWhiteListNumbers returns afterwards.
                setWhiteListNumbers(MainActivity.this, s.toString());
            }
        });
        whiteListEditText.setOnKeyListener(onKeyListener);

        // 不具合対策表示の設定
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // The manufacturer string was lowercased once so these equals checks match any casing; any
        // other manufacturer gets neither hint.
        hintOppo.setVisibility(manufacturer.equals("oppo") ? View.VISIBLE : View.GONE);
        hintXiaomi.setVisibility(manufacturer.equals("xiaomi") ? View.VISIBLE : View.GONE);

        // 不具合対策リンク
        hintOppoButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("次の画面で【自動起動 ＞ ON】を順にタップして下さい");
            builder.setPositiveButton("OK", (dialog, which) -> {
                // Both manufacturer hints open this app's standard details page; only the
                // instruction text in the dialog differs.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + this.getPackageName());
                intent.setData(uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        });
        hintXiaomiButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("次の画面で【その他の権限 ＞ バックグラウンドで実行中にポップアップウインドウを表示する ＞ 許可】を順にタップして下さい");
            builder.setPositiveButton("OK", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + this.getPackageName());
                intent.setData(uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        });
        hintChromeButton.setOnClickListener(v -> {
            // The button label doubles as state: onResume sets the two-line clear label only when
            // one app resolves the intent and stores that app's package as the TextView tag, and
            // sets the choose label when the system chooser would appear.
            if (((Button) v).getText().equals("設定\n解除")) {
                String procedure = "詳細設定 ＞ デフォルトで開く ＞ 設定を消去";
                if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
                    procedure = "デフォルトで開く ＞ 標準設定を消去";
                } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    procedure = "標準アプリとして設定 ＞ 初期設定に戻す";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("次の画面で【" + procedure + "】をタップして下さい\n\n※デフォルト設定を消去できない機種もあります");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The tag holds the package of the default handler found in onResume, so this
                    // opens that app's details page, where its default can be cleared.
                    Uri uri = Uri.parse("package:" + hintChromeTextView.getTag());
                    intent.setData(uri);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("次の画面で【Rakuten Link】を選択して【常時】をタップして下さい");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    // Must stay the same intent onResume resolves: launching it while no default
                    // is set brings up the chooser, where a default can be picked.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:111")).addCategory(Intent.CATEGORY_BROWSABLE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "通話用アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            }
        });
        hintMapsButton.setOnClickListener(v -> {
            // Same two-branch flow as the button above, for the ACTION_DIAL tel: intent whose
            // resolution onResume writes into hintMapsTextView.
            if (((Button) v).getText().equals("設定\n解除")) {
                String procedure = "詳細設定 ＞ デフォルトで開く ＞ 設定を消去";
                if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
                    procedure = "デフォルトで開く ＞ 標準設定を消去";
                } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    procedure = "標準アプリとして設定 ＞ 初期設定に戻す";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("次の画面で【" + procedure + "】をタップして下さい\n\n※デフォルト設定を消去できない機種もあります");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + hintMapsTextView.getTag());
                    intent.setData(uri);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("次の画面で【Rakuten Link】を選択して【常時】をタップして下さい");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:111"));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "通話用アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            }
        });

        // ショートカットの作成
        hintShortcutButton.setOnClickListener(v -> {
            // Pinned shortcuts need API 26; one device model is refused outright, and home screens
            // that report no pin support get a toast instead of the dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Toast.makeText(this, "Android 8.0未満の機種には対応していません", Toast.LENGTH_LONG).show();
                return;
            } else if (Build.MODEL.equals("C330")) {
                Toast.makeText(this, "Rakuten miniには対応していません\n（ホーム画面に不具合があるため）", Toast.LENGTH_LONG).show();
                return;
            } else if (!((ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE)).isRequestPinShortcutSupported()) {
                Toast.makeText(this, "ご利用中のホーム画面はショートカットに対応していません", Toast.LENGTH_LONG).show();
                return;
            }
            ShortcutManager shortcutManager = (ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE);
            // Pinned ids are collected on a worker thread into a synchronized list while the
            // dialog opens; the OK handler checks it later to choose between updating and pinning.
            List<String> existingIdList = Collections.synchronizedList(new ArrayList<>());
            new Thread(() -> {
                for (ShortcutInfo info : shortcutManager.getPinnedShortcuts()) {
                    existingIdList.add(info.getId());
                }
            }).start();

            // AlertDialog
            View view = View.inflate(this, R.layout.dialog_shortcut, null);
            Button buttonImagePicker = view.findViewById(R.id.buttonImagePicker);
            RadioGroup radioGroupIcon = view.findViewById(R.id.radioGroupIcon);
            ScrollImageView scrollImageView = view.findViewById(R.id.scrollImageView);
            Button buttonRotateLeft = view.findViewById(R.id.buttonRotateLeft);
            Button buttonRotateRight = view.findViewById(R.id.buttonRotateRight);
            Button buttonContactPicker = view.findViewById(R.id.buttonContactPicker);
            EditText editTextName = view.findViewById(R.id.editTextName);
            EditText editTextNumber = view.findViewById(R.id.editTextNumber);

            // OK is enabled only while both name and number are non-empty; the watcher also fires
            // when onActivityResult fills both fields from a picked contact.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (editTextName.getText().length() == 0 || editTextNumber.getText().length() == 0) {
                        shortcutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        shortcutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            editTextName.addTextChangedListener(textWatcher);
            editTextNumber.addTextChangedListener(textWatcher);
            editTextNumber.setOnKeyListener(onKeyListener);

            // The picked image returns in onActivityResult under PICK_IMAGE_REQUEST_CODE, which
            // swaps the bundled icon choices for ScrollImageView.
            buttonImagePicker.setOnClickListener(v1 -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
                } else {
                    Toast.makeText(this, "ギャラリーアプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });

            buttonRotateLeft.setOnClickListener(v1 -> {
                scrollImageView.rotateBitmap(false);
            });

            buttonRotateRight.setOnClickListener(v1 -> {
                scrollImageView.rotateBitmap(true);
            });

            // The picker returns a single phone row; onActivityResult reads its display name and
            // number into the two fields.
            buttonContactPicker.setOnClickListener(v2 -> {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/phone_v2");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
                } else {
                    Toast.makeText(this, "アドレス帳アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setPositiveButton("OK", (dialog, which) -> {
                Icon icon;
                // ScrollImageView stays GONE until an image has been loaded, so its visibility
                // chooses between a bundled icon from the checked radio button and the cropped
                // bitmap.
                if (scrollImageView.getVisibility() == View.GONE) {
                    int iconRes = 0;
                    switch (radioGroupIcon.getCheckedRadioButtonId()) {
                        case R.id.radio1:
                            iconRes = R.drawable.ic_user1;
                            break;
                        case R.id.radio2:
                            iconRes = R.drawable.ic_user2;
                            break;
                        case R.id.radio3:
                            iconRes = R.drawable.ic_user3;
                            break;
                        case R.id.radio4:
                            iconRes = R.drawable.ic_user4;
                            break;
                        case R.id.radio5:
                            iconRes = R.drawable.ic_user5;
                            break;
                        case R.id.radio6:
                            iconRes = R.drawable.ic_user6;
                            break;
                        case R.id.radio7:
                            iconRes = R.drawable.ic_user7;
                            break;
                        case R.id.radio8:
                            iconRes = R.drawable.ic_user8;
                            break;
                    }
                    icon = Icon.createWithResource(this, iconRes);
                } else {
                    icon = Icon.createWithBitmap(scrollImageView.getCroppedBitmap());
                }
                String name = editTextName.getText().toString();
                String number = editTextNumber.getText().toString();
                // Hyphens are stripped and the resulting tel: string also serves as the shortcut
                // id, so one number always maps to one id: 03-1234-5678 becomes tel:0312345678.
                String uriStr = ("tel:" + number).replace("-", "");
                Uri uri = Uri.parse(uriStr);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                // The dial intent is limited to one package, so tapping the shortcut opens that
                // app rather than whichever dialer is the default.
                intent.setPackage("jp.co.rakuten.mobile.rcs");
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, uriStr)
                        .setShortLabel(name)
                        .setIcon(icon)
                        .setIntent(intent)
                        .build();
                // A number that already has a pinned shortcut is updated in place after a
                // confirmation, on a background thread; otherwise the launcher is asked to pin a
                // new one, with no callback for the outcome.
                if (existingIdList.contains(uriStr)) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setMessage("この電話番号宛のショートカットはホーム画面に配置済みです。ショートカットの内容を更新しますか？");
                    builder1.setPositiveButton("OK", (dialog1, which1) -> {
                        new Thread(() -> {
                            shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                        }).start();
                    });
                    builder1.setNegativeButton("キャンセル", null);
                    builder1.create().show();
                } else {
                    shortcutManager.requestPinShortcut(shortcutInfo, null);
                }
            });

            shortcutDialog = builder.create();
            shortcutDialog.show();
            // AlertDialog creates its buttons during show(), so OK is disabled only after showing;
            // the watcher enables it once both fields hold text.
            shortcutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        });

        // データ使用量制限設定画面を開く
        hintQuotaButton.setOnClickListener(v -> {
            String procedure = "データの警告と制限";
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                procedure = "測定開始日と使用量警告";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("次の画面で【" + procedure + "】をタップして下さい");
            builder.setPositiveButton("OK", (dialog, which) -> {
                Intent intent;
                // ACTION_DATA_USAGE_SETTINGS exists from API 28, so older versions open the
                // wireless settings page instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                } else {
                    intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
                }
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        });

        // 最新版リンク
        String versionName = "Version 1.4.6" + (BuildConfig.DEBUG ? " (野良apk版)" : "");
        checkUpdateTextView.setText(versionName);
        // Debug builds carry a label suffix and send this button to a web page, while release
        // builds open the store listing in the store app.
        checkUpdateButton.setOnClickListener(v -> {
            if (BuildConfig.DEBUG) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://link-helper.example/link/#ver1.4.6"));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "ブラウザを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.example.link"));
                intent.setPackage("com.android.vending");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Playストアを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            }
        });

        // FAQリンク
        checkFaqButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://link-helper.example/link/#faq"));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "ブラウザを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner shows only when the target dialer package is installed with a version code
        // below the fixed threshold; a package that is not installed keeps it hidden.
        if (isRakutenLinkOutdated()) {
            versionLayout.setVisibility(View.VISIBLE);
        } else {
            versionLayout.setVisibility(View.GONE);
        }

        // 権限の確認
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
            permissionLayout.setVisibility(View.GONE);
        } else {
            permissionLayout.setVisibility(View.VISIBLE);
        }

        // Overlay access is granted on a separate settings screen, so it is checked again on every
        // return to this screen.
        if (!Settings.canDrawOverlays(this)) {
            stabilityLayout.setVisibility(View.VISIBLE);
        } else {
            stabilityLayout.setVisibility(View.GONE);
        }

        // The notification permission exists only from API 33; on older versions this banner never
        // shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationLayout.setVisibility(View.VISIBLE);
        } else {
            notificationLayout.setVisibility(View.GONE);
        }

        // Any visible banner forces the whole switch area off and disabled whatever the stored
        // switch says, and leaves overlays 2 and 3 visible so a later resume can detect the change
        // to full access.
        if (permissionLayout.getVisibility() == View.VISIBLE || stabilityLayout.getVisibility() == View.VISIBLE || notificationLayout.getVisibility() == View.VISIBLE) {
            masterSwitchOff.setVisibility(View.VISIBLE);
            masterSwitchOff.setText("誤発信の防止機能は無効です");
            masterSwitchOn.setVisibility(View.GONE);
            masterSwitchButton.setEnabled(false);
            toastSwitchButton.setEnabled(false);
            whiteListSwitchButton.setEnabled(false);
            whiteListEditText.setEnabled(false);

            overlay1.setVisibility(View.GONE);
            overlay2.setVisibility(View.VISIBLE);
            overlay3.setVisibility(View.VISIBLE);
        } else {
            // With all access granted the stored expiry decides: 0 or a past time means on and
            // hides the off message, while Long.MAX_VALUE and future times keep it visible; no
            // text is set for the on case because the view is hidden.
            masterSwitchOff.setVisibility(getMasterSwitch(this) ? View.GONE : View.VISIBLE);
            ExpireTime expireTime = new ExpireTime(getMasterSwitchExpire(this));
            if (expireTime.expireTime == Long.MAX_VALUE) { // 永久凍結
                masterSwitchOff.setText("誤発信の防止機能は無効です\n（再び有効化するまで）");
            } else if (expireTime.expireTime > 0) {
                // A pause ending at 00:03 the next day renders with the tomorrow label and
                // zero-padded fields, 00:03.
                masterSwitchOff.setText(String.format("誤発信の防止機能は無効です\n（%sの%02d:%02dまで）", expireTime.isToday ? "今日" : "明日", expireTime.expireH, expireTime.expireM));
            }
            masterSwitchOn.setVisibility(getMasterSwitch(this) ? View.VISIBLE : View.GONE);
            // setChecked runs while the button is disabled, so onCheckedChanged returns early
            // instead of opening the pause dialog or writing a new value.
            masterSwitchButton.setEnabled(false);
            masterSwitchButton.setChecked(getMasterSwitch(this));
            masterSwitchButton.setEnabled(true);
            toastSwitchButton.setEnabled(getMasterSwitch(this));
            whiteListSwitchButton.setEnabled(getMasterSwitch(this));
            whiteListEditText.setEnabled(getMasterSwitch(this));

            // Overlay 1 hidden with 2 and 3 visible is the exact pattern the blocked branch
            // leaves, so this runs once per change from missing to full access: overlay 2 hides at
            // once, overlays 1 and 3 stay 4 s, fade over 1 s, then hide with alpha reset for
            // reuse.
            if (overlay1.getVisibility() == View.GONE && overlay2.getVisibility() == View.VISIBLE && overlay3.getVisibility() == View.VISIBLE) {
                overlay1.setVisibility(View.VISIBLE);
                overlay2.setVisibility(View.GONE);
                overlay3.setVisibility(View.VISIBLE);
                overlay1.animate().alpha(0).setDuration(1000).setStartDelay(4000).start();
                overlay3.animate().alpha(0).setDuration(1000).setStartDelay(4000).withEndAction(() -> {
                    overlay1.setVisibility(View.GONE);
                    overlay3.setVisibility(View.GONE);
                    overlay1.setAlpha(1);
                    overlay3.setAlpha(1);
                }).start();
            } else {
                overlay1.setVisibility(View.GONE);
                overlay2.setVisibility(View.GONE);
                overlay3.setVisibility(View.GONE);
            }
        }

        // NotificationUtilとの状態同期
        NotificationUtil.updateWarningNotification(this);

        // クロームの状態に応じてタグ設定
        Intent intentChrome = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:111")).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY gives the single default handler, or the system ResolverActivity when
        // none is set; null means nothing handles the intent, so the button is disabled.
        ResolveInfo resolveInfoChrome = getPackageManager().resolveActivity(intentChrome, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfoChrome == null) {
            hintChromeTextView.setText("（アプリ名不明）");
            hintChromeButton.setEnabled(false);
        } else {
            hintChromeButton.setEnabled(true);
            if (resolveInfoChrome.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) { // アプリ選択画面
                hintChromeTextView.setText("アプリ選択画面");
                hintChromeButton.setText("選択");
            } else {
                String appNameChrome = "（アプリ名不明）";
                try {
                    // If the label lookup fails the placeholder text stays, but the package tag
                    // below is still set, so the clear-defaults branch of the button keeps
                    // working.
                    ApplicationInfo applicationInfoChrome = getPackageManager().getApplicationInfo(resolveInfoChrome.activityInfo.packageName, PackageManager.GET_META_DATA);
                    appNameChrome = getPackageManager().getApplicationLabel(applicationInfoChrome).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                hintChromeTextView.setText(appNameChrome);
                hintChromeTextView.setTag(resolveInfoChrome.activityInfo.packageName);
                hintChromeButton.setText("設定\n解除");
            }
        }

        // マップの状態に応じてタグ設定
        Intent intentMaps = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:111"));
        // Same resolution as above for the ACTION_DIAL tel: intent; the label, tag and button text
        // set here drive hintMapsButton.
        ResolveInfo resolveInfoMaps = getPackageManager().resolveActivity(intentMaps, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfoMaps == null) {
            hintMapsTextView.setText("（アプリ名不明）");
            hintMapsButton.setEnabled(false);
        } else {
            hintMapsButton.setEnabled(true);
            if (resolveInfoMaps.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) { // アプリ選択画面
                hintMapsTextView.setText("アプリ選択画面");
                hintMapsButton.setText("選択");
            } else {
                String appNameMaps = "（アプリ名不明）";
                try {
                    ApplicationInfo applicationInfoMaps = getPackageManager().getApplicationInfo(resolveInfoMaps.activityInfo.packageName, PackageManager.GET_META_DATA);
                    appNameMaps = getPackageManager().getApplicationLabel(applicationInfoMaps).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                hintMapsTextView.setText(appNameMaps);
                hintMapsTextView.setTag(resolveInfoMaps.activityInfo.packageName);
                hintMapsButton.setText("設定\n解除");
            }
        }

        // 定期リロード
        if (handler == null) {
            // Created only when absent: the runnable's own onResume calls see a non-null handler,
            // so they never start a second loop.
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {

                    long expire = getMasterSwitchExpire(MainActivity.this);
                    // Only a timed pause needs the minute rerun, to flip the screen back to on
                    // once its end passes; 0 and Long.MAX_VALUE never change by themselves.
                    if (expire != 0 && expire != Long.MAX_VALUE) {
                        onResume();
                    }

                    // 60秒ごとに期限切れを検知するよう設定
                    handler.postDelayed(this, 60 * 1000 - System.currentTimeMillis() % (60 * 1000));
                }
            };
            // 次の00秒から60秒ごとに期限切れを検知する（1/1000秒単位の誤差は評価対象外）
            handler.postDelayed(runnable, 60 * 1000 - System.currentTimeMillis() % (60 * 1000));
        }
    }

    @Override
    protected void onPause() {
        // Handlerを停止・廃棄してGCに回収させる、次回再表示（onResume）のとき再生成させる
        handler.removeCallbacks(runnable);
        handler = null;
        runnable = null;
        super.onPause();
    }

    /**
     * Results are not inspected; the banners are recomputed by onResume when the activity returns
     * to the foreground.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches need the shortcut dialog, because they write straight into its views
        // looked up by id.
        if (requestCode == PICK_CONTACT_REQUEST_CODE) {
            if (resultCode == RESULT_OK && shortcutDialog != null) {
                Uri uri = data.getData();
                try {
                    // The picked URI points at one phone row, so the first row carries both the
                    // display name and the number; setting the fields fires the watcher that
                    // enables OK.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    cursor.moveToFirst();
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    cursor.close();
                    EditText editTextName = shortcutDialog.findViewById(R.id.editTextName);
                    EditText editTextNumber = shortcutDialog.findViewById(R.id.editTextNumber);
                    editTextName.setText(name);
                    editTextNumber.setText(number);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "電話番号の受け渡しに失敗しました", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && shortcutDialog != null) {
                Uri uri = data.getData();
                try {
                    // Decoding from the content URI can throw IOException for an unreadable image,
                    // which is caught below with a toast.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                    // Hides the bundled icon row and shows the image view with its rotate buttons;
                    // the now visible ScrollImageView tells the OK handler to use the cropped
                    // bitmap.
                    HorizontalScrollView horizontalScrollView = shortcutDialog.findViewById(R.id.horizontalScrollView);
                    horizontalScrollView.setVisibility(View.GONE);
                    ScrollImageView scrollImageView = shortcutDialog.findViewById(R.id.scrollImageView);
                    scrollImageView.setVisibility(View.VISIBLE);
                    scrollImageView.setBitmap(bitmap);

                    Button buttonRotateLeft = shortcutDialog.findViewById(R.id.buttonRotateLeft);
                    buttonRotateLeft.setVisibility(View.VISIBLE);
                    Button buttonRotateRight = shortcutDialog.findViewById(R.id.buttonRotateRight);
                    buttonRotateRight.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "画像の受け渡しに失敗しました", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Compares the installed version code of the target dialer package with a fixed threshold; a
     * package that is not found counts as up to date, so the banner stays hidden.
     */
    private boolean isRakutenLinkOutdated() {
        final int LATEST_VERSION_CODE = 129;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("jp.co.rakuten.mobile.rcs", 0);
            return packageInfo.versionCode < LATEST_VERSION_CODE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Also migrates the old boolean key on read: a stored true becomes expire 0, a stored false
     * leaves any existing expire value in place, and the old key is removed in both cases. The
     * switch is on when the expire time lies before now, so 0 reads as on, Long.MAX_VALUE as off,
     * and a timestamp as off until it passes.
     */
    public static boolean getMasterSwitch(Context context) {
        SharedPreferences mainSwitchPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (mainSwitchPreferences.contains(PREF_KEY_MASTER_SWITCH)) { // 旧データの変換
            SharedPreferences.Editor editor = mainSwitchPreferences.edit();
            if (mainSwitchPreferences.getBoolean(PREF_KEY_MASTER_SWITCH, true)) {
                editor.putLong(PREF_KEY_MASTER_SWITCH_EXPIRE, 0); // 有効 = 0
            }
            editor.remove(PREF_KEY_MASTER_SWITCH); // 旧データの削除
            editor.apply();
        }
        long expire = mainSwitchPreferences.getLong(PREF_KEY_MASTER_SWITCH_EXPIRE, 0);
        return expire < System.currentTimeMillis();
    }

    /**
     * Returns the raw stored value, 0 when unset; callers tell the three cases apart by comparing
     * it with 0 and Long.MAX_VALUE.
     */
    public static long getMasterSwitchExpire(Context context) {
        SharedPreferences mainSwitchPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mainSwitchPreferences.getLong(PREF_KEY_MASTER_SWITCH_EXPIRE, 0);
    }

    /**
     * apply() writes to disk in the background, but the in-memory value is visible to the getters
     * at once, which the onResume calls right after this rely on.
     */
    private void setMasterSwitchExpire(Context context, long expire) {
        SharedPreferences mainSwitchPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mainSwitchPreferences.edit();
        editor.putLong(PREF_KEY_MASTER_SWITCH_EXPIRE, expire);
        editor.apply();
    }

    public static boolean getToastSwitch(Context context) {
        SharedPreferences toastSwitchPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return toastSwitchPreferences.getBoolean(PREF_KEY_TOAST_SWITCH, true);
    }

    private void setToastSwitch(Context context, boolean toastSwitch) {
        SharedPreferences toastSwitchPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = toastSwitchPreferences.edit();
        editor.putBoolean(PREF_KEY_TOAST_SWITCH, toastSwitch);
        editor.apply();
    }

    public static boolean getWhiteListSwitch(Context context) {
        SharedPreferences whiteListSwitchPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return whiteListSwitchPreferences.getBoolean(PREF_KEY_WHITELIST_SWITCH, false);
    }

    private void setWhiteListSwitch(Context context, boolean whiteListSwitch) {
        SharedPreferences whiteListSwitchPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = whiteListSwitchPreferences.edit();
        editor.putBoolean(PREF_KEY_WHITELIST_SWITCH, whiteListSwitch);
        editor.apply();
    }

    public static String getWhiteListNumbers(Context context) {
        SharedPreferences whiteListNumbersPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing has been saved yet, the default comes back as one comma-separated string
        // exactly as the text field will show it.
        return whiteListNumbersPreferences.getString(PREF_KEY_WHITELIST_NUMBERS, "111,11112");
    }

    private void setWhiteListNumbers(Context context, String whiteListNumbers) {
        SharedPreferences whiteListNumbersPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = whiteListNumbersPreferences.edit();
        editor.putString(PREF_KEY_WHITELIST_NUMBERS, whiteListNumbers);
        editor.apply();
    }

    /**
     * Holds one pause end time together with the values the dialog shows: whether it falls today,
     * its hour and minute, and the whole hours and minutes left from the current minute. Each
     * setter recomputes every field from the clock, so an instance reflects the time of its last
     * update.
     */
    private class ExpireTime {

        private long now;
        private long expireTime;
        private boolean isToday;
        private int nowDate;
        private int expireDate;
        private int expireH;
        private int expireM;
        private int periodH;
        private int periodM;

        /**
         * Wraps a stored expiry for display; now has seconds and milliseconds cleared, while the
         * stored value is used as given.
         */
        private ExpireTime(long expireTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            this.now = calendar.getTimeInMillis();
            this.nowDate = calendar.get(Calendar.DAY_OF_MONTH);
            this.expireTime = expireTime;
            calendar.setTimeInMillis(expireTime);
            this.expireDate = calendar.get(Calendar.DAY_OF_MONTH);
            calculate(calendar);
        }

        /**
         * Builds a duration-based end time, so ExpireTime(0, 5) means five minutes from the
         * current minute.
         */
        private ExpireTime(int hour, int minute) {
            setPeriod(hour, minute);
        }

        private void setExpire(int hour, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            this.now = calendar.getTimeInMillis();
            this.nowDate = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            // Compared with the exact clock rather than the truncated minute: picking 09:00 at
            // 14:20 moves the end to tomorrow, giving a duration of 18 h 40 min.
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DATE, 1);
            }
            this.expireTime = calendar.getTimeInMillis();
            this.expireDate = calendar.get(Calendar.DAY_OF_MONTH);
            calculate(calendar);
        }

        private void setPeriod(int hour, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            this.now = calendar.getTimeInMillis();
            this.nowDate = calendar.get(Calendar.DAY_OF_MONTH);
            // Adding through Calendar carries across midnight and month ends, so the day of month
            // read next is the real end date.
            calendar.add(Calendar.HOUR_OF_DAY, hour);
            calendar.add(Calendar.MINUTE, minute);
            this.expireTime = calendar.getTimeInMillis();
            this.expireDate = calendar.get(Calendar.DAY_OF_MONTH);
            calculate(calendar);
        }

        private void calculate(Calendar calendar) {
            // Today versus tomorrow is decided by day of month alone; the pickers only produce
            // ends within about a day of now, where that comparison is enough.
            this.isToday = this.expireDate == this.nowDate;
            this.expireH = calendar.get(Calendar.HOUR_OF_DAY);
            this.expireM = calendar.get(Calendar.MINUTE);
            // Integer division floors the difference: 110 minutes gives periodH 110 / 60 = 1 and
            // periodM 110 % 60 = 50.
            this.periodH = (int) ((this.expireTime - this.now) / 1000 / 60 / 60);
            this.periodM = (int) ((this.expireTime - this.now) / 1000 / 60 % 60);
        }
    }
}
