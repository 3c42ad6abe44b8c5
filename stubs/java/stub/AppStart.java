// The start: does the host's part, Robolectric as the phone, and runs the app from its launcher against the stand-in.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The owner's phone: a registered line number and the permissions the app asks for granted. It
 * opens the launcher activity, agrees on the agreement screen of the first run, prints each screen
 * it reaches with the texts it shows, and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        for (int screen = 0; intent != null && screen < 3; screen++) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle(activity, false);
            show(activity, "");
            View agree = activity.findViewById(kr.e777.MomoCallSales.R.id.btn_agree);
            if (agree != null) {
                System.out.println("-- pressing " + ((TextView) agree).getText());
                agree.performClick();
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The owner then picks the first category, and the main screen lists its shops.
        Spinner major = activity.findViewById(kr.e777.MomoCallSales.R.id.major_spinner);
        if (major != null && major.getCount() > 1) {
            major.setSelection(1);
            settle(activity, true);
            show(activity, ", " + major.getSelectedItem() + " chosen");
        }
    }

    /** Runs the main looper while the phone's clock runs, until the shop list is loaded (or filled) or the screen closes. */
    private static void settle(Activity activity, boolean filled) throws InterruptedException {
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(2);
        } while (list != null && (list.getAdapter() == null || filled && list.getAdapter().isEmpty())
                && !activity.isFinishing() && System.currentTimeMillis() < end);
    }

    private static void show(Activity activity, String note) {
        System.out.println("== " + activity.getClass().getSimpleName() + note + (activity.isFinishing() ? " (closes)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "]");
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println(indent + text.toString().replace("\n", "\n" + indent));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
