package ru.alrinor.cms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Простой класс для доступа в java к usb api.
 */
public class AndroidUSB {
	/// Менеджер USB устройта.
	private UsbManager m_manager = null;
	/// Главный контекст вызывающий.
	private Context m_context = null;
	/// Прослушиватель разрешения подключения устройства.
	private BroadcastReceiver m_receiver = null;
	/// Список активных подключений к устройствам.
	private Map<Integer, UsbDeviceConnection> m_connectionList = null;

	private static final String ACTION_USB_PERMISSION = "ru.alrinor.cms.controller.USB_PERMISSION";

	/// Конструктор. 
	AndroidUSB(Context context) {
		m_context = context;
		m_manager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
		m_connectionList = new HashMap<Integer, UsbDeviceConnection>();
	}

	/// Получить список устройств подключенных через USB.
	public String getDeviceList() {
		String listString = "";
		if (m_manager != null) {
			HashMap<String, UsbDevice> devices = m_manager.getDeviceList();
			Iterator<String> nameIterator = devices.keySet().iterator();
			while (nameIterator.hasNext()) {
				String name = nameIterator.next();
				listString += name + ";";
			}
		}
		return listString;
	}

	/// Запрос доступа к устройству.
	/**
	 * Метод открывает системное окно для пользователя для подтверждения доступа приложения к устройству.
	 * @param a_deviceName имя устройства полученное из списка.
	 * @return true - если действительно выполнен вызов.
	 */
	public boolean requestPermission(String a_deviceName) {
		boolean retValue = false;
		UsbDevice device = m_manager.getDeviceList().get(a_deviceName);
		if (device != null) {
			// A request still waiting for its answer is replaced, so only one receiver listens.
			if (m_receiver != null) {
				m_context.unregisterReceiver(m_receiver);
			}
			m_receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (ACTION_USB_PERMISSION.equals(action)) {
						synchronized (this) {
							UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							if (device != null) {
								boolean isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
								permissionResult(device.getDeviceName(), isGranted);
							} else {
								// A broadcast without a device is still reported, as a denial with
								// an empty name, so the waiting side is always answered.
								permissionResult("", false);
							}
							// Unregisters after the first answer, so only one callback follows the
							// latest request.
							if (m_receiver != null) {
								m_context.unregisterReceiver(m_receiver);
								m_receiver = null;
							}
						}
					}
				}
			};
			m_context.registerReceiver(m_receiver, new IntentFilter(ACTION_USB_PERMISSION));
			// Broadcasts ACTION_USB_PERMISSION, the same action the receiver registered above
			// filters on.
			PendingIntent permissionIntent = PendingIntent.getBroadcast(m_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
			m_manager.requestPermission(device, permissionIntent);
			retValue = true;
		}
		return retValue;
	}

	/// Открывает заданное usb устройство.
	/**
	 * 
	 * @param a_deviceName имя устройства полученное из списка.
	 * @return если возвращается -1 - то не получилось открыть устройство.
	 */
	int openDevice(String a_deviceName) {
		int fd = -1;
		UsbDevice device = m_manager.getDeviceList().get(a_deviceName);
		UsbDeviceConnection connection = (device != null) ? m_manager.openDevice(device) : null;
		if (connection == null) {
			Log.i("<QT USB TAG>", "DEVICE NOT OPEN...");
		} else {
			// Only interface 0 is claimed; true forces the kernel driver off it.
			if (!connection.claimInterface(device.getInterface(0), true)) {
				Log.i("<QT USB TAG>", "INTERFACE NOT CLAIM...");
				connection.close();
			} else {
				fd = connection.getFileDescriptor();
				// Keyed by descriptor so that closeDevice can find the connection again from the
				// value handed out here.
				m_connectionList.put(fd, connection);
			}
		}
		return fd;
	}

	/// Закрывает заданное usb устройство.
	/**
	 * 
	 * @param a_fd дескриптор устройства полученное при открытии.
	 */
	void closeDevice(int a_fd) {
		UsbDeviceConnection connection = m_connectionList.get(a_fd);
		if (connection != null) {
			connection.close();
			m_connectionList.remove(a_fd);
		}
	}

	public static native void permissionResult(String deviceName, boolean isGranted);

}
