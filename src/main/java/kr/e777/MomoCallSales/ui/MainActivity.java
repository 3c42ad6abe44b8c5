/*
 * Shows a list of shops filtered by two category spinners and opens the register screen for a new
 * or an existing shop. Once permissions are granted, onResume first fetches the category lists
 * (CATE_LIST), and initialize fills the major spinner and then fetches the shop list (GOODS_LIST).
 * Later resumes fetch only the shop list, using the spinner positions saved in onPause. Choosing a
 * major fills the minor spinner with that major's subcategories, and choosing a minor reloads the
 * list. Each request opens a progress dialog that its response listener closes, and a background
 * task offers an update when the store version is higher.
 */
package kr.e777.MomoCallSales.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.e777.MomoCallSales.R;
import kr.e777.MomoCallSales.adapter.CustomList;
import kr.e777.MomoCallSales.network.ConnectionListener;
import kr.e777.MomoCallSales.network.VollyConnection;
import kr.e777.MomoCallSales.obj.Category;
import kr.e777.MomoCallSales.obj.Product;
import kr.e777.MomoCallSales.util.MarketVersionChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * pref and mCtx, used below, are inherited from the parent class.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    // ============
    // UIs
    // ============
    private Spinner majorSpinner;
    private Spinner minorSpinner;
    private Button btnRegistProduct;
    private ListView productsList;

    // ============
    // Defines & Variables
    // ============
    private int major = 0, minor = 0;
    /**
     * Replaced by setItemList each time a list arrives; it wraps titleArr and products, so
     * clearing those two lists and notifying it empties the view.
     */
    private CustomList customAdapter;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * progress dialog
     */
    private ProgressDialog mDialog;

    /**
     * data list
     */
    private List<Category> categoryArr, subCategoryArr;
    /**
     * Rows of the minor spinner: row 0 is the "all" or "select sub-category" label, followed by
     * the chosen major's subcategory titles in subCategoryArr order.
     */
    private List<String> arrSubCate;
    /**
     * Shop names kept parallel to products, index for index, as ProductListListener fills them.
     */
    private List<String> titleArr;
    private List<Product> products;
    /**
     * true while a CATE_LIST request is on its way, so a resume in the meantime sends no second one
     */
    private boolean categoryLoading;


    /**
     * Only binds views and creates the empty lists; the data load happens in onResume, which
     * follows, after the permission check.
     */
    protected void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        productsList = findViewById(R.id.products_list);

        majorSpinner = findViewById(R.id.major_spinner);
        minorSpinner = findViewById(R.id.minor_spinner);

        btnRegistProduct = findViewById(R.id.btn_regist_product);
        btnRegistProduct.setOnClickListener(this);

        products = new ArrayList<Product>();
        titleArr = new ArrayList<String>();
        /**
         * 버전 업데이트
         */
        new NewVersionCheckTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When pref.isAuthority() is true the agreement screen replaces this one and nothing is
        // loaded.
        if (pref.isAuthority()) {
            startActivity(new Intent(mCtx, ServiceAgreeActivity.class));
            finish();
        } else {
            // Runtime permissions exist only from Android 6.0 (API 23); below that the data load
            // runs directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int phonePermissionResult = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
                int storagePermissionResult = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int storagePermissionResult2 = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (phonePermissionResult == PackageManager.PERMISSION_GRANTED && storagePermissionResult == PackageManager.PERMISSION_GRANTED && storagePermissionResult2 == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("sjw aaaa");
                    // categoryArr stays null until the first CATE_LIST answer is parsed. So the
                    // first resume loads categories, which then load the list through initialize,
                    // and later resumes reload only the shop list at the positions stored in
                    // onPause.
                    if (categoryArr == null) {
                        getCategory();
                    } else {
                        getProductsList(major, minor);
                    }
                } else {
                    // onRequestPermissionsResult closes the screen on any refusal; on success the
                    // next onResume reruns these checks and loads the data.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                }
            } else {
                System.out.println("sjw bbbb");
                if (categoryArr == null) {
                    getCategory();
                } else {
                    getProductsList(major, minor);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves spinner positions for the next onResume; a spinner with no adapter yet (categories
        // not loaded) leaves the old value, 0 at first.
        if (majorSpinner.getAdapter() != null) {
            major = majorSpinner.getSelectedItemPosition();
        }
        if (minorSpinner.getAdapter() != null) {
            minor = minorSpinner.getSelectedItemPosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_regist_product:
                startRegistActivity(0);
                break;
        }
    }

    /**
     * Runs after the categories are parsed. With major 0 (first load, or nothing chosen) it builds
     * the major spinner with the "select" label in row 0 and one row per category, so spinner
     * position p stands for categoryArr index p-1. Otherwise it only restores the saved selection.
     */
    private void initialize() {
        // 초기화
        if (major == 0) {
            List<String> titles = new ArrayList<String>();
            titles.add(getString(R.string.label_select));
            for (Category cate : categoryArr) {
                titles.add(cate.getTitle());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, titles);
            majorSpinner.setAdapter(adapter);
            majorSpinner.setOnItemSelectedListener(this);
        } else {
            majorSpinner.setSelection(major);
        }
        dismissDialog();

        // The CATE_LIST dialog is closed just above, and getProductsList opens its own dialog for
        // the list request.
        getProductsList(major, minor);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // One listener serves both spinners; the view id tells them apart.
        if(parent.getId() == R.id.major_spinner){
            if(pos > 0){
                if(arrSubCate == null){
                    arrSubCate = new ArrayList<String>();
                }else{
                    arrSubCate.clear();
                }
                arrSubCate.add(getString(R.string.label_all));
                for(int i = 0; i < subCategoryArr.size(); i++){
                    // Row p of the major spinner is categoryArr[p-1] because row 0 is the label.
                    // Only subcategories whose parent id equals that category's id are listed; for
                    // example, row 2 lists those whose getCategoryId matches categoryArr[1].
                    if(subCategoryArr.get(i).getCategoryId() == categoryArr.get(majorSpinner.getSelectedItemPosition()-1).getCategoryId()){
                        arrSubCate.add(subCategoryArr.get(i).getTitle());
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrSubCate);
                // A new adapter makes the minor spinner select row 0, which reaches the minor
                // branch below with pos 0 and loads the whole major.
                minorSpinner.setAdapter(adapter);
                minorSpinner.setOnItemSelectedListener(this);
            }else if(pos == 0){
                if(minorSpinner != null && minorSpinner.getChildCount() > 0 && arrSubCate != null){
                    arrSubCate.clear();
                    ((ArrayAdapter) minorSpinner.getAdapter()).notifyDataSetChanged();
                }
                if(arrSubCate == null){
                    arrSubCate = new ArrayList<String>();
                }else{
                    arrSubCate.clear();
                }
                arrSubCate.add(getString(R.string.label_select_sub_cate));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrSubCate);
                // A new adapter selects its first row, which would otherwise reach the "all" branch
                // below and reload the list. Choosing a major sets the listener again.
                minorSpinner.setOnItemSelectedListener(null);
                minorSpinner.setAdapter(adapter);
                if(btnRegistProduct.getVisibility() == View.VISIBLE){
                    btnRegistProduct.setVisibility(View.GONE);
                }
                if(products != null && products.size() > 0){
                    products.clear();
                    titleArr.clear();
                    customAdapter.notifyDataSetChanged();
                }
            }
        }else if(parent.getId() == R.id.minor_spinner){
            // A subcategory row: both spinner positions are passed, and getProductsList turns them
            // into server ids.
            if(pos > 0){
                if(btnRegistProduct.getVisibility() == View.GONE){
                    btnRegistProduct.setVisibility(View.VISIBLE);
                }
                getProductsList(majorSpinner.getSelectedItemPosition(), minorSpinner.getSelectedItemPosition());
            }else if(pos == 0){
                if(btnRegistProduct.getVisibility() == View.GONE){
                    btnRegistProduct.setVisibility(View.VISIBLE);
                }
                if(products != null && products.size() > 0){
                    products.clear();
                    titleArr.clear();
                    customAdapter.notifyDataSetChanged();
                }
                getProductsList(majorSpinner.getSelectedItemPosition(), 0);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    public void setUploadButton() {

    }


    /**
     * Indeterminate and cancellable with back; each call stores a new dialog in mDialog, so
     * dismissDialog closes only the latest one.
     */
    public void showDialog(String msg){
        mDialog = ProgressDialog.show(this, getString(R.string.label_waiting), msg, true);
        mDialog.setCancelable(true);
    }

    public void dismissDialog(){
        mDialog.dismiss();
    }

    /**
     * Called by ProductListListener after products and titleArr are refilled; binds a fresh
     * adapter and the click handlers, then closes the GOODS_LIST dialog.
     */
    public void setItemList(){
        customAdapter = new CustomList(this, titleArr, products);
        productsList.setAdapter(customAdapter);
        productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag is read as the shop id that startRegistActivity looks up in
                // products; a non-numeric tag throws NumberFormatException.
                startRegistActivity(Integer.parseInt(view.getTag().toString()));
            }
        });

        productsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.label_notice))
                        .setMessage(getString(R.string.label_request_delete))
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MainActivity.this, getString(R.string.label_not_supported), Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                // Consumed, so the tap does not also open the shop behind the dialog.
                return true;
            }
        });
        customAdapter.notifyDataSetChanged();

        dismissDialog();
    }

    /**
     * Maps the shown spinner rows back to server ids by title: first the category whose title
     * equals the major text, then, among that category's subcategories, the one titled like the
     * minor row. Anything unmatched stays 0, so the "all" row gives a subcategory id of 0. For
     * example, major "A" with id 7 and minor "B" with subCategoryId 12 give {7, 12}.
     */
    private int[] getSelectedItemID() {
        int[] ids = {0, 0};
        for (int i = 0; i < categoryArr.size(); i++) {
            if (categoryArr.get(i).getTitle().equals(majorSpinner.getSelectedItem().toString())) {
                ids[0] = categoryArr.get(i).getCategoryId();
                break;
            }
        }
        // Filtering on the parent id first keeps equal subcategory titles under different majors
        // apart.
        for (int i = 0; i < subCategoryArr.size(); i++) {
            if (subCategoryArr.get(i).getCategoryId() == ids[0]) {
                if (subCategoryArr.get(i).getTitle().equals(minorSpinner.getSelectedItem().toString())) {
                    ids[1] = subCategoryArr.get(i).getSubCategoryId();
                    break;
                }
            }
        }
        return ids;
    }

    /**************************************
     * function for listener
     **************************************/

    /**
     * start register activity
     */
    private void startRegistActivity(int id){
        // The register screen receives the extras "major", "major_id", "minor", "minor_id" and,
        // for an existing shop, "id".
        Intent intent = new Intent(MainActivity.this, RegistActivity.class);
        // Id 0 means a new shop under the current spinner choice; any other id opens the data of
        // that loaded shop.
        if(id != 0){
            Product product = null;
            Category cate1 = null, cate2 = null;
            // Linear search by id; if no product matches, the intent is started with no extras.
            for(int i = 0; i < products.size(); i++){
                if(products.get(i).getId() == id){
                    product = products.get(i);
                    break;
                }
            }

            if(product != null){
                for(int i = 0; i < categoryArr.size(); i++){
                    if(product.getCategory() == categoryArr.get(i).getCategoryId()){
                        cate1 = categoryArr.get(i);
                        break;
                    }
                }

                for(int i = 0; i < subCategoryArr.size(); i++){
                    if(product.getSubCategory() == subCategoryArr.get(i).getSubCategoryId()){
                        cate2 = subCategoryArr.get(i);
                        break;
                    }
                }

                // "id" and the major extras are put only when the shop's category is found in
                // categoryArr.
                if(cate1 != null){
                    intent.putExtra("major", cate1.getTitle());
                    intent.putExtra("major_id", cate1.getCategoryId());
                    intent.putExtra("id", id);
                }
                if(cate2 != null){
                    intent.putExtra("minor", cate2.getTitle());
                    intent.putExtra("minor_id", cate2.getSubCategoryId());
                }else{
                    intent.putExtra("minor", "");
                    intent.putExtra("minor_id", 0);
                }
            }
        }else{
            // A new shop takes the texts now shown in both spinners, together with the ids
            // getSelectedItemID resolves from them.
            intent.putExtra("major", majorSpinner.getSelectedItem().toString());
            int[] selectedIds = getSelectedItemID();
            intent.putExtra("major_id", selectedIds[0]);
            intent.putExtra("minor", minorSpinner.getSelectedItem().toString());
            intent.putExtra("minor_id", selectedIds[1]);
        }
        startActivity(intent);
    }

    /*******************************************************************************
     * Connection Lister class
     *******************************************************************************/
    private class CategoryListListener implements ConnectionListener.BaseMessageListener {

        @Override
        public void compleateConnection(JSONObject json) {
            // Cleared first, so any outcome, including null and parse errors, lets the next
            // getCategory send a request again.
            categoryLoading = false;
            if(json != null){
                try{
                    // getJSONArray throws JSONException when a key is missing or not an array,
                    // which lands in the catch below with a toast.
                    JSONArray cate1 = json.getJSONArray("cate1");
                    JSONArray cate2 = json.getJSONArray("cate2");
                    // 정보 넣어주기
                    if(cate1 != null){
                        // Rows are appended to the existing lists rather than replacing them;
                        // getCategory only runs while categoryArr is null, so normally they are
                        // filled once.
                        if(categoryArr == null){
                            categoryArr = new ArrayList<Category>();
                        }
                        for(int i = 0; i < cate1.length(); i++){
                            JSONObject tmp = cate1.getJSONObject(i);
                            // optInt gives 0 and optString "" for missing fields, so an incomplete
                            // row still adds an entry.
                            int id = tmp.optInt("id");
                            String title = tmp.optString("title");
                            String regDate = tmp.optString("reg_date");
                            categoryArr.add(new Category(id, title, regDate));
                        }
                    }
                    if(cate2 != null){
                        if(subCategoryArr == null){
                            subCategoryArr = new ArrayList<Category>();
                        }
                        for(int i = 0; i < cate2.length(); i++){
                            JSONObject tmp = cate2.getJSONObject(i);
                            int id = tmp.optInt("id");
                            int categoryId = tmp.optInt("cate_01_id");
                            String title = tmp.optString("title");
                            String regDate = tmp.optString("reg_date");
                            subCategoryArr.add(new Category(id, categoryId, title, regDate));
                        }
                    }

                    // initialize closes the dialog and starts the shop list request.
                    initialize();
                }catch (JSONException e){
                    e.printStackTrace();
                    dismissDialog();
                    Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.label_fail_get_category), Toast.LENGTH_LONG).show();
                }
            }else{
                // A null answer means the request failed; the screen is closed.
                dismissDialog();
                finish();
            }
        }
    }

    private class ProductListListener implements ConnectionListener.BaseMessageListener {

        @Override
        public void compleateConnection(JSONObject json) {
            if (json != null) {
                try {
                    JSONArray array = json.getJSONArray("list");
                    if (array != null) {
                        // Both parallel lists are cleared together before the new rows go in, so a
                        // name and its Product keep the same index.
                        if (products != null && products.size() > 0) {
                            products.clear();
                            titleArr.clear();
                        }

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tmp = array.getJSONObject(i);
                            int id = tmp.optInt("id");
                            // These locals shadow the fields: they are the shop's category ids
                            // from the server, not spinner positions.
                            int major = tmp.optInt("cate_01");
                            int minor = tmp.optInt("cate_02");
                            String name = tmp.optString("store_name");
                            String addr = tmp.optString("addr");
                            String desc = tmp.optString("memo");
                            String date = tmp.optString("reg_date");
                            String date2 = tmp.optString("edit_date");
                            String imgPath = tmp.optString("img_path") != null ? tmp.optString("img_path") : "";

                            titleArr.add(name);
                            Product product = new Product(id, name, major, minor, addr, imgPath);
                            products.add(product);
                        }

                        // setItemList rebinds the list and closes the dialog.
                        setItemList();
                    }else{
                        dismissDialog();
                    }
                } catch (JSONException e) {
                    // A parse error empties the shown list as well as closing the dialog.
                    e.printStackTrace();
                    if (products != null && products.size() > 0) {
                        products.clear();
                        titleArr.clear();
                        customAdapter.notifyDataSetChanged();
                    }
                    dismissDialog();
                }
            } else {
                dismissDialog();
                Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.label_fail_get_list), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void  getCategory(){
        // The guard is set here and cleared in CategoryListListener, so a resume during the
        // request opens no second dialog and adds no duplicate categories.
        if (categoryLoading) {
            return;
        }
        categoryLoading = true;
        showDialog(getString(R.string.label_downloading));

        Map<String, String> params = new HashMap<String, String>();
        // Posted with no parameters; the answer arrives in CategoryListListener.
        VollyConnection.post(this.getApplicationContext(), "CATE_LIST", params, new CategoryListListener());
    }

    /**
     * major and minor are spinner positions used only as zero or non-zero flags; the ids actually
     * sent come from getSelectedItemID, which reads the spinners' current texts. With major 0 no
     * category filter is sent, and with minor 0 only cate_01 is sent.
     */
    private void getProductsList(int major, int minor){
        showDialog(getString(R.string.label_downloading));
        Map<String, String> params = new HashMap<String, String>();
        if (major != 0) {
            int[] ids = getSelectedItemID();
            params.put("cate_01", Integer.toString(ids[0]));
            if (minor != 0) {
                params.put("cate_02", Integer.toString(ids[1]));
            }
        }
        VollyConnection.post(this.getApplicationContext(), "GOODS_LIST", params, new ProductListListener());
    }

    /**
     * Creates the log file and starts a logcat process that writes all tags at every level, with
     * timestamps, into it; the process is started and not waited for.
     */
    public void writeLog() {
        File dir = new File("/sdcard/");
        if (!dir.exists()) { // 디렉토리 폴더가 없다면 (새로 생성)
            // If the folder is missing and cannot be created, no log is written and nothing is
            // reported.
            if (!dir.mkdir()) {
                return;
            }
        }

        File txtfile = new File("/sdcard/" + "MomoCallSales_Log.txt");

        try {
            txtfile.createNewFile(); // 파일먼저 생성

            // 파일생성 후 내용기록위해 cmd로 보낼 메시지 준비
            String cmd = "logcat -f " + txtfile.getAbsolutePath() + " -v time *:*";

            // cmd보내기!
            Runtime.getRuntime().exec(cmd);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result (an interrupted request) or any denied entry closes the screen after a
        // toast; when all are granted nothing happens here, and the next onResume loads the data.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            boolean is_permission = true;
            if (!(grantResults.length >= 1)) {
                is_permission = false;
            } else {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        is_permission = false;
                    }
                }
            }
            if (is_permission == false) {
                // If permission is denied, finish the app.
                Toast.makeText(mCtx, "권한을 허용해주셔야 합니다.\n앱을 종료합니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * 1. app 버전 확인
     */
    private class NewVersionCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread; an empty or null store version becomes "0" so that
            // onPostExecute can parse it.
            MarketVersionChecker mvc = new MarketVersionChecker();
            return TextUtils.isEmpty(mvc.getMarketVersion(getPackageName())) ? "0" : mvc.getMarketVersion(getPackageName());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            String version = "";

            int marketVersion = 0;

            try {
                // The installed versionName, compared below with the store's version.
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // 참이면 버전이 높다

            marketVersion = result != null ? Integer.parseInt(result.replace(".", "")) : 0;

            // Both versions are compared as integers with the dots removed: "1.0.5" becomes 105
            // and "1.0.4" becomes 104, so 105 > 104 shows the prompt.
            int myVersion = version != null ? Integer.parseInt(version.replace(".", "")) : 0;

            // The update prompt appears only when the store number is strictly greater than the
            // installed one, and not on a screen that is closing (the agreement screen's case).
            if (marketVersion > myVersion && !isFinishing()) {
                new AlertDialog.Builder(mCtx).setIcon(R.drawable.ic_launcher).setTitle(" ")
                        .setMessage("새로운 버전으로 업데이트 하시겠습니까?").setPositiveButton("확인", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mCtx.getApplicationContext().getPackageName()));
                        startActivity(intent);
                    }
                })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }

        }

    }
}
