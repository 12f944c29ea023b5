/*
 * Shows a PIN entry dialog and checks the code against a device over a socket given by setSocket,
 * which must be set before a check starts. checkPassword runs ServerHandshake.checkPassword on a
 * background thread and reports through uiHandler, which runs on the main looper and so may touch
 * dialogs and start components. On success the dialog closes, the listener is told, a hello
 * message goes out on the socket, HeartBeatServer starts and RemoteMainActivity opens. On failure
 * the dialog is shown again, or only a toast appears. onConnectionLost stops the heartbeat service
 * and reopens the dialog.
 */
package com.belnenex.businessclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ReplacementTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belnenex.businessclient.tvremote.RemoteMainActivity;
import com.belnenex.util.BelneNexLogger;
import com.viewsonic.vcastsender.R;

import java.net.Socket;

public class PinCodeDialog {
    private FindDeviceActivity activity;
    private AlertDialog dialog;
    private EditText passwordInput;
    private Socket socket;
    private SuccessCallback listener;
    
    /**
     * Codes sent from the verify thread to uiHandler; each must stay distinct.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_WRONG_PASSWORD = 2;
    private final int MSG_SHOW_PROGRESS = 3;
    private final int MSG_HIDE_PROGRESS = 4;
    private final int MSG_TOAST_FAILED = 5;
    
    private ProgressDialog progressDialog;
    private Thread verifyThread;
    
    /**
     * Bound to the main looper, so messages posted from any thread are handled on the UI thread.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    if (!progressDialog.isShowing())
                    {
                        progressDialog.show();
                    }
                    break;
                case MSG_HIDE_PROGRESS:
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    break;
                case MSG_SUCCESS:
                    if (dialog.isShowing())
                    {
                        dialog.dismiss();
                    }                   
                    if (listener != null)
                    {
                        listener.onSuccess();
                    }                   
                    // The hello is written on its own thread because network output is not allowed
                    // on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sayHello();
                        }
                    }).start();
                    // The heartbeat service is started here, after a successful check, and stopped
                    // in onConnectionLost.
                    activity.startService(new Intent(activity, HeartBeatServer.class));                 
                    if (!FindDeviceActivity.silentConnect)
                    {
                        Toast.makeText(activity, activity.getString(R.string.str_password_success), Toast.LENGTH_LONG).show();
                    }
                    
                    Intent mainIntent = new Intent(activity, RemoteMainActivity.class);
                    activity.startActivity(mainIntent);
                    
                    break;                  
                // Reopens the dialog that the OK button cancelled, so the user can try again.
                case MSG_WRONG_PASSWORD:
                    if (!dialog.isShowing())
                    {
                        dialog.show();
                    }
                    Toast.makeText(activity, activity.getString(R.string.str_password_failed), Toast.LENGTH_LONG).show();
                    break;
                // Used for checks started with isSimplePassword true. A failure then only shows a
                // toast and leaves the dialog closed.
                case MSG_TOAST_FAILED:
                    Toast.makeText(activity, activity.getString(R.string.str_password_failed), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };
    
    
    public PinCodeDialog(FindDeviceActivity activity)
    {
        this.activity = activity;      
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_pincode, null);
        passwordInput = (EditText) root.findViewById(R.id.et_pincode_enter);
        // The transformation only changes how characters are shown: each letter from
        // FindDeviceActivity.lowerCaseLetters is drawn as the one at the same index in
        // upperCaseLetters. The text itself keeps the typed case, which is why the OK handler
        // uppercases it.
        passwordInput.setTransformationMethod(new ReplacementTransformationMethod() {
            
            @Override
            protected char[] getOriginal()
            {
                return FindDeviceActivity.lowerCaseLetters;
            }
            
            @Override
            protected char[] getReplacement()
            {
                return FindDeviceActivity.upperCaseLetters;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
        builder.setView(root);      
        dialog = builder.create();
        // Touches outside the dialog do not close it; only the cancel and OK buttons or a result
        // do.
        dialog.setCanceledOnTouchOutside(false);
                
        root.findViewById(R.id.tv_pincode_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
                
        root.findViewById(R.id.tv_pincode_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed and uppercased, so " ab12 " is checked as "AB12".
                String password = passwordInput.getText().toString().trim().toUpperCase();              
                checkPassword(false, password);
                
                if(dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
                
        progressDialog = new ProgressDialog(activity, R.style.CustomDialog);
        progressDialog.setTitle(R.string.str_password_checking);
        progressDialog.setMessage(activity.getString(R.string.str_password_checking));
        
        
    }
    
    private void dismissAll()
    {       
        // Stops a check still in flight, so a new check does not race an older one to post
        // results.
        if (verifyThread != null)
        {
            verifyThread.interrupt();
            verifyThread = null;
        }       
        if (dialog.isShowing())
        {
            dialog.dismiss();
        }       
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
    
    public void sayHello()
    {   
        // Without a socket, nothing is sent.
        if (socket != null)
        {
            try {
                String cdmodel = android.os.Build.MODEL;
                String ver = "BelneNexClient";
                if (cdmodel != null)
                {
                    ver = android.os.Build.MODEL;
                }
                
                // The message is three CRLF-terminated lines: "sayHello", the device model (or
                // "BelneNexClient" when Build.MODEL is null), and an empty line.
                String check = "sayHello\r\n"+ver+"\r\n\r\n";          
                socket.getOutputStream().write(check.getBytes());           
                socket.getOutputStream().flush();                           
            }catch(Exception e)
            {
                // Write failures are only logged, so a lost hello does not undo the success steps
                // already taken.
                BelneNexLogger.error(new Object[]{"sayHello", Log.getStackTraceString(e)});
            }
        }
    }
    
    public void setListener(SuccessCallback listener)
    {
        this.listener = listener;
    }
    
    public interface SuccessCallback
    {
        public void onSuccess();
    }
    
    public void onConnectionLost(String reason)
    {
        activity.stopService(new Intent(activity, HeartBeatServer.class));
        if (!dialog.isShowing())
        {
            dialog.show();
        }
    }
    
    public void setSocket(Socket socket)
    {
        this.socket = socket;
    }
    
    public void checkPassword(boolean isSimplePassword, String password) {
        dismissAll();
        
        final boolean isSimple = isSimplePassword;
        final String pass = password;
        
        verifyThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                try
                {
                    // Messages are handled in the order sent: progress shown, then the result,
                    // then progress hidden. So on success RemoteMainActivity is started before the
                    // progress dialog is dismissed.
                    uiHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
                    
                    boolean success = ServerHandshake.checkPassword(socket, pass);
                    // The one-second pause delays the result, keeping the progress dialog up for
                    // at least that long after the check.
                    Thread.sleep(1000);
                    
                    if (success)
                    {                       
                        uiHandler.sendEmptyMessage(MSG_SUCCESS);                        
                    }
                    else
                    {
                        uiHandler.sendEmptyMessage(isSimple ? MSG_TOAST_FAILED : MSG_WRONG_PASSWORD);
                    }
                    
                    uiHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
                }
                catch (Exception e)
                {
                    // Any exception, including an interrupt from dismissAll before or during the
                    // sleep, ends the thread without a result or MSG_HIDE_PROGRESS.
                    e.printStackTrace();
                }
            }
        });
        verifyThread.start();
    }
}
