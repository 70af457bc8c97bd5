/*
 * A test host activity that builds a root FrameLayout and creates the control for it. It forwards
 * each lifecycle step, configuration change and activity result to the control. A listener copies
 * initialisation and route status into public fields that the tests read.
 */
package mivono.android.navigationsystem.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.File;

import mivono.android.navigationsystem.NavmiiControl;

/**
 * The host app's part: creates the control in a root layout and forwards the lifecycle to it.
 */
public class ExampleActivity extends Activity {
	public NavmiiControl control;
	public FrameLayout root;
	public boolean controlInitialized = false;
	/**
	 * Set to null when a calculation starts and to its final status when it ends.
	 */
	public NavmiiControl.RouteCalculationStatus routeStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new FrameLayout(this);
		setContentView(root);

		// The listener is attached before onCreate hands the layout over, so events from setup
		// onward reach it.
		control = NavmiiControl.Create(this);
		control.SetControlEventListener(new NavmiiControl.ControlEventListener() {
			public void onControlInitialized() {
				controlInitialized = true;
			}
			public void onRouteCalculationStarted() {
				routeStatus = null;
			}
			public void onRouteCalculationFinished(NavmiiControl.RouteCalculationStatus status) {
				routeStatus = status;
			}
		});
		// The folder is created before its absolute path is handed to the control;
		// ExampleActivityTest later finds this path saved as the installation directory.
		File resources = new File(getFilesDir(), "resources");
		resources.mkdirs();
		control.onCreate(root, resources.getAbsolutePath());
	}

	@Override protected void onStart() { super.onStart(); control.onStart(); }
	@Override protected void onResume() { super.onResume(); control.onResume(); }
	/**
	 * Pause and stop call the control before the framework step; start, resume, restart and
	 * destroy call it after.
	 */
	@Override protected void onPause() { control.onPause(); super.onPause(); }
	@Override protected void onStop() { control.onStop(); super.onStop(); }
	@Override protected void onRestart() { super.onRestart(); control.onRestart(); }
	@Override protected void onDestroy() { super.onDestroy(); control.onDestroy(); }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		control.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		control.onActivityResult(requestCode, resultCode, data);
	}
}
