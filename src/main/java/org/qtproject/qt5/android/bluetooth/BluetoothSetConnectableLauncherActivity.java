/*
 * Each time this activity starts, it asks the system to prompt the user to turn Bluetooth on,
 * sends a broadcast with an empty intent, and then finishes at once.
 */
package org.qtproject.qt5.android.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class BluetoothSetConnectableLauncherActivity extends Activity
{
	private static final int TURN_BT_ON = 3330;

	@Override
	protected void onStart()
	{
		super.onStart();
		final Intent setBTon = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
		startActivityForResult( setBTon, TURN_BT_ON );
		final Intent inform = new Intent();
		sendBroadcast( inform );
		finish();
	}
}
