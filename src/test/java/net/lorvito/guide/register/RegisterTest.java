/*
 * Drives the sign-up screens under Robolectric against the stub servers. The long test walks from
 * the logo screen through the area and phone, code, password, and name-and-photo screens, taking a
 * picture first from the camera and then from the gallery, each through a crop and an upload. The
 * other tests build single screens directly. They check that empty fields, a wrong code, an
 * already registered phone, an oversize photo and an unreachable server each end in the matching
 * toast, and that device time is stored when the server sends none. Screens are chained by popping
 * the intent each one started and building the next activity from it, so started activities must
 * be consumed in order. Helpers answer the photo dialog and the crop screen by writing files of a
 * given size, because the tests compare only sizes, never contents.
 */
package net.lorvito.guide.register;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;

import net.lorvito.guide.R;
import net.lorvito.guide.StubServers;
import net.lorvito.guide.activities.account.*;
import net.lorvito.guide.activities.contents.MenuCatActivity;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.NotificationService;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.models.PhoneModel;
import net.lorvito.guide.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() {
        // The stub servers must be up before any screen sends a request, so they start first.
        StubServers.start();
        // Tests below change the server address, one to a dead port and one to a private server,
        // so each test begins with the app's own address again.
        RecApp.instance.preference.put(Constents.SERVER_ADDRESS, RecApp.instance.getString(R.string.app_server));
        // Tests set the WeChat statics and a stored code may remain in verify_code; clearing them
        // keeps the phone sign-up path from being taken for a WeChat one.
        RecApp.wx_id = RecApp.wx_name = RecApp.wx_img = RecApp.verify_code = null;
    }

    @Test
    public void registersWithAreaCodeCameraGalleryCropAndUpload() throws Exception {
        String phone = StubServers.randomPhone();
        Activity logo = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        logo.findViewById(R.id.logo_register_btn).performClick();
        RegisterSecondActivity second = next(RegisterSecondActivity.class, logo);
        second.findViewById(R.id.second_area).performClick();
        // Tapping the area field opens a wheel dialog; it is the latest dialog shown.
        Dialog wheel = ShadowDialog.getLatestDialog();
        // Runs posted main-thread work so the dialog is laid out before the wheel's height is
        // read; with a height of 0, row would be 0 and every touch would land at y 0, so the wheel
        // would not turn.
        shadowOf(Looper.getMainLooper()).idle();
        View areas = wheel.findViewById(R.id.custom_single_dlg_wheel_txt);
        int row = areas.getHeight() / 5;   // a drag of one row up turns the wheel to the next area
        // Down at row 3 and up at row 2 is one drag of a single row; x stays at 10 throughout.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 3 * row}, {MotionEvent.ACTION_MOVE, 2 * row}, {MotionEvent.ACTION_UP, 2 * row}})
            areas.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        wheel.findViewById(R.id.custom_single_dlg_determine).performClick();
        // The area chosen on the wheel is written back into the area field as its name and
        // dialling code.
        assertEquals("Hong Kong +852", ((TextView) second.findViewById(R.id.second_area)).getText().toString());
        type(second, R.id.second_phone, phone);
        second.findViewById(R.id.second_next_btn).performClick();

        RegisterThirdActivity third = next(RegisterThirdActivity.class, second);
        // The third screen shows the dialling code picked on the wheel in front of the phone
        // number, so the chosen area travelled with the intent.
        assertEquals("+852" + phone, ((TextView) third.findViewById(R.id.third_phone_label)).getText().toString());
        third.findViewById(R.id.third_send_btn).performClick();
        // Sending the code is answered by the stub server off the main thread, so the test waits
        // until the stub holds a code for this phone and then types that code.
        StubServers.await(() -> StubServers.verifyCode(phone) != null);
        type(third, R.id.third_verify, StubServers.verifyCode(phone));
        third.findViewById(R.id.third_next_btn).performClick();
        // The code check is also a server round trip; the password screen is started only once it
        // has succeeded.
        StubServers.await(() -> shadowOf(third).peekNextStartedActivity() != null);
        RegisterFourActivity four = next(RegisterFourActivity.class, third);
        type(four, R.id.four_pass, "secret1");
        four.findViewById(R.id.four_next_btn).performClick();
        RegisterFirstActivity first = next(RegisterFirstActivity.class, four);

        // The camera app writes the photo to the file it was given, the crop screen its square.
        first.findViewById(R.id.first_image_capture).performClick();
        // Item 0 of the photo dialog is the camera, which the activity must start for a result.
        IntentForResult camera = choosePhotoWay(first, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);   // the FileProvider's
        // Stands in for the camera app: writes 3000 bytes to the file named by the URI's last
        // segment in the app's external files directory.
        write(new File(first.getExternalFilesDir(null), shot.getLastPathSegment()), 3000);
        // No result data is passed, since the camera only writes to the output it was given.
        shadowOf(first).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The crop is handed 2000 bytes, so a 3000-byte input proves the crop screen was given the
        // camera's own shot, not the crop's output.
        assertEquals(3000, new File(crop(first, 2000).intent.getData().getPath()).length());
        // Then a picture from the gallery instead.
        first.findViewById(R.id.first_result_img).performClick();
        IntentForResult pick = choosePhotoWay(first, 1);
        // A 5000-byte file in the cache stands in for the gallery choice, passed back as the
        // result's data.
        Uri picked = Uri.fromFile(write(new File(first.getCacheDir(), "gallery.jpg"), 5000));
        shadowOf(first).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The gallery URI goes to the crop screen unchanged as its input.
        assertEquals(picked, crop(first, 4000).intent.getData());

        while (shadowOf(first).getNextStartedActivity() != null);   // the camera, gallery and crops
        type(first, R.id.first_name, "Li Na");
        first.findViewById(R.id.first_next_btn).performClick();
        // Registering is a server round trip; the menu screen starts only when it returns.
        StubServers.await(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(MenuCatActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(first).getNextStartedService().getComponent().getClassName());
        // The password screen stayed open under the name screen until registration, and both close
        // once it succeeds.
        assertTrue(first.isFinishing() && four.isFinishing());
        // The login answer is kept in preferences as a LoginModel under LOGIN_INFO.
        LoginModel login = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
        assertEquals(phone, login.getPhone());
        // The app's shared topic is set from the stored login.
        assertEquals(login.getTopic(), RecApp.topic);
        assertNotNull(login.getWifi());   // read by WXEntryActivity at the next start
        assertNotNull(login.getAddr());
    }

    @Test
    public void refusesEmptyPhoneCodePasswordNameAndPhoto() {
        // Each screen is built with no intent, so only the empty-field checks are reached; the
        // latest toast is read after each tap.
        RegisterSecondActivity second = Robolectric.buildActivity(RegisterSecondActivity.class).setup().get();
        second.findViewById(R.id.second_next_btn).performClick();
        assertRefused(second, R.string.input_phone);
        // A phone model is stored first because the third screen is built here with no intent from
        // the screen before it.
        RecApp.instance.preference.put(Constents.PHONE_INFO, new PhoneModel("1", "86", StubServers.randomPhone()));
        RegisterThirdActivity third = Robolectric.buildActivity(RegisterThirdActivity.class).setup().get();
        third.findViewById(R.id.third_next_btn).performClick();
        assertRefused(third, R.string.input_verify);
        RegisterFourActivity four = Robolectric.buildActivity(RegisterFourActivity.class).setup().get();
        four.findViewById(R.id.four_next_btn).performClick();
        assertRefused(four, R.string.input_pass);
        RegisterFirstActivity first = Robolectric.buildActivity(RegisterFirstActivity.class).setup().get();
        first.findViewById(R.id.first_next_btn).performClick();
        assertRefused(first, R.string.input_name);
        // With a name typed, the only field still missing is the photo.
        type(first, R.id.first_name, "Li Na");
        first.findViewById(R.id.first_next_btn).performClick();
        assertRefused(first, R.string.select_image);
    }

    @Test
    public void refusesWrongCode() throws Exception {
        String phone = StubServers.randomPhone();
        RecApp.instance.preference.put(Constents.PHONE_INFO, new PhoneModel("1", "86", phone));
        RegisterThirdActivity third = Robolectric.buildActivity(RegisterThirdActivity.class).setup().get();
        third.findViewById(R.id.third_send_btn).performClick();
        StubServers.await(() -> StubServers.verifyCode(phone) != null);
        // A one-digit code can never equal a six-digit one, so the stub refuses it with 110.
        type(third, R.id.third_verify, "0");   // codes have six digits
        third.findViewById(R.id.third_next_btn).performClick();
        StubServers.await(() -> third.getString(R.string.error_110).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(third).getNextStartedActivity());
        // A refused code leaves verify_code as setUp cleared it.
        assertNull(RecApp.verify_code);
    }

    @Test
    public void weChatUserWithARegisteredPhoneIsRefusedWithoutUpload() throws Exception {
        // Registers a user on the stub first, so this phone is already taken and the stub answers
        // 105.
        String phone = (String) StubServers.register(null).get("phone");
        RegisterFirstActivity first = weChatRegisterScreen(phone);
        // The WeChat name set by weChatRegisterScreen fills the name field in advance.
        assertEquals("Traveller", ((EditText) first.findViewById(R.id.first_name)).getText().toString());
        first.findViewById(R.id.first_next_btn).performClick();
        StubServers.await(() -> first.getString(R.string.error_105).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void refusesPhotoOver10MBAndShowsAFailedUpload() throws Exception {
        // One byte over 10 MiB, 10 × 1024 × 1024 + 1 = 10485761 bytes, must be refused before any
        // upload.
        RegisterFirstActivity first = pickAndCrop(10 * 1024 * 1024 + 1);
        assertEquals(first.getString(R.string.alert_photo_size_exceed), ShadowToast.getTextOfLatestToast());
        // No progress dialog means no upload was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        RecApp.instance.preference.put(Constents.SERVER_ADDRESS, "127.0.0.1:1"); // nothing listens there
        // 1000 bytes passes the size check, so an upload is tried against the dead port and must
        // fail with the network toast.
        RegisterFirstActivity again = pickAndCrop(1000);
        StubServers.await(() -> again.getString(R.string.confirm_network).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the name-and-photo screen, picks a gallery photo of size bytes and hands back its crop. */
    private static RegisterFirstActivity pickAndCrop(int size) throws Exception {
        RegisterFirstActivity first = Robolectric.buildActivity(RegisterFirstActivity.class).setup().get();
        first.findViewById(R.id.first_image_capture).performClick();
        IntentForResult pick = choosePhotoWay(first, 1);
        Uri photo = Uri.fromFile(write(new File(first.getCacheDir(), "photo.jpg"), size));
        shadowOf(first).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // Only the crop is handed back; the upload may fail or never start here, so the helper
        // does not wait for it.
        handBackCrop(first, size);
        return first;
    }

    @Test
    public void serverWithoutLocalTimeStoresTheDeviceDateAsMilliseconds() throws Exception {
        // A one-off server answers every request with this body: tflag is false and the Beijing
        // fields hold values far from now, so any stored value near the device clock came from the
        // device.
        HttpServer server = StubServers.answering("{\"code\":0,\"tflag\":false,\"bei_date\":\"0\",\"bei_hour\":1,\"bei_minute\":2,\"bei_second\":3}");
        try {
            // Points the app at the one-off server's port, so the WeChat sign-up reaches it
            // instead of the stub backend.
            RecApp.instance.preference.put(Constents.SERVER_ADDRESS, "127.0.0.1:" + server.getAddress().getPort());
            RegisterFirstActivity first = weChatRegisterScreen(StubServers.randomPhone());
            first.findViewById(R.id.first_next_btn).performClick();
            StubServers.await(() -> shadowOf(first).peekNextStartedActivity() != null);
        } finally {
            // Stopping in finally frees the port even when the wait or the clicks fail.
            server.stop(0);
        }
        LoginModel login = (LoginModel) RecApp.instance.preference.get(Constents.LOGIN_INFO);
        // Stored date must be the device's epoch milliseconds, within one minute of now, not the
        // "0" sent.
        assertTrue(Math.abs(Long.parseLong(login.getLo_date()) - System.currentTimeMillis()) < 60000);
        // Likewise the hour is the device's hour of day, not the 1 in the answer.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY), login.getLo_hour().intValue());
    }

    /** The name-and-photo screen after a WeChat sign-in of a new user. */
    private static RegisterFirstActivity weChatRegisterScreen(String phone) {
        // Stores the phone and the WeChat id, name and picture that a WeChat sign-in would have
        // left, then starts at the password screen, skipping the phone and code screens.
        RecApp.instance.preference.put(Constents.PHONE_INFO, new PhoneModel("1", "86", phone));
        RecApp.wx_id = "wx" + phone;
        RecApp.wx_name = "Traveller";
        RecApp.wx_img = "http://" + RecApp.instance.getString(R.string.app_server) + "/guide/files/wx_head.png";
        RegisterFourActivity four = Robolectric.buildActivity(RegisterFourActivity.class).setup().get();
        type(four, R.id.four_pass, "secret1");
        four.findViewById(R.id.four_next_btn).performClick();
        return next(RegisterFirstActivity.class, four);
    }

    /** Picks way (0 camera, 1 gallery) in the photo dialog; returns what it started. */
    private static IntentForResult choosePhotoWay(Activity activity, int way) {
        // The photo dialog is the latest alert dialog; an item is chosen, then the positive button
        // confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(way);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button so the camera or gallery start is queued before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Hands back the square crop (size bytes), waits for its upload; returns the crop's start. */
    private static IntentForResult crop(Activity activity, int size) throws Exception {
        // After the crop is handed back the activity shows a progress dialog for the upload.
        IntentForResult crop = handBackCrop(activity, size);
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload instanceof ProgressDialog);
        // The upload runs off the main thread; the dialog closes when it ends, so its closing
        // marks the end of the upload.
        StubServers.await(() -> !upload.isShowing());
        // The message's final percentage shows the whole file was sent.
        assertTrue(((TextView) upload.findViewById(android.R.id.message)).getText().toString().endsWith("(100%)"));
        return crop;
    }

    /** Hands back the square crop (size bytes) that the activity started; returns the crop's start. */
    private static IntentForResult handBackCrop(Activity activity, int size) throws Exception {
        // Photo results lead to a crop screen started for a result; its output URI is where the
        // cropped square must be written.
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing size bytes at the crop's output is what the activity reads as the cropped photo.
        write(new File(out.getPath()), size);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        // Runs the work posted after the result, such as the size check and the start of an
        // upload.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    /**
     * Pops the next started intent, so each call consumes one start; the next screen is built from
     * that intent so its extras carry over.
     */
    private static <T extends Activity> T next(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * "rw" creates the file if it is missing; setLength gives exactly size bytes, the only
     * property the tests compare.
     */
    private static File write(File file, int size) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(size);
        }
        return file;
    }

    /**
     * A refusal is the expected toast with no screen started.
     */
    private static void assertRefused(Activity activity, int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the main looper until condition holds (AsyncTasks run on real threads), 15 s at most. */
}
