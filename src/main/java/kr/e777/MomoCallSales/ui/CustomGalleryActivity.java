/*
 * Lists every image in the external media store, newest first, in a grid where a tap toggles
 * selection. galleryList is the one model shared by the click handlers and the inner adapter,
 * which redraws from it on every change. OK returns the selected paths in grid order. Cancel and
 * back both end with RESULT_CANCELED and no data.
 */
package kr.e777.MomoCallSales.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import kr.e777.MomoCallSales.R;
import kr.e777.MomoCallSales.obj.CustomGallery;
import kr.e777.MomoCallSales.util.Utils;

/**
 * 여러 장 선택 갤러리: answers "MomoCallSales.ACTION_MULTIPLE_PICK" with the chosen images' paths
 * as "all_path".
 */
public class CustomGalleryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Filled once in onCreate, in cursor order, so list positions match grid positions.
     */
    private List<CustomGallery> galleryList = new ArrayList<CustomGallery>();
    private GalleryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_gallery);

        findViewById(R.id.btn_gallery_ok).setOnClickListener(this);
        findViewById(R.id.btn_gallery_cancel).setOnClickListener(this);

        // 기기의 이미지, 최신순
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor just leaves the grid empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomGallery item = new CustomGallery();
                // Column 0 is DATA, the only column requested: the image's file path.
                item.sdcardPath = cursor.getString(0);
                // Records the item's index at the moment it is added.
                item.nPosition = galleryList.size();
                galleryList.add(item);
            }
            cursor.close();
        }

        GridView gridView = findViewById(R.id.gv_gallery);
        adapter = new GalleryAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomGallery item = galleryList.get(position);
        // A second tap deselects; notifyDataSetChanged redraws every cell so the frame follows the
        // new state.
        item.isSeleted = !item.isSeleted;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gallery_ok:
                List<String> paths = new ArrayList<String>();
                // Walking galleryList rather than tap order yields grid order; taps on 3 then 1
                // still return item 1 first.
                for (CustomGallery item : galleryList) {
                    if (item.isSeleted) {
                        paths.add(item.sdcardPath);
                    }
                }
                // The array is sized to the count, so with no selection it has length zero and is
                // never null.
                setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[paths.size()])));
                finish();
                break;
            case R.id.btn_gallery_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity, so the caller receives the cancel code.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return galleryList.size();
        }

        @Override
        public Object getItem(int position) {
            return galleryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomGallery item = galleryList.get(position);
            ImageView imageView = new ImageView(CustomGalleryActivity.this);
            // A fixed 300-pixel height keeps every cell the same size whatever the image's shape.
            imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(8, 8, 8, 8);
            // Asks Utils.getScaledBitmap for a 200 by 200 version of the file, on the main thread,
            // each time getView runs.
            imageView.setImageBitmap(Utils.getScaledBitmap(item.sdcardPath, 200, 200));
            // A chosen image is framed in the app's blue.
            imageView.setBackgroundColor(item.isSeleted ? Color.rgb(0x1e, 0x88, 0xe5) : Color.TRANSPARENT);
            return imageView;
        }
    }
}
