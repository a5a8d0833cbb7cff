package com.ixdelin.mobile.module.common.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Builder that opens MultiImageSelectorActivity. The picked paths come back in onActivityResult
 * as the string list extra "select_result".
 */
public class MultiImageSelector {

    private boolean showCamera = true;
    private ArrayList<String> origin;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    /** Whether the grid starts with a cell that takes a photo. */
    public MultiImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    /** Returns at the first pick, the selector's only mode. */
    public MultiImageSelector single() {
        return this;
    }

    /** The paths chosen before, marked in the grid. */
    public MultiImageSelector origin(ArrayList<String> images) {
        origin = images;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
        if (origin != null) {
            intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_LIST, origin);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
