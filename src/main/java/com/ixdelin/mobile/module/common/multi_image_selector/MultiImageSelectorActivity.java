/*
 * Lists the device's images from MediaStore in a grid whose cells are a third of the screen width
 * tall, with an optional camera cell first. Tapping an image, or taking a photo from the camera
 * cell, ends the activity with a one-path list under EXTRA_RESULT. The paths passed in only drive
 * the check marks. Cancelling the camera leaves the grid open.
 */
package com.ixdelin.mobile.module.common.multi_image_selector;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.util.DensityUtils;
import com.ixdelin.mobile.module.common.util.ImageLoader;
import com.ixdelin.mobile.module.common.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A grid of the device's images, newest first, after a camera cell when asked for. Paths in
 * "default_list" are marked as chosen. The first pick returns, as the list extra "select_result".
 */
public class MultiImageSelectorActivity extends AppCompatActivity {

    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_DEFAULT_LIST = "default_list";
    public static final String EXTRA_RESULT = "select_result";
    /**
     * onActivityResult ignores every other request code.
     */
    private static final int REQUEST_CAMERA = 100;

    private final ArrayList<String> images = new ArrayList<>();
    /**
     * Read only in getView, to decide which cells show a check mark.
     */
    private ArrayList<String> selected;
    private boolean showCamera;
    /**
     * The photo's target file while a capture is pending, and null otherwise.
     */
    private File cameraFile;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_activity_selector);
        Intent intent = getIntent();
        // Defaults to showing the camera cell when the extra is missing.
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        ArrayList<String> origin = intent.getStringArrayListExtra(EXTRA_DEFAULT_LIST);
        // A fresh list, empty when the extra is absent, so getView can call contains without a
        // null check.
        selected = origin != null ? new ArrayList<>(origin) : new ArrayList<String>();

        // Runs before the adapter exists, so the first layout already has the full list.
        loadImages();
        // Cell height: a 1080 px wide screen gives 360 px tall cells.
        adapter = new ImageAdapter(DensityUtils.getScreenWidth(this) / 3);
        GridView grid = findViewById(R.id.mis_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isCamera(position)) {
                    openCamera();
                    return;
                }
                ArrayList<String> result = new ArrayList<>();
                // The adapter shifts positions past the camera cell: with the camera shown,
                // position 3 returns images.get(2).
                result.add(adapter.getItem(position));
                finishWith(result);
            }
        });
    }

    /** The DATA paths of MediaStore's images, newest first; none when the query gives no cursor. */
    private void loadImages() {
        // The projection holds only DATA, so column 0 is the path; DATE_ADDED DESC puts the newest
        // first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Null paths are skipped, so each list entry is a usable path.
                if (path != null) {
                    images.add(path);
                }
            }
        } finally {
            // Closed even if reading throws.
            cursor.close();
        }
    }

    private void openCamera() {
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache is used instead.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        // Named by the current time, so each capture gets its own file.
        cameraFile = new File(dir, "mis_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this file; the result intent's data is not read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            // With no camera app, clearing the file makes any later camera result be ignored.
            cameraFile = null;
            ToastUtils.showToast(this, R.string.mis_no_camera);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || cameraFile == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            ArrayList<String> result = new ArrayList<>();
            // On success the file is kept and its path returned.
            result.add(cameraFile.getAbsolutePath());
            finishWith(result);
        } else {
            // Cancelled or failed: the file is deleted and the grid stays open.
            cameraFile.delete();
            cameraFile = null;
        }
    }

    private void finishWith(ArrayList<String> paths) {
        // Both ways out end here: RESULT_OK with a one-element list.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, paths));
        finish();
    }

    private class ImageAdapter extends BaseAdapter {

        private final int itemSize;

        ImageAdapter(int itemSize) {
            this.itemSize = itemSize;
        }

        boolean isCamera(int position) {
            // The camera cell is only ever position 0, and only when the camera is shown.
            return showCamera && position == 0;
        }

        @Override
        public int getCount() {
            // Counts the camera cell as an extra item.
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public String getItem(int position) {
            return isCamera(position) ? null : images.get(showCamera ? position - 1 : position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Separate view types keep camera and image cells in separate recycle pools, so the
            // camera cell's CENTER scale type and background never carry over into an image cell.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isCamera(position) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.mis_item_image, parent, false);
                // Fixed height, while the width fills the column.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
            }
            ImageView image = convertView.findViewById(R.id.mis_image);
            View check = convertView.findViewById(R.id.mis_check);
            if (isCamera(position)) {
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setBackgroundResource(R.color.mis_camera_bg);
                image.setImageResource(android.R.drawable.ic_menu_camera);
                image.setContentDescription(getString(R.string.mis_camera));
                check.setVisibility(View.GONE);
            } else {
                String path = getItem(position);
                image.setContentDescription(path);
                // ImageLoader does nothing once this activity is destroyed.
                ImageLoader.with(MultiImageSelectorActivity.this).load(path).centerCrop().into(image);
                check.setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }
    }
}
