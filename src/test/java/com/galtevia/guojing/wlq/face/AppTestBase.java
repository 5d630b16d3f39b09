package com.galtevia.guojing.wlq.face;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.util.CommonUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric with the stand-in server running from its seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** 李德明, 88, 卧龙区, status 2, no photos */
    protected static final String OLDER = "411303193801010011";
    /** 王秀英, 84, 宛城区, status 2 */
    protected static final String OLDER_WC = "411302194203150020";
    /** 赵长山, stopped */
    protected static final String STOPPED = "411303194005200038";
    /** 刘玉芝, status 1 */
    protected static final String UNAPPROVED = "411303194408080042";
    /** 陈国庆, online application refused by the village */
    protected static final String REFUSED = "411303194406120055";

    protected Application app;

    @Before
    public void startServer() {
        // reset restores the seed data so that changes from earlier tests do not leak into this
        // one.
        StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Granting these permissions up front keeps the app from stopping to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage must read as mounted for picturesFile and the app's own photo files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds. On failure, the latest toast is reported because it usually
        // says what the app refused.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs messages that workers posted to the main thread. The 20 ms sleep lets the
            // workers progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached; latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the latest (loading) dialog is closed. */
    protected static void loaded() {
        // A dialog must have been shown before this is called.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The older as the server has it now. */
    protected static Older older(String idCard) {
        return (Older) CommonUtil.getTheDataByIdCardNoPic(idCard).getData();
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one started, of the expected class. */
    protected static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A missing intent and a wrong target both fail with the same message, which names what
        // was expected.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " but got " + intent);
        }
        return intent;
    }

    protected static File picturesFile(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs is needed because the pictures directory may not exist yet in the test file
        // system.
        dir.mkdirs();
        return new File(dir, name);
    }

    /** A photo of random blocks: two seeds give two unlike pictures. */
    protected static File photo(File file, long seed) throws Exception {
        return photo(file, seed, 400, 300, ExifInterface.ORIENTATION_NORMAL);
    }

    /** A photo of the given size whose EXIF tag asks for the given orientation. */
    protected static File photo(File file, long seed, int width, int height, int orientation) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Random random = new Random(seed);
        // The picture is filled in 50-pixel blocks: 400x300 gives 8 x 6 = 48 blocks. The same seed
        // always gives the same picture.
        for (int x = 0; x < width; x += 50) {
            for (int y = 0; y < height; y += 50) {
                g.setColor(new Color(random.nextInt(0xffffff)));
                g.fillRect(x, y, 50, 50);
            }
        }
        g.dispose();
        ImageIO.write(image, "jpg", file);
        // EXIF is added to the JPEG after it is written, because ImageIO writes no orientation
        // tag.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The activity's latest request for a result; its plain starts are dropped with it. */
    protected static ShadowActivity.IntentForResult request(Activity a) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return r;
    }

    /** Answers the camera the activity just asked for with the given photo. */
    protected static void takePhoto(Activity a, File photo) throws Exception {
        ShadowActivity.IntentForResult r = request(a);
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to the EXTRA_OUTPUT path as a camera would. That is why the result
        // intent carries no data.
        Files.copy(photo.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * Takes a photo for a slot of the screen (camera) or picks the newest album picture (album),
     * waits for the upload and returns the picture the slot shows.
     */
    protected static Bitmap add(Activity a, int slot, String how, int view, File picture) throws Exception {
        // Old toasts are cleared so that waitForToast cannot match an earlier "上传成功！".
        ShadowToast.reset();
        a.findViewById(slot).performClick();
        // The choice dialog's options are found by their tags, "camera" and "album".
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(how).performClick();
        if (how.equals("camera")) {
            takePhoto(a, picture);
        } else {
            // The picture is dated a minute ahead so it is the newest in the album, which makes it
            // item 0 of the selector's list.
            picture.setLastModified(System.currentTimeMillis() + 60000);
            ShadowActivity.IntentForResult r = request(a);
            Activity s = Robolectric.buildActivity(MultiImageSelectorActivity.class, r.intent).setup().get();
            shadowOf((ListView) s.findViewById(android.R.id.list)).performItemClick(0);
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        }
        waitForToast("上传成功！");
        return shown(a, view);
    }

    /** The picture an image view shows. */
    protected static Bitmap shown(Activity a, int view) {
        // This fails with ClassCastException if the view does not hold a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) a.findViewById(view)).getDrawable()).getBitmap();
    }

    protected static void assertSize(String size, Bitmap bitmap) {
        // The size is compared as "WIDTHxHEIGHT", for example "1333x1000".
        assertEquals(size, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** An ID card front photo that carries its printed fields as a QR code. */
    protected static File idCardPhoto(File file, String name, String birthday, String address, String idCard)
            throws Exception {
        return idCardPhoto(file, name, birthday, address, idCard, 1);
    }

    /** The same, drawn the given number of times larger. */
    protected static File idCardPhoto(File file, String name, String birthday, String address, String idCard,
            int scale) throws Exception {
        String text = "姓名:" + name + "\n性别:男\n民族:汉\n出生:" + birthday + "\n住址:" + address
                + "\n公民身份号码:" + idCard;
        BufferedImage qr = MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text,
                BarcodeFormat.QR_CODE, 360 * scale, 360 * scale, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")));
        // The card is 800x500 times scale. The QR code at (420, 70) with side 360 ends at 780 and
        // 430, inside the card at every scale.
        BufferedImage card = new BufferedImage(800 * scale, 500 * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800 * scale, 500 * scale);
        g.drawImage(qr, 420 * scale, 70 * scale, null);
        g.dispose();
        ImageIO.write(card, "jpg", file);
        return file;
    }
}
