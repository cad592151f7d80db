/*
 * Drives MainActivity through Robolectric lifecycles and checks three things: a wake lock held
 * only while the activity is resumed, the service start it asks for, and the flag telling whether
 * MainService raised it. Each resume and pause is passed on to the native program, and the tests
 * compare the order of those calls through StandIns.nativeCalls. setUp points the native library
 * directory at StandIns.NATIVE_DIR before any activity is built.
 */
package ru.alrinor.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final Application m_app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		StandIns.install(StandIns.NATIVE_DIR);
	}

	private ActivityController<MainActivity> launch(Intent a_intent)
	{
		return Robolectric.buildActivity(MainActivity.class, a_intent).setup();
	}

	/**
	 * Builds an explicit intent carrying SERVISE_RISE_FLAG, the extra MainActivity reads to tell a
	 * start raised by the service from a normal one.
	 */
	private Intent intent(boolean a_risedByService)
	{
		return new Intent(m_app, MainActivity.class).putExtra(MainService.SERVISE_RISE_FLAG, a_risedByService);
	}

	@Test
	public void keepsTheScreenOnWhileInFrontAndTellsTheNativeProgram()
	{
		// Starting from the package's launch intent also proves that the manifest names
		// MainActivity as the launcher.
		Intent launcher = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		ActivityController<MainActivity> controller = launch(launcher);
		// getLatestWakeLock returns the most recently created lock, so this check relies on the
		// activity making one during setup.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(Arrays.asList("resumeAction(false)", "pauseAction()"), StandIns.nativeCalls());
	}

	@Test
	public void startMainServiceAsksForTheService()
	{
		MainActivity activity = launch(intent(false)).get();
		activity.startMainService();
		assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theServiceRaisesTheScreenWithTheFlag()
	{
		MainService service = Robolectric.buildService(MainService.class).create().get();
		service.riseActivity();
		// The intent that riseActivity started is replayed as the launch intent, so the flag it
		// carries arrives as resumeAction(true).
		MainActivity activity = launch(shadowOf(service).getNextStartedActivity()).get();
		assertTrue(activity.isByServiceStarted());
		assertEquals(Arrays.asList("resumeAction(true)"), StandIns.nativeCalls());
	}

	@Test
	public void aNewIntentsFlagHoldsForLaterResumes()
	{
		ActivityController<MainActivity> controller = launch(intent(true));
		// A singleTop activity on top is paused, handed the new intent and resumed.
		controller.pause().newIntent(intent(false)).resume();
		assertFalse(controller.get().isByServiceStarted());
		// A second pause and resume with no new intent must keep the false flag from newIntent and
		// not fall back to the first launch intent.
		controller.pause().resume();
		assertFalse(controller.get().isByServiceStarted());
		assertEquals(Arrays.asList("resumeAction(true)", "pauseAction()", "resumeAction(false)", "pauseAction()", "resumeAction(false)"),
				StandIns.nativeCalls());
	}
}
