/*
 * Holds process-wide static references to a class loader and a service so other code can reach
 * them without an instance.
 */
package org.qtproject.qt5.android;

import android.app.Service;

public class QtServiceNative {


	
	private static ClassLoader m_classLoader = null;
	
    public static ClassLoader classLoader()
    {
        return m_classLoader;
    }
    
    public static void setClassLoader(ClassLoader a_classLoader)
    {
    	m_classLoader = a_classLoader;
    }


    
	/**
	 * Guards m_service only: both service() and setService lock on it, while the class loader is
	 * read and written without a lock.
	 */
	public static Object m_mainServiceMutex = new Object();

    private static Service m_service = null;
    
    public static Service service()
    {
    	synchronized (m_mainServiceMutex)
    	{
        	return m_service;
    	}
    }
    
    public static void setService(Service a_service)
    {
    	synchronized (m_mainServiceMutex)
    	{
    		m_service = a_service;
    	}
    }
}
