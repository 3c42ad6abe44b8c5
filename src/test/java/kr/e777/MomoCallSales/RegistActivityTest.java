/*
 * Drives the shop registration and edit screen under Robolectric against StandInServer, and checks
 * both what the form shows and what the server stores afterwards. A new shop starts from category
 * extras alone, while an added id makes the screen load and edit that shop, and loaded() waits for
 * that before a test goes on. Most tests end through update(), so the copy that StandInServer.shop
 * then returns is the one the last request wrote.
 */
package kr.e777.MomoCallSales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Map;

import kr.e777.MomoCallSales.network.VollyConnection;
import kr.e777.MomoCallSales.ui.RegistActivity;
import org.json.JSONObject;
import org.junit.Test;
import stub.StandInServer;

/** The registration form against the stand-in. */
public class RegistActivityTest extends AppTestBase {

    static Intent newShop() {
        return new Intent().putExtra("major", "한식").putExtra("major_id", 1).putExtra("minor", "백반").putExtra("minor_id", 1);
    }

    /**
     * The id extra is what puts the screen into editing: the update button shows and the register
     * button hides.
     */
    static Intent editShop(int id) {
        return newShop().putExtra("id", id);
    }

    static String text(RegistActivity r, int id) {
        return ((TextView) r.findViewById(id)).getText().toString();
    }

    static void type(RegistActivity r, int id, String text) {
        ((EditText) r.findViewById(id)).setText(text);
    }

    static LinearLayout images(RegistActivity r) {
        return r.findViewById(R.id.image_layer);
    }

    /** The header of an image row: its logo radio, ▼ and ▲. */
    static LinearLayout header(RegistActivity r, int row) {
        // Each row's first child is this header and its second is the image; inside the header the
        // logo radio is at 0, ▼ at 1 and ▲ at 2.
        return (LinearLayout) ((LinearLayout) images(r).getChildAt(row)).getChildAt(0);
    }

    static String imageTag(RegistActivity r, int row) {
        // The image view's tag holds the server's image id, which shows where an image has moved.
        return ((LinearLayout) images(r).getChildAt(row)).getChildAt(1).getTag().toString();
    }

    RegistActivity loaded(int id) {
        RegistActivity r = startRegist(editShop(id));
        // A loaded shop fills the coordinate label, and even a shop stored without lat and lon
        // shows ",", so this wait also ends for such a shop.
        waitFor(() -> !text(r, R.id.tv_coordinate).isEmpty());
        return r;
    }

    /**
     * Confirms the modify dialog, then waits for the screen to finish before the test reads what
     * the server stored.
     */
    void update(RegistActivity r) {
        click(r, R.id.btn_update);
        press(r.getString(R.string.label_request_modify), DialogInterface.BUTTON_POSITIVE);
        waitFor(r::isFinishing);
    }

    @Test
    public void registersAShopAfterTheCoordinateSearch() throws Exception {
        RegistActivity r = startRegist(newShop());
        assertEquals("카테고리 : 한식", text(r, R.id.tv_category));
        type(r, R.id.et_item_name, "광화문 국밥");
        type(r, R.id.et_description, "점심 손님이 많음");
        type(r, R.id.et_addr, "서울특별시 종로구 세종대로 175");
        click(r, R.id.btn_regist);
        assertEquals(r.getString(R.string.label_try_click_search_btn), toast());

        click(r, R.id.bt_search_coordibate);
        // The address search fills the label as lat,lon.
        waitFor(() -> text(r, R.id.tv_coordinate).equals("37.5720,126.9769"));
        // A name of spaces passes the form's check; the server refuses it with no id.
        type(r, R.id.et_item_name, "  ");
        click(r, R.id.btn_regist);
        press(r.getString(R.string.label_request_regist), DialogInterface.BUTTON_POSITIVE);
        // StandInServer answers a blank store_name with code 400 and no insertedID, and the screen
        // stays open for another try.
        waitForToast(r.getString(R.string.label_regist_fail));
        assertFalse(r.isFinishing());

        type(r, R.id.et_item_name, "광화문 국밥");
        click(r, R.id.btn_regist);
        press(r.getString(R.string.label_request_regist), DialogInterface.BUTTON_POSITIVE);
        waitFor(r::isFinishing);

        // StandInServer gives a new shop the highest id plus one, so id 5 also shows that the
        // refused attempt stored nothing.
        JSONObject shop = StandInServer.shop(5);
        assertEquals("광화문 국밥", shop.getString("store_name"));
        assertEquals("37.5720", shop.getString("lat"));
        assertEquals(1, shop.getInt("cate_02"));
        // With no deposit chosen on the form, the shop is stored as won with a deposit of "0".
        assertEquals("won", shop.getString("deposit_type"));
        assertEquals("0", shop.getString("deposit"));
    }

    @Test
    public void formChecksNameThenMemoThenAddress() {
        RegistActivity r = startRegist(newShop());
        // Each step fills one more field, so the toast names the first field still empty, in the
        // order name, memo, address.
        String[][] steps = {{"", "", ""}, {"가게", "", ""}, {"가게", "메모", ""}};
        int[] expected = {R.string.label_empty_title, R.string.label_empty_memo, R.string.label_empty_addr};
        for (int i = 0; i < steps.length; i++) {
            type(r, R.id.et_item_name, steps[i][0]);
            type(r, R.id.et_description, steps[i][1]);
            type(r, R.id.et_addr, steps[i][2]);
            click(r, R.id.btn_regist);
            press(r.getString(R.string.label_request_regist), DialogInterface.BUTTON_POSITIVE);
            assertEquals(r.getString(expected[i]), toast());
        }
        assertFalse(r.isFinishing());
    }

    @Test
    public void editLoadsTheShopAndUpdateSendsIt() throws Exception {
        RegistActivity r = loaded(2);
        assertEquals("신촌 떡볶이", text(r, R.id.et_item_name));
        assertEquals("업체 번호 : 2", text(r, R.id.tv_store_id));
        // Shop 2's stored deposit type selects the percent radio when the shop loads.
        assertTrue(((RadioButton) r.findViewById(R.id.rb_percent)).isChecked());
        assertEquals(View.VISIBLE, r.findViewById(R.id.btn_update).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.btn_regist).getVisibility());

        type(r, R.id.et_description, "튀김 추가");
        ((RadioButton) r.findViewById(R.id.rb_won)).setChecked(true);
        update(r);
        JSONObject shop = StandInServer.shop(2);
        assertEquals("튀김 추가", shop.getString("memo"));
        assertEquals("won", shop.getString("deposit_type"));
    }

    @Test
    public void updateKeepsAShopStoredWithoutACoordinate() throws Exception {
        // Blanks the coordinate on the server directly, before the screen loads the shop.
        ServerCallsTest.Reply blanked = new ServerCallsTest.Reply();
        VollyConnection.post(app, "EDIT_GOODS", Map.of("id", "2", "lat", "", "lon", ""), blanked);
        waitFor(() -> blanked.done);
        RegistActivity r = loaded(2);
        assertEquals(",", text(r, R.id.tv_coordinate));
        update(r);
        // The update sends the blank coordinate back as blank, not as the "," that the label
        // shows.
        assertEquals("", StandInServer.shop(2).getString("lon"));
    }

    @Test
    public void reorderedImagesAndChosenLogoReachTheServer() throws Exception {
        RegistActivity r = loaded(1);
        waitFor(() -> images(r).getChildCount() == 2);
        // Rows follow the stored order, images 1 then 2, and row 1's radio is checked because
        // image 2 is shop 1's logo.
        assertTrue(((RadioButton) header(r, 1).getChildAt(0)).isChecked());

        header(r, 1).getChildAt(2).performClick(); // ▲ on the second image
        assertEquals("2", imageTag(r, 0));
        // Row 1 now holds image 1, and the logo radios act as one group, so choosing it unchecks
        // image 2's.
        header(r, 1).getChildAt(0).performClick(); // the logo is now image 1
        assertFalse(((RadioButton) header(r, 0).getChildAt(0)).isChecked());
        update(r);

        JSONObject shop = StandInServer.shop(1);
        // The image order sent with the update puts id 2 first, while logo_id follows the radio
        // and not the row.
        assertEquals("2", shop.getJSONArray("imgs").getJSONObject(0).getString("id"));
        assertEquals("1", shop.getString("logo_id"));
    }

    @Test
    public void deletingTheLogoImageClearsTheLogoChoice() throws Exception {
        RegistActivity r = loaded(1);
        waitFor(() -> images(r).getChildCount() == 2);
        ((LinearLayout) images(r).getChildAt(1)).getChildAt(1).performClick();
        press(r.getString(R.string.label_request_delete_image), DialogInterface.BUTTON_POSITIVE);
        waitForToast(r.getString(R.string.label_delete_image_complete));
        assertEquals(1, images(r).getChildCount());
        // The deletion reaches the server at once, before any update.
        assertEquals(1, StandInServer.shop(1).getJSONArray("imgs").length());

        update(r);
        // StandInServer clears logo_id when the logo image is deleted, and this shows that the
        // update did not send the deleted id back.
        assertEquals("", StandInServer.shop(1).getString("logo_id"));
    }

    @Test
    public void coordinateSearchFailuresEachShowTheirToast() {
        RegistActivity r = startRegist(newShop());
        click(r, R.id.bt_search_coordibate);
        assertEquals(r.getString(R.string.label_empty_addr), toast());

        type(r, R.id.et_addr, "부산광역시 해운대구");
        click(r, R.id.bt_search_coordibate);
        // An address that the search cannot find leaves the coordinate label empty.
        waitForToast(r.getString(R.string.label_fail_convert_coordinate));
        assertEquals("", text(r, R.id.tv_coordinate));

        // With the server stopped, the request itself fails and shows its own toast. Calling
        // start() then reseeds all data, because it calls reset() when no server is running.
        StandInServer.stop();
        click(r, R.id.bt_search_coordibate);
        waitForToast(r.getString(R.string.network_error_retry));
        StandInServer.start();
    }

    @Test
    public void backAndCancelAskBeforeClosing() {
        RegistActivity r = startRegist(newShop());
        r.onBackPressed();
        // The negative button keeps the form open, and the positive one finishes it whether back
        // or cancel opened the dialog.
        press(r.getString(R.string.label_request_back), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(r.isFinishing());
        click(r, R.id.btn_cancel);
        press(r.getString(R.string.label_request_back), DialogInterface.BUTTON_POSITIVE);
        assertTrue(r.isFinishing());
    }
}
