/*
 * Both overrides look up the activity's dialog for the id first. showDialog calls the real
 * activity's onPrepareDialog on an existing dialog and then lets ShadowActivity show it.
 * removeDialog dismisses that dialog before ShadowActivity drops it. A null lookup skips the extra
 * step in both.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's ShadowActivity with two managed-dialog behaviours of Android's Activity: every
 * showDialog prepares the dialog again (not only the one that creates it), and removeDialog
 * dismisses the dialog it forgets. Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      // The call goes through reflection with explicit parameter types so the three-argument
      // onPrepareDialog overload is the one invoked.
      ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
          ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
    }
    return super.showDialog(id, args);
  }

  @Implementation
  @Override
  protected void removeDialog(int id) {
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      // Dismissing first keeps a forgotten dialog from staying on screen.
      dialog.dismiss();
    }
    super.removeDialog(id);
  }
}
