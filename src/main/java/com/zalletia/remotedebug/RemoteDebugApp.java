/*
 * Installs the crash handler as soon as the application process is created, before any activity
 * runs.
 */
package com.zalletia.remotedebug;

import android.app.Application;

public class RemoteDebugApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.registerHandler();
    }
}
