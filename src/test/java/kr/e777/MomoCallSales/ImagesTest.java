/*
 * Exercises the registration screen's image handling end to end. A camera capture written through
 * the app's file provider survives the screen being recreated, and is uploaded when the shop is
 * registered. Album picks come from CustomGalleryActivity over the Media provider below. The empty
 * gallery and the back button return their results. Images are real PNG bytes, and StandInServer's
 * stored shops are checked for their image counts.
 */
package kr.e777.MomoCallSales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import kr.e777.MomoCallSales.ui.CustomGalleryActivity;
import kr.e777.MomoCallSales.ui.RegistActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import stub.StandInServer;

/** Photos from the camera and the album, and their upload. */
public class ImagesTest extends AppTestBase {

    /**
     * Read once when the class loads, from a path relative to the test process's working
     * directory.
     */
    static final byte[] PNG = read("stubs/data/img/1.png");

    static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The device's media store, holding the given image paths. */
    public static class Media extends ContentProvider {
        /**
         * Static so a test can set the rows before the provider exists. Each query returns exactly
         * these paths in this order, ignoring selection and sort order.
         */
        static String[] paths = {};

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Opens the image-source dialog and presses one button: the tests use positive for the camera
     * and negative for the album. Returns the activity the screen then started for a result.
     */
    ShadowActivity.IntentForResult chooseImageSource(RegistActivity r, int which) {
        click(r, R.id.btn_regist_image);
        press(r.getString(R.string.label_request_way_of_regist_image), which);
        return shadowOf(r).getNextStartedActivityForResult();
    }

    @Test
    public void cameraPhotoBecomesARow() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera activity so the capture intent has something to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<RegistActivity> screen = Robolectric.buildActivity(RegistActivity.class, RegistActivityTest.newShop()).setup();
        RegistActivity first = screen.get();

        chooseImageSource(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant directly, as the platform would after the permission dialog.
        first.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult capture = shadowOf(first).getNextStartedActivityForResult();
        // The capture target is a content URI under the app's provider authority; writing the PNG
        // into it plays the camera's part.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.e777.MomoCallSales.provider", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(PNG);
        }
        // The screen is made anew while the camera is in front, as a phone may do.
        RegistActivity r = screen.recreate().get();
        // The recreated activity is a new context, so it needs the line number again.
        line(r, PHONE);
        // The result reaches the new instance, so the capture path must have been kept across
        // recreation for a row to appear.
        shadowOf(r).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(1, RegistActivityTest.images(r).getChildCount());
        // The row's tag holds the local file path, which must point at the non-empty written file.
        assertTrue(new File(RegistActivityTest.imageTag(r, 0)).length() > 0);

        // Registering the shop uploads its photo, then the screen closes.
        RegistActivityTest.type(r, R.id.et_item_name, "역삼 분식");
        RegistActivityTest.type(r, R.id.et_description, "포장 가능");
        RegistActivityTest.type(r, R.id.et_addr, "강남대로 396");
        click(r, R.id.bt_search_coordibate);
        // Coordinates arrive asynchronously from the address search, so registration waits for
        // them.
        waitFor(() -> !RegistActivityTest.text(r, R.id.tv_coordinate).isEmpty());
        click(r, R.id.btn_regist);
        press(r.getString(R.string.label_request_regist), DialogInterface.BUTTON_POSITIVE);
        waitFor(r::isFinishing);
        // Shop 5 is the record this registration creates; it holds the uploaded photo.
        assertEquals(1, StandInServer.shop(5).getJSONArray("imgs").length());
    }

    @Test
    public void albumPicksBecomeRowsAndUpdateUploadsThem() throws Exception {
        // Files under the app's external files directory are real paths that can be decoded and
        // uploaded.
        File dir = app.getExternalFilesDir("DCIM");
        dir.mkdirs();
        String[] paths = new String[4];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new File(dir, i + ".png").getPath();
            Files.write(Paths.get(paths[i]), PNG);
        }
        Media.paths = paths;
        // Replaces the media authority, so CustomGalleryActivity's query reads Media's rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Media.class));

        RegistActivity r = startRegist(RegistActivityTest.editShop(2));
        // An edited shop loads its details first; the coordinate text shows that loading is done.
        waitFor(() -> !RegistActivityTest.text(r, R.id.tv_coordinate).isEmpty());
        ShadowActivity.IntentForResult pick = chooseImageSource(r, DialogInterface.BUTTON_NEGATIVE);
        // Resolving the pick intent proves it targets the gallery screen, which the test then
        // starts itself with the same intent.
        ActivityInfo screen = app.getPackageManager().resolveActivity(pick.intent, 0).activityInfo;
        assertEquals(CustomGalleryActivity.class.getName(), screen.name);

        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(pick.intent)).setup().get();
        GridView grid = gallery.findViewById(R.id.gv_gallery);
        assertEquals(4, grid.getCount());
        // Taps 0, 1, 2, 3 and then 1 again: position 1 toggles off, leaving 0, 2 and 3 selected.
        for (int position : new int[]{0, 1, 2, 3, 1}) {
            grid.performItemClick(null, position, position);
        }
        click(gallery, R.id.btn_gallery_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        assertArrayEquals(new String[]{paths[0], paths[2], paths[3]}, result.getStringArrayExtra("all_path"));

        // Feeding the gallery's result back adds one row per path, asynchronously, hence the wait.
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, result);
        LinearLayout rows = RegistActivityTest.images(r);
        waitFor(() -> rows.getChildCount() == 3);
        // Images not yet uploaded can't be reordered; a local one is removed from the form only.
        RegistActivityTest.header(r, 0).getChildAt(1).performClick();
        assertEquals(r.getString(R.string.label_try_again_after_update), toast());
        // The local image keeps first place after the refused move.
        assertEquals(paths[0], RegistActivityTest.imageTag(r, 0));
        ((LinearLayout) rows.getChildAt(1)).getChildAt(1).performClick();
        // This removes the second row, paths[2].
        press(r.getString(R.string.label_request_delete_image), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, rows.getChildCount());

        click(r, R.id.btn_update);
        press(r.getString(R.string.label_request_modify), DialogInterface.BUTTON_POSITIVE);
        waitFor(r::isFinishing);
        assertEquals(r.getString(R.string.label_uploading_complete), toast());
        assertEquals(2, StandInServer.shop(2).getJSONArray("imgs").length());
        // Update's upload is expected to leave the app's working folder empty.
        assertEquals(0, app.getExternalFilesDir("MomoCallSales").listFiles().length);
    }

    @Test
    public void galleryWithNoImagesReturnsAnEmptyChoiceAndBackCancels() {
        // An empty provider covers the case of no images at all.
        Media.paths = new String[0];
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(Media.class));
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class).setup().get();
        assertEquals(0, ((GridView) gallery.findViewById(R.id.gv_gallery)).getCount());
        click(gallery, R.id.btn_gallery_ok);
        // OK with nothing selected still returns an array, of length zero.
        assertEquals(0, shadowOf(gallery).getResultIntent().getStringArrayExtra("all_path").length);

        // A fresh activity keeps the back-button check apart from the earlier result.
        CustomGalleryActivity back = Robolectric.buildActivity(CustomGalleryActivity.class).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}
