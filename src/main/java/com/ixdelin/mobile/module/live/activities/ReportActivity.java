/*
 * Runs a screen for reporting a host: the user picks one of five reasons, where the fifth is free
 * text, can attach one screenshot, and submits. onCreate builds the views and a Report carrying
 * the host id from the launching intent. onCheckedChanged then fills the report's content as
 * options are chosen. On submit, onClick checks the input and shows the progress dialog. It then
 * either compresses the screenshot and sends it through uploadFile, which calls submitReport on
 * success, or calls submitReport directly. The upload and report callbacks dismiss the dialog and
 * show the outcome.
 */
package com.ixdelin.mobile.module.live.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.CommonApiClient;
import com.ixdelin.mobile.module.common.listener.TextWatcherAdapter;
import com.ixdelin.mobile.module.common.multi_image_selector.MultiImageSelector;
import com.ixdelin.mobile.module.common.util.DensityUtils;
import com.ixdelin.mobile.module.common.util.ImageUrlUtils;
import com.ixdelin.mobile.module.common.util.ImageUtils;
import com.ixdelin.mobile.module.common.util.ToastUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Report;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import io.reactivex.functions.Consumer;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ReportActivity extends BaseLiveActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup radioGroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    /**
     * Tinted icon for the checked option; normalDrawable is used for every unchecked one.
     */
    private Drawable selectedDrawable;
    private Drawable normalDrawable;
    private Context context;
    private EditText problemEdit;
    /**
     * Paths returned by the picker. Only the first entry is previewed and uploaded, and the list
     * is passed back to the picker as its preselection.
     */
    private ArrayList<String> screenshotPaths;
    private ImageView screenshotView;
    private ProgressDialog progressDialog;

    /**
     * Built in initViews, then filled by onCheckedChanged, uploadFile and submitReport before
     * being sent.
     */
    private Report report;

    /**
     * Sends the compressed screenshot. Null or empty bytes only dismiss the dialog and return, so
     * the report itself is not sent. On success the response body is parsed as JSON and its "url"
     * field is mapped through ImageUrlUtils. That value becomes the report's only screenshot URL.
     */
    private void uploadFile(final byte[] data) {
        if (data == null || data.length == 0) {
            progressDialog.dismiss();
            return;
        }
        ToastUtils.logDebug("start uploadFile");
        CommonApiClient.getInstance().uploadFile(data, new ApiCallbacks.ResultListener<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody result) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(result.bytes()));
                    ToastUtils.logDebug("uploadFile jsonObject : " + jsonObject);
                    String url = jsonObject.getString("url");
                    url = ImageUrlUtils.getImageUrl(url);
                    ArrayList<String> list = new ArrayList<>();
                    list.add(url);
                    report.setScreenshotUrl(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // submitReport dismisses the dialog in both of its callbacks, so this path does
                // not do it here.
                submitReport();
            }

            @Override
            public void onError(Throwable e) {
                // A failed upload does not send the report; the user stays on the screen and can
                // submit again.
                ToastUtils.showToast(context, R.string.mlive_report_submit_fail);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * extractThumbnail scales and center-crops to exactly the screen size. PNG is lossless, so the
     * quality value of 100 has no effect on the output.
     */
    private byte[] compressBitmap(Bitmap bitmap) {
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, DensityUtils.getScreenWidth(this), DensityUtils.getScreenHeight(this));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The report is created before the radio listener is attached, because onCheckedChanged writes
     * into it. A missing "host_id" extra becomes 0.
     */
    private void initViews() {
        context = ReportActivity.this;
        report = new Report();
        report.setSysUserId(getIntent().getIntExtra("host_id", 0));
        // Starts with an empty list, so a report sent without a screenshot carries no URLs.
        report.setScreenshotUrl(new ArrayList<String>());
        initToolbar();

        radioButton1 = findViewById(R.id.radio_1);
        radioButton2 = findViewById(R.id.radio_2);
        radioButton3 = findViewById(R.id.radio_3);
        radioButton4 = findViewById(R.id.radio_4);
        radioButton5 = findViewById(R.id.radio_5);
        radioGroup = findViewById(R.id.radio_group);

        radioGroup.setOnCheckedChangeListener(this);

        normalDrawable = context.getResources().getDrawable(R.mipmap.ic_pay_normal);
        selectedDrawable = context.getResources().getDrawable(R.mipmap.ic_pay_selected);

        // SRC_ATOP tints only the icon's drawn pixels with the highlight color.
        selectedDrawable.setColorFilter(context.getResources().getColor(R.color.text_color_high_light),
                PorterDuff.Mode.SRC_ATOP);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.mlive_report_uploading));
        progressDialog.setCanceledOnTouchOutside(false);

        problemEdit = findViewById(R.id.edit_problem);
        // The cursor stays hidden until option five is chosen; showKeyboard and hideKeyboard
        // switch it on and off.
        problemEdit.setCursorVisible(false);
        final TextView countView = findViewById(R.id.edit_count);
        problemEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Shows the typed length against 140, for example "12/140" after twelve
                // characters.
                countView.setText(charSequence.length() + "/140");
            }
        });
        problemEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text box checks option five. onCheckedChanged then focuses the box
                // and brings up the keyboard.
                radioButton5.setChecked(true);
            }
        });

        screenshotPaths = new ArrayList<>();
        screenshotView = findViewById(R.id.image);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        screenshotView.setOnClickListener(this);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.mlive_report_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Option five's text is read only here, because onCheckedChanged does not set the content for
     * that option. Options one to four have already copied their labels into the report. On
     * success the screen closes. On error it stays open with the input kept, so the user can
     * retry.
     */
    private void submitReport() {
        if (radioButton5.isChecked()) {
            report.setContent(problemEdit.getText().toString());
        }
        LiveApiClient.getInstance().reportHost(report, new ApiCallbacks.ResultListener<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody result) {
                ToastUtils.showToast(context, R.string.mlive_report_submit_success);
                progressDialog.dismiss();
                finish();
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(context, R.string.mlive_report_submit_fail);
                progressDialog.dismiss();
            }
        });
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses a forced toggle of the soft input rather than a request tied to problemEdit's
        // window.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        problemEdit.setCursorVisible(true);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(problemEdit.getWindowToken(), 0);
        problemEdit.setCursorVisible(false);
    }

    /**
     * Asks for storage and camera access together; RxPermissions emits a single true only when all
     * of them are granted. It then opens the single-image picker with a camera option under
     * request code 2, which onActivityResult handles.
     */
    @SuppressLint("CheckResult")
    public void pickScreenshots() {
        final RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.request(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            MultiImageSelector.create(ReportActivity.this).showCamera(true).single()
                                    .origin(screenshotPaths).start(ReportActivity.this, 2);
                        } else {
                            // Permissions denied: open the app's system settings page
                            Uri packageURI = Uri.fromParts("package", ReportActivity.this.getPackageName(), null);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            ReportActivity.this.startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Handles only the picker's request code 2. The first path is decoded at about 60dp for the
     * preview, and the full-size decode happens again at submit. A missing or empty list keeps the
     * previous selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && !paths.isEmpty()) {
                screenshotPaths.clear();
                screenshotPaths.addAll(paths);
                Bitmap bitmap = ImageUtils.decodeSampledBitmap(
                        screenshotPaths.get(0),
                        DensityUtils.dpToPx(context, 60),
                        DensityUtils.dpToPx(context, 60));
                screenshotView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Every button is reset to the normal icon first, so only the newly checked one ends up
     * tinted. Options one to four copy their own label into the report's content.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        radioButton1.setButtonDrawable(normalDrawable);
        radioButton2.setButtonDrawable(normalDrawable);
        radioButton3.setButtonDrawable(normalDrawable);
        radioButton4.setButtonDrawable(normalDrawable);
        radioButton5.setButtonDrawable(normalDrawable);

        if (checkId == R.id.radio_1) {
            radioButton1.setButtonDrawable(selectedDrawable);
            report.setContent(radioButton1.getText().toString());
        } else if (checkId == R.id.radio_2) {
            radioButton2.setButtonDrawable(selectedDrawable);
            report.setContent(radioButton2.getText().toString());
        } else if (checkId == R.id.radio_3) {
            radioButton3.setButtonDrawable(selectedDrawable);
            report.setContent(radioButton3.getText().toString());
        } else if (checkId == R.id.radio_4) {
            radioButton4.setButtonDrawable(selectedDrawable);
            report.setContent(radioButton4.getText().toString());
        } else if (checkId == R.id.radio_5) {
            radioButton5.setButtonDrawable(selectedDrawable);
            // Content for option five is not set here; submitReport reads the text box when the
            // report is sent.
            problemEdit.requestFocus();
        }

        // The keyboard appears only for the free-text option and is hidden for any other choice.
        if (checkId == R.id.radio_5) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image) {
            pickScreenshots();
        } else if (view.getId() == R.id.btn_submit) {
            // View.NO_ID means no option is chosen. Option 5 needs some text, but isEmpty checks
            // only length, so whitespace-only text passes.
            if (radioGroup.getCheckedRadioButtonId() == View.NO_ID ||
                    (radioButton5.isChecked() && TextUtils.isEmpty(problemEdit.getText().toString()))) {
                ToastUtils.showToast(context, R.string.mlive_report_submit_empty_content);
            } else {
                // Shown before any upload or request starts; each network callback later dismisses
                // it.
                progressDialog.show();
                if (!screenshotPaths.isEmpty()) {
                    // The screenshot is decoded at up to screen size here, and compressBitmap then
                    // crops it to the exact screen size.
                    Bitmap bitmap = ImageUtils.decodeSampledBitmap(
                            screenshotPaths.get(0),
                            DensityUtils.getScreenWidth(this),
                            DensityUtils.getScreenHeight(this));
                    uploadFile(compressBitmap(bitmap));
                } else {
                    submitReport();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        initViews();
    }
}
