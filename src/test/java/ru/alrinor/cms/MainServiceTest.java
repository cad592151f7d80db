/*
 * Tests MainService: starting in the foreground, running the native main once and stopping itself
 * when it returns, starting at boot, copying plugin libraries under the app's home folder, and the
 * lost-connection alerts. Each test points the native library directory through StandIns.install.
 * The start tests then let StandIns.runUntilStopped pump the main looper until the service stops
 * itself. What the native side received is read back, in call order, from StandIns.nativeCalls.
 */
package ru.alrinor.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtServiceNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private final Application m_app = RuntimeEnvironment.getApplication();
	/**
	 * The app's home is the parent of its files folder. Both the native start arguments and the
	 * plugins path are built from it.
	 */
	private final String m_home = m_app.getFilesDir().getParentFile().getAbsolutePath();
	private final File m_plugins = new File(m_home, "qt-reserved-files/plugins");
	private final ShadowNotificationManager m_notifications =
			shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Before
	public void setUp()
	{
		StandIns.install(StandIns.NATIVE_DIR);
	}

	private ServiceController<MainService> start(Intent a_intent)
	{
		// startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
		return Robolectric.buildService(MainService.class, a_intent).create().startCommand(0, 1);
	}

	private MainService create()
	{
		return Robolectric.buildService(MainService.class).create().get();
	}

	private static byte[] read(File a_file) throws Exception
	{
		return Files.readAllBytes(a_file.toPath());
	}

	@Test
	public void runsTheNativeMainUnderItsNotificationAndStopsWhenItReturns() throws Exception
	{
		ServiceController<MainService> controller = start(new Intent(m_app, MainService.class));
		MainService service = controller.get();
		assertSame(service, QtServiceNative.service());
		// Tapping the notification must open MainActivity with the rise flag false. The default of
		// true makes a missing extra fail as well.
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertFalse(tap.getBooleanExtra(MainService.SERVISE_RISE_FLAG, true));
		StandIns.runUntilStopped(service);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The native main receives the main library's path and one string of KEY=value settings
		// separated by tabs, and the plugins path ends with a slash.
		assertEquals(Arrays.asList("startService(" + StandIns.NATIVE_DIR + "/libmonitoring.so, HOME_DIR=" + m_home
				+ "\tTMP_DIR=" + m_app.getFilesDir().getAbsolutePath() + "\tLIBS_DIR=" + StandIns.NATIVE_DIR
				+ "\tPLUGINS_DIR=" + m_home + "/qt-reserved-files/plugins/)"), StandIns.nativeCalls());
		// A start by an explicit intent without the boot flag is not a boot start.
		assertFalse(service.testBootup());
		controller.destroy();
		// Destroying the service removes its foreground notification, leaving none.
		assertEquals(0, m_notifications.size());
	}

	@Test
	public void bootStartsTheServiceMarkedAsBootup() throws Exception
	{
		// Idling the main looper delivers the boot broadcast to its receiver, and the service
		// start that the receiver asks for is then taken from the shadow application.
		m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(m_app).getNextStartedService();
		assertEquals(MainService.class.getName(), request.getComponent().getClassName());
		MainService service = start(request).get();
		StandIns.runUntilStopped(service);
		assertTrue(service.testBootup());
	}

	@Test
	public void laterStartsNeitherRerunTheNativeMainNorReadTheirIntent() throws Exception
	{
		MainService service = create();
		// A sticky restart delivers a null intent.
		service.onStartCommand(null, 0, 1);
		// This start carries the boot flag, yet testBootup stays false, so only the first
		// onStartCommand reads its intent. The single native call shows that the main ran once.
		service.onStartCommand(new Intent().putExtra(BootCompleteReceiver.BOOTUP_STARTED_FLAG, true), 0, 2);
		StandIns.runUntilStopped(service);
		assertFalse(service.testBootup());
		assertEquals(1, StandIns.nativeCalls().size());
	}

	@Test
	public void aMissingLibraryStopsTheChainAndLeavesTheServiceIdle() throws Exception
	{
		// Copies every library except libQt5Gui.so into a temporary folder and points the native
		// directory there, so loading breaks partway through.
		for (File library : new File(StandIns.NATIVE_DIR).listFiles())
		{
			if (!library.getName().equals("libQt5Gui.so"))
			{
				Files.copy(library.toPath(), new File(m_folder.getRoot(), library.getName()).toPath());
			}
		}
		StandIns.install(m_folder.getRoot().getPath());
		MainService service = start(new Intent(m_app, MainService.class)).get();
		// The position plugin is copied before the failing load, and the audio plugin is never
		// reached.
		assertTrue(new File(m_plugins, "position/libqtposition_positionpoll.so").exists());
		assertFalse(new File(m_plugins, "audio/libqtaudio_opensles.so").exists());
		// With no foreground notification and no native calls, the service is created but idle.
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(StandIns.nativeCalls().isEmpty());
	}

	@Test
	public void aPluginInThePluginsFolderIsLoadedFromThereAndAnAbsentOneIsCopiedThere() throws Exception
	{
		File present = new File(m_plugins, "position/libqtposition_android.so");
		present.getParentFile().mkdirs();
		byte[] other = read(new File(StandIns.NATIVE_DIR, "libmonitoring.so"));
		// The existing plugin is filled with other bytes so the test can tell whether it is
		// overwritten. It must stay as it is, while the absent audio plugin is copied byte for
		// byte from the native directory.
		Files.write(present.toPath(), other);
		create();
		assertArrayEquals(other, read(present));
		assertArrayEquals(read(new File(StandIns.NATIVE_DIR, "libqtaudio_opensles.so")), read(new File(m_plugins, "audio/libqtaudio_opensles.so")));
	}

	@Test
	public void aLostConnectionShowsOneOngoingAlertUntilCleared()
	{
		MainService service = create();
		service.setLoseNotify(1, 2);
		// Setting the same pair twice still leaves one notification, replaced under the same id.
		service.setLoseNotify(1, 2);
		assertEquals(1, m_notifications.size());
		// The tests expect id 0x102 for type 1 and protocol 2, and 0x209 for type 2 and protocol
		// 9.
		Notification alert = m_notifications.getNotification(0x102);
		assertEquals("Невозможно связаться с устройством \"RUSONIC\" через канал \"USB\"", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The alert is marked ongoing, so the user can't swipe it away and only clearLoseNotify
		// removes it.
		assertTrue((alert.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		service.clearLoseNotify(1, 2);
		assertEquals(0, m_notifications.size());
	}

	@Test
	public void alertsForUnnamedCodesOrNeverSetPairs()
	{
		MainService service = create();
		service.setLoseNotify(2, 9);
		// When the codes have no names, null appears in the text in place of the device and
		// channel names.
		assertEquals("Невозможно связаться с устройством \"null\" через канал \"null\"",
				m_notifications.getNotification(0x209).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Clearing a pair that was never set leaves the existing alert in place.
		service.clearLoseNotify(2, 8);
		assertEquals(1, m_notifications.size());
	}

	@Test
	public void noNamedAlertTakesTheServicesNotification() throws Exception
	{
		MainService service = start(new Intent(m_app, MainService.class)).get();
		StandIns.runUntilStopped(service);
		Notification own = shadowOf(service).getLastForegroundNotification();
		int id = shadowOf(service).getLastForegroundNotificationId();
		// Sets and clears alerts for many type and protocol pairs after the service shows its own
		// foreground notification. None of them may replace that notification under its id.
		for (int type : new int[] { 0, 1, 3, 4 })
		{
			for (int protocol = 0; protocol < 4; protocol++)
			{
				service.setLoseNotify(type, protocol);
				service.clearLoseNotify(type, protocol);
			}
		}
		assertSame(own, m_notifications.getNotification(id));
	}
}
