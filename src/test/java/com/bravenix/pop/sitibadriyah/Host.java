/*
 * Tests call these helpers in a set order: optionally setTrackDurations, then bindAudioService
 * before the activity is built, then runStartedServices after setup or any UI action that starts
 * services, and recreate to stand in for a rotation. The static cacheService is set by
 * bindAudioService and read by runStartedServices, so each bind replaces the instance that later
 * cache intents reach. runStartedServices keeps polling the start queue, so starts made while an
 * intent is delivered are delivered in the same call.
 */
package com.bravenix.pop.sitibadriyah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays Android's part where Robolectric does not: running and binding services, restoring dialogs. */
final class Host {
  /** The cache service the screen binds; the intents started for it go to this instance. */
  static AudioCacheService cacheService;

  /** Every shipped track (the tones and the remote file) lasts one second. */
  static void setTrackDurations() {
    // Every data source reports a duration of 1000 ms and no preparation delay, so players prepare
    // at once.
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(1000, 0);
      }
    });
  }

  /**
   * Creates AudioService and AudioCacheService and lets bindService hand out their binders; call
   * before the screen starts.
   */
  static AudioService bindAudioService() {
    Application app = RuntimeEnvironment.getApplication();
    AudioService service = Robolectric.buildService(AudioService.class).create().get();
    // Any bindService for the AudioService component gets this instance's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));
    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    // The cache binder is matched to the exact START intent, so only a bindService with that
    // action and class receives it.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.bravenix.pop.sitibadriyah.AudioCache.action.START", null, app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    return service;
  }

  /**
   * Delivers the intents the app started, in order, idling the main looper after each, until none
   * is left: the bound services' own get onStartCommand, an IntentService handles its intent on a
   * new instance, any other service is created and started. Robolectric also lists bindService
   * intents here, so they are delivered too (both services ignore the screen's START actions).
   */
  @SuppressWarnings("unchecked")
  static void runStartedServices(Service bound) throws ClassNotFoundException {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    Intent intent;
    while ((intent = app.getNextStartedService()) != null) {
      // Every queued intent must name a component; one without throws here.
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      // The bound service is matched on its exact class, so subclasses fall through to the
      // branches below.
      if ((bound != null) && (bound.getClass() == type)) {
        bound.onStartCommand(intent, 0, 1);
      } else if (type == AudioCacheService.class) {
        cacheService.onStartCommand(intent, 0, 1);
      } else if (IntentService.class.isAssignableFrom(type)) {
        // Each IntentService intent gets a new instance that is created, handles the intent and is
        // destroyed, so no state carries over between intents.
        Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
      } else {
        // Other services get a fresh instance on each start, and that instance is never destroyed.
        Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
      }
      // Idling after each delivery lets posted work and broadcasts run before the next intent is
      // taken.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Recreates the activity as a rotation does and, as Android restores managed dialogs (which
   * ShadowActivity does not), shows its last showDialog dialog again if it was showing.
   */
  static void recreate(ActivityController<? extends Activity> controller) {
    ShadowActivity shadow = shadowOf(controller.get());
    // The dialog state is read before recreating, while the old activity's shadow still holds it;
    // the id is then shown on the new instance.
    Integer id = shadow.getLastShownDialogId();
    boolean showing = (id != null) && (shadow.getDialogById(id) != null) && shadow.getDialogById(id).isShowing();
    controller.recreate();
    if (showing) {
      controller.get().showDialog(id);
    }
  }
}
