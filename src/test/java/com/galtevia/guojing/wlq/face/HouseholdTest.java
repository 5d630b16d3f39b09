package com.galtevia.guojing.wlq.face;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtevia.guojing.wlq.face.activity.UploadHouseholdRegisterActivity;
import com.galtevia.guojing.wlq.face.bean.Older;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: household photos. */
public class HouseholdTest extends AppTestBase {

    private static final int[] VIEWS = {R.id.mIvHuKou1, R.id.mIvHuKou2, R.id.mIvBankImg1, R.id.mIvHead};

    private static UploadHouseholdRegisterActivity open() {
        UploadHouseholdRegisterActivity a = start(UploadHouseholdRegisterActivity.class,
                new Intent().putExtra("IDCard", OLDER));
        loaded();
        return a;
    }

    private static void add(Activity a, int slot, String how, int view, long seed) throws Exception {
        ShadowToast.reset();
        a.findViewById(slot).performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(how).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        Intent result = new Intent();
        if (how.equals("camera")) {
            photo(new File(r.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()), seed);
        } else {
            photo(picturesFile(seed + ".jpg"), seed).setLastModified(System.currentTimeMillis() + 60000);
            Activity s = Robolectric.buildActivity(MultiImageSelectorActivity.class, r.intent).setup().get();
            shadowOf((ListView) s.findViewById(android.R.id.list)).performItemClick(0);
            result = shadowOf(s).getResultIntent();
        }
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, result);
        waitForToast("上传成功！");
        assertTrue(((ImageView) a.findViewById(view)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void uploadsFourKindsAndShowsThemAgain() throws Exception {
        UploadHouseholdRegisterActivity a = open();
        add(a, R.id.llHuKou1, "camera", VIEWS[0], 1);
        add(a, R.id.llHuKou2, "album", VIEWS[1], 2);
        add(a, R.id.llBankImg1, "camera", VIEWS[2], 3);
        add(a, R.id.llHeadImg, "album", VIEWS[3], 4);
        Older o = older(OLDER);
        assertTrue(o.isHasBase());
        a = open();
        for (int v : VIEWS) {
            assertTrue(((ImageView) a.findViewById(v)).getDrawable() instanceof BitmapDrawable);
        }
    }
}
