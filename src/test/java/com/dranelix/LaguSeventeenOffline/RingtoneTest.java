/*
 * Checks the long-press actions that make a track the ringtone, notification or alarm sound.
 * MediaStoreProvider is registered under the "media" authority, so the app's media store inserts
 * land in its rows and can be counted. Tests vary the storage permission, the write-settings app
 * op, the phone type, the storage state and the track type to reach each path, then read the
 * system settings for the stored media URI.
 */
package com.dranelix.LaguSeventeenOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * Setting a track as ringtone, notification or alarm sound, and its permission steps.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * These values are the context menu group ids given to Host.contextAction. The test also
     * passes them back as permission request codes.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private final Host host = new Host();
    /**
     * MediaStore uses the "media" authority, so media URIs resolve to this provider.
     */
    private final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

    private Audio558984 launch(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return host.launch();
    }

    private String setting(String name) {
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() {
        Audio558984 screen = launch(true);
        // The three inserts get media ids 1, 2 and 3 in call order, so each setting must end with
        // its own id.
        assertTrue(Host.contextAction(screen, 0, RINGTONE));
        assertTrue(Host.contextAction(screen, 1, NOTIFICATION));
        assertTrue(Host.contextAction(screen, 2, ALARM));
        host.run();
        assertEquals(3, media.rows.size());
        assertTrue(setting(Settings.System.RINGTONE).endsWith("/audio/media/1"));
        assertTrue(setting(Settings.System.NOTIFICATION_SOUND).endsWith("/audio/media/2"));
        assertTrue(setting(Settings.System.ALARM_ALERT).endsWith("/audio/media/3"));
        // Row 2 comes from the notification action and must be flagged as a notification sound.
        assertEquals(Boolean.TRUE, media.rows.get(2L).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(16044, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "high_tone.wav").length());
    }

    @Test
    public void storagePermissionIsAskedFirstAndTheGrantSetsTheSound() {
        Audio558984 screen = launch(false);
        Host.contextAction(screen, 1, NOTIFICATION);
        // Without the storage permission, the action asks for it first, using the sound type as
        // the request code.
        assertEquals(NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(NOTIFICATION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        // A denied result sets nothing.
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
        host.controller.pause().stop().destroy();
        // Relaunched without the grant, the request is answered as granted this time. The first
        // insert gets media id 1.
        screen = host.launch();
        Host.contextAction(screen, 1, NOTIFICATION);
        screen.onRequestPermissionsResult(NOTIFICATION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertTrue(setting(Settings.System.NOTIFICATION_SOUND).endsWith("/audio/media/1"));
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogComesFirstAndTheRequestResumesOnReturn() {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, the action shows a confirm dialog first. Its positive
        // button starts the system write-settings screen for a result, and nothing is set yet.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio558984 screen = launch(true);
        Host.contextAction(screen, 2, ALARM);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(setting(Settings.System.ALARM_ALERT));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings, now allowed, completes the pending alarm request. This is the
        // first insert, so the id is 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertTrue(setting(Settings.System.ALARM_ALERT).endsWith("/audio/media/1"));
    }

    @Test
    public void liveStreamsMissingStorageAndPhonesWithoutRadioSetNothing() throws IOException {
        // Row 0 is a live stream and row 1 an asset.
        host.writePlaylist("{\"title\": \"Radio\", \"uri\": \"http://127.0.0.1:9/stream\", \"type\": \"stream\"}, "
                + "{\"title\": \"Low\", \"uri\": \"low_tone.wav\", \"type\": \"asset\"}");
        Audio558984 screen = launch(true);
        Host.contextAction(screen, 0, ALARM);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Host.contextAction reports false here, so the test builds a menu item with the ringtone
        // group and sends it straight to onContextItemSelected to reach the no-phone toast.
        assertFalse(Host.contextAction(screen, 1, RINGTONE));
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(RINGTONE);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.contextAction(screen, 1, NOTIFICATION);
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        host.run();
        // None of the three refused attempts inserted a media row.
        assertEquals(0, media.rows.size());
    }
}
