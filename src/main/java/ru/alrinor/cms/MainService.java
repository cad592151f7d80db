/*
 * Background service that loads the Qt and application native libraries and then runs the native
 * entry point on its own thread, keeping itself in the foreground with a notification. onCreate
 * resolves the app paths, publishes the service and a class loader, and loads the libraries. Only
 * if every load succeeds does onStartCommand start the thread, and it does so once. When the
 * native main returns, the thread posts a message that makes the handler stop the service. Native
 * code calls back to raise the activity, read the boot flag, and show or clear connection-lost
 * alerts for each device.
 */
package ru.alrinor.cms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.qtproject.qt5.android.QtServiceNative;

public class MainService extends Service {

	private static final String QT_TAG = "DriveMaster Service";
	public static final String SERVISE_RISE_FLAG = "ru.alrinor.cms.serviceRisedFlag";
	private static final int BUFFER_SIZE = 1024;

	/**
	 * Static paths filled in by onCreate and read by the library loaders and by the environment
	 * string.
	 */
	private static String HOME_DIR = "";
	private static String TMP_DIR = "";
	private static String NATIVE_LIBRARIES_DIR = "";
	private static String PLUGINS_DIR = "";
	/**
	 * Tab-separated NAME=path pairs that are passed to the native entry point.
	 */
	private String m_environmentVariables = "";
	private MainService m_self = null;
	private DexClassLoader m_classLoader = null;
	private Handler m_handler = null;
	private ServiceThread m_thread = null;
	private Process m_debuggerProcess = null;
	private NotificationManager m_notificationManager = null;
	private Map<Integer, String> m_typeNames = null;
	private Map<Integer, String> m_protoNames = null;
	/**
	 * Ids of the connection-lost notifications now shown, so each one is posted and cancelled at
	 * most once.
	 */
	private List<Integer> m_alertNotifies = null;
	/**
	 * Set only after every library has loaded. m_serviceStarted keeps the thread from being
	 * started twice.
	 */
	private boolean m_serviceReady = false;
	private boolean m_serviceStarted = false;
	private boolean m_bootupStarted = false;

	/**
	 * Builds the path lib<name>.so in the native library directory, so Qt5Core gives
	 * <dir>/libQt5Core.so. Returns false and logs when the file is absent or loading throws.
	 */
	private boolean loadLibrary(String a_libName) 
	{
		boolean result = false;
		String  libName = NATIVE_LIBRARIES_DIR + "/lib" + a_libName + ".so";
		try 
		{
			File file = new File(libName);
			if (file.exists()) 
			{
				System.load(libName);		
				result = true;
			} 
			else
			{
				Log.i(QT_TAG, "Can't exist '" + libName + "'!!!");
			}
		} catch (SecurityException e) {
			Log.i(QT_TAG, "Can't load '" + libName + "'", e);
		} catch (Exception e) {
			Log.i(QT_TAG, "Can't load '" + libName + "'", e);
		}
		return result;
	}

	private boolean loadJar(String a_libName) 
	{
		boolean result = false;
		String  libName = "jar/" + a_libName + ".jar";
		try 
		{
			File file = new File(libName);
			if (file.exists()) 
			{
				System.load(libName);		
				result = true;
			} 
			else
			{
				Log.i(QT_TAG, "Can't exist '" + libName + "'!!!");
			}
		} catch (SecurityException e) {
			Log.i(QT_TAG, "Can't load '" + libName + "'", e);
		} catch (Exception e) {
			Log.i(QT_TAG, "Can't load '" + libName + "'", e);
		}
		return result;
	}

	/**
	 * Loads PLUGINS_DIR/<path>/lib<name>.so. If only the copy in the native library directory
	 * exists, it is first copied there, creating folders as needed, and then loaded from the copy.
	 * Returns false when neither file exists or any step throws.
	 */
	private boolean loadPlugin(String a_libPath, String a_libName) 
	{
		try
		{
			boolean result = true;
			File pluginFile = new File(PLUGINS_DIR + "/" + a_libPath + "/lib" + a_libName + ".so");
			File libraryFile = new File(NATIVE_LIBRARIES_DIR + "/lib" + a_libName + ".so");
			if (pluginFile.exists())
			{
				System.load(pluginFile.getAbsolutePath());
			}
			else if (libraryFile.exists())
			{
				final File pluginsDirectory = pluginFile.getParentFile();
				if (!pluginsDirectory.exists())
				{
					Log.i(QT_TAG, "pluginsDirectory='" + pluginsDirectory.getAbsolutePath() + "'");
					pluginsDirectory.mkdirs();
				}
				pluginFile.createNewFile();
				final InputStream inputStream = new FileInputStream(libraryFile);
				final OutputStream outputStream = new FileOutputStream(pluginFile);
				final byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead;
				try
				{
					while (true)
					{
						bytesRead = inputStream.read(buffer);
						// read returns -1 at end of stream, and a zero count is treated as the end
						// too.
						if (bytesRead <= 0)
						{
							break;
						}
						outputStream.write(buffer, 0, bytesRead);
					}
				}
				catch (IOException e)
				{
					// A partial copy would be taken for the plugin on later starts.
					pluginFile.delete();
					throw e;
				}
				finally
				{
					inputStream.close();
					outputStream.close();
				}
				System.load(pluginFile.getAbsolutePath());
			}
			else
			{
				result = false;
			}
			return result;
		}
		catch (Exception e)
		{
			Log.i(QT_TAG, "Can't load plugin '" + a_libName + "'", e);
		}
		// Reached only after an exception has been logged.
		return false;
	}
	
	@Override
	public void onCreate()
	{
		Toast.makeText(this, "Create DriveMaster Service...", Toast.LENGTH_SHORT).show();

		m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		m_typeNames = new HashMap<Integer, String>();
		m_typeNames.put(0, "iDAPTER");
		m_typeNames.put(1, "RUSONIC");
		m_typeNames.put(3, "System");
		m_typeNames.put(4, "Unknown");

		m_protoNames = new HashMap<Integer, String>();
		m_protoNames.put( 0, "Serial Port");
		m_protoNames.put( 1, "Bluetooth");
		m_protoNames.put( 2, "USB");
		m_protoNames.put( 3, "Misc");

		m_alertNotifies = new ArrayList<Integer>();

		try
		{
			// The files directory serves as the temp directory, and its parent, the app data
			// directory, serves as home. Plugins are kept under home.
			TMP_DIR = getFilesDir().getAbsolutePath();
			HOME_DIR = getFilesDir().getParentFile().getAbsolutePath();
			NATIVE_LIBRARIES_DIR = getPackageManager().getApplicationInfo(getPackageName(), 0).nativeLibraryDir;
			PLUGINS_DIR = HOME_DIR + "/qt-reserved-files/plugins/";
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// On this path m_serviceReady stays false, so onStartCommand never starts the thread.
			return;
		}

		m_environmentVariables = "HOME_DIR=" + HOME_DIR + "\t" +
								 "TMP_DIR=" + TMP_DIR + "\t" +
								 "LIBS_DIR=" + NATIVE_LIBRARIES_DIR + "\t" +
								 "PLUGINS_DIR=" + PLUGINS_DIR;
		QtServiceNative.setService(this);
        // The dex path is empty, so classes are found through the app's own class loader, which is
        // its parent.
        m_classLoader = new DexClassLoader("", getDir("outdex", MODE_PRIVATE).getAbsolutePath(), null, getClassLoader());
        QtServiceNative.setClassLoader(m_classLoader);
        try
        {
        	// Each helper class is given this service through setService. A failure is printed and
        	// the next step still runs.
        	Class<?> initClass = m_classLoader.loadClass("org.qtproject.qt5.android.bluetooth.QtBluetoothBroadcastReceiver");
        	Object staticInitDataObject = initClass.newInstance();
        	Method m = initClass.getMethod("setService", Service.class);
        	m.invoke(staticInitDataObject, this);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        try
        {
        	Class<?> initClass = m_classLoader.loadClass("org.qtproject.qt5.android.positioning.QtPositioning");
        	Object staticInitDataObject = initClass.newInstance();
        	Method m = initClass.getMethod("setService", Service.class);
        	m.invoke(staticInitDataObject, this);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
		// Loaded in dependency order. The first failure skips every later load and leaves the
		// service not ready.
		boolean succes = true;
		if (succes) succes = loadLibrary( "gnustl_shared" );
		if (succes) succes = loadLibrary( "Qt5Core" );
		if (succes) succes = loadLibrary( "Qt5Network" );
		if (succes) succes = loadLibrary( "Qt5SerialPort" );
		if (succes) succes = loadLibrary( "Qt5AndroidExtras" );
		if (succes) succes = loadLibrary( "Qt5Concurrent" );
		if (succes) succes = loadLibrary( "Qt5Bluetooth" );
		if (succes) succes = loadLibrary( "Qt5Positioning" );
		if (succes) succes = loadPlugin( "position", "qtposition_android" );
		if (succes) succes = loadPlugin( "position", "qtposition_positionpoll" );
		if (succes) succes = loadLibrary( "Qt5Gui" );
		if (succes) succes = loadLibrary( "Qt5Multimedia" );
		if (succes) succes = loadPlugin( "audio", "qtaudio_opensles" );
		if (succes) succes = loadLibrary( "monitoring" );
		if (succes)
		{
			Log.i(QT_TAG, "Create process...");
			m_self = this;
			// Created on the main thread in onCreate, so the handler's messages are processed
			// there.
			m_handler = new ServiceHandler();
			m_thread = new ServiceThread();
			m_serviceReady = true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Later start requests only return START_STICKY. The thread and the foreground
		// notification are set up just once.
		if (!m_serviceStarted && m_serviceReady)
		{
			m_serviceStarted = true;

			// A sticky restart delivers a null intent.
			m_bootupStarted = intent != null && intent.getBooleanExtra(BootCompleteReceiver.BOOTUP_STARTED_FLAG, false);

			Toast.makeText(this, "Start DriveMaster Service...", Toast.LENGTH_SHORT).show();
			m_thread.start();

			final Notification notification = new Notification(R.drawable.icon, "DriveMaster Service", System.currentTimeMillis());

			final Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// Tapping the notification opens the activity with the rise flag false, unlike
			// riseActivity.
			notificationIntent.putExtra(SERVISE_RISE_FLAG, false);

			final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			notification.setLatestEventInfo(this, "DriveMaster Service", "DriveMaster Service cteated...", pendingIntent);
			
			// Id 0xFFFF is the foreground notification. No named type and protocol pair gives it as an
			// alert id from setLoseNotify, so the two do not collide.
			startForeground(0xFFFF, notification);
		}
			return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Removes any connection-lost alerts still shown.
		m_notificationManager.cancelAll();
		Toast.makeText(this, "DriveMaster Service finished...", Toast.LENGTH_SHORT).show();
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }

	class ServiceHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 1 comes from ServiceThread once the native main has returned. The handler
			// waits up to one second for the thread to end, then stops the service.
			switch (msg.what)
			{
				case 1:
				{
					try
					{
						m_thread.join(1000);
					}
					catch (Exception e)
					{
						Log.i(QT_TAG, "Error stoping service!!!", e);
					}
					m_self.stopSelf();
					break;
				}
				default:
					break;
			}
		}
	}

	class ServiceThread extends Thread
	{
		@Override
		public void run()
		{
			// Blocks for as long as the native main in libmonitoring.so runs.
			startService(NATIVE_LIBRARIES_DIR + "/libmonitoring.so", m_environmentVariables);
			Log.i(QT_TAG, "SERVICE_MAIN_EXITED !!!");
			m_handler.sendEmptyMessage(1);
		}
	}

	public static native void startService(String library, String environment);

	public boolean testBootup()
	{
		return m_bootupStarted;
	}

	/**
	 * Brings up the activity with the rise flag true. SINGLE_TOP hands the intent to onNewIntent
	 * when the activity is already on top, and NEW_TASK allows starting it from a service.
	 */
	public void riseActivity()
	{
		Log.i("QTService", "riseActivity()");
		final Intent rising = new Intent(this, MainActivity.class);
		rising.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		rising.putExtra(SERVISE_RISE_FLAG, true);
		startActivity(rising);
	}

	public void clearLoseNotify(int a_type, int a_protocol)
	{
		// The type goes in the high byte and the protocol in the low byte, so type 1 with protocol
		// 2 gives 0x102 = 258.
		final int notificationId = a_type * 0x100 + a_protocol;
		if (m_alertNotifies.contains(notificationId))
		{
			m_notificationManager.cancel(notificationId);
			// Removes by index: indexOf finds the position, so the id is not taken as an index
			// itself.
			m_alertNotifies.remove(m_alertNotifies.indexOf(Integer.valueOf(notificationId)));
		}
	}

	public void setLoseNotify(int a_type, int a_protocol)
	{
		final int notificationId = a_type * 0x100 + a_protocol;
		if (!m_alertNotifies.contains(notificationId))
		{
			// Ongoing and alerting only once. A type or protocol code missing from the maps is
			// shown as null in the text.
			final Notification n = new Notification.Builder(this)
				        .setSmallIcon(R.drawable.icon)
				        .setContentTitle("Соединение потеряно!")
				        .setContentText("Невозможно связаться с устройством \"" + m_typeNames.get(a_type) + "\" через канал \""+ m_protoNames.get(a_protocol) + "\"")
				        .setOnlyAlertOnce(true)
				        .setOngoing(true)
				        .getNotification();
			m_alertNotifies.add(notificationId);
			m_notificationManager.notify(notificationId, n);
		}
	}
}
