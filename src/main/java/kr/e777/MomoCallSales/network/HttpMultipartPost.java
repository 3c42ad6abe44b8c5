/*
 * Uploads image files for one product id as a multipart HTTPS POST on a background thread, while a
 * horizontal progress dialog that cannot be cancelled is shown. Each input file is first scaled
 * and saved as a new file through Utils, and only those saved copies are sent as "image[]" parts,
 * after the "id" part. The entity's write callback feeds publishProgress, so totalSize must be set
 * from the entity length before the request executes. When the response arrives, the dialog is
 * closed, a toast is shown, and the listener gets the parsed JSON on code "200" or null on every
 * other outcome.
 */
package kr.e777.MomoCallSales.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import kr.e777.MomoCallSales.R;
import kr.e777.MomoCallSales.network.ConnectionListener.BaseMessageListener;
import kr.e777.MomoCallSales.obj.CustomMultiPartEntity;
import kr.e777.MomoCallSales.util.MomoCallSalesSharedPrefHelper;
import kr.e777.MomoCallSales.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartPost extends AsyncTask<File, Integer, String> {
	Context mContext;
	String productID;
	ProgressDialog pd;
	/**
	 * Full byte length of the multipart body. It is set just before execute, and the progress
	 * callback divides by it while the body is written.
	 */
	long totalSize;
	/**
	 * Holds the scaled copies made in doInBackground, one for each input file whose copy was
	 * saved.
	 */
	List<File> tempFiles = new ArrayList<File>();
	MomoCallSalesSharedPrefHelper pref;
	BaseMessageListener baseMessageListener;

	/**
	 * The listener must be non-null, because every path through onPostExecute calls it.
	 */
	public HttpMultipartPost(Context contetxt, String productID, BaseMessageListener baseMessageListener) {
		this.mContext = contetxt;
		this.productID = productID;
		this.baseMessageListener = baseMessageListener;
		pref = MomoCallSalesSharedPrefHelper.getInstance(mContext);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the dialog is up for the whole upload.
		pd = new ProgressDialog(mContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(mContext.getString(R.string.label_uploading));
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected String doInBackground(File... files) {
		// The client gets its own scheme registry, with https on port 443, and a single-connection
		// manager that shares the base client's params.
		try {
			X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			DefaultHttpClient base = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(hostnameVerifier);
			registry.register(new Scheme("https", socketFactory, 443));
			SingleClientConnManager mger = new SingleClientConnManager(base.getParams(), registry);
			DefaultHttpClient httpClient = new DefaultHttpClient(mger, base.getParams());
			// This is a static setting, so it becomes the default for every later
			// HttpsURLConnection in the process, not only for this upload.
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost("https://api.sales-app.example/comm.php");
			// X_TOS names the server operation, and X_USER_AGENT carries the token and phone
			// number joined by a colon.
			httpPost.setHeader("X_TOS", "ADD_GOODS_IMG");
			httpPost.setHeader("X_USER_AGENT", getUserAgentStr());

			// Each write reports the running byte count as a percentage of totalSize through
			// publishProgress, which reaches the dialog (maximum 100) on the UI thread.
			CustomMultiPartEntity entity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
				@Override
				public void transferred(long num) {
					// For example, with totalSize 200000 and 50000 bytes written, 50000 * 100 /
					// 200000 gives 25.
					publishProgress((int) (num * 100 / totalSize));
				}
			});
			
			entity.addPart("id", new StringBody(productID));
			for (int i = 0; i < files.length; i++) {
				Log.i("song-", "files[i].getPath() : " + i + "번째 :" + files[i].getPath());
				// A file whose scaled copy comes back null is skipped, so the request can carry
				// fewer images than were passed in, or none at all.
				File bitampFile = Utils.SaveBitmapToFileCache(mContext, Utils.getScaledBitmap(files[i].getPath(), 1024, 500), files[i].getName());
				if (bitampFile != null) {
					tempFiles.add(bitampFile);
					entity.addPart("image[]", new FileBody(bitampFile));
				}
			}
			// This must come after every part is added, so the length is complete, and before
			// execute, because transferred divides by it during the write.
			totalSize = entity.getContentLength();
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			return EntityUtils.toString(response.getEntity());

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		pd.setProgress((progress[0]));
	}

	@Override
	protected void onPostExecute(String result) {
		// The dialog is closed before the result is examined, so it goes away on every path.
		if (pd.isShowing())
			pd.dismiss(); 
		// A body that is not JSON or has no "code" field throws JSONException and fails the same
		// way.
		try {
			if (result != null && !TextUtils.isEmpty(result.trim())) {
				JSONObject jsonObject = new JSONObject(result);
				String code = jsonObject.getString("code");
				// The code is compared as a string. On success the listener is called before the
				// toast, and on failure the toast comes first.
				if (code != null && code.equals("200")) {
					baseMessageListener.compleateConnection(jsonObject);
					Toast.makeText(mContext, mContext.getString(R.string.label_uploading_complete), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, mContext.getString(R.string.label_uploading_fail), Toast.LENGTH_LONG).show();
					baseMessageListener.compleateConnection(null);
				}
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.label_uploading_fail), Toast.LENGTH_LONG).show();
				baseMessageListener.compleateConnection(null);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mContext, mContext.getString(R.string.label_uploading_fail), Toast.LENGTH_LONG).show();
			baseMessageListener.compleateConnection(null);
		}
	}

	/**
	 * Returns "" with no colon only when neither phone permission is granted. With either one
	 * granted the result always contains the colon: "abc:" for token "abc" and no number, or ":"
	 * when both are empty.
	 */
	private String getUserAgentStr() {
		String userAgentStr = "";
		if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return userAgentStr;
		}
		TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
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
}
