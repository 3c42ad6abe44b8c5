/*
 * Starts MainActivity and ServiceAgreeActivity under Robolectric and checks what happens before
 * the main screen can be used: the first-run agreement, the store version check and the
 * phone-state permission. Each test reads the next started activity or the finishing flag rather
 * than running the screen that was started.
 */
package kr.e777.MomoCallSales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

import kr.e777.MomoCallSales.ui.MainActivity;
import kr.e777.MomoCallSales.ui.ServiceAgreeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stub.StandInServer;

/** Agreement, version check and permissions at start. */
public class StartTest extends AppTestBase {
    private static final String UPDATE = "새로운 버전으로 업데이트 하시겠습니까?";

    @Test
    public void firstRunShowsAgreementAndAgreeingOpensMain() {
        // A true authority flag means the agreement is still due, so MainActivity hands over to
        // the agreement screen and finishes, and agreeing clears the flag.
        pref.setAuthority(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ServiceAgreeActivity.class.getName(), next.getComponent().getClassName());

        ServiceAgreeActivity agree = Robolectric.buildActivity(ServiceAgreeActivity.class, next).setup().get();
        click(agree, R.id.btn_agree);
        assertFalse(pref.isAuthority());
        assertEquals(MainActivity.class.getName(), shadowOf(agree).getNextStartedActivity().getComponent().getClassName());
        assertTrue(agree.isFinishing());
    }

    @Test
    public void decliningClosesTheApp() {
        pref.setAuthority(true);
        ServiceAgreeActivity agree = Robolectric.buildActivity(ServiceAgreeActivity.class).setup().get();
        click(agree, R.id.btn_disagree);
        // Declining leaves the flag set, so the agreement is asked for again on the next start.
        assertTrue(pref.isAuthority());
        assertTrue(agree.isFinishing());
        assertNull(shadowOf(agree).getNextStartedActivity());
    }

    @Test
    public void newerStoreVersionOffersTheStorePage() {
        // The version that StandInServer's store page reports for the package; the test relies on
        // it being newer than the installed one.
        StandInServer.setVersion("kr.e777.MomoCallSales", "1.0.1");
        MainActivity main = startMain();
        waitFor(() -> dialog(UPDATE) != null);
        press(UPDATE, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Accepting opens the store's market URI for the app's own package.
        assertEquals("market://details?id=kr.e777.MomoCallSales", store.getDataString());
    }

    @Test
    public void sameStoreVersionShowsNothing() throws Exception {
        startMain();
        // The version check runs on AsyncTask's serial executor: a task queued after it runs once it is done.
        CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        waitFor(() -> checked.getCount() == 0);
        // One more wait lets anything that the finished check posted to the main thread run before
        // the assert.
        waitFor(() -> true);
        assertNull(dialog(UPDATE));
    }

    @Test
    public void deniedPermissionClosesTheApp() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // A single denied entry is enough to close the app, even when the other one was granted.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("권한을 허용해주셔야 합니다.\n앱을 종료합니다.", toast());
        assertTrue(main.isFinishing());
    }
}
