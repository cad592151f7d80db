/*
 * Qt activity that keeps the screen bright while it is in the foreground and tells native code
 * when it pauses and resumes, passing whether the service brought it up. On the first resume that
 * flag comes from the launch intent. After that it comes from the latest intent delivered through
 * onNewIntent. The value is cached, so later resumes reuse it.
 */
package ru.alrinor.cms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * The first pair caches the flag passed on every resume and records that it was read. The
	 * second pair holds a flag from onNewIntent until the next onResume takes it over.
	 */
	private boolean m_serviceStartedFlag = false;
	private boolean m_haveServiceStartedFlag = false;
	private boolean m_newServiceStartedFlag = false;
	private boolean m_haveNewServiceStartedFlag = false;

	@Override
	protected void onStart() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		m_wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DriveMaster");
		// Not reference counted, so the single release in onPause undoes any number of acquires
		// made in onResume.
		m_wakeLock.setReferenceCounted(false);
		super.onStart();
		if (getWindow().getCurrentFocus() == null)
		{
			Log.i("<THE QT TAG>", "CURRENT WINDOW HAVE NOT FOCUSED VIEW!!!");
		}
		if (!hasWindowFocus())
		{
			Log.i("<THE QT TAG>", "CURRENT WINDOW HAVE NOT FOCUSE!!!");
		}
	}

	@Override
	protected void onPause()
	{
		pauseAction();
		super.onPause();
		Log.i("<THE QT TAG>", "WAKE LOCK RELEASE...");
		m_wakeLock.release();
	}

	@Override
	protected void onResume()
	{
		Log.i("<THE QT TAG>", "WAKE LOCK ACQUIRE (resume)...ru.alrinor.cms.serviceRisedFlag");
		// The lock is created in onStart, which runs before every onResume, so it is never null
		// here.
		m_wakeLock.acquire();
		super.onResume();
		if (m_haveNewServiceStartedFlag)
		{
			m_serviceStartedFlag = m_newServiceStartedFlag;
			m_haveNewServiceStartedFlag = false;
		}
		else if (!m_haveServiceStartedFlag)
		{
			m_serviceStartedFlag = getIntent().getBooleanExtra(MainService.SERVISE_RISE_FLAG, false);
			m_haveServiceStartedFlag = true;
		}
		resumeAction(m_serviceStartedFlag);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		m_newServiceStartedFlag = intent.getBooleanExtra(MainService.SERVISE_RISE_FLAG, false);
		m_haveNewServiceStartedFlag = true;
		// getIntent() still holds the launch intent: later resumes keep the new intent's flag.
		m_haveServiceStartedFlag = true;
	}
	
	private PowerManager m_powerManager = null;
	private WakeLock m_wakeLock = null;

	public static native void pauseAction();

	public static native void resumeAction(boolean startedByService);

	public void startMainService() 
	{
		final Intent rising = new Intent(this, MainService.class);
		startService(rising);
	}

	/**
	 * Returns the cached flag, which stays false until the first onResume sets it.
	 */
	public boolean isByServiceStarted() 
	{
		return m_serviceStartedFlag;
	}
}
