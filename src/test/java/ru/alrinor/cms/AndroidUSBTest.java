/*
 * Exercises AndroidUSB against Robolectric's USB manager holding one built device: listing
 * devices, asking for permission, the broadcast that answers the request, and opening and closing
 * a connection. setUp first points the app's native library directory at StandIns.NATIVE_DIR and
 * creates MainActivity. It then registers the device and builds the AndroidUSB under test.
 * Permission answers reach the native program, which logs them, and the tests read those lines
 * back through StandIns.nativeCalls in call order.
 */
package ru.alrinor.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidUSBTest
{
	private static final String NAME = "/dev/bus/usb/001/002";
	private Context m_context;
	private UsbDevice m_device;
	private AndroidUSB m_usb;

	@Before
	public void setUp()
	{
		StandIns.install(StandIns.NATIVE_DIR);
		// The screen loads the native program, which then makes its AndroidUSB.
		m_context = Robolectric.buildActivity(MainActivity.class).create().get();
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, null, 0, 0, 0) });
		m_device = new UsbDevice.Builder(NAME, 1, 2, 0, 0, 0, null, null, "1.0", new UsbConfiguration[] { configuration },
				null, false, false, false, false, false).build(new IUsbSerialReader.Stub()
				{
					@Override
					public String getSerial(String a_packageName)
					{
						return "";
					}
				});
		// The second argument grants permission in the shadow manager, apart from the permission
		// broadcast that the tests send themselves through answer.
		shadowOf((UsbManager) m_context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(m_device, true);
		m_usb = new AndroidUSB(m_context);
	}

	/// The system's answer to a permission request.
	private void answer(UsbDevice a_device, boolean a_granted)
	{
		// The action must match the one AndroidUSB's receiver is registered for. Idling the main
		// looper delivers the broadcast before answer returns, so the native calls can be checked
		// right after.
		m_context.sendBroadcast(new Intent("ru.alrinor.cms.controller.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, a_device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, a_granted));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsAsksForOpensAndClosesADevice()
	{
		// With one device the list is its name followed by a semicolon.
		assertEquals(NAME + ";", m_usb.getDeviceList());
		assertTrue(m_usb.requestPermission(NAME));
		answer(m_device, true);
		assertEquals(Arrays.asList("permissionResult(" + NAME + ", true)"), StandIns.nativeCalls());
		int fd = m_usb.openDevice(NAME);
		assertNotEquals(-1, fd);
		// The private map of open connections is read by reflection, so the test can watch each
		// close.
		Map<?, ?> connections = ReflectionHelpers.getField(m_usb, "m_connectionList");
		// Closing a descriptor that was never returned (fd + 1) leaves the map at one entry, and
		// only the real fd empties it.
		m_usb.closeDevice(fd + 1);
		assertEquals(1, connections.size());
		m_usb.closeDevice(fd);
		assertTrue(connections.isEmpty());
	}

	@Test
	public void aNameNotInTheListIsNeitherAskedForNorOpened()
	{
		assertFalse(m_usb.requestPermission("/dev/bus/usb/009/009"));
		assertEquals(-1, m_usb.openDevice("/dev/bus/usb/009/009"));
	}

	@Test
	public void eachRequestIsAnsweredOnceAndAnAnswerWithoutDeviceIsADenial()
	{
		m_usb.requestPermission(NAME);
		// A reply with no device is reported as a denial with an empty name. The later reply for
		// the real device is then dropped, so exactly one result is recorded per request.
		answer(null, true);
		answer(m_device, true);
		assertEquals(Arrays.asList("permissionResult(, false)"), StandIns.nativeCalls());
	}
}
