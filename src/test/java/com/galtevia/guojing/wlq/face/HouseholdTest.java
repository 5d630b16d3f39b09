/*
 * Drives the household-register upload screen for one registered ID number. Four photos are added
 * by camera and by album, and the stored record must then report a base. A newly opened screen
 * must then show all four images. The first two photos also check the expected scaling and
 * rotation by their resulting sizes.
 */
package com.galtevia.guojing.wlq.face;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.galtevia.guojing.wlq.face.activity.UploadHouseholdRegisterActivity;
import com.galtevia.guojing.wlq.face.bean.Older;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Job 8: household photos. */
public class HouseholdTest extends AppTestBase {

    /**
     * The order matches the four add calls below, which use indexes 0 to 3, and the final loop
     * checks each of these views.
     */
    private static final int[] VIEWS = {R.id.mIvHuKou1, R.id.mIvHuKou2, R.id.mIvBankImg1, R.id.mIvHead};

    private static UploadHouseholdRegisterActivity open() {
        UploadHouseholdRegisterActivity a = start(UploadHouseholdRegisterActivity.class,
                new Intent().putExtra("IDCard", OLDER));
        loaded();
        return a;
    }

    @Test
    public void uploadsFourKindsAndShowsThemAgain() throws Exception {
        UploadHouseholdRegisterActivity a = open();
        // Large photos are sampled down to about 1000 px on the shorter side; album photos are
        // turned upright by their EXIF tag.
        assertSize("1333x1000", add(a, R.id.llHuKou1, "camera", VIEWS[0],
                photo(picturesFile("1.jpg"), 1, 4000, 3000, ExifInterface.ORIENTATION_NORMAL)));
        // A 4000x3000 album photo tagged ROTATE_90 is expected as 1000x1333: turning it upright
        // swaps width and height, and the shorter side is still brought to 1000.
        assertSize("1000x1333", add(a, R.id.llHuKou2, "album", VIEWS[1],
                photo(picturesFile("2.jpg"), 2, 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90)));
        add(a, R.id.llBankImg1, "camera", VIEWS[2], photo(picturesFile("3.jpg"), 3));
        add(a, R.id.llHeadImg, "album", VIEWS[3], photo(picturesFile("4.jpg"), 4));
        Older o = older(OLDER);
        assertTrue(o.isHasBase());
        // A second activity instance must show the images, so they cannot come from the first
        // instance's views.
        a = open();
        for (int v : VIEWS) {
            assertTrue(((ImageView) a.findViewById(v)).getDrawable() instanceof BitmapDrawable);
        }
    }
}
