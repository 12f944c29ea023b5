/*
 * Replaces the process-wide uncaught-exception handler with a singleton. The singleton appends the
 * stack trace to an hourly log file on external storage, writes it to logcat and kills the
 * process. registerHandler must be called to install it, and it keeps the previous default handler
 * for uncaughtException.
 */
package com.zalletia.remotedebug;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler()
    {

    }

    public static CrashHandler getInstance()
    {
        return instance;
    }

    /**
     * Appends a message to the hourly log file under the app directory.
     * 
     * @param message text to append
     */
    public static void writeLog(String message)
    {
        // Files are named log plus the date and two-digit hour, so writes within one hour append
        // to the same file.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HH",
                Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        String time = format.format(date);

        File logFolder = new File(appDirectory + "/Log");
        if (!logFolder.exists())
        {
            // If the folder still does not exist, the FileOutputStream constructor throws and the
            // message is dropped after a printed stack trace.
            logFolder.mkdirs();
        }
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(
                    appDirectory + "/Log/log" + time + ".txt", true);
            // Written as-is in the platform default charset with no separator added, so callers
            // supply line breaks.
            fos.write(message.getBytes());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // External storage root
    public static final String storagePath = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    // App directory on external storage
    public static final String appDirectory = storagePath + "/vCast";

    /**
     * Writes the exception to the log file and kills the process.
     * 
     * @param ex the uncaught exception
     * @return false when ex is null
     */
    private boolean handleException(Throwable ex)
    {
        if (ex == null)
        {
            return false;
        }
        writeLog("\u672a\u6355\u83b7\u5f02\u5e38\uff1a" + Log.getStackTraceString(ex));
        Log.e("CrashHandler", "\u672a\u6355\u83b7\u5f02\u5e38\uff1a" + Log.getStackTraceString(ex));

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        return false;
    }

    public void registerHandler()
    {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // For a non-null exception handleException ends the process, so the saved handler is
        // reached only for a null throwable.
        if (!handleException(ex) && defaultHandler != null)
        {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
