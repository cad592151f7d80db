package ru.alrinor.cms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: runs the app under Robolectric as Android would, doing Android's part
 * only, with the app's log on the console. README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		StandIns.install(StandIns.NATIVE_DIR);
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		// As the native program calls it.
		((MainActivity) activity.get()).startMainService();
		Intent request = shadowOf(app).getNextStartedService();
		ServiceController<? extends Service> service = Robolectric.buildService(
				Class.forName(request.getComponent().getClassName()).asSubclass(Service.class), request).create().startCommand(0, 1);
		StandIns.runUntilStopped(service.get());
		System.out.println(shadowOf(service.get()).isStoppedBySelf() ? "The service stopped itself." : "The service is still running.");
		service.destroy();
		activity.pause();
	}
}
