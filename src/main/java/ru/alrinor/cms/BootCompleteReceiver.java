package ru.alrinor.cms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Класс BootCompleteReceiver используется для запуска службы при загрузке системы.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

	// Элементы данных, передаваемые службе.
	public static final String BOOTUP_STARTED_FLAG = "ru.alrinor.cms.bootupStartedFlag";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Marks this start with BOOTUP_STARTED_FLAG, so MainService.testBootup() returns true for
		// it.
		final Intent rising = new Intent(context, MainService.class);
		rising.putExtra(BOOTUP_STARTED_FLAG, true);
		context.startService(rising);
	}
}
