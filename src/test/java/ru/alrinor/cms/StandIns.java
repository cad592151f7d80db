package ru.alrinor.cms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Android's part for the tests and the start: the app's native library directory, which Android's
 * installer fills and Robolectric leaves null, and the main looper while the service runs.
 */
final class StandIns
{
	/// The folder where the build puts the native stand-ins.
	static final String NATIVE_DIR = System.getProperty("native.dir");

	static void install(String a_nativeDir)
	{
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = a_nativeDir;
	}

	/// What the native program was told, in order, from the stand-in's log lines.
	static List<String> nativeCalls()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("monitoring"))
		{
			calls.add(item.msg);
		}
		return calls;
	}

	/// Runs the main looper until the service has stopped itself, five seconds at most.
	static void runUntilStopped(Service a_service) throws InterruptedException
	{
		for (int i = 0; i < 500 && !shadowOf(a_service).isStoppedBySelf(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
