/*
 * Drives the page's file chooser end to end: chooseFile calls the web view's chrome client as the
 * page would, with a callback that appends to mAnswers, and the tests then find the screen or
 * picker the web view activity started, feed it a result and check what the callback got. A
 * permission screen is built as its own activity from the intent the web view activity launched.
 * Its finishing result is passed back to the web view activity by hand with receiveResult. The
 * started helpers consume the activity's queue of launched intents, so each lookup sees only
 * intents newer than the last one it took.
 */
package com.galbeto.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.galbeto.core.ui.permissions.PermissionCameraActivity;
import com.galbeto.core.ui.permissions.PermissionGalleryActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.webapp.pickerphoto.PickPhotoMethod;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 11: the page's file chooser through the permission screens and the picker back to the page. */
public class PhotoUploadTest extends AppTestCase {
    /**
     * The gallery path needs only this permission; the camera path needs it together with CAMERA.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Fixed content URIs that are only compared by equality against what the chooser callback
     * receives.
     */
    private static final Uri PHOTO_1 = Uri.parse("content://media/external/images/1");
    private static final Uri PHOTO_2 = Uri.parse("content://media/external/images/2");

    /** What the page's file chooser callback got, in order (null: nothing picked). */
    private final List<Uri[]> mAnswers = new ArrayList<>();

    @Test
    public void pickerFollowsPagePickerSettingsAndAnswersThePage() {
        WebViewActivity activity = startApp();
        // Storage is granted before the chooser opens, so the chooser is expected to open a picker
        // rather than the gallery permission screen.
        grant(STORAGE);
        // The picker_photo call stores its settings in SharedPrefs, and the next chooser reads
        // them: new_picker true selects the system photo picker, and max_count 3 becomes its
        // limit.
        page(activity, "picker_photo", "{\"new_picker\":true,\"max_count\":3}", 1);
        assertTrue(SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_PHOTO_PICKER));
        assertEquals(3, SharedPrefs.getInstance().getInt(SharedPrefs.KEY_MAX_PHOTO_COUNT));
        chooseFile(activity, false);
        // The picker is looked up by action, skipping any other intent started before it.
        Intent picker = started(activity, MediaStore.ACTION_PICK_IMAGES);
        assertEquals(3, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        // A multi-pick comes back as ClipData, and both items reach the callback as one array in
        // order.
        ClipData photos = ClipData.newRawUri("", PHOTO_1);
        photos.addItem(new ClipData.Item(PHOTO_2));
        Intent result = new Intent();
        result.setClipData(photos);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{PHOTO_1, PHOTO_2}, mAnswers.get(0));

        page(activity, "picker_photo", "{\"new_picker\":false,\"max_count\":1}", 2);
        chooseFile(activity, false);
        picker = started(activity, Intent.ACTION_GET_CONTENT);
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A cancelled picker still answers the page, with null, so each chooser gets its one
        // answer.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, mAnswers.size());
        assertNull(mAnswers.get(1));
    }

    @Test
    public void galleryScreenRefusedByRequestOrCancelAndGranted() throws Exception {
        WebViewActivity activity = startApp();
        // With a rationale to show, the gallery screen uses its first title, shows the request
        // button and hides the settings button.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        chooseFile(activity, false);
        Intent screen = started(activity, PermissionGalleryActivity.class.getName());
        PermissionGalleryActivity gallery = Robolectric.buildActivity(PermissionGalleryActivity.class, screen).setup().get();
        assertScreen(gallery, R.id.permission_gallery_title, R.string.permission_gallery_title_1, R.id.btn_request, R.id.btn_settings);
        // The request button opens the system dialog; answering it with nothing granted finishes
        // the screen as cancelled.
        tap(gallery, R.id.btn_request);
        answerPermissions(gallery);
        assertResult(gallery, Activity.RESULT_CANCELED);
        // The host answers the web view screen; the page gets null and no picker opens.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals(1, mAnswers.size());
        assertNull(mAnswers.get(0));

        // The cancel button finishes the screen as cancelled without opening any dialog.
        chooseFile(activity, false);
        screen = started(activity, PermissionGalleryActivity.class.getName());
        gallery = Robolectric.buildActivity(PermissionGalleryActivity.class, screen).setup().get();
        tap(gallery, R.id.btn_cancel);
        assertResult(gallery, Activity.RESULT_CANCELED);

        chooseFile(activity, false);
        screen = started(activity, PermissionGalleryActivity.class.getName());
        gallery = Robolectric.buildActivity(PermissionGalleryActivity.class, screen).setup().get();
        tap(gallery, R.id.btn_request);
        // Granting storage in the dialog finishes the screen with OK; once OK reaches the web view
        // activity, it opens ACTION_GET_CONTENT.
        answerPermissions(gallery, STORAGE);
        assertResult(gallery, Activity.RESULT_OK);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        Intent picker = started(activity, Intent.ACTION_GET_CONTENT);
        // A single pick returned as the intent's data reaches the page as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PHOTO_1));
        // The newest answer is checked rather than a fixed index, because the cancelled second
        // screen was never answered back to the web view activity.
        assertArrayEquals(new Uri[]{PHOTO_1}, mAnswers.get(mAnswers.size() - 1));
    }

    /**
     * The capture flag sends the chooser to the camera screen. That screen finishes with OK only
     * when both CAMERA and storage are held.
     */
    @Test
    public void cameraScreenWantsCameraAndStorageByRequestOrSettings() throws Exception {
        WebViewActivity activity = startApp();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        chooseFile(activity, true);
        Intent screen = started(activity, PermissionCameraActivity.class.getName());
        PermissionCameraActivity camera = Robolectric.buildActivity(PermissionCameraActivity.class, screen).setup().get();
        // A camera rationale gives the first title and the request button.
        assertScreen(camera, R.id.permission_camera_title, R.string.permission_camera_title_1, R.id.btn_request, R.id.btn_settings);
        tap(camera, R.id.btn_request);
        // Storage granted, camera refused: not every permission, so refused.
        answerPermissions(camera, STORAGE);
        assertResult(camera, Activity.RESULT_CANCELED);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        // Storage stays granted after this round, because answerPermissions also grants app-wide
        // what the dialog granted.
        assertNull(mAnswers.get(0));

        // Storage alone is not enough for a capture. No rationale any more: the screen offers the
        // app's settings and checks both on return.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        chooseFile(activity, true);
        screen = started(activity, PermissionCameraActivity.class.getName());
        camera = Robolectric.buildActivity(PermissionCameraActivity.class, screen).setup().get();
        // Without a rationale, the second title and the settings button show, and the screen text
        // names the app.
        assertScreen(camera, R.id.permission_camera_title, R.string.permission_camera_title_2, R.id.btn_settings, R.id.btn_request);
        assertTrue(((TextView) camera.findViewById(R.id.permission_camera_text)).getText().toString()
                .contains(camera.getString(R.string.app_name)));
        tap(camera, R.id.btn_settings);
        ShadowActivity.IntentForResult settings = shadowOf(camera).getNextStartedActivityForResult();
        // The settings button opens this app's details page, addressed by a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + camera.getPackageName(), settings.intent.getDataString());
        grant(CAMERA);
        // The settings screen returns cancelled, yet the camera screen finishes with OK. It checks
        // the permissions it holds on return: CAMERA was just granted and storage was granted in
        // the first round.
        shadowOf(camera).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertResult(camera, Activity.RESULT_OK);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        // An OK from the capture screen still opens ACTION_GET_CONTENT with the picker's code, and
        // the page has had no second answer yet.
        assertEquals(PickPhotoMethod.RequestCodePicker, startedForResult(activity, Intent.ACTION_GET_CONTENT).requestCode);
        assertEquals(1, mAnswers.size());
    }

    /**
     * Takes the chrome client the activity installed and calls onShowFileChooser directly;
     * mAnswers::add stands as the ValueCallback that the app answers.
     */
    private void chooseFile(WebViewActivity activity, boolean capture) {
        WebView webView = activity.findViewById(R.id.webView_login);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, mAnswers::add,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN_MULTIPLE; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return capture; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
    }

    /** The next screen the activity started for result with the picker's code, by action or class. */
    private static Intent started(Activity from, String actionOrClass) {
        ShadowActivity.IntentForResult started = startedForResult(from, actionOrClass);
        // The permission screens and the pickers are all started with
        // PickPhotoMethod.RequestCodePicker, and this asserts it.
        assertEquals(PickPhotoMethod.RequestCodePicker, started.requestCode);
        return started.intent;
    }

    /**
     * Pulls started-for-result intents off the activity's queue and discards each one that matches
     * neither by action nor by component class name. For example, with a permission screen queued
     * before a picker, a lookup for ACTION_GET_CONTENT discards the screen. Fails if the queue
     * runs out first.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity from, String actionOrClass) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (started != null && !actionOrClass.equals(started.intent.getAction()) && (started.intent.getComponent() == null
                || !actionOrClass.equals(started.intent.getComponent().getClassName())));
        assertTrue("nothing started: " + actionOrClass, started != null);
        return started;
    }

    /** The user answers the system's permission dialog the screen opened, granting only those given. */
    private static void answerPermissions(Activity screen, String... granted) {
        // The screen's permission request shows up as a started-for-result intent with this
        // action, carrying the requested names.
        Intent dialog = startedForResult(screen, "android.content.pm.action.REQUEST_PERMISSIONS").intent;
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each requested name is marked granted only if it was passed in; for example, names
            // {CAMERA, STORAGE} with only STORAGE given yield {DENIED, GRANTED}.
            results[i] = Arrays.asList(granted).contains(names[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting app-wide as well lets later permission checks, such as the camera screen's
        // check on return from settings, see the grant.
        grant(granted);
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Settles before the caller checks whether the screen finished.
        settle(100);
    }

    /**
     * Checks the title text and that one button is VISIBLE while the other is GONE, which is how
     * the two screen variants differ.
     */
    private static void assertScreen(Activity screen, int titleId, int title, int shown, int hidden) {
        assertEquals(screen.getString(title), ((TextView) screen.findViewById(titleId)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
    }

    /**
     * A screen counts as answered once it is finishing with the given result code.
     */
    private static void assertResult(Activity screen, int result) {
        assertTrue(screen.isFinishing());
        assertEquals(result, shadowOf(screen).getResultCode());
    }

    /** A tap. ButterKnife's buttons take one tap a frame; the frame a past test left open never ends. */
    private static void tap(Activity screen, int id) throws Exception {
        // Resets ButterKnife's static debounce flag so this click is not swallowed.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        screen.findViewById(id).performClick();
        settle(100);
    }

    /**
     * Grants on the application shadow, so permission checks from any activity see the result.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
