/*
 * Runs the bitmap helpers of Utils on small images: a scaled decode from a file, saving to the
 * app's files folder, rotation by 90 and by 0 degrees, and a round trip through bytes.
 */
package kr.e777.MomoCallSales;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import kr.e777.MomoCallSales.util.Utils;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Scaled decode, save to the app's folder, rotate, bytes to and from a bitmap. */
public class UtilsTest extends AppTestBase {

    @Test
    public void decodesScaledSavesRotatesAndRoundTrips() throws Exception {
        File png = new File(app.getCacheDir(), "big.png");
        Files.write(png.toPath(), ImagesTest.PNG); // 32 x 32
        // The 32-pixel-wide source comes back 16 wide for a request of 16 by 8.
        Bitmap scaled = Utils.getScaledBitmap(png.getPath(), 16, 8);
        assertEquals(16, scaled.getWidth());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone decodes: nothing from a missing file
        assertNull(Utils.getScaledBitmap(new File(app.getCacheDir(), "missing.png").getPath(), 16, 8));

        File saved = Utils.SaveBitmapToFileCache(app, scaled, "big.png");
        // The copy goes into the app's external MomoCallSales folder, with resizing_ in front of
        // the given name.
        assertEquals(new File(app.getExternalFilesDir("MomoCallSales"), "resizing_big.png"), saved);
        assertTrue(saved.length() > 0);

        Bitmap wide = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        Bitmap turned = Utils.rotate(wide, 90);
        assertEquals(10, turned.getWidth());
        assertEquals(20, turned.getHeight());
        // A turn of 0 degrees returns the same bitmap object, not a copy.
        assertSame(wide, Utils.rotate(wide, 0));

        Bitmap back = Utils.getImage(Utils.getBytes(turned));
        assertEquals(10, back.getWidth());
        assertEquals(20, back.getHeight());
    }
}
