/*
 * Calls VollyConnection directly against StandInServer and checks what the listener receives. An
 * accepted reply gives its JSON and stores the issued token, which later requests carry. A
 * rejected reply gives null, once, and shows a toast with the code.
 */
package kr.e777.MomoCallSales;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import kr.e777.MomoCallSales.network.ConnectionListener;
import kr.e777.MomoCallSales.network.VollyConnection;
import kr.e777.MomoCallSales.ui.RegistActivity;
import org.json.JSONObject;
import org.junit.Test;
import stub.StandInServer;

/** VollyConnection's calls, the x-status rejection and the x-token round trip. */
public class ServerCallsTest extends AppTestBase {

    /** Holds the listener's answer and how often it came; done once it has been called. */
    static class Reply implements ConnectionListener.BaseMessageListener {
        /**
         * Volatile because the listener sets it while waitFor polls it.
         */
        volatile boolean done;
        JSONObject json;
        int calls;

        @Override
        public void compleateConnection(JSONObject jsonObject) {
            json = jsonObject;
            calls++;
            done = true;
        }
    }

    Reply post(String tos) {
        Reply reply = new Reply();
        VollyConnection.post(app, tos, new HashMap<>(), reply);
        waitFor(() -> reply.done);
        return reply;
    }

    @Test
    public void acceptedReplyStoresTheTokenWhichLaterRequestsCarry() throws Exception {
        assertEquals(3, post("CATE_LIST").json.getJSONArray("cate1").length());
        String token = pref.getUserToken();
        // The first accepted reply's x-token ends up in the preferences.
        assertFalse(token.isEmpty());
        assertNotNull(post("CATE_LIST").json);

        // StandInServer refuses a token it never issued with 401, so the listener gets null and
        // the toast carries that code.
        pref.setUserToken("not-the-issued-token");
        assertNull(post("CATE_LIST").json);
        assertEquals("에러코드 : 401\n에러코드를 관리자에게 문의하세요.", toast());
    }

    @Test
    public void rejectedReplyShowsItsCode() {
        // A line number missing from the salespeople list gets a 500, which the app shows as no
        // permission, and the listener still runs exactly once.
        line(app, "01000000000");
        Reply refused = post("CATE_LIST");
        assertNull(refused.json);
        assertEquals(1, refused.calls);
        assertEquals("이용 권한이 없습니다.\n관리자에게 문의하세요.", toast());

        line(app, PHONE);
        // Shop 99 does not exist, so GOODS_INFO gets a 404 and the form stays empty.
        RegistActivity r = startRegist(new Intent().putExtra("id", 99));
        waitForToast("에러코드 : 404\n에러코드를 관리자에게 문의하세요.");
        assertEquals("", RegistActivityTest.text(r, R.id.et_item_name));
    }

    @Test
    public void getSendsTheQueryAndPostWithFilesUploads() throws Exception {
        new VollyConnection().get(app, "GOODS_LIST", "?cate_01=2");
        waitFor(() -> "GET /comm.php?cate_01=2".equals(StandInServer.lastRequest()));

        File photo = new File(app.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), ImagesTest.PNG);
        Reply reply = new Reply();
        // The file goes up as a multipart part whose name starts with image, the only kind of part
        // StandInServer keeps as a file.
        VollyConnection.post(app, "ADD_GOODS_IMG", Collections.singletonList(photo), "3", reply);
        waitFor(() -> reply.done);
        assertEquals("3", reply.json.getString("productID"));
        assertEquals(1, StandInServer.shop(3).getJSONArray("imgs").length());
    }
}
