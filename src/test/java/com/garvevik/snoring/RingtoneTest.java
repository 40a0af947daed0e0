/*
 * Checks, through Robolectric, the long-press menu on the soundboard rows: which items and title
 * it shows, and that choosing an item makes the row's asset the device's default sound of that
 * type and sends a RINGTONE_SET local broadcast. It also covers a refused storage permission, a
 * cancelled rationale, the detour through the write-settings screen, and devices without telephony
 * or external storage. setUp records the action of every matching broadcast in the broadcasts list
 * before any test opens the screen. Each test opens the screen, drives it with contextMenu, choose
 * and press, and checks the resulting default URIs.
 */
package com.garvevik.snoring;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A long press on a row sets its sound as ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Device,
     * which tearDown shuts down.
     */
    private final Device device = new Device();
    /**
     * Action suffixes in the order they arrive; only the first test checks them.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Set by open(), so contextMenu, choose and the permission checks need open() to run first.
     */
    private Audio80539 activity;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter("com.garvevik.snoring.SetRingtoneService.RINGTONE_SET");
        // An intent filter with categories still matches broadcasts that carry none, so adding
        // DEFAULT only widens the match to intents that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any test calls open(), so broadcasts sent while the screen handles a
        // choice are already caught.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the common prefix, so
                // "com.garvevik.snoring.SetRingtoneService.RINGTONE_SET" is recorded as
                // "RINGTONE_SET".
                broadcasts.add(intent.getAction().replace("com.garvevik.snoring.SetRingtoneService.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        device.shutDown();
    }

    private void open() throws Exception {
        // The launched activity is cast to Audio80539; any other launcher activity fails here with
        // a ClassCastException.
        activity = (Audio80539) device.launch(new Intent()).get();
    }

    /**
     * Long-presses the row and returns its context menu.
     */
    private AlertDialog contextMenu(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The context menu is read as a framework AlertDialog, while press() reads the later
        // dialogs as the support-library type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Labels come from each adapter item's toString, in list order.
            items.add(menu.getListView().getItemAtPosition(i).toString());
        }
        return items;
    }

    private void choose(int row, String item) {
        AlertDialog menu = contextMenu(row);
        ListView list = menu.getListView();
        // The item is found by its label, not its position, because the position shifts when the
        // ringtone item is hidden on a device without telephony.
        shadowOf(list).performItemClick(items(menu).indexOf(item));
        device.run();
    }

    private void grantStorage() {
        // Only tests that call this skip the permission request; the refusal test leaves it out on
        // purpose.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the given stream even if reading it throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * The asset is the default sound of that type.
     */
    private void assertDefault(String asset, int type) throws Exception {
        // Compares byte for byte the asset shipped in the app with whatever the content resolver
        // opens at the current default URI for the type.
        assertArrayEquals(read(device.app.getAssets().open(asset)), read(device.app.getContentResolver().openInputStream(defaultSound(type))));
    }

    /**
     * Takes DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.run();
    }

    private Uri defaultSound(int type) {
        // Gives null while no default has been set for the type, which the refusal and no-storage
        // tests rely on.
        return RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
    }

    @Test
    public void eachChoiceMakesTheRowsSoundTheDevicesDefaultOfThatType() throws Exception {
        grantStorage();
        open();
        // Row 1 is "Loud snore"; with telephony present all three items are listed.
        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound"), items(contextMenu(1)));
        assertEquals("Loud snore", shadowOf(contextMenu(1)).getTitle());
        choose(1, "Set as ringtone");
        choose(1, "Set as notification sound");
        choose(1, "Set as alarm sound");
        assertDefault("snore_loud.ogg", RingtoneManager.TYPE_RINGTONE);
        assertDefault("snore_loud.ogg", RingtoneManager.TYPE_NOTIFICATION);
        assertDefault("snore_loud.ogg", RingtoneManager.TYPE_ALARM);
        // One RINGTONE_SET per choice, so three choices give three entries.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void storagePermissionRefusedOrItsRationaleCancelledSetsNothing() throws Exception {
        // Storage is not granted here, so the choice leads to a permission request.
        open();
        choose(0, "Set as alarm sound");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The user's answer is simulated by calling the callback directly with the request's own
        // code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        device.run();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        // With the rationale flag set, the next choice shows a rationale dialog before any
        // request.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Set as alarm sound");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Even a GRANTED result delivered after the rationale was cancelled must leave the alarm
        // unset and show the failure toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        device.run();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertEquals("Could not get the selected sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForAndTheSameSoundIsSetAfterwards() throws Exception {
        grantStorage();
        AppOpsManager appOps = device.app.getSystemService(AppOpsManager.class);
        // Marks the write-settings op as errored for this app so the screen must ask for the
        // settings page.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(2, "Set as notification sound");
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings intent carries this app's package as its data URI.
        assertEquals("package:com.garvevik.snoring", settings.intent.getDataString());
        // The op is allowed before the result is delivered, so the result handling finds the
        // permission in place.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        device.run();
        // Row 2's asset ends up as the notification sound, the same one chosen before the detour.
        assertDefault("snore_whistle.ogg", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void noTelephonyHidesRingtoneAndNoStorageShowsItsToast() throws Exception {
        TelephonyManager telephony = device.app.getSystemService(TelephonyManager.class);
        // A phone type of NONE hides the ringtone item.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grantStorage();
        open();
        assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound"), items(contextMenu(0)));
        // External storage is removed only after the menu was checked, so the alarm choice hits
        // the missing storage and shows a toast naming the sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
