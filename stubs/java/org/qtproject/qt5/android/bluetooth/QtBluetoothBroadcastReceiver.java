// Stand-in for Qt's org.qtproject.qt5.android.bluetooth.QtBluetoothBroadcastReceiver (Bluetooth broadcast receiver): only the public
// no-argument constructor and the setService(Service) that MainService calls, keeping the service.
package org.qtproject.qt5.android.bluetooth;

import android.app.Service;

public class QtBluetoothBroadcastReceiver
{
	private static Service m_service = null;

	public void setService(Service a_service)
	{
		m_service = a_service;
	}
}
