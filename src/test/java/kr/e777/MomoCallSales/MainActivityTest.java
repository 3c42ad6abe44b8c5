/*
 * Drives MainActivity against StandInServer. It covers the two category spinners, how their choice
 * filters the shop list and shows the register button, what the launch intents carry, and how
 * refusals for an unknown line number appear. A spinner change is asynchronous twice over, once
 * for the listener and once for the network reply, so each step waits before asserting.
 */
package kr.e777.MomoCallSales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import kr.e777.MomoCallSales.ui.MainActivity;
import kr.e777.MomoCallSales.ui.RegistActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Categories, the shop list, opening and long-pressing a shop. */
public class MainActivityTest extends AppTestBase {

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener hears of it after a layout of the screen, from a message posted on the main looper.
        waitFor(() -> !spinner.getRootView().isLayoutRequested() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Joins the adapter's items, each followed by ';', so a whole list compares as one string such
     * as "a;b;".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(list.getAdapter().getItem(i)).append(';');
        }
        return names.toString();
    }

    @Test
    public void categoriesFillTheSpinnersAndFilterTheList() {
        MainActivity main = startMain();
        Spinner major = main.findViewById(R.id.major_spinner);
        Spinner minor = main.findViewById(R.id.minor_spinner);
        ListView list = main.findViewById(R.id.products_list);
        // Position 0 is the prompt and the other three are major categories.
        assertEquals(4, major.getCount());
        assertEquals("카테고리 선택", major.getItemAtPosition(0));
        assertEquals("카페", major.getItemAtPosition(2));

        select(major, 1);
        // Choosing a major refills the minor spinner with "전체" first, then its sub-categories.
        assertEquals(3, minor.getCount());
        assertEquals("전체", minor.getItemAtPosition(0));
        assertEquals("분식", minor.getItemAtPosition(2));
        // The list is fetched again for the chosen major, so the expected names are waited for.
        waitFor(() -> names(list).equals("엄마손 백반;신촌 떡볶이;"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_regist_product).getVisibility());

        select(minor, 2);
        waitFor(() -> names(list).equals("신촌 떡볶이;"));
        View row = row(list, 0);
        assertEquals("서울특별시 서대문구 신촌로 83", ((TextView) row.findViewById(R.id.tv_addr)).getText().toString());
        click(main, R.id.btn_regist_product);
        // The register intent carries both category names and ids, plus id 0 for a new shop.
        Intent regist = shadowOf(main).getNextStartedActivity();
        assertEquals("한식", regist.getStringExtra("major"));
        assertEquals(1, regist.getIntExtra("major_id", 0));
        assertEquals("분식", regist.getStringExtra("minor"));
        assertEquals(2, regist.getIntExtra("minor_id", 0));
        assertEquals(0, regist.getIntExtra("id", 0));

        // Asserted without a wait: going back to the prompt clears the list once the listener has
        // run, with no reply needed.
        select(major, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.btn_regist_product).getVisibility());
        assertEquals("세부 카테고리 선택", minor.getItemAtPosition(0));
    }

    @Test
    public void refusedCategoriesCloseTheScreen() {
        // An unknown number before start gets the category request refused, which closes the
        // screen.
        line(app, "01000000000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(main::isFinishing);
        assertEquals("이용 권한이 없습니다.\n관리자에게 문의하세요.", toast());
    }

    @Test
    public void refusedShopListShowsAToast() {
        MainActivity main = startMain();
        // Changing the number after start lets the categories load but makes the next list request
        // fail. The screen stays open and only a toast appears.
        line(app, "01000000000");
        select(main.findViewById(R.id.major_spinner), 2);
        waitForToast(main.getString(R.string.label_fail_get_list));
        assertFalse(main.isFinishing());
    }

    @Test
    public void tappingAShopOpensItForEditing() {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.products_list);
        select(main.findViewById(R.id.major_spinner), 2);
        waitFor(() -> names(list).equals("모모 커피 로스터스;"));
        // Passing the laid-out row gives the click a view whose tag CustomList set to the shop id.
        list.performItemClick(row(list, 0), 0, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(3, edit.getIntExtra("id", 0));
        assertEquals("카페", edit.getStringExtra("major"));
        assertEquals(3, edit.getIntExtra("minor_id", 0));
        assertEquals("커피전문점", edit.getStringExtra("minor"));
    }

    @Test
    public void longPressAsksThenSaysDeleteIsNotSupported() {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.products_list);
        // Long-press goes straight through its listener. Confirming the dialog still ends in the
        // not-supported toast.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        press(main.getString(R.string.label_request_delete), DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.label_not_supported), toast());
    }
}
