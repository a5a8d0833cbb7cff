/*
 * Robolectric tests for the report screen. They cover choosing a reason or typing free text,
 * refusing an empty report, submitting to the stub server, the failure toast while the server is
 * down, and attaching a screenshot through the image selector after a permission request. Each
 * test opens the screen with a host_id extra. Results are checked through the toasts, the
 * finishing state and the single report the stub server recorded.
 */
package com.ixdelin.mobile.module.live.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import com.google.gson.*;
import com.ixdelin.mobile.module.common.multi_image_selector.MultiImageSelectorActivity;
import com.ixdelin.mobile.module.live.*;

import java.io.*;
import java.util.Arrays;

import okhttp3.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class ReportActivityTest extends LiveTestBase {

    @Test
    public void sendsReasonOrFreeTextAndRefusesAnEmptyReport() throws Exception {
        ReportActivity a = open(101);
        // Submitting with no reason and no text is refused with a toast.
        submit(a);
        assertEquals(text(R.string.mlive_report_submit_empty_content), toast());
        RadioButton r1 = a.findViewById(R.id.radio_1), r5 = a.findViewById(R.id.radio_5);
        // The chosen radio button shows the shared selected drawable, which carries a colour
        // filter.
        r1.performClick();
        Drawable selected = field(a, "selectedDrawable");
        assertSame(selected, r1.getButtonDrawable());
        assertNotNull(selected.getColorFilter());
        EditText edit = a.findViewById(R.id.edit_problem);
        // Tapping the text box moves the selected drawable to radio 5, resets radio 1 to the
        // normal drawable and opens the keyboard.
        edit.performClick();
        assertSame(selected, r5.getButtonDrawable());
        assertSame(field(a, "normalDrawable"), r1.getButtonDrawable());
        assertTrue(shadowOf(a.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        // The toast is cleared so the next check sees only the new one. With the text box chosen
        // but empty, the report is still refused and no dialog appears.
        ShadowToast.reset();
        submit(a);
        assertEquals(text(R.string.mlive_report_submit_empty_content), toast());
        assertNull(ShadowDialog.getLatestDialog());
        edit.setText("He swore");
        // The counter shows the text length over the 140 limit: He swore is 8 characters.
        assertEquals("8/140", ((TextView) a.findViewById(R.id.edit_count)).getText().toString());
        submit(a);
        assertTrue(await(a::isFinishing));
        assertEquals(text(R.string.mlive_report_submit_success), toast());
        // The server received exactly one report, carrying the typed text and the host_id as
        // sysUserId.
        JsonObject report = report();
        assertEquals("He swore", report.get("content").getAsString());
        assertEquals(101, report.get("sysUserId").getAsInt());
    }

    @Test
    public void unreachableServerToastsAndKeepsTheScreen() throws Exception {
        ReportActivity a = open(101);
        a.findViewById(R.id.radio_2).performClick();
        submitWhileServerIsDown(a);
    }

    /** Submits with the stub server's HTTP side stopped: a toast, and the screen stays. */
    private void submitWhileServerIsDown(ReportActivity a) throws Exception {
        whileServerIsDown(() -> {
            submit(a);
            assertTrue(await(() -> text(R.string.mlive_report_submit_fail).equals(toast())));
            return null;
        });
        assertFalse(a.isFinishing());
        // A dialog was shown for the request, and it must be closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void screenshotNeedsPermissionIsPickedPreviewedAndUploaded() throws Exception {
        // Two PNGs, 40 and 90 pixels wide, so the preview can be identified by its width.
        String[] paths = {png(40), png(90)};
        // The device's images as MediaStore lists them (only query counts).
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SearchRecentSuggestionsProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                for (String path : paths) {
                    c.addRow(new Object[]{path});
                }
                return c;
            }
        });
        // Refusing the permissions sends the user to this app's details page in the system
        // settings.
        Intent settings = pick(open(102), false);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());

        ReportActivity a = open(102);
        a.findViewById(R.id.radio_3).performClick();
        Intent pick = pick(a, true);
        MultiImageSelectorActivity s = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
        GridView grid = s.findViewById(R.id.mis_grid);
        // The grid has one extra cell before the two images, with no item behind it, so position 2
        // is the 90-pixel file.
        assertEquals(3, grid.getCount());
        assertNull(grid.getItemAtPosition(0));
        grid.performItemClick(null, 2, 2);
        Intent result = shadowOf(s).getResultIntent();
        assertEquals(Arrays.asList(paths[1]), result.getStringArrayListExtra("select_result"));
        // The selector's result is delivered as the answer to the intent that started it, which
        // puts the chosen image into the preview.
        shadowOf(a).receiveResult(pick, shadowOf(s).getResultCode(), result);
        assertEquals(90, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

        // The upload first fails while the server is down, then succeeds. The report's content is
        // reason 3's text, and the screenshot URL lies under the API's files/ path and downloads
        // as a non-empty body.
        submitWhileServerIsDown(a);
        submit(a);
        assertTrue(await(a::isFinishing));
        JsonObject report = report();
        assertEquals(text(R.string.mlive_report_reason_3), report.get("content").getAsString());
        String url = report.getAsJsonArray("screenshotUrl").get(0).getAsString();
        assertTrue(url, url.startsWith(text(R.string.api_base_url) + "files/"));
        Response got = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        assertTrue(got.isSuccessful() && got.body().bytes().length > 0);
    }

    /** Taps the screenshot, answers the permission request, returns the screen opened. */
    private static Intent pick(ReportActivity a, boolean grant) {
        a.findViewById(R.id.image).performClick();
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        assertTrue(Arrays.asList(p.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
        // Every requested permission gets the same answer: 0 is PackageManager's granted value and
        // -1 its denied value.
        int[] results = new int[p.requestedPermissions.length];
        Arrays.fill(results, grant ? 0 : -1);
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, results);
        // Runs the main looper so that whatever the permission result posts has started its
        // activity before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private ReportActivity open(int hostId) {
        return Robolectric.buildActivity(ReportActivity.class,
                new Intent(context, ReportActivity.class).putExtra("host_id", hostId)).setup().get();
    }

    private static void submit(ReportActivity a) {
        a.findViewById(R.id.btn_submit).performClick();
    }

    private String text(int id) {
        return context.getString(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fails unless exactly one report reached the server during the test.
     */
    private static JsonObject report() {
        assertEquals(1, server.getReports().size());
        return new Gson().fromJson(server.getReports().get(0), JsonObject.class);
    }

    /**
     * Writes a transparent PNG, 60 pixels high and of the given width, to a temp file and returns
     * its path.
     */
    private static String png(int width) throws IOException {
        File f = File.createTempFile("shot", ".png");
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(width, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }
}
