/*
 * Robolectric tests for using a track as the notification, alarm or ringtone sound through the
 * track context menu. Each test sets the write-settings app-op and the storage permission, chooses
 * a menu entry and idles the main looper. It then hands the bound service to
 * Host.runStartedServices and checks that the system setting names a media store row. That row
 * must carry the matching kind flag, sit in the matching shared folder and hold the same bytes as
 * the asset tone1.wav. Other tests cover the write-settings dialog, the storage permission request
 * and the refusals.
 */
package com.bravenix.pop.sitibadriyah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  private Application app;
  private Audio568310 activity;
  private AudioService service;

  @Before
  public void start() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // A GSM phone type makes the ringtone entry appear; refusals switches to PHONE_TYPE_NONE to
    // remove it.
    phoneType(TelephonyManager.PHONE_TYPE_GSM);
    // Storage starts mounted; refusals unmounts it to reach the no-storage toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The service is bound before the activity is built, and the services the activity's setup
    // started are run through it before any test step.
    service = Host.bindAudioService();
    activity = Robolectric.buildActivity(Audio568310.class).setup().get();
    Host.runStartedServices(service);
  }

  @Test
  public void setsNotificationAlarmAndRingtone() throws Exception {
    // Both write-settings and storage are allowed here, so each entry goes straight to the service
    // without a dialog or a permission request.
    canWriteSettings(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    checkSoundSet(R.string.audio_context_menu_notification_sound, Settings.System.NOTIFICATION_SOUND,
        MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    checkSoundSet(R.string.audio_context_menu_alarm_sound, Settings.System.ALARM_ALERT,
        MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS);
    checkSoundSet(R.string.audio_context_menu_ringtone, Settings.System.RINGTONE,
        MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
  }

  @Test
  public void writeSettingsDialogLeadsToSystemScreen() throws Exception {
    canWriteSettings(false);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Write-settings is denied, so choosing the entry shows a dialog instead of starting the
    // service; its positive button opens the system screen for a result.
    choose(0, R.string.audio_context_menu_notification_sound);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // The app-op is allowed before the result comes back, and only then does the returned result
    // lead to the sound being set.
    canWriteSettings(true);
    shadowOf(activity).receiveResult(settings.intent, 0, null);
    Host.runStartedServices(service);
    assertSet(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);

    // The negative button on the alarm dialog starts neither the settings screen nor the service.
    canWriteSettings(false);
    choose(0, R.string.audio_context_menu_alarm_sound);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void storagePermissionIsAskedFor() throws Exception {
    canWriteSettings(true);
    // The storage permission is not granted, so the choice requests it and starts no service until
    // the result arrives with PERMISSION_GRANTED.
    choose(0, R.string.audio_context_menu_alarm_sound);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    assertNull(shadowOf(app).getNextStartedService());
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    Host.runStartedServices(service);
    assertSet(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS);
  }

  @Test
  public void refusals() {
    canWriteSettings(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Track 3 is a live stream, so the choice is refused with a toast.
    choose(3, R.string.audio_context_menu_notification_sound);
    assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

    phoneType(TelephonyManager.PHONE_TYPE_NONE);
    // Without a phone, the ringtone entry is left out of the menu, so entry returns null.
    assertNull(entry(0, R.string.audio_context_menu_ringtone));

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    // With storage unmounted the choice is refused with a toast, and no service is started.
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals("Cannot set the alarm sound: no storage available", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedService());
  }

  /** Sets the sound of track 0 through the context menu and runs the service. */
  private void checkSoundSet(int entryTitle, String setting, String flag, String folder) throws Exception {
    choose(0, entryTitle);
    Host.runStartedServices(service);
    assertSet(setting, flag, folder);
  }

  /** The setting names a media store entry of that kind, in the shared folder, holding track 0's bytes. */
  private void assertSet(String setting, String flag, String folder) throws IOException {
    // The setting holds a content URI; the query reads the file path and the kind flag column for
    // that row.
    Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
    Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
    assertTrue(cursor.moveToFirst());
    // Robolectric's media store puts its shared folders under its own stand-in storage directory.
    assertEquals(folder, new File(cursor.getString(0)).getParentFile().getName());
    // The kind flag column must be exactly 1.
    assertEquals(1, cursor.getInt(1));
    cursor.close();
    // Both streams are read to the end and closed by read, so the whole stored file must equal the
    // asset byte for byte.
    assertArrayEquals(read(app.getAssets().open("tone1.wav")), read(app.getContentResolver().openInputStream(uri)));
  }

  /**
   * Builds a fresh context menu on each call, so it reflects the current phone type. It matches
   * items by their displayed title and returns null when none matches.
   */
  private MenuItem entry(int track, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.onCreateTrackContextMenu(menu, track);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  /**
   * Idling after the selection runs the dialogs, toasts and permission requests the activity
   * posted, so assertions can see them.
   */
  private void choose(int track, int title) {
    MenuItem item = entry(track, title);
    assertNotNull(item);
    activity.onContextItemSelected(item);
    idle();
  }

  private void canWriteSettings(boolean allowed) {
    // MODE_ERRORED stands for denied and MODE_ALLOWED for allowed; the mode is set for this app's
    // uid and package.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void phoneType(int type) {
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Copies in 4096-byte chunks until read returns -1, then closes the stream.
   */
  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    in.close();
    return out.toByteArray();
  }
}
