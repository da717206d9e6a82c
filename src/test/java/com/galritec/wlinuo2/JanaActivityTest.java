/*
 * Runs the Unity host activity under Robolectric and checks how it bridges the game to the
 * platform: launch permissions, opening from a notification, input, the stored device id, phone
 * ids, saving and picking images, and the clipboard. The UnityPlayer stub logs each message as
 * "obj.func: text" under its tag, so what the game received is read back from that log.
 * GooglePayTest shares received and nextStartedForResult with this file. Image tests write real
 * PNG or JPEG files from blank bitmaps and check the output by its header bytes and decoded size.
 * MediaStoreRow stands in for the media store when a picked image's path is looked up.
 */
package com.galritec.wlinuo2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JanaActivityTest {
    /**
     * Set up per test instance, so each test starts from a freshly launched activity.
     */
    private final ActivityController<JanaActivity> controller = Robolectric.buildActivity(JanaActivity.class).setup();
    private final JanaActivity activity = controller.get();

    /** What the game received at obj.func, in order. */
    static List<String> received(String target) {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // The prefix is the target plus ": ", so "Shop.OnPay" does not match "Shop.OnPay2:
            // ..."; the substring drops target.length() + 2 characters, so "Head.OnHead: abc"
            // gives "abc".
            if (item.msg.startsWith(target + ": ")) {
                texts.add(item.msg.substring(target.length() + 2));
            }
        }
        return texts;
    }

    static Intent nextStartedForResult(Activity activity, int requestCode) {
        // Takes the oldest start-for-result not yet taken, so repeated calls walk the starts in
        // order; with none left, the null result fails at the next line.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void launchAsksForPermissionsAndMarksFirebaseOpen() {
        // setup() has already run the launch, so its permission request is already recorded.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(JanaActivity.PERMISSION_REQUEST, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);

        // A plain launch is not an open from a notification, but handing any new intent to the
        // running activity sets the flag.
        assertFalse(activity.GetIsFirebaseOpen());
        controller.newIntent(new Intent());
        assertTrue(activity.GetIsFirebaseOpen());

        // A fresh launch whose intent has NEW_TASK and CLEAR_TOP also counts as opened from a
        // notification.
        Intent notification = new Intent(activity, JanaActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(Robolectric.buildActivity(JanaActivity.class, notification).setup().get().GetIsFirebaseOpen());
    }

    @Test
    public void inputReachesThePlayerOnlyWhenEnabled() {
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0);
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);

        // Before EnableInput(true), each event is still reported as handled, but none reaches the
        // player, whose stub logs every injected event under its tag.
        assertTrue(activity.dispatchKeyEvent(key));
        assertTrue(activity.dispatchTouchEvent(touch));
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        assertEquals(0, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());

        activity.EnableInput(true);
        activity.dispatchKeyEvent(key);
        activity.dispatchTouchEvent(touch);
        activity.dispatchGenericMotionEvent(stick);
        // One log line per event: the key, the touch and the joystick motion each reach the player
        // once.
        assertEquals(3, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
    }

    @Test
    public void starryIdIsKeptInPreferencesAndFile() throws Exception {
        String id = activity.GetStarryID();
        // The id is 32 lowercase hex characters and stays the same on a second call.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, activity.GetStarryID());
        // The id is also written as its bare UTF-8 text to this file under the app's files
        // directory.
        File file = new File(activity.getFilesDir(), "starry/cache/devices/.DEVICES");
        assertEquals(id, new String(Files.readAllBytes(file.toPath()), UTF_8));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With the preferences cleared, the id is still the same, and afterwards the starry_uuid
        // preference holds it again.
        prefs.edit().clear().commit();
        assertEquals(id, activity.GetStarryID());
        assertEquals(id, prefs.getString("starry_uuid", ""));

        // With the file deleted but the preference restored, the id still survives and the file is
        // written again, so either copy alone keeps the id.
        assertTrue(file.delete());
        assertEquals(id, activity.GetStarryID());
        assertEquals(id, new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    @Test
    public void deviceIdsAreWhatThePhoneReports() throws Exception {
        // The shadow sets what the phone reports, and the getters must return these values
        // unchanged.
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tm.setSimOperatorName("Carrier");
        tm.setDeviceId("356938035643809");
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "9774d56d682e549c");

        // The network type comes back as its decimal number in a String, so LTE (13) gives "13".
        assertEquals(String.valueOf(TelephonyManager.NETWORK_TYPE_LTE), activity.GetNetType());
        assertEquals("Carrier", activity.GetSimOperatorName());
        assertEquals("356938035643809", activity.GetDeviceId());
        assertEquals("9774d56d682e549c", activity.GetAndroidId());

        // Six two-digit lowercase hex pairs joined by colons.
        assertTrue(activity.getMAddr().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        // parseByte is private static, so it is invoked with a null receiver; it pads 0x05 to "05"
        // and treats (byte) 0xa3, which is -93 as a Java byte, as unsigned "a3".
        Method parseByte = JanaActivity.class.getDeclaredMethod("parseByte", byte.class);
        parseByte.setAccessible(true);
        assertEquals("a3", parseByte.invoke(null, (byte) 0xa3));
        assertEquals("05", parseByte.invoke(null, (byte) 0x05));
    }

    @Test
    public void saveImageToGalleryWritesJpegAndAsksForMediaScan() throws Exception {
        // A null byte array is refused with false.
        assertFalse(activity.SaveImageToGallery(null, "none.jpg"));

        // The input is a PNG, yet the saved file must be a JPEG of the same 8×6 size, so the bytes
        // are re-encoded, not copied.
        File png = writeImage(new File(activity.getFilesDir(), "shot.png"), 8, 6, Bitmap.CompressFormat.PNG);
        assertTrue(activity.SaveImageToGallery(Files.readAllBytes(png.toPath()), "shot.jpg"));

        // The image is saved under Share in external storage, with the given file name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Share/shot.jpg");
        assertJpeg(Files.readAllBytes(saved.toPath()), 8, 6);
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The newest broadcast must ask the media scanner to index the saved file by its file URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void wordCopyPutsTextOnClipboard() {
        activity.WordCopy("invite code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pickedHeadImageIsSentSampledDown() throws Exception {
        // A 1600×1500 JPEG; the row the provider returns holds its path.
        File picked = writeImage(new File(activity.getFilesDir(), "picked.jpg"), 1600, 1500, Bitmap.CompressFormat.JPEG);
        MediaStoreRow.path = picked.getPath();
        // Registered under the media store's authority, so a query for the content URI reaches
        // MediaStoreRow.
        Robolectric.setupContentProvider(MediaStoreRow.class, MediaStore.AUTHORITY);
        Uri uri = Uri.parse("content://media/external/images/media/7");

        // false: the picked image is sent straight away, with no crop step.
        activity.GetHeadImage("Head", "OnHead", false);
        Intent pick = nextStartedForResult(activity, JanaActivity.REQUEST_CODE_PICTURE);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick sends nothing to the game.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(received("Head.OnHead").isEmpty());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The game receives the image as Base64 JPEG at 800×750, both sides halved from 1600×1500,
        // and the picked file is left in place.
        assertJpeg(Base64.decode(received("Head.OnHead").get(0), Base64.DEFAULT), 800, 750);
        assertTrue(picked.exists());

        // With no path in the row, the game still gets an answer, an empty string.
        MediaStoreRow.path = null;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("", received("Head.OnHead").get(1));
    }

    @Test
    public void changedHeadIsCroppedBeforeItIsSent() throws Exception {
        // true: a crop screen follows the pick, and nothing is sent until the crop returns.
        activity.GetHeadImage("Head", "OnHead", true);
        Intent pick = nextStartedForResult(activity, JanaActivity.REQUEST_CODE_PICTURE);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(received("Head.OnHead").isEmpty());

        // The crop is started under the same request code as the pick.
        Intent crop = nextStartedForResult(activity, JanaActivity.REQUEST_CODE_PICTURE);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The test plays the part of the crop app and writes a 200×200 JPEG to the output URI the
        // activity put on the crop intent.
        File cropped = writeImage(new File(crop.<Uri>getParcelableExtra("output").getPath()), 200, 200,
                Bitmap.CompressFormat.JPEG);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertJpeg(Base64.decode(received("Head.OnHead").get(0), Base64.DEFAULT), 200, 200);
        // The cropped file is deleted once it is sent, so the next case writes it again.
        assertFalse(cropped.exists());

        writeImage(cropped, 200, 200, Bitmap.CompressFormat.JPEG);
        // A null data intent still sends the image, because the result is read from the output
        // file, not from the returned intent.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertJpeg(Base64.decode(received("Head.OnHead").get(1), Base64.DEFAULT), 200, 200);
    }

    /** The media store as the host answers for a picked image: its row holds the file's path. */
    public static class MediaStoreRow extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider; the test sets the path first, and a
         * null path gives a row with no path.
         */
        static String path;

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs one value per column, so this answers a projection of exactly one
            // column.
            MatrixCursor row = new MatrixCursor(projection);
            row.addRow(new Object[]{path});
            return row;
        }

        /**
         * Only query is used; the other operations answer nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static File writeImage(File file, int width, int height, Bitmap.CompressFormat format) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap of the given size at quality 90; only its size and format matter
            // to the checks.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    private static void assertJpeg(byte[] bytes, int width, int height) {
        // A JPEG starts with the bytes FF D8, the start-of-image marker.
        assertEquals((byte) 0xff, bytes[0]);
        assertEquals((byte) 0xd8, bytes[1]);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the width and height from the header into options, without building a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }
}
