/*
 * Robolectric tests for the track context menu on the launched activity. They cover setting a
 * track as alarm, notification or ringtone sound, sharing it, and the permission steps in front of
 * setting a sound. Each test picks a menu entry for a row through onContextItemSelected, then
 * checks the service intent started, the broadcasts, the toasts, the dialogs or the permission
 * requests that follow. Write-settings access is allowed or refused through the app-ops mode, and
 * storage access through granted permissions. In these tests a SetRingtoneService intent appears
 * only when both are in place, and the later tests walk through the dialogs that lead there.
 */
package com.taldenix.darshanravalsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix shared by the service's intent extras and its broadcast actions.
     */
    private static final String PREFIX = "com.taldenix.darshanravalsongs.SetRingtoneService.";

    private Host host;
    private Audio263254 activity;

    @Before
    public void setUp() {
        // External storage is marked mounted before the activity starts. The alarm test expects
        // the copied song in an Environment.DIRECTORY_ALARMS directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.launch();
    }

    /**
     * Builds the menu item for a row and an entry title through Host.contextItem, then hands it to
     * the activity as a long-press choice would.
     */
    private void choose(int position, int titleId) {
        activity.onContextItemSelected(Host.contextItem(activity, position, titleId));
    }

    private void allow(boolean writeSettings, boolean storage) {
        canWrite(writeSettings);
        if (storage) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Sets the app-ops mode for OPSTR_WRITE_SETTINGS for this process's uid and package.
     * MODE_ERRORED stands for refused access.
     */
    private void canWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Activity.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Peeking leaves the intent queued and gives null when nothing was started, which the
     * assertNull checks depend on.
     */
    private Intent nextStart() {
        return shadowOf(host.app).peekNextStartedService();
    }

    @Test
    public void settingAnAlarmSoundCopiesTheSongAndMakesItTheDefault() throws Exception {
        allow(true, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // The started intent carries the row's AudioItem and the ringtone type chosen from the
        // menu.
        Intent start = nextStart();
        assertEquals("Song 1", ((AudioItem) start.getParcelableExtra(PREFIX + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        host.run();

        assertEquals(1, host.broadcasts(PREFIX + "RINGTONE_SET").size());
        // The default alarm URI must lead to a MediaStore row. Its DATA column names the copied
        // file, and IS_ALARM is 1.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        try (Cursor entry = host.app.getContentResolver().query(alarm, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
            try (InputStream asset = host.app.getAssets().open("Audio263254/song1.wav")) {
                // The copy must match the song1.wav asset byte for byte.
                assertArrayEquals(readAll(asset), Files.readAllBytes(copy.toPath()));
            }
        }
    }

    /**
     * Copies the stream one byte at a time until read returns -1, then returns all the bytes.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void aMissingAssetEndsInAnError() {
        allow(true, true);
        ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                .playlist.getItem(0).uri = "missing.wav";
        choose(0, R.string.audio_context_menu_notification_sound);
        host.run();
        // A failed copy sends ERROR and never RINGTONE_SET.
        assertEquals(1, host.broadcasts(PREFIX + "ERROR").size());
        assertEquals(0, host.broadcasts(PREFIX + "RINGTONE_SET").size());
    }

    @Test
    public void aLiveStreamCannotBeSet() {
        allow(true, true);
        ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                .playlist.getItem(0).type = AudioItem.TrackType.LIVE;
        choose(0, R.string.audio_context_menu_alarm_sound);
        // The toast text is built from unable_to_set_live_stream with the sound kind filled in.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStart());
    }

    @Test
    public void theRingtoneEntryNeedsTelephony() {
        // Host.contextItem gives null when the menu lacks the entry. So the ringtone entry is
        // shown on a phone but dropped when the phone type is NONE, while the alarm entry stays.
        assertNotNull(Host.contextItem(activity, 0, R.string.audio_context_menu_ringtone));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Host.contextItem(activity, 0, R.string.audio_context_menu_ringtone));
        assertNotNull(Host.contextItem(activity, 0, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void shareSendsTheTrackText() {
        choose(1, R.string.audio_context_menu_share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Share text is "Listening to " followed by the row's title, here row 1.
        assertEquals("Listening to Song 2", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutWriteSettingsCancellingTheConfirmDialogDropsTheRequest() {
        // With write settings refused but storage granted, the choice first shows a dialog asking
        // for write-settings permission.
        allow(false, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing the negative button discards the request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        canWrite(true);
        // A result delivered later, with write access now allowed, still starts nothing, so the
        // earlier choice is no longer pending.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(nextStart());
    }

    @Test
    public void writeSettingsFromTheSystemScreenLeadsToTheStorageRequest() {
        allow(false, false);
        choose(0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.taldenix.darshanravalsongs", settings.intent.getDataString());

        canWrite(true);
        // Returning from that screen with write access allowed moves on to the storage permission
        // request, which carries request code 3.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // Denying storage ends the flow without starting the service.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(nextStart());
    }

    @Test
    public void theStoragePermissionRationaleLeadsToTheRequest() {
        allow(true, false);
        // Setting the rationale flag makes the activity show an explanation dialog before asking
        // for storage.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request made after the rationale dialog carries code 2. Granting it starts the
        // service with the notification type from the original choice.
        assertEquals(2, request.requestCode);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextStart().getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
    }
}
