/*
 * Sends requests to one fixed endpoint through the app-wide Volley queue from AppController, and
 * hands each JSON result, or null on failure, to a BaseMessageListener. One static post sends form
 * parameters as a CustomRequest, which checks the "x-status" response header and saves any
 * "x-token" header as the user token. The other sends files and an id as a MultipartRequest. Both
 * attach the same X_USER_AGENT and X_TOS headers through getHeaders. Each static post assigns the
 * shared static pref before queuing, because getUserAgentStr and CustomRequest read it later.
 */
package kr.e777.MomoCallSales.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.e777.MomoCallSales.AppController;
import kr.e777.MomoCallSales.util.MomoCallSalesSharedPrefHelper;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class VollyConnection {
    /**
     * Assigned by both posts. getUserAgentStr and CustomRequest read it.
     */
    private static MomoCallSalesSharedPrefHelper pref;

    /**
     * Only get uses this and failListener. This one ignores the body, and failListener just prints
     * the stack trace.
     */
    public static Response.Listener<String> successListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

        }
    };
    public static Response.ErrorListener failListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    };

    /**
     * mParams becomes the form body through CustomRequest.getParams. Both callbacks check the
     * listener for null, so null is allowed here.
     */
    public static void post(final Context context, final String tos, final Map<String, String> mParams, final ConnectionListener.BaseMessageListener baseMessageListener) {
        // This has to run before queuing, because getHeaders and parseNetworkResponse run later
        // and read the static pref.
        pref = MomoCallSalesSharedPrefHelper.getInstance(context);
        AppController.getInstance().getRequestQueue().add(new CustomRequest(Request.Method.POST, "https://api.sales-app.example/comm.php", mParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                if (baseMessageListener != null)
                    baseMessageListener.compleateConnection(jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (baseMessageListener != null) {
                    if (error.getMessage() != null && !error.getMessage().equals("")) {
                        // The message is expected to look like "code:text", as CustomRequest
                        // builds it from x-status. For example, "500:denied" gives result[0] "500"
                        // and the no-permission text, while "404:x" gives the generic text with
                        // code 404. A message with no colon becomes result[0] whole.
                        String[] result = error.getMessage().split(":");
                        for (int i = 0; i < result.length; i++)
                            System.out.println("darglon error : " + result[i]);
                        String str = "";
                        if (result[0].equals("500"))
                            str = "이용 권한이 없습니다.\n관리자에게 문의하세요.";
                        else
                            str = "에러코드 : " + result[0] + "\n에러코드를 관리자에게 문의하세요.";
                        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
                        baseMessageListener.compleateConnection(null);
                        return;
                    }
                    // An error with no message skips the toast but still reports null.
                    baseMessageListener.compleateConnection(null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The map from super.getHeaders() is not used, so only the two headers built here
                // are sent.
                super.getHeaders();
                Map<String, String> params = new HashMap<String, String>();
                params.put("X_USER_AGENT", getUserAgentStr(context));
                params.put("X_TOS", tos);
                return params;
            }
        });
    }

    /**
     * Multipart upload: every file goes as an "image[]" part and id goes as "id". The success path
     * calls the listener without a null check, so it must be non-null.
     */
    public static void post(final Context context, final String tos, List<File> files, String id, final ConnectionListener.BaseMessageListener baseMessageListener) {
        // As in the other post, pref must be set before getHeaders runs on the queued request.
        pref = MomoCallSalesSharedPrefHelper.getInstance(context);
        AppController.getInstance().getRequestQueue().add(new MultipartRequest("https://api.sales-app.example/comm.php", files, id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                baseMessageListener.compleateConnection(jsonResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (baseMessageListener != null) {
                    error.printStackTrace();
                    baseMessageListener.compleateConnection(null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                super.getHeaders();
                Map<String, String> params = new HashMap<String, String>();
                params.put("X_USER_AGENT", getUserAgentStr(context));
                params.put("X_TOS", tos);
                return params;
            }
        });
    }

    /**
     * This is an instance method, unlike the posts. The query is appended unchanged to the
     * endpoint, so it has to supply its own leading "?". Results go only to the shared static
     * listeners, so the caller gets nothing back, and context and tos are not used.
     */
    public void get(final Context context, final String tos, final String query) {
        String url = "https://api.sales-app.example/comm.php" + query;
        AppController.getInstance().getRequestQueue().add(new StringRequest(url, successListener, failListener));
    }

    /**
     * Reads the static pref, so one of the posts must have assigned it first. The result follows
     * the same rules as the upload task's builder, for example "abc:" when there is a token but no
     * number.
     */
    private static String getUserAgentStr(Context context) {
        String userAgentStr = "";
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return userAgentStr;
        }
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String phoneNum = telephonyManager.getLine1Number();
        if (!pref.getUserToken().equals("")) {
            userAgentStr = userAgentStr + pref.getUserToken();
        }
        userAgentStr = userAgentStr + ":";
        if (phoneNum != null && !phoneNum.equals("")) {
            userAgentStr = userAgentStr + phoneNum;
        }
        return userAgentStr;
    }

    /**
     * Builds the whole multipart entity once, in the constructor, and getBody writes it all into
     * memory on each call.
     */
    public static class MultipartRequest extends Request<JSONObject> {
        private final List<File> mFilePart;
        private final String mStringPart;
        /**
         * Field initializers run before the constructor body, so the entity already exists when
         * buildMultipartEntity adds parts.
         */
        private MultipartEntity entity = new MultipartEntity();

        private static final String FILE_PART_NAME = "image[]";
        private static final String STRING_PART_NAME = "id";

        private final Response.Listener<JSONObject> mListener;

        public MultipartRequest(String url, List<File> filePart, String stringPart,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);

            mListener = listener;
            mFilePart = filePart;
            mStringPart = stringPart;
            // filePart must be non-null. Files are added before the id, and each is labeled
            // "image/jpeg" whatever its real content is.
            buildMultipartEntity();
        }

        private void buildMultipartEntity() {
            for (int i = 0; i < mFilePart.size(); i++) {
                entity.addPart(FILE_PART_NAME, new FileBody(mFilePart.get(i), "image/jpeg"));
            }
            try {
                entity.addPart(STRING_PART_NAME, new StringBody(mStringPart, Charset.forName("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                VolleyLog.e("UnsupportedEncodingException");
            }
        }

        @Override
        public String getBodyContentType() {
            // The content type carries the boundary made by this same entity, so the header always
            // matches the body that getBody writes.
            return entity.getContentType().getValue();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // On IOException only a log line is written, and the bytes collected up to that
                // point are returned.
                entity.writeTo(bos);
            } catch (IOException e) {
                VolleyLog.e("IOException writing to ByteArrayOutputStream");
            }
            return bos.toByteArray();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the response headers. Decoding or JSON errors become a
                // ParseError, which reaches the error listener.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                // Unlike CustomRequest, there is no x-status check here and no token is saved.
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            mListener.onResponse(response);
        }
    }

    /**
     * Sends params as a form body and accepts a response only when its "x-status" header contains
     * "200".
     */
    public static class CustomRequest extends Request<JSONObject> {

        private Response.Listener<JSONObject> listener;
        private Map<String, String> params;

        public CustomRequest(String url, Map<String, String> params,
                             Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
            // The three-argument constructor defaults to GET, while post uses the one that takes a
            // method.
            super(Method.GET, url, errorListener);
            this.listener = reponseListener;
            this.params = params;
        }

        public CustomRequest(int method, String url, Map<String, String> params,
                             Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = reponseListener;
            this.params = params;
        }

        @Override
        protected Map<String, String> getParams()
                throws com.android.volley.AuthFailureError {
            // Volley encodes this map as the request body for POST.
            return params;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

            try {
                // When the status is rejected, the header value becomes the VolleyError message,
                // and post splits that message on the colon.
                if (!response.headers.get("x-status").contains("200"))
                    return Response.error(new VolleyError(response.headers.get("x-status")));
                else {
                    if (response.headers.get("x-token") != null) {
                        // The token is saved before the body is parsed, so it stays stored even
                        // when the JSON that follows fails to parse.
                        pref.setUserToken(response.headers.get("x-token").toString());
                    }
                }

                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // The listener must be non-null, because it is called here without a check.
            listener.onResponse(response);
        }
    }
}
