// Stand-in for Qt's org.qtproject.qt5.android.bindings.QtActivity: in onCreate it loads the
// program's main native library, named by the activity's android.app.lib_name meta-data, from the
// app's native library directory. No more.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class QtActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			System.load(getApplicationInfo().nativeLibraryDir + "/lib" + info.metaData.getString("android.app.lib_name") + ".so");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}
}
