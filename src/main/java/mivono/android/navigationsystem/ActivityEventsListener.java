/*
 * Declares the callbacks NavigationSystem delivers to listeners for activity results, pause,
 * resume and window focus changes; LocationManagerLocationProvider registers itself as one.
 */
package mivono.android.navigationsystem;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventsListener {

	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent);

	public void handleActivityPaused(Activity activity);

	public void handleActivityResumed(Activity activity);

	public void handleActivityFocusChanged(Activity activity, boolean hasFocus);
}
