/*
 * Checks the parts of MainActivity and its VmsJavascriptInterface that reach outside the page:
 * choosing and reading a file, launching other packages, app info, storage-permission prompts and
 * the device-admin request. Each test starts from an activated device with MainActivity launched
 * in setUp. It then calls a bridge method on mJs and runs the main looper with idle() so the
 * posted work happens. Next it plays Android's or the user's side (picker answer, permission
 * result, dialog button) through Robolectric shadows. Last it checks what the page or the system
 * would see.
 */
package com.garrera.vmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BridgeAdminPermissionTest extends AppTestBase {
    MainActivity mActivity;
    /**
     * The bridge object the page calls, taken from the launched activity so that every call acts
     * on that activity.
     */
    VmsJavascriptInterface mJs;

    @Before
    public void setUp() throws Exception {
        // activate() has to come before launch(), because launch() runs the service's create
        // through idle() and reads vms.conf there; without the file the app reports itself invalid
        // and MainActivity finishes, as StartGateTest shows.
        activate();
        mActivity = launch();
        mJs = mActivity.mJsInterface;
    }

    @Test
    public void chosenFilePathReachesPage() throws Exception {
        // The permission is granted first so openFileChooser opens the chooser at once; without it
        // the bridge asks for READ_EXTERNAL_STORAGE instead, as
        // pickerAsksForPermissionOrOpensSettings shows.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = file(mApp.getFilesDir(), "notes.txt", "first line");

        mJs.openFileChooser();
        // idle() runs what openFileChooser posted, so the chooser intent has been started before
        // pickerAnswers looks for it.
        idle();
        // the chooser covers MainActivity until it answers
        mController.pause();
        pickerAnswers(mActivity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        mController.resume();
        assertEquals(file.getAbsolutePath(), mJs.getFilename());
        // After the pause, answer and resume, laWebview must still hold exactly one child, the
        // activity's own mWebView; an added or replaced view fails these checks.
        LinearLayout laWebview = mActivity.findViewById(R.id.laWebview);
        assertEquals(1, laWebview.getChildCount());
        assertSame(mActivity.mWebView, laWebview.getChildAt(0));
    }

    @Test
    public void chosenFileIsReadForPage() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        mJs.openFileChooserAndReadFile();
        idle();
        pickerAnswers(mActivity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(mApp.getFilesDir(), "notes.txt", "first\nsecond"))));
        // Each line read gets a trailing newline, so the two-line file "first\nsecond" comes back
        // as "first\nsecond\n".
        assertEquals("first\nsecond\n", mJs.getFileContent());
    }

    @Test
    public void noFileChosenOrUnreadableFileGivesNothing() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mJs.openFileChooser();
        idle();
        // A cancelled picker with no data intent leaves the filename as an empty string, not null.
        pickerAnswers(mActivity, Activity.RESULT_CANCELED, null);
        assertEquals("", mJs.getFilename());

        mJs.openFileChooserAndReadFile();
        idle();
        File missing = new File(mApp.getFilesDir(), "missing.txt");
        // The file is never written, so the filename still comes from the Uri's path while reading
        // fails and the content is empty rather than an error.
        pickerAnswers(mActivity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        assertEquals(missing.getAbsolutePath(), mJs.getFilename());
        assertEquals("", mJs.getFileContent());
    }

    @Test
    public void launchAppStartsInstalledPackageOrSaysWhy() {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity and its MAIN/LAUNCHER filter together let the package manager produce a
        // launch intent for the package; the started intent must name exactly this component.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(notes, launcher);

        mJs.launchApp("com.example.notes");
        idle();
        Intent launched = started(mActivity, Intent.ACTION_MAIN);
        assertNotNull(launched);
        assertEquals(notes, launched.getComponent());

        mJs.launchApp("com.example.missing");
        idle();
        // For "com.example.missing" the toast reads "missing not exist", naming the package's last
        // part.
        assertEquals("missing not exist", ShadowToast.getTextOfLatestToast());

        // An empty package name gets its own message instead of the not-found one.
        mJs.launchApp("");
        idle();
        assertEquals("The app for launch is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appInfoGivesNameVersionAndScreenTimeout() {
        // SCREEN_OFF_TIMEOUT is in milliseconds, so 30000 has to show as "30seconds" in the app
        // info.
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);

        // Every line ends in \r\n: the first holds the name and version, the second the timeout.
        assertEquals("VMS App 1.0\r\nScreen timeout: 30seconds\r\n", mJs.getAppInfo());
        assertEquals(Build.VERSION.SDK_INT, mJs.androidVersion());
    }

    @Test
    public void startAsksForStoragePermissionWhenOldApkIsLeft() throws Exception {
        // The APK is written while the activity is paused, so it is onResume, not onCreate, that
        // finds it under Global.mOriginalVmsPath.
        mController.pause();
        File apk = new File(Global.mOriginalVmsPath, "VmsApp1.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1});
        mController.resume();

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(0xC8, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The leftover APK is gone right after resume, before any answer to the permission request
        // arrives.
        assertFalse(apk.exists());
    }

    @Test
    public void pickerAsksForPermissionOrOpensSettings() {
        mJs.openFileChooser();
        idle();
        // Without the permission, openFileChooser asks for READ_EXTERNAL_STORAGE instead of
        // opening the chooser; calling onRequestPermissionsResult with the same request code and a
        // grant must then open it.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(started(mActivity, Intent.ACTION_CHOOSER));

        shadowOf(mApp).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Denied, with a rationale due, the bridge shows the "Enable storage permission" dialog
        // instead of asking again; its positive button opens this app's details page in Settings,
        // addressed by a package: Uri.
        shadowOf(mApp.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        mJs.openFileChooser();
        idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable storage permission", shadowOf(rationale).getTitle().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = started(mActivity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertNotNull(settings);
        assertEquals(Uri.parse("package:com.garrera.vmsapp"), settings.getData());
    }

    @Test
    public void deviceAdminIsAskedForThenDialogUntilDontShowAgain() {
        // The request for device admin is already among the started intents after launch() in
        // setUp, carrying mAdminName as the admin component.
        Intent ask = started(mActivity, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        assertNotNull(ask);
        assertEquals(mActivity.mAdminName, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The admin is made active before the result arrives, so the result handler finds it
        // active and shows "Admin is activated".
        shadowOf((DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(mActivity.mAdminName);
        shadowOf(mActivity).receiveResult(ask, Activity.RESULT_OK, null);
        AlertDialog activated = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Admin is activated", shadowOf(activated).getTitle().toString());
        // The negative button writes admin.txt in the data directory; the second launch() then
        // shows no dialog at all.
        activated.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(new File(mApp.getApplicationInfo().dataDir, "admin.txt").exists());

        // Clearing the recorded dialogs lets the null check below see only what the second launch
        // shows.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
