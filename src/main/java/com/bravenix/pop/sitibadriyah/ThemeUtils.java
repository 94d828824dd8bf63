/*
 * Turns theme attributes and style resources into colours and resource ids. The methods that take
 * a Context resolve through that context's theme. getStyleColor and getStyleColorOr instead build
 * a new theme from the application context, apply the given style to it and read one attribute.
 * They therefore see only that style's values, not an activity's theme.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and styles of the app's theme. */
final class ThemeUtils {
  /** The colour a theme attribute gives. */
  static int resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    return value.data;
  }

  /** The resource a theme attribute names, or 0 when the theme has none. */
  static int resolveThemeResource(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing false returns the attribute's own value without following references, so data holds
    // the resource id the attribute points to.
    return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
  }

  /** The style a theme resource stands for: an attribute is resolved through the theme. */
  static int resolveThemeStyle(Context context, int resource) {
    TypedValue value = new TypedValue();
    // Only a resource of type attr is looked up; a style id, or an attribute the theme does not
    // define, is returned as given.
    if ("attr".equals(context.getResources().getResourceTypeName(resource))
        && context.getTheme().resolveAttribute(resource, value, true)) {
      return value.resourceId;
    }
    return resource;
  }

  /** The text colour (textColorPrimary) of a style, white when it has none. */
  static int getStyleColor(int style) {
    return getColor(style, android.R.attr.textColorPrimary, Color.WHITE);
  }

  /** The control colour (colorControlNormal) of a style, or the fallback when it has none. */
  static int getStyleColorOr(int style, int fallback) {
    return getColor(style, R.attr.colorControlNormal, fallback);
  }

  private static int getColor(int style, int attr, int fallback) {
    Resources.Theme theme = AndromoActivity.appContext.getResources().newTheme();
    // Passing true as force lets the style's values override anything the new theme already holds.
    theme.applyStyle(style, true);
    TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
    int color = a.getColor(0, fallback);
    // The TypedArray is recycled once the colour has been read, as the framework expects of
    // obtained arrays.
    a.recycle();
    return color;
  }
}
