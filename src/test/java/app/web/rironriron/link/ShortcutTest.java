/*
 * Checks the home-screen shortcut dialog opened from MainActivity: preset icons, enabling OK,
 * updating an existing pin, filling the fields from a contact, choosing, cropping, zooming and
 * rotating an image, and refusing unsupported devices or launchers. The dialog and pinning do some
 * work off the main thread, so helpers sleep or poll for a short time before they read. Fake apps
 * are registered through the package manager, and results are delivered with receiveResult. Images
 * are served either from a registered input stream or through PhoneProvider, which cannot open
 * files. Native graphics are enabled so that real pixels can be compared.
 */
package app.web.rironriron.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.web.rironriron.link.view.ScrollImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * ホーム画面のショートカット作成ダイアログ（プリセットのアイコン、画像の切り抜き、アドレス帳）。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShortcutTest.RealMedia.class)
public class ShortcutTest extends AppTestBase {

    /** Robolectric の MediaStore は画像を読まずに空の Bitmap を返すので、本物の getBitmap（ストリームを開いて読む）に戻す。 */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // A reflector with @Direct calls the framework's own implementation past the shadow,
            // so the registered stream is actually decoded.
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
    }

    /** アドレス帳アプリが返す電話番号の行。パスに denied があれば読めない行として SecurityException、ファイルは開けない。 */
    public static class PhoneProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Any path containing denied throws SecurityException, which the activity reports with
            // a toast.
            if (uri.getPath().contains("denied")) {
                throw new SecurityException();
            }
            // One row with a name and a number, under the display-name and phone-number column
            // names.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"山田", "090-1234-5678"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every openFile fails, so an image uri from this provider cannot be decoded.
            throw new FileNotFoundException(uri.toString());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private ShortcutManager shortcuts() {
        return (ShortcutManager) activity.getSystemService(Context.SHORTCUT_SERVICE);
    }

    /** ショートカットのダイアログを開く（配置済みの ID は別スレッドで読まれるので少し待つ）。 */
    private AlertDialog openShortcutDialog() throws InterruptedException {
        click(R.id.hintShortcutButton);
        // A fixed wait of 300 ms before reading the latest dialog.
        Thread.sleep(300);
        return dialog();
    }

    private void fill(AlertDialog dialog, String name, String number) {
        ((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextNumber)).setText(number);
    }

    private ShortcutInfo pinned() throws InterruptedException {
        // Polls for up to 100 × 20 ms = 2 s until a pin appears, then requires exactly one pinned
        // shortcut.
        for (int i = 0; i < 100 && shortcuts().getPinnedShortcuts().isEmpty(); i++) {
            Thread.sleep(20);
        }
        List<ShortcutInfo> list = shortcuts().getPinnedShortcuts();
        assertEquals(1, list.size());
        return list.get(0);
    }

    private static Icon icon(ShortcutInfo info) {
        // getIcon is called by reflection because it is not a public method of ShortcutInfo.
        return ReflectionHelpers.callInstanceMethod(info, "getIcon");
    }

    @Test
    public void presetIconShortcutAndItsUpdate() throws Exception {
        start();
        AlertDialog dialog = openShortcutDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK is enabled only when both the name and the number are non-empty.
        assertFalse(ok.isEnabled());
        fill(dialog, "山田", "");
        assertFalse(ok.isEnabled());
        fill(dialog, "", "012-345-6789");
        assertFalse(ok.isEnabled());
        fill(dialog, "山田", "012-345-6789");
        assertTrue(ok.isEnabled());
        // The third preset, which becomes ic_user3.
        dialog.findViewById(R.id.radio3).performClick();
        ok.performClick();
        idle();

        ShortcutInfo info = pinned();
        // The ID is tel: followed by the digits without hyphens. "012-345-6789" becomes
        // "tel:0123456789", so "0123456789" later maps to the same ID.
        assertEquals("tel:0123456789", info.getId());
        assertEquals("山田", info.getShortLabel().toString());
        assertEquals(R.drawable.ic_user3, icon(info).getResId());
        Intent intent = info.getIntent();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:0123456789"), intent.getData());
        // The dial intent names a fixed package, so the shortcut opens that app directly.
        assertEquals("jp.co.rakuten.mobile.rcs", intent.getPackage());

        // 同じ番号（ハイフンなし）はすでに配置済みなので、確認してから更新する
        dialog = openShortcutDialog();
        fill(dialog, "山田さん", "0123456789");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("この電話番号宛のショートカットはホーム画面に配置済みです。ショートカットの内容を更新しますか？", dialogMessage());
        ok();
        // The update is applied off the main thread, so the test polls until the label changes.
        for (int i = 0; i < 100 && pinned().getShortLabel().toString().equals("山田"); i++) {
            Thread.sleep(20);
        }
        assertEquals("山田さん", pinned().getShortLabel().toString());
    }

    @Test
    public void contactPickerFillsNameAndNumber() throws Exception {
        // Registers PhoneProvider under the contacts.test authority used by the uris below.
        Robolectric.setupContentProvider(PhoneProvider.class, "contacts.test");
        start();
        AlertDialog dialog = openShortcutDialog();
        dialog.findViewById(R.id.buttonContactPicker).performClick();
        // No contacts app is registered yet, so the button shows a toast.
        assertEquals("アドレス帳アプリを呼び出しましたが、応答がありませんでした", ShadowToast.getTextOfLatestToast());
        Intent pick = new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2");
        handler(pick, "com.example.contacts", "Contacts");
        dialog.findViewById(R.id.buttonContactPicker).performClick();
        // The request is kept so that results can be delivered to it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts.test/phone/1")));
        assertEquals("山田", ((EditText) dialog.findViewById(R.id.editTextName)).getText().toString());
        assertEquals("090-1234-5678", ((EditText) dialog.findViewById(R.id.editTextNumber)).getText().toString());
        // Both fields are now filled, so OK becomes enabled.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts.test/denied/1")));
        // The second result hits the denied path. The query throws, and the activity shows the
        // failure toast.
        assertEquals("電話番号の受け渡しに失敗しました", ShadowToast.getTextOfLatestToast());
    }

    /** 左から赤・緑・青の縦縞（各100px）の 300x200 の PNG。 */
    private static byte[] stripes() {
        // Each stripe is 100 px wide: red covers x 0..99, green 100..199 and blue 200..299.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        Paint paint = new Paint();
        for (int i = 0; i < 3; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i * 100, 0, i * 100 + 100, 200, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private AlertDialog pickImage(Uri uri) throws Exception {
        AlertDialog dialog = openShortcutDialog();
        // The activity asks for an openable image document, so the fake gallery is registered for
        // exactly that intent.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        handler(pick, "com.example.gallery", "Gallery");
        dialog.findViewById(R.id.buttonImagePicker).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return dialog;
    }

    /** 画面に描かれたときと同じく onDraw を通す。 */
    private static void draw(View view) {
        // The view must already be laid out, since Bitmap.createBitmap rejects a width or height
        // of 0.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds x, y pairs, one per pointer. Pointer ids run from 0 upward in that order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Arguments after coords: metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0. Calling onTouchEvent directly skips dispatch.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pickedImageIsCroppedRotatedAndPinned() throws Exception {
        start();
        Uri uri = Uri.parse("content://images.test/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(stripes()));
        AlertDialog dialog = pickImage(uri);
        // Choosing an image hides the preset list and shows the cropper and the rotate buttons.
        assertEquals(View.GONE, dialog.findViewById(R.id.horizontalScrollView).getVisibility());
        ScrollImageView image = dialog.findViewById(R.id.scrollImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonRotateRight).getVisibility());
        draw(image);
        // 中央の正方形 x=50..250（赤・緑・青）を 256px に拡大する
        Bitmap crop = image.getCroppedBitmap();
        assertEquals(256, crop.getWidth());
        // 200 source pixels map to 256. Crop x 10 is about source 58 (red), 128 is 150 (green),
        // and 245 is about 241 (blue).
        assertEquals(Color.RED, crop.getPixel(10, 128));
        assertEquals(Color.GREEN, crop.getPixel(128, 128));
        assertEquals(Color.BLUE, crop.getPixel(245, 128));

        // 右へ大きくなぞっても画像の左端は枠の左で止まる
        int w = image.getWidth(), h = image.getHeight();
        touch(image, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
        // The drag goes far past the view's width, so the clamp is what stops it.
        touch(image, MotionEvent.ACTION_MOVE, w * 3f, h / 2f);
        touch(image, MotionEvent.ACTION_UP, w * 3f, h / 2f);
        crop = image.getCroppedBitmap();
        // With the window now at source 0..200, crop x 10 is about 8 (red) and 245 is about 191
        // (green).
        assertEquals(Color.RED, crop.getPixel(10, 128));
        assertEquals(Color.GREEN, crop.getPixel(245, 128));

        // 指を狭めても枠より小さくならず、広げると等倍までに止まる
        touch(image, MotionEvent.ACTION_DOWN, w / 2f - 20, h / 2f);
        // The second pointer goes down with its index 1 encoded in the action.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2f - 20, h / 2f, w / 2f + 20, h / 2f);
        touch(image, MotionEvent.ACTION_MOVE, w / 2f - 2, h / 2f, w / 2f + 2, h / 2f);
        // The output is always 256 px, and here it stays filled even after pinching in.
        assertEquals(256, image.getCroppedBitmap().getWidth());
        touch(image, MotionEvent.ACTION_MOVE, 0, h / 2f, w, h / 2f);
        crop = image.getCroppedBitmap();
        assertEquals(256, crop.getWidth());
        // A non-transparent corner pixel shows the crop window still lies inside the image after
        // spreading the fingers.
        assertTrue(crop.getPixel(0, 0) != 0);

        dialog.findViewById(R.id.buttonRotateRight).performClick();
        // Drawn again so the rotation takes effect before OK.
        draw(image);
        fill(dialog, "山田", "0123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Bitmap pinnedIcon = icon(pinned()).getBitmap();
        // 右に回すと赤が上、青が下になる
        assertEquals(Color.RED, pinnedIcon.getPixel(128, 10));
        assertEquals(Color.BLUE, pinnedIcon.getPixel(128, 245));
    }

    @Test
    public void unreadableImageGivesToast() throws Exception {
        Robolectric.setupContentProvider(PhoneProvider.class, "contacts.test");
        start();
        // PhoneProvider cannot open the file, so decoding fails, a toast is shown, and the cropper
        // stays GONE.
        AlertDialog dialog = pickImage(Uri.parse("content://contacts.test/image/1"));
        assertEquals("画像の受け渡しに失敗しました", ShadowToast.getTextOfLatestToast());
        ScrollImageView image = dialog.findViewById(R.id.scrollImageView);
        assertEquals(View.GONE, image.getVisibility());
        // 画像のないまま指でなぞっても落ちない
        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_MOVE, 50, 10);
    }

    @Test
    public void refusalsForOldAndroidC330AndLaunchers() {
        start();
        // With every refusal active at the end, the SDK message is the one shown. With the model
        // and launcher refusals both active, the model message is shown. So the SDK is checked
        // first, then the model, then launcher support.
        shadowOf(shortcuts()).setIsRequestPinShortcutSupported(false);
        click(R.id.hintShortcutButton);
        assertEquals("ご利用中のホーム画面はショートカットに対応していません", ShadowToast.getTextOfLatestToast());
        ShadowBuild.setModel("C330");
        click(R.id.hintShortcutButton);
        assertEquals("Rakuten miniには対応していません\n（ホーム画面に不具合があるため）", ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        click(R.id.hintShortcutButton);
        assertEquals("Android 8.0未満の機種には対応していません", ShadowToast.getTextOfLatestToast());
    }
}
