/*
 * Runs once for each audio screen; a parameter row names the screen, its two bundled assets and
 * the stub file its remote row downloads. Each test launches the screen with chosen write-settings
 * and storage grants and picks a context menu entry, built the way a long press builds it. It then
 * answers any dialog or permission request and reads Settings.System along with the MediaStore row
 * that the setting names. assertSet compares the written file with bytes read from src/main/assets
 * or stubs/files by relative path, so the working directory must be the module directory.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * For each audio screen: set a track as ringtone, notification sound or alarm from the row
 * context menu, through the write-settings and storage permission steps and SetRingtoneService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Menu group ids for the three sound kinds; the screen also uses them as its storage
     * permission request codes, as answerStorageRequest checks.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    /**
     * Row 2 is fetched from the test server and row 3 is a live stream; rows 0 and 1 are the
     * bundled assets.
     */
    private static final int REMOTE_ROW = 2;
    private static final int LIVE_ROW = 3;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Per row: a name for the report, the screen class, the assets of rows 0 and 1, and the
        // stub file served for row 2.
        return Arrays.asList(new Object[][] {
                {Audio585833.class.getSimpleName(), Audio585833.class, "spoken_greeting.mp3", "tone_a440.mp3", "remote1.mp3"},
                {Audio585834.class.getSimpleName(), Audio585834.class, "spoken_count.mp3", "tone_chord.mp3", "remote2.mp3"}});
    }

    private final Class<? extends Activity> screenClass;
    private final String[] assets;
    private final String remote;
    private Host host;
    private Activity screen;

    public SetRingtoneTest(String name, Class<? extends Activity> screenClass, String asset0, String asset1,
            String remote) {
        this.screenClass = screenClass;
        this.assets = new String[] {asset0, asset1};
        this.remote = remote;
    }

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** Launches the screen on a phone with the media store; waits for the playlist's rows. */
    private void launch(boolean canWriteSettings, boolean storage) {
        // Host comes first because both the app op and the storage grant are set on host.app
        // before the screen is built.
        host = new Host();
        setCanWriteSettings(canWriteSettings);
        if (storage) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        screen = Robolectric.buildActivity(screenClass).setup().get();
        // Waits until row 3 offers an alarm entry, the sign that the playlist has loaded that far.
        host.until(() -> item(LIVE_ROW, ALARM) != null);
    }

    /** The user's switch in the system's "modify system settings" screen. */
    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for the switch turned off; the mode is set for this process's uid
        // and the app's own package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The row's context menu item of this group, as the long press builds it; or null. */
    private MenuItem item(int row, int group) {
        // A fresh menu on each call, filled by the screen's listener, so every lookup reflects the
        // current telephony and row state.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.OnItemContextListener) screen).onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry of the group is returned; the group id, not the title, tells the
            // sound kind.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) {
        MenuItem item = item(row, group);
        assertNotNull("group " + group + " offered", item);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** The system's answer to the screen's storage permission request, which must have this code. */
    private void answerStorageRequest(int code, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("storage permission requested", request);
        assertEquals(code, request.requestCode);
        // Exactly one permission must be asked for: WRITE_EXTERNAL_STORAGE.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        if (grant) {
            // The grant is set on the app before the callback, so a screen that checks the
            // permission again finds it held.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        screen.onRequestPermissionsResult(code, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private String setting(String name) {
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    /** Waits for the setting, then checks its row: the flag, the folder and the file's bytes. */
    private void assertSet(String name, String flag, String folder, byte[] expected) throws Exception {
        host.until(() -> setting(name) != null);
        File file;
        // The setting's value is a content URI of the media row written for that sound.
        try (Cursor row = host.app.getContentResolver().query(Uri.parse(setting(name)), null, null, null, null)) {
            assertNotNull("the setting names a media row: " + setting(name), row);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
            // The row must carry the flag for this sound kind and must not be marked as music.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)));
            assertEquals("audio/mpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
        // The file sits directly in the public folder for its kind, such as DIRECTORY_RINGTONES
        // for a ringtone.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    private byte[] asset(int row) throws Exception {
        // The screen's simple name is the asset folder; assets[row] covers only rows 0 and 1.
        return Files.readAllBytes(new File("src/main/assets/" + screenClass.getSimpleName(), assets[row]).toPath());
    }

    @Test
    public void withBothPermissionsTheAssetBecomesTheRingtoneAndTheDownloadTheNotificationSound() throws Exception {
        launch(true, true);
        select(0, RINGTONE);
        assertSet(Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, asset(0));
        // Only the chosen setting is written; the other two stay unset.
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
        assertNull(setting(Settings.System.ALARM_ALERT));

        // The remote row is fetched from its server; the ringtone stays as it was.
        String ringtone = setting(Settings.System.RINGTONE);
        // Row 2's file is downloaded and must match stubs/files/<remote> byte for byte.
        select(REMOTE_ROW, NOTIFICATION);
        assertSet(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, Files.readAllBytes(new File("stubs/files", remote).toPath()));
        // Setting the notification sound leaves the ringtone setting exactly as it was.
        assertEquals(ringtone, setting(Settings.System.RINGTONE));
        assertNull(setting(Settings.System.ALARM_ALERT));
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreenAndTheReturnResumes() throws Exception {
        launch(false, false);
        select(1, ALARM);
        // Storage is denied too, but no storage request may come before write settings is allowed.
        host.step();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();

        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
        // The screen matches its result on request code 50; the refusal test sends the same code
        // by hand.
        assertEquals(50, settings.requestCode);

        // The user allows it there and comes back: the alarm request goes on to storage.
        setCanWriteSettings(true);
        // A RESULT_CANCELED still resumes the alarm request, so the screen goes by the app op and
        // not by the result code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.step();
        answerStorageRequest(ALARM, true);
        assertSet(Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, asset(1));
    }

    @Test
    public void storageRefusedSetsNothingAndDropsTheRequest() throws Exception {
        launch(true, false);
        select(0, NOTIFICATION);
        answerStorageRequest(NOTIFICATION, false);
        // After a refusal, no service has been started.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A later return from the settings screen finds no request left to resume.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reflection on the concrete class reaches the protected onActivityResult; code 50 with
        // storage now granted would resume a request if one had been kept.
        screenClass.getMethod("onActivityResult", int.class, int.class, Intent.class)
                .invoke(screen, 50, Activity.RESULT_OK, null);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void aLiveStreamIsRefusedWithItsToast() throws Exception {
        launch(true, true);
        select(LIVE_ROW, ALARM);
        // The toast names the sound kind, here the alarm_sound label; no service is started for a
        // live row.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void withoutTelephonyTheRingtoneEntryIsNotOffered() throws Exception {
        launch(true, true);
        assertNotNull(item(0, RINGTONE));
        // A phone without telephony: no such feature, and its TelephonyManager reports no phone type.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Only the ringtone entry disappears; the notification and alarm entries are still
        // offered.
        assertNull(item(0, RINGTONE));
        assertNotNull(item(0, NOTIFICATION));
        assertNotNull(item(0, ALARM));
    }
}
