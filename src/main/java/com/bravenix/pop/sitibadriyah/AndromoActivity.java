/*
 * Base activity that sets each screen's layout and, when the subclass turns it on, makes
 * R.id.toolbar the action bar in onCreate. In onPostCreate it then passes colorPrimary and a
 * colour of the style named by toolbar_theme, both resolved through ThemeUtils, to
 * onToolbarSwatchReady. Subclasses steer it by overriding the hook methods. By default the toolbar
 * is off, there are no parent class names and the analytics strings are empty.
 */
package com.bravenix.pop.sitibadriyah;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar and
 * hands the toolbar's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	//
	// Inner classes
	//

	public static class ThemeHelper {
		/** True when the name of the app's theme contains the given text, ignoring case. */
		public boolean hasTheme(Context context, String name) {
			// A theme id of 0 means no theme is set, so the answer is false without any name
			// lookup. Example: a theme entry "AppTheme_Dark" with the name "dark" gives true.
			int theme = context.getApplicationInfo().theme;
			return (theme != 0) && context.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
		}
	}


	//
	// Static members
	//

	/** The application context, for the static helpers (ThemeUtils, ConnectivityUtil); set by AudioApplication. */
	static Context appContext;


	//
	// Hooks for the subclass
	//

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return "";
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Defaults to false, so a subclass must override this for onCreate to look up R.id.toolbar and
	 * for onToolbarSwatchReady to be called.
	 */
	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's background and text colours once the screen is set up. */
	protected void onToolbarSwatchReady(int primary, int text) {
	}


	//
	// Activity
	//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes first, because the toolbar lookup below only finds views of a layout
		// already set.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar(findViewById(R.id.toolbar));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass's onCreate, so the views the colours go to exist.
		if (isToolbarEnabled()) {
			int style = ThemeUtils.resolveThemeStyle(this, ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme));
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), ThemeUtils.getStyleColor(style));
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The subclass inflates its menu first; the flag is not used. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}
}
