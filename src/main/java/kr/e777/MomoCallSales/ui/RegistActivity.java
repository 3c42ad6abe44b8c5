/*
 * Registers a new shop or edits an existing one, depending on whether the launching intent carries
 * a non-zero "id". The form fields, category ids, deposit type and a "lat,lon" coordinate string
 * are posted through VollyConnection. Each image row in imageLayer is a vertical LinearLayout:
 * child 0 is a header holding a radio button, ▼ and ▲, and child 1 is the image, tagged with
 * either a local file path (contains "/") or a server image id. That tag is how the reorder guard,
 * image_order and the upload tell local images from server images. Saving first registers or edits
 * the product. Only after that succeeds are the local-path images sent by HttpMultipartPost
 * against the product id, and the screen finishes when nothing is left to upload. The address is
 * turned into coordinates by a Retrofit call, and saving is refused while an address has no
 * coordinate.
 */
package kr.e777.MomoCallSales.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kr.e777.MomoCallSales.AppController;
import kr.e777.MomoCallSales.R;
import kr.e777.MomoCallSales.kakao.AddressToGEOVO;
import kr.e777.MomoCallSales.kakao.RetrofitServiceKakao;
import kr.e777.MomoCallSales.network.ConnectionListener;
import kr.e777.MomoCallSales.network.HttpMultipartPost;
import kr.e777.MomoCallSales.network.VollyConnection;
import kr.e777.MomoCallSales.obj.ColorInfo;
import kr.e777.MomoCallSales.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult handles only the camera and
     * album codes.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;
    private static final int CROP_FROM_CAMERA = 2;
    /**
     * Permission request code matched in onRequestPermissionsResult; it shares the value 2 with
     * CROP_FROM_CAMERA without clashing, because permission results and activity results arrive
     * through separate callbacks.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    /**
     * View ids given to every ▼ and ▲ button created for an image row, so many views share them;
     * onClick uses them as case labels and then finds the row through getMyPosition, since the id
     * alone cannot tell rows apart.
     */
    private static final int DOWN_BUTTON = 1000;
    private static final int UP_BUTTON = 1001;
    private Uri mImageCaptureUri;

    /**
     * Both registProduct and updateProduct send their text as store_name, menu, memo, addr,
     * store_number and deposit; name, description and address must be non-empty before anything is
     * posted.
     */
    private EditText etItemName, // 업체명
            etMainMenu, // 메인메뉴
            etDescription, // 설명
            etAddress, // 주소
            etTelNumber, // 업체 전화번호 number phone
            etDeposit; // 수당

    /**
     * On save only "rb_won checked or not" matters: any other state, including nothing checked, is
     * sent as deposit_type "percent".
     */
    private RadioGroup rgRate;
    private RadioButton rbPercent;

    /**
     * onCreate hides btnRegist and shows btnUpdate when the intent carries a non-zero id, so one
     * screen serves both register and edit.
     */
    private Button btnUpdate, btnRegist, btnCancel, btnImageUpload;
    private Button btSearchCoordibate;

    /**
     * tvCoordinate holds "lat,lon" text, empty until a lookup succeeds or a loaded product fills
     * it; both save paths split it on the comma.
     */
    private TextView tvCategory, tvSubCategory, tvStoreId, tvCoordinate;

    /**
     * Server id of the main image as a string; "" means none chosen, in which case updateProduct
     * omits logo_id. Deleting that image resets it to "".
     */
    private String selectedImg = "";
    /**
     * Category ids from the intent extras; they stay 0 when the extras are missing and are sent as
     * cate_01 and cate_02.
     */
    private int selectedCateID, selectedSubCateID;

    /**
     * 0 for a new shop; taken from the intent in edit mode, or from "insertedID" after
     * registration, and then used as the target of image uploads.
     */
    private int productID = 0; // productId

    /**
     * Progress dialog behind showDialog and dismissDialog; each showDialog replaces the reference,
     * so a later dismissDialog closes only the most recent one.
     */
    private ProgressDialog mDialog;
    private LinearLayout imageLayer, colorLayer;

    private boolean canChange = true;

    /**
     * File the camera app writes into; onSaveInstanceState keeps it so the result can still be
     * found after the activity is recreated.
     */
    File mPhotoFile;
    File imageFile;

    /**
     * Main-image radio buttons of server images only. They sit in different parents with no
     * RadioGroup, so the click handler unchecks every entry here to make them act as one group.
     */
    private List<RadioButton> radioList = new ArrayList<RadioButton>();
    private List<ColorInfo> colorArrlist;

    /**
     * Shared Volley loader that the NetworkImageView rows use to fetch server images.
     */
    private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    /**
     * Non-cancelable spinner used only by getCoordinate; every response path of that lookup
     * dismisses it.
     */
    private Dialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may outlive this screen: the file it writes to comes back with the saved state.
        if (savedInstanceState != null) {
            mPhotoFile = (File) savedInstanceState.getSerializable("mPhotoFile");
        }

        setContentView(R.layout.activity_regist_product);

        btnRegist = findViewById(R.id.btn_regist);
        btnCancel = findViewById(R.id.btn_cancel);
        btnUpdate = findViewById(R.id.btn_update);
        btnImageUpload = findViewById(R.id.btn_regist_image);

        btSearchCoordibate = findViewById(R.id.bt_search_coordibate);

        btnRegist.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnImageUpload.setOnClickListener(this);
        btSearchCoordibate.setOnClickListener(this);

        etItemName = findViewById(R.id.et_item_name);
        etMainMenu = findViewById(R.id.et_main_menu);
        etDescription = findViewById(R.id.et_description);
        etAddress = findViewById(R.id.et_addr);
        etTelNumber = findViewById(R.id.et_tel_number);
        etDeposit = findViewById(R.id.et_deposit);

        tvCategory = findViewById(R.id.tv_category);
        tvSubCategory = findViewById(R.id.tv_sub_category);
        tvStoreId = findViewById(R.id.tv_store_id);
        tvCoordinate = findViewById(R.id.tv_coordinate);

        imageLayer = findViewById(R.id.image_layer);

        rgRate = findViewById(R.id.rg_rate);
        rbPercent = findViewById(R.id.rb_percent);

        // The activity expects to be started with extras; the category names are appended to the
        // label text already in the layout.
        String majorCategory = getIntent().getExtras().getString("major");
        String minorCategory = getIntent().getExtras().getString("minor");

        // Bundle.getInt returns 0 for a missing key, so a non-zero "id" is what switches the
        // screen into edit mode.
        if (getIntent().getExtras().getInt("id") != 0) {
            btnRegist.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.VISIBLE);

            productID = getIntent().getExtras().getInt("id");
        }


        // Missing category keys also read as 0, so the ids keep their default in that case.
        if (getIntent().getExtras().getInt("major_id") != 0) {
            selectedCateID = getIntent().getExtras().getInt("major_id");
        }

        if (getIntent().getExtras().getInt("minor_id") != 0) {
            selectedSubCateID = getIntent().getExtras().getInt("minor_id");
        }

        tvCategory.setText(tvCategory.getText().toString() + " " + majorCategory);
        tvSubCategory.setText(tvSubCategory.getText().toString() + " " + minorCategory);

        // Loading the product uses mDialog, not progressDialog, so building progressDialog after
        // this call does no harm.
        if (productID > 0) {
            getProductInfo(productID);
        }

        // Holds only an indeterminate ProgressBar and cannot be cancelled, which keeps the user
        // waiting until the coordinate callback dismisses it.
        progressDialog = new Dialog(this, R.style.Dialog);
        progressDialog.setCancelable(false);
        //set progressbar image
        ProgressBar progressCircle = new ProgressBar(this);
        progressDialog.addContentView(progressCircle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the camera target file, which onCreate reads back when savedInstanceState is not
     * null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mPhotoFile", mPhotoFile);
    }

    /**
     * Leaving discards all input, so back asks first; super is never called, and the negative
     * button simply keeps the screen open.
     */
    public void onBackPressed() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.label_notice)).setMessage(getString(R.string.label_request_back)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * A single handler serves the layout buttons and every ▼/▲ button of every image row; a fresh
     * builder is created per click.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);

        switch (v.getId()) {
            case R.id.btn_regist_image:
                // Positive button opens the camera and negative opens the gallery picker.
                alert_confirm.setTitle(getString(R.string.label_notice)).setMessage(getString(R.string.label_request_way_of_regist_image)).setPositiveButton(getString(R.string.label_camera), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // When permission is missing, the request starts and the camera is opened
                        // later from onRequestPermissionsResult.
                        if (checkCameraPermission()) {
                            doTakePhotoAction();
                        }

                    }
                }).setNegativeButton(getString(R.string.label_galary), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doTakeAlbumAction();
                    }
                }).show();
                break;
            case R.id.btn_regist:
                // An address without a coordinate blocks saving until the search button is used.
                // An empty address passes here and is rejected later by registProduct with its own
                // toast.
                if (!etAddress.getText().toString().isEmpty() && tvCoordinate.getText().toString().isEmpty()) {
                    Toast.makeText(mCtx, R.string.label_try_click_search_btn, Toast.LENGTH_LONG).show();
                    return;

                }

                alert_confirm.setTitle(getString(R.string.label_notice)).setMessage(getString(R.string.label_request_regist)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        registProduct();
                    }
                }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.btn_update:
                // Same coordinate guard as for registration.
                if (!etAddress.getText().toString().isEmpty() && tvCoordinate.getText().toString().isEmpty()) {
                    Toast.makeText(mCtx, R.string.label_try_click_search_btn, Toast.LENGTH_LONG).show();
                    return;
                }
                alert_confirm.setTitle(getString(R.string.label_notice)).setMessage(getString(R.string.label_request_modify)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        updateProduct();
                    }
                }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.btn_cancel:
                alert_confirm.setTitle(getString(R.string.label_notice)).setMessage(getString(R.string.label_request_back)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            // Rows [A,B,C] with ▲ on C: position 2 passes the > 0 test and C moves to index 1,
            // giving [A,C,B]. The first row (0) and a not-found row (-1) are ignored.
            case UP_BUTTON:
                // Reordering is refused while any row still holds a local file.
                if (!canChangeOrder())
                    return;
                int myPosition = getMyPosition(v);

                if (myPosition > 0) {
                    reOrderLayer(myPosition, true);
                }
                break;
            case DOWN_BUTTON:
                if (!canChangeOrder())
                    return;

                int myPosition2 = getMyPosition(v);

                // -1 means not found; the last row cannot move down. With 3 rows, only positions 0
                // and 1 move.
                if (myPosition2 != -1 && myPosition2 < imageLayer.getChildCount() - 1) {
                    reOrderLayer(myPosition2, false);
                }
                break;

            case R.id.bt_search_coordibate:

                // Clearing first means a failed or empty lookup leaves no coordinate, so the save
                // guard keeps blocking.
                tvCoordinate.setText("");
                getCoordinate();


                break;
        }
    }

    /**
     * 카메라 권한을 받아온다
     *
     * @return Camera Permission has granted
     */
    private boolean checkCameraPermission() {
        // Before Android M, permissions are granted at install, so the check is skipped. On M and
        // later a false return means a request has started and its result arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Moves a row one step by removing it and reinserting it. For down, the index is taken in the
     * shortened list: [A,B,C] with down on A removes A to give [B,C], then inserts at 1 to give
     * [B,A,C]. Callers check the bounds, and onClick already runs on the UI thread, where
     * runOnUiThread runs the change at once.
     */
    private void reOrderLayer(final int currentPosition, final boolean isUP) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LinearLayout tempLayer = (LinearLayout) imageLayer.getChildAt(currentPosition);

                imageLayer.removeViewAt(currentPosition);

                imageLayer.addView(tempLayer, isUP ? currentPosition - 1 : currentPosition + 1);
            }
        });
    }

    /**
     * 현재 뷰 상태가 인덱스의 몇번째인지 가져오는 함수
     */
    private int getMyPosition(View currentView) {
        // The clicked button sits in the header, whose parent is the row, so two getParent calls
        // reach the child of imageLayer. With one row or none, -1 is returned because there is
        // nothing to reorder.
        LinearLayout tempParentView = (LinearLayout) currentView.getParent().getParent();
        if (imageLayer.getChildCount() > 1) {
            for (int i = 0; i < imageLayer.getChildCount(); i++) {
                if (imageLayer.getChildAt(i) == tempParentView) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A "/" in a row's image tag marks a local file not yet uploaded. Order is only accepted when
     * every row is a server image, because the image_order built in updateProduct carries server
     * ids only.
     */
    private boolean canChangeOrder() {

        if (imageLayer.getChildCount() > 0) {
            LinearLayout tempLayer;

            for (int i = 0; i < imageLayer.getChildCount(); i++) {
                tempLayer = (LinearLayout) imageLayer.getChildAt(i);

                if (tempLayer.getChildAt(1).getTag().toString().contains("/")) {
                    Toast.makeText(mCtx, R.string.label_try_again_after_update, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Handles camera and album results; other request codes are ignored.
     */
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case PICK_FROM_CAMERA: {
                // On success the captured file becomes a new row. On cancel, the empty file that
                // createImageFile already made on disk is removed.
                if (resultCode == RESULT_OK) {
                    setImageOnView(mPhotoFile);
                } else {
                    if (mPhotoFile.exists()) {
                        mPhotoFile.delete();
                    }
                }
                break;
            }

            case PICK_FROM_ALBUM: {
                if (resultCode == RESULT_OK) {
                    // The picker returns every chosen path under "all_path". The thread hands the
                    // work straight back to the UI thread, so the rows are built there one by one
                    // and the dialog closes after the last.
                    final String[] all_path = intent.getStringArrayExtra("all_path");
                    showDialog(getString(R.string.label_getting_image));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (String path : all_path) {
                                        setImageOnView(path);
                                    }
                                    dismissDialog();
                                }
                            });
                        }
                    }).start();
                }
                break;
            }
        }
    }

    /**
     * createTempFile appends random digits before ".jpg", so two captures in the same second get
     * different names. The file is created empty in the app's "MomoCallSales" external folder, the
     * same folder UploadImageListener empties after an upload.
     */
    public File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        String imageFileName = "MomoCallSales_" + timeStamp;

        File storageDir = getExternalFilesDir("MomoCallSales");


        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Only launches when some app can handle image capture; if the file cannot be created, nothing
     * is launched.
     */
    private void doTakePhotoAction() {
        Intent tempIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 사진 촬영 Intent 가져옴
        if (tempIntent.resolveActivity(getPackageManager()) != null) {
            // 촬영한 사진을 저장할 파일 생성
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                // FileProvider를 이용하여 사진에 접근할 수 있는 URI를 저장함
                Uri imgUri = FileProvider.getUriForFile(
                        this, "kr.e777.MomoCallSales.provider", photoFile);
                // Set before launching so onActivityResult knows which file the camera wrote.
                mPhotoFile = photoFile;

                tempIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

                startActivityForResult(tempIntent, PICK_FROM_CAMERA);
            }
        }
    }


    /**
     * Custom action handled by the multi-image picker, which answers with the "all_path" extra
     * read in onActivityResult.
     */
    private void doTakeAlbumAction() {
        Intent tempIntent = new Intent("MomoCallSales.ACTION_MULTIPLE_PICK");
        startActivityForResult(tempIntent, PICK_FROM_ALBUM);
    }

    /**
     * Builds a row for a picked local file: the image is decoded through Utils.getScaledBitmap
     * with 500 by 500 and tagged with its path. The radio button is disabled because only uploaded
     * images can become the main image.
     */
    @SuppressLint("NewApi")
    private void setImageOnView(String filePath) {
        int width = 500, height = 500;

        Bitmap bitmap = Utils.getScaledBitmap(filePath, width, height);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // One params object with a 20 px top margin is shared by the row and its header.
        layoutParams.setMargins(0, 20, 0, 0);

        LayoutParams imageLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        LinearLayout myLayer = new LinearLayout(mCtx);
        myLayer.setLayoutParams(layoutParams);
        myLayer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(mCtx);
        header.setLayoutParams(layoutParams);
        header.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton mainImg = new RadioButton(getApplicationContext());
        mainImg.setLayoutParams(imageLayoutParams);
        mainImg.setText("대표 이미지");
        mainImg.setEnabled(false);
        header.addView(mainImg);
        Button btnDown = new Button(mCtx);
        btnDown.setId(DOWN_BUTTON);
        btnDown.setText("▼");
        btnDown.setLayoutParams(imageLayoutParams);
        btnDown.setOnClickListener(this);
        header.addView(btnDown);
        Button btnUp = new Button(mCtx);
        btnUp.setId(UP_BUTTON);
        btnUp.setText("▲");
        btnUp.setLayoutParams(imageLayoutParams);
        btnUp.setOnClickListener(this);
        header.addView(btnUp);
        myLayer.addView(header);

        ImageView lastImg = new ImageView(this);
        lastImg.setLayoutParams(imageLayoutParams);
        lastImg.setImageBitmap(bitmap);
        lastImg.setTag(filePath);

        // Removing a local image only drops its row from the layout; no server call is needed
        // because the file was never uploaded.
        lastImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                new AlertDialog.Builder(RegistActivity.this).setTitle(getString(R.string.label_notice))
                        .setMessage(getString(R.string.label_request_delete_image))
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // v's parent is the row, a direct child of imageLayer.
                                imageLayer.removeView((LinearLayout) v.getParent());
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        myLayer.addView(lastImg);

        imageLayer.addView(myLayer);
    }

    @SuppressLint("NewApi")
    private void setImageOnView(File file) {
        int width = 500, height = 500;

        Bitmap bitmap = Utils.getScaledBitmap(file.getAbsolutePath(), width, height);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 20, 0, 0);

        LayoutParams imageLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        LinearLayout myLayer = new LinearLayout(mCtx);
        myLayer.setLayoutParams(layoutParams);
        myLayer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(mCtx);
        header.setLayoutParams(layoutParams);
        header.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton mainImg = new RadioButton(getApplicationContext());
        mainImg.setLayoutParams(imageLayoutParams);
        mainImg.setText("대표 이미지");
        mainImg.setEnabled(false);
        header.addView(mainImg);
        Button btnDown = new Button(mCtx);
        btnDown.setId(DOWN_BUTTON);
        btnDown.setText("▼");
        btnDown.setLayoutParams(imageLayoutParams);
        btnDown.setOnClickListener(this);
        header.addView(btnDown);
        Button btnUp = new Button(mCtx);
        btnUp.setId(UP_BUTTON);
        btnUp.setText("▲");
        btnUp.setLayoutParams(imageLayoutParams);
        btnUp.setOnClickListener(this);
        header.addView(btnUp);
        myLayer.addView(header);

        ImageView lastImg = new ImageView(this);
        lastImg.setLayoutParams(imageLayoutParams);
        lastImg.setImageBitmap(bitmap);
        lastImg.setTag(file.getAbsolutePath());

        lastImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                new AlertDialog.Builder(RegistActivity.this).setTitle(getString(R.string.label_notice))
                        .setMessage(getString(R.string.label_request_delete_image))
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                imageLayer.removeView((LinearLayout) v.getParent());
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        myLayer.addView(lastImg);

        imageLayer.addView(myLayer);
    }

    /**
     * Indeterminate and cancelable, so back can close it while a request is still running.
     */
    public void showDialog(String msg) {
        mDialog = ProgressDialog.show(RegistActivity.this, getString(R.string.label_waiting), msg, true);
        mDialog.setCancelable(true);
    }

    /**
     * Requires an earlier showDialog call, or mDialog is still null.
     */
    public void dismissDialog() {
        mDialog.dismiss();
    }

    /**
     * Posts "GOODS_INFO" with the product id; ProductInfoListener fills the form and closes the
     * dialog.
     */
    private void getProductInfo(int id) {
        showDialog("Processing...");
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("id", id + "");

        VollyConnection.post(getApplicationContext(), "GOODS_INFO", params, new ProductInfoListener());
    }

    private class ProductInfoListener implements ConnectionListener.BaseMessageListener {

        @Override
        public void compleateConnection(JSONObject msg) {
            if (msg != null) {
                try {
                    // A missing "goods" object throws and is caught by the outer catch, which
                    // skips all filling.
                    JSONObject item = msg.getJSONObject("goods");
                    if (item != null) {
                        int tempID = item.optInt("id"), category_Main = item.optInt("cate_01"), category_Sub = item.optInt("cate_02");
                        String productName = item.optString("store_name"), mainMenu = item.optString("menu"), description = item.optString("memo"),
                                address = item.optString("addr"), lat = item.optString("lat"), lng = item.optString("lon"), telNumber = item.optString("store_number"),
                                registDate = item.optString("reg_date"), modifyDate = item.optString("edit_date"), admin_id = item.optString("admin_id");

                        String deposit = item.optString("deposit"), depositType = item.optString("deposit_type");

                        // Read before the rows are built so the radio button of the current main
                        // image can start checked.
                        selectedImg = item.optString("logo_id");

                        try {
                            // A missing "imgs" array throws rather than returning null; the inner
                            // catch absorbs it, so the text fields below are still filled.
                            if (item.getJSONArray("imgs") != null) {
                                JSONArray array = item.getJSONArray("imgs");

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject tempObj = array.getJSONObject(i);

                                    LayoutParams layoutParams = new LayoutParams(
                                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                    layoutParams.setMargins(0, 20, 0, 0);

                                    LayoutParams imageLayoutParams = new LayoutParams(
                                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                                    LinearLayout myLayer = new LinearLayout(mCtx);
                                    myLayer.setLayoutParams(layoutParams);
                                    myLayer.setOrientation(LinearLayout.VERTICAL);

                                    LinearLayout header = new LinearLayout(mCtx);
                                    header.setLayoutParams(layoutParams);
                                    header.setOrientation(LinearLayout.HORIZONTAL);
                                    RadioButton mainImg = new RadioButton(getApplicationContext());
                                    mainImg.setLayoutParams(imageLayoutParams);
                                    // The radio button carries the server image id, which becomes
                                    // selectedImg when it is tapped.
                                    mainImg.setTag(tempObj.getString("id"));
                                    mainImg.setText("대표 이미지");
                                    mainImg.setTextColor(Color.BLACK);
                                    mainImg.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Unchecks every server-image radio before checking
                                            // the tapped one, emulating a group across separate
                                            // headers.
                                            if (radioList.size() > 1) {
                                                for (int j = 0; j < radioList.size(); j++) {
                                                    radioList.get(j).setChecked(false);
                                                }
                                            }
                                            RadioButton mine = (RadioButton) v;
                                            mine.setChecked(true);

                                            selectedImg = (String) mine.getTag();
                                        }
                                    });

                                    if (selectedImg.equals(tempObj.getString("id")))
                                        mainImg.setChecked(true);

                                    radioList.add(mainImg);
                                    header.addView(mainImg);
                                    Button btnDown = new Button(mCtx);
                                    btnDown.setId(DOWN_BUTTON);
                                    btnDown.setText("▼");
                                    btnDown.setLayoutParams(imageLayoutParams);
                                    btnDown.setOnClickListener(RegistActivity.this);
                                    header.addView(btnDown);
                                    Button btnUp = new Button(mCtx);
                                    btnUp.setId(UP_BUTTON);
                                    btnUp.setText("▲");
                                    btnUp.setLayoutParams(imageLayoutParams);
                                    btnUp.setOnClickListener(RegistActivity.this);
                                    header.addView(btnUp);
                                    myLayer.addView(header);

                                    // Loads "path" through the shared imageLoader; the id tag has
                                    // no "/", which marks the row as a server image.
                                    NetworkImageView networkImageView = new NetworkImageView(
                                            getApplicationContext());
                                    networkImageView.setLayoutParams(imageLayoutParams);
                                    networkImageView.setImageUrl(tempObj.optString("path"),
                                            imageLoader);
                                    networkImageView.setTag(tempObj.optString("id"));
                                    networkImageView.setAdjustViewBounds(true);
                                    networkImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            new AlertDialog.Builder(RegistActivity.this)
                                                    .setTitle(getString(R.string.label_notice))
                                                    .setMessage(
                                                            getString(R.string.label_request_delete_image))
                                                    .setPositiveButton(
                                                            getString(R.string.btn_ok),
                                                            new android.content.DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    // The row disappears only after the server confirms,
                                                                    // in DeleteImageListener.
                                                                    deleteImage((NetworkImageView) v);
                                                                }
                                                            })
                                                    .setNegativeButton(
                                                            getString(R.string.btn_no),
                                                            new android.content.DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                }
                                                            }).show();
                                        }
                                    });
                                    myLayer.addView(networkImageView);

                                    imageLayer.addView(myLayer);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        tvStoreId.setText(tvStoreId.getText().toString() + " " + tempID);
                        etItemName.setText(productName);
                        etMainMenu.setText(mainMenu);
                        etDescription.setText(description);
                        etAddress.setText(address);
                        // When both values are absent, optString yields empty strings and the text
                        // becomes ",". That is non-empty, so the save guard in onClick passes.
                        tvCoordinate.setText(lat + "," + lng);
                        etTelNumber.setText(telNumber);
                        etDeposit.setText(deposit);
                        // Only "percent" changes the selection; any other value keeps the layout's
                        // default choice.
                        if (depositType.equals("percent"))
                            rbPercent.setChecked(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs even when msg is null or parsing failed, so the dialog always closes.
            dismissDialog();
        }
    }

    /**
     * Checks run in the order name, description, address; the first empty field gets a toast and
     * focus, and nothing is posted. Main menu, phone and deposit may be empty.
     */
    private void registProduct() {
        HashMap<String, String> params = new HashMap<>();

        params.put("cate_01", Integer.toString(selectedCateID));
        params.put("cate_02", Integer.toString(selectedSubCateID));

        if (TextUtils.isEmpty(etItemName.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_empty_title), Toast.LENGTH_LONG).show();
            etItemName.requestFocus();

            return;
        }

        if (TextUtils.isEmpty(etDescription.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_empty_memo), Toast.LENGTH_LONG).show();
            etDescription.requestFocus();

            return;
        }

        if (TextUtils.isEmpty(etAddress.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_empty_addr), Toast.LENGTH_LONG).show();
            etAddress.requestFocus();

            return;
        }



        params.put("store_name", etItemName.getText().toString());
        params.put("addr", etAddress.getText().toString());

        params.put("menu", etMainMenu.getText().toString());
        params.put("memo", etDescription.getText().toString());

        params.put("store_number", etTelNumber.getText().toString());

        // An empty deposit is sent as "0".
        params.put("deposit", etDeposit.getText().toString().equals("") ? "0" : etDeposit.getText().toString());


        if (rgRate.getCheckedRadioButtonId() == R.id.rb_won)
            params.put("deposit_type", "won");
        else
            params.put("deposit_type", "percent");

        /**
         * 상점 좌표 체크
         */
        if (tvCoordinate.getText().toString() != null && !tvCoordinate.getText().toString().isEmpty()) {
            // Here the text comes from getCoordinate as "y,x"; "1.5,2.5" yields lat "1.5" and lon
            // "2.5".
            String[] latLon = tvCoordinate.getText().toString().split(",");

            params.put("lat", latLon[0]);
            params.put("lon", latLon[1]);
        }

        // Closed by RegistItemListener once a non-null reply arrives.
        showDialog(getString(R.string.label_registing));
        VollyConnection.post(getApplicationContext(), "REG_GOODS", params, new RegistItemListener());
    }

    private class RegistItemListener implements ConnectionListener.BaseMessageListener {

        @Override
        public void compleateConnection(JSONObject msg) {
            if (msg != null) {
                // The new id replaces productID, since images can only be uploaded against an
                // existing product. optInt gives 0 when "insertedID" is missing, which is a
                // rejected registration: the form stays open with a toast.
                int productID = msg.optInt("insertedID");
                RegistActivity.this.productID = productID;
                dismissDialog();

                if (productID == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.label_regist_fail), Toast.LENGTH_LONG).show();
                } else if (imageLayer.getChildCount() > 0) {
                    uploadImages(productID);
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Same validation and fields as registProduct, plus the product id, the order of server images
     * and the chosen main image.
     */
    private void updateProduct() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("id", Integer.toString(productID));
        params.put("cate_01", Integer.toString(selectedCateID));
        params.put("cate_02", Integer.toString(selectedSubCateID));

        if (TextUtils.isEmpty(etItemName.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_empty_title), Toast.LENGTH_LONG).show();
            etItemName.requestFocus();

            return;
        }

        if (TextUtils.isEmpty(etDescription.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_empty_memo), Toast.LENGTH_LONG).show();
            etDescription.requestFocus();

            return;
        }

        if (TextUtils.isEmpty(etAddress.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.label_empty_addr), Toast.LENGTH_LONG).show();
            etAddress.requestFocus();

            return;
        }

        // Server ids in current row order, joined by ":". A colon goes before every server id
        // found at an index above 0, so rows [12, 7, local path] give "12:7".
        String imageOrder = "";
        if (imageLayer.getChildCount() > 0) {
            for (int i = 0; i < imageLayer.getChildCount(); i++) {
                if (!((LinearLayout) imageLayer.getChildAt(i)).getChildAt(1).getTag().toString().contains("/")) {
                    if (i > 0) {
                        imageOrder += ":";
                    }

                    imageOrder += ((LinearLayout) imageLayer.getChildAt(i)).getChildAt(1).getTag().toString();
                }
            }
        }

        params.put("store_name", etItemName.getText().toString());
        params.put("addr", etAddress.getText().toString());

        params.put("menu", etMainMenu.getText().toString());
        params.put("memo", etDescription.getText().toString());

        params.put("store_number", etTelNumber.getText().toString());

        params.put("deposit", etDeposit.getText().toString().equals("") ? "0" : etDeposit.getText().toString());

        if (rgRate.getCheckedRadioButtonId() == R.id.rb_won)
            params.put("deposit_type", "won");
        else
            params.put("deposit_type", "percent");

        // Always sent, as "" when there are no server rows; logo_id is added only when a main
        // image is chosen.
        params.put("image_order", imageOrder);
        if (!selectedImg.equals("")) {
            params.put("logo_id", selectedImg);
        }

        /**
         * 상점 좌표 체크
         */
        if (tvCoordinate.getText().toString() != null && !tvCoordinate.getText().toString().isEmpty()) {
            // -1 keeps the empty parts of ",", the text of a shop stored without a coordinate.
            String[] latLon = tvCoordinate.getText().toString().split(",", -1);

            params.put("lat", latLon[0]);
            params.put("lon", latLon[1]);
        }

        showDialog(getString(R.string.label_registing));

        System.out.println(params);
        VollyConnection.post(getApplicationContext(), "EDIT_GOODS", params, new UpdateItemListener());
    }

    private class UpdateItemListener implements ConnectionListener.BaseMessageListener {

        @Override
        public void compleateConnection(JSONObject msg) {
            // msg may be null, and then toString throws; the empty catch keeps that from stopping
            // the handler.
            try {
                System.out.println(msg.toString());
            } catch (Exception ex) {
            }
            if (msg != null) {
                dismissDialog();

                // On code 200 the new local images are uploaded against the id from the intent;
                // any other code leaves the form open with a failure toast.
                if (msg.optInt("code") == 200) {
                    if (imageLayer.getChildCount() > 0) {
                        uploadImages(productID);
                    } else {
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.label_regist_fail), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Collects the files of local-path rows in row order, skipping files that no longer exist, and
     * sends them in one multipart request. With no rows or no files left, the screen finishes
     * directly.
     */
    private void uploadImages(int productID) {
        List<File> imageFiles = new ArrayList<>();
        if (imageLayer.getChildCount() > 0) {
            LinearLayout tempLayer;
            for (int i = 0; i < imageLayer.getChildCount(); i++) {
                tempLayer = (LinearLayout) imageLayer.getChildAt(i);

                if (tempLayer.getChildAt(1).getTag().toString().contains("/")) {
                    File imga = new File(tempLayer.getChildAt(1).getTag().toString());

                    if (imga.exists()) {
                        imageFiles.add(imga);
                    }
                }
            }

            if (imageFiles.size() > 0) {

                // The product id goes in as a string and the files as an array argument of
                // execute.
                new HttpMultipartPost(this, Integer.toString(productID), new UploadImageListener()).execute(imageFiles.toArray(new File[imageFiles.size()]));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * The dialog is closed and the screen finishes whatever the reply was.
     */
    private class UploadImageListener implements ConnectionListener.BaseMessageListener {

        @Override
        public void compleateConnection(JSONObject msg) {
            dismissDialog();
            if (msg != null) {
                try {
                    // The value is not used; only its presence matters, since a missing
                    // "productID" throws and skips the cleanup.
                    msg.getString("productID");

                    // Empties the folder createImageFile writes to, removing the camera captures
                    // once they are uploaded.
                    File[] temps = getExternalFilesDir("MomoCallSales").listFiles();
                    if (temps.length > 0) {
                        for (File tempF : temps) {
                            tempF.delete();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            finish();
        }

    }

    /**
     * Posts "DEL_GOODS_IMG" with the view's tag, which is the server image id set when the row was
     * built.
     */
    private void deleteImage(NetworkImageView imgView) {
        showDialog(getString(R.string.label_deleting_image));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", imgView.getTag().toString());

        VollyConnection.post(getApplicationContext(), "DEL_GOODS_IMG", params, new DeleteImageListener(imgView));
    }

    private class DeleteImageListener implements ConnectionListener.BaseMessageListener {

        /**
         * The view whose row is removed once the server confirms.
         */
        NetworkImageView imgView;

        public DeleteImageListener(NetworkImageView imgView) {
            this.imgView = imgView;
        }

        @Override
        public void compleateConnection(JSONObject msg) {
            dismissDialog();
            if (msg != null) {
                try {
                    // Only code "200" removes the row and shows the success toast.
                    if (msg.getString("code").equals("200")) {
                        for (int i = 0; i < imageLayer.getChildCount(); i++) {
                            if (imageLayer.getChildAt(i) == imgView.getParent()) {
                                // The row's header radio carries the same id; if it is the main
                                // image, selectedImg is reset so a deleted image is not sent as
                                // logo_id.
                                if (((LinearLayout) ((LinearLayout) imgView.getParent()).getChildAt(0)).getChildAt(0).getTag().equals(selectedImg))
                                    selectedImg = "";

                                imageLayer.removeViewAt(i);
                                break;
                            }
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.label_delete_image_complete), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.label_delete_image_fail), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the upload notice; its only button just closes it.
     */
    public void confirmDialog() {
        new AlertDialog.Builder(this).
                setTitle(getString(R.string.label_notice)).
                setMessage(getString(R.string.label_request_upload_image)).
                setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * 상점의 좌표를 얻어오기 위한 코드
     */
    @SuppressLint("NewApi")
    public void getCoordinate() {
        // Shown before the address is checked, so the empty-address branch must dismiss it again.
        progressDialog.show(); // 좌표 검색 완료 전까지

        String addressName = etAddress.getText().toString();


        if (TextUtils.isEmpty(addressName)) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            Toast.makeText(mCtx, getString(R.string.label_empty_addr), Toast.LENGTH_SHORT).show();
            return;
        }
        retrofitServiceKakao = defaultRestClientKakao.getClient(RetrofitServiceKakao.class);

        // The call runs asynchronously; both callbacks close the spinner before doing anything
        // else.
        retrofitServiceKakao.getInfoFromAddress(addressName, 1, 30).enqueue(new Callback<AddressToGEOVO>() {
            @Override
            public void onResponse(Call<AddressToGEOVO> call, Response<AddressToGEOVO> response) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    AddressToGEOVO addressResponse = response.body();

                    // No matching place means no coordinate; the text stays empty and saving
                    // remains blocked.
                    if (addressResponse.documents.isEmpty()) {
                        Toast.makeText(mCtx, R.string.label_fail_convert_coordinate, Toast.LENGTH_LONG).show();
                        tvCoordinate.setText("");
                        return;
                    }

                    // y comes first and then x, giving "lat,lon" in the order the save paths split
                    // it: y "1.5" and x "2.5" give "1.5,2.5".
                    tvCoordinate.setText(addressResponse.documents.get(0).y + "," + addressResponse.documents.get(0).x);


                } else {
                    Toast.makeText(mCtx, R.string.label_fail_convert_coordinate, Toast.LENGTH_LONG).show();
                    tvCoordinate.setText("");
                }

            }

            @Override
            public void onFailure(Call<AddressToGEOVO> call, Throwable t) {
                // On a network failure the coordinate stays as the click handler cleared it, so
                // saving is still blocked until a retry works.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(mCtx, getString(R.string.network_error_retry), Toast.LENGTH_SHORT).show();

                t.printStackTrace();
            }
        });
    }


    /**
     * Opens the camera right after permission is granted, so the user does not have to tap the
     * upload button again.
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                // An empty result array, which arrives when the request is interrupted, counts as
                // denied; otherwise every entry must be granted.
                boolean isGranted = ((grantResults.length < 1)) ? false : true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                        isGranted = false;
                    }
                }
                if (isGranted) {
                    doTakePhotoAction();
                } else {
                    Toast.makeText(mCtx, "카메라 권한 동의가 필요합니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
