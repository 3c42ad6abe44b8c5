/*
 * Base for the Robolectric tests. Before each test it starts and resets StandInServer, grants the
 * permissions the screens ask for, gives the device a phone number, and clears the stored
 * agreement and token. Its helpers drive the UI synchronously: they click or press, then drain the
 * main looper. waitFor polls for work that finishes on other threads.
 */
package kr.e777.MomoCallSales;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.e777.MomoCallSales.ui.MainActivity;
import kr.e777.MomoCallSales.ui.RegistActivity;
import kr.e777.MomoCallSales.util.MomoCallSalesSharedPrefHelper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StandInServer;

/** The device as its owner has it, the stand-in in seed state, and the waits the app's threads need. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        // A phone tells a spinner's listener of a choice once, after layout; Robolectric otherwise also calls it at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Set as the line number in setUpDevice and startRegist; tests switch to another number to see
     * the app refused.
     */
    protected static final String PHONE = "01012345678";
    protected Application app;
    protected MomoCallSalesSharedPrefHelper pref;

    @Before
    public void setUpDevice() {
        StandInServer.start();
        // reset after start gives each test the seed data, whatever earlier tests changed.
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        line(app, PHONE);
        pref = MomoCallSalesSharedPrefHelper.getInstance(app);
        // Written before any screen is built, so every activity a test creates reads these values.
        pref.setAuthority(false);
        pref.setUserToken("");
    }

    protected static void line(Context context, String number) {
        shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    /**
     * Runs the main looper until done holds: replies arrive from Volley's, OkHttp's and AsyncTask's
     * threads, while the phone's clock runs a frame ahead of them.
     */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idleFor advances the looper clock by one 16 ms frame, running delayed messages as
            // well as posted ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (done.getAsBoolean()) return;
            // Fifteen seconds of wall-clock time turns a reply that never comes into a failure
            // rather than a hang.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep lets background threads post their results between passes.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    /** The showing alert dialog with this message, or null. */
    protected static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", so the comparison never throws.
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Presses a button of the showing dialog with this message. */
    protected static void press(String message, int which) {
        // With no matching showing dialog this throws NullPointerException, failing the test here.
        dialog(message).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher screen after the agreement, with its categories and shops loaded from the stand-in. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.products_list);
        // A set adapter is the sign this helper uses that loading has finished.
        waitFor(() -> list.getAdapter() != null);
        return main;
    }

    protected RegistActivity startRegist(Intent extras) {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, extras).setup().get();
        line(regist, PHONE);
        return regist;
    }

    protected static View row(ListView list, int position) {
        // Laying the list out in a 1000 by 4000 box creates its visible rows; without that,
        // getChildAt finds no child.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.getChildAt(position);
    }
}
