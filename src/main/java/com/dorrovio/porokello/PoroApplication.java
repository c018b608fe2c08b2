/*
 * Application subclass that publishes itself and its application context through static getters.
 * On each process start it resets two stored service flags and installs a default
 * uncaught-exception handler that chains to the previous one. The debug switch decides whether
 * that handler first writes the stack trace to a file. It also lazily creates a cookie manager and
 * registers it as the process-wide cookie handler.
 */
package com.dorrovio.porokello;

import android.app.Application;
import android.content.Context;

import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.FileLogging;
import com.dorrovio.porokello.util.Switches;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;

public class PoroApplication extends Application {
	private static PoroApplication m_instance;
    private static Context m_context;
	CookieManager cookieManager = null;

	@Override
	public void onCreate() {
		super.onCreate();

        m_instance = this;
        // ServiceSettings and AlarmBell reach preferences and resources through this static
        // context, which is null until this line runs.
        m_context = getApplicationContext();
        // These are written on every start, so the file-log flag and the registration check never
        // carry over from an earlier process.
        ServiceSettings.setFileLog(false);
        ServiceSettings.setUserRegistrationCheck(UserRegistrationCheck.USER_REGISTRATION_NOT_CHECKED);

        if (Switches.debugMode())
        {
            initCustomUncaughtExceptionHandler();
        }
        else
        {
            initCloseUncaughtExceptionHandler();
        }
    }

	public static PoroApplication getInstance() {
		return m_instance;
	}


	public CookieManager getCookieManager() {
		if (cookieManager == null)
			cookieManager = new CookieManager();
		// Set as the default cookie handler on every call, also when the manager already existed.
		CookieHandler.setDefault(cookieManager);
		return cookieManager;
	}

	/**
	 * Requires an earlier getCookieManager call, since it reads the field directly. Nulling the
	 * field makes the next getCookieManager call build a new, empty manager.
	 */
	public void deleteCookies() {
		CookieStore store = cookieManager.getCookieStore();
		store.removeAll();
		cookieManager = null;
	}

    public static Context getContext(){
        return m_context;
    }

    private void initCustomUncaughtExceptionHandler()
    {
        // Captured before the replacement so the new handler can pass the crash on to it after
        // logging.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread thread, Throwable e)
            {
                handleUncaughtException(e);
                defaultHandler.uncaughtException(thread, e);
            }
        });
    }
    private void initCloseUncaughtExceptionHandler()
    {
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread thread, Throwable e)
            {
                defaultHandler.uncaughtException(thread, e);
            }
        });
    }
    private void handleUncaughtException(Throwable e)
    {
        FileLogging.writeStackTraceToFile(e);
    }

}
