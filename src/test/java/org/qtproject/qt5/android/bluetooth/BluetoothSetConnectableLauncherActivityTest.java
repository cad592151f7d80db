/*
 * Checks under Robolectric that a full create-start-resume setup of
 * BluetoothSetConnectableLauncherActivity sends one request to turn Bluetooth on, with a fixed
 * request code, and leaves the activity finishing.
 */
package org.qtproject.qt5.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSetConnectableLauncherActivityTest
{
	@Test
	public void asksToTurnBluetoothOnAndFinishes()
	{
		BluetoothSetConnectableLauncherActivity activity = Robolectric.buildActivity(BluetoothSetConnectableLauncherActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(3330, request.requestCode);
		// No result is ever delivered here, so the activity must call finish during its own setup
		// rather than after the request is answered.
		assertTrue(activity.isFinishing());
	}
}
