/*
 * Asks a receiver on the network for permission to cast and shows the outcome in dialogs.
 * requestConfirm allows at once when the static flag set by parseOpenCastFlag is off; otherwise it
 * posts message 1 to a main-thread handler, which shows a loading dialog and starts connectTask on
 * a worker thread. connectTask sends one request over TCP port 53000, maps the reply to a result
 * code and posts message 2. The handler then closes the dialog, calls the callback on code 1 and
 * may show an error dialog. cancelConnect drops the callback and sends a disconnect notice that
 * ends in code 4.
 */
package com.belnenex.confirm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.belnenex.util.BelneNexLogger;
import com.viewsonic.vcastsender.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class CastConfirmManager
{
    /**
     * Starts false, so every requestConfirm call is allowed at once until parseOpenCastFlag sees
     * bit 10 set. Being static, it is shared by all instances.
     */
    private static boolean castConfirmOpen = false;
    /**
     * Sent as the second line of each request.
     */
    public final static String deviceModel = TextUtils.isEmpty(Build.MODEL) ? "Android" : Build.MODEL;
    private Context appContext;
    private String host;
    private int deviceType = 1;
    private ProgressDialog progressDialog;
    private Thread workerThread;
    /**
     * Called only for result code 1, and only while not null.
     */
    private ConfirmCallback callback;

    public CastConfirmManager(Context context)
    {
        // Only the application context is kept, so dialogs are built on it rather than on an
        // activity. That is why they need the overlay window types set in showLoadingDialog.
        appContext = context.getApplicationContext();
    }

    // what 1: start the request; what 2: result code in obj
    // (1 allowed, 2 denied, 3 timeout, 4 cancelled, 5 error)
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // Shown before the worker starts. Message 2 is handled on the same main
                    // thread, so it can only run after this case has finished.
                    showLoadingDialog();
                    try
                    {
                        workerThread = new Thread(connectTask);
                        workerThread.start();
                    }
                    catch (Exception ex)
                    {
                        logError("startThread", ex);
                    }
                    break;
                case 2:
                    // success is true when the loading dialog was already gone, for example after
                    // it was closed by hand; then no error dialog follows.
                    boolean success = dismissLoadingDialog();

                    // Unboxes the Integer code set by connectTask or notifyDisconnect. Codes 1 and
                    // 4 never produce an error dialog.
                    int errorCode = (int) msg.obj;
                    if (errorCode == 1 && callback != null)
                    {
                        callback.onAllowed();
                    }

                    if (!success)
                    {
                        showErrorDialog(errorCode);
                    }
                    break;
            }
        }
    };

    /**
     * Runs on a worker thread and posts one result message; an empty reply or a closed connection
     * is an error (5).
     */
    private Runnable connectTask = new Runnable()
    {
        @Override
        public void run()
        {
            logDebug("threadBegin");
            Message msg = handler.obtainMessage(2);
            Socket socket = null;
            try
            {
                // Connecting blocks this worker thread. Any failure here, including an unknown
                // host, leaves socket null and the result at 5.
                socket = new Socket(host, 53000);
                socket.setSoTimeout(12000);
            }
            catch (IOException e)
            {
                logError("initRequest", e);
                msg.obj = 5;
            }

            if (socket != null)
            {
                // Three CRLF-terminated lines: "Connected", the model and the device type. With
                // deviceType 1 the request ends in "\r\n1\r\n".
                String requestData = String.format("Connected\r\n%1$s\r\n%2$d\r\n", deviceModel, deviceType);
                try
                {
                    // The flush is needed before reading; without it the request could sit in the
                    // writer's buffer while the read waits.
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    bufferedWriter.write(requestData);
                    bufferedWriter.flush();

                    BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
                    byte[] buffer = new byte[1024];
                    logTrace("readBegin");
                    // Only one read is made, of at most 1024 bytes. A count of -1 at end of stream
                    // leaves responseData empty, which gives code 5.
                    int count = inputStream.read(buffer);
                    String responseData = "";
                    if (count > 0)
                    {
                        responseData = new String(buffer, 0, count);
                    }
                    logTrace("readEnd", responseData, count);

                    // Checked in this order, so a reply containing both "allowed" and "timeout"
                    // counts as allowed. Any other non-empty text counts as denied, none as an
                    // error.
                    if (responseData.contains("allowed"))
                    {
                        msg.obj = 1;
                    }
                    else if (responseData.contains("Denyed"))
                    {
                        msg.obj = 2;
                    }
                    else if (responseData.contains("timeout"))
                    {
                        msg.obj = 3;
                    }
                    else if (!TextUtils.isEmpty(responseData))
                    {
                        msg.obj = 2;
                    }
                    else
                    {
                        msg.obj = 5;
                    }

                }
                catch (IOException e)
                {
                    logError("requestError", e);
                    // A read that passes the 12000 ms timeout gives code 3; any other I/O failure
                    // gives code 5.
                    msg.obj = e instanceof SocketTimeoutException ? 3 : 5;
                }
                finally
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

            }

            if (msg.obj != null)
            {
                handler.sendMessage(msg);
            }
            logDebug("threadEnd");
        }
    };

    /**
     * Sends a "disConnected" request of the same three-line form without waiting for a reply. It
     * then posts code 4 whether or not the send worked, so the loading dialog is closed in any
     * case.
     */
    private void notifyDisconnect()
    {
        Socket socket = null;
        try
        {
            socket = new Socket(host, 53000);
            socket.setSoTimeout(12000);
        }
        catch (IOException e)
        {
            logError("initCancel", e);
        }

        if (socket != null)
        {
            String requestData = String.format("disConnected\r\n%1$s\r\n%2$d\r\n", deviceModel, deviceType);
            try
            {
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                bufferedWriter.write(requestData);
                bufferedWriter.flush();

            }
            catch (IOException e)
            {
                logError("cancelError", e);
            }
            finally
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }
        Message msg = handler.obtainMessage(2);
        msg.obj = 4;
        handler.sendMessage(msg);
        logDebug("cancelEnd");
    }

    public void cancelConnect()
    {
        logDebug("cancelBegin");
        // A reply that still comes in after this starts nothing.
        callback = null;
        try
        {
            if (workerThread != null)
            {
                // interrupt() does not end a blocking read on a java.net.Socket, so connectTask
                // can still post its own result after this. The callback is already cleared for
                // that case.
                workerThread.interrupt();
                workerThread = null;
            }
        }
        catch (Exception ex)
        {
            logError("interruptThread", ex);
        }

        // The disconnect notice does network I/O, which Android refuses on the main thread, so it
        // gets its own thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDisconnect();
            }
        }).start();
    }

    /**
     * With the flag off, the callback runs at once on the caller's thread and no dialog or
     * connection is made. Otherwise a later call overwrites the host, type and callback of an
     * earlier one.
     */
    public void requestConfirm(String host, int deviceType, ConfirmCallback callback)
    {
        if (!castConfirmOpen)
        {
            if (callback != null)
                callback.onAllowed();
            return;
        }

        this.host = host;
        this.deviceType = deviceType;
        this.callback = callback;
        handler.sendEmptyMessage(1);
    }

    /**
     * Returns early while a loading dialog is still showing, so a second message 1 does not stack
     * another one.
     */
    private void showLoadingDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            return;
        }

        progressDialog = DialogHelper.createLoadingDialog(appContext, R.string.confirm_loading_title, R.string.confirm_loading_message);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, appContext.getString(R.string.confirm_loading_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                cancelConnect();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        else
        {
            progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        try
        {
            // Any exception from show() is only printed, and the worker still starts without a
            // visible dialog.
            progressDialog.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false when it closed a dialog that was still showing, and true when there was none.
     */
    private boolean dismissLoadingDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
            progressDialog = null;
            return false;
        }
        return true;
    }

    /**
     * Maps 2 to denied, 3 to timeout and 5 to error. Any other code, such as 1 or 4, returns
     * without a dialog.
     */
    private void showErrorDialog(int errorCode)
    {
        int message = R.string.confirm_error_message_error;
        switch (errorCode)
        {
            case 2:
                message = R.string.confirm_error_message_deny;
                break;
            case 3:
                message = R.string.confirm_error_message_timeout;
                break;
            case 5:
                message = R.string.confirm_error_message_error;
                break;
            default:
                return;
        }

        DialogHelper.showErrorDialog(appContext, message);
    }

    /**
     * Keeps the text before the first space, strips "sn=0x", parses the rest as hex and tests bit
     * 10. For "sn=0x400 x" the text becomes "400", which is 1024, and 1024 >> 10 is 1, so the
     * feature is open. "sn=0x3FF" gives 1023 >> 10 = 0 and leaves it closed. Null, empty or
     * unparsable input also closes it.
     */
    public static void parseOpenCastFlag(String value)
    {
        boolean isOpen = false;
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                int pos = value.indexOf(' ');
                if (pos >= 0)
                {
                    value = value.substring(0, pos);
                }

                int flag = Integer.valueOf(value.replace("sn=0x", ""), 16);
                int bit = (flag >> 10) & 0b0001;
                if (bit == 1)
                {
                    isOpen = true;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        logInfo("checkOpenCastConfirm", "feature = " + value, "isOpen = " + isOpen);
        castConfirmOpen = isOpen;
    }

    private static void logDebug(Object... params)
    {
        BelneNexLogger.debug(params);
    }

    private static void logInfo(Object... params)
    {
        BelneNexLogger.info(params);
    }

    private static void logError(Object... params)
    {
        BelneNexLogger.error(params);
    }

    private static void logTrace(Object... params)
    {
        BelneNexLogger.trace(params);
    }

    /**
     * Receives only the allowed outcome; every other result reaches the user through dialogs.
     */
    public interface ConfirmCallback
    {
        void onAllowed();
    }
}
