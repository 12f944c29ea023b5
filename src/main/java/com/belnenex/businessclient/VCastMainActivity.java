/*
 * Runs the main screen of a connected session with a receiver device. It opens a message socket
 * and MessageService when the device advertises support, and uses a TV remote client. It starts
 * and stops screen mirroring through MediaProjection and AndroidMirrorScreenCaptureService.
 * MessageService calls back through MirrorListener to start or stop mirroring, open or close the
 * remote-control activities, or end the session. The capture service is driven by "startmirror"
 * and "stopmirror" broadcasts. The overridden finish sends disconnect and goodbye messages and
 * stops the services. The static instance lets other classes reach the live activity.
 */
package com.belnenex.businessclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.MessageService;
import com.belnenex.confirm.CastConfirmManager;
import com.belnenex.businessclient.tvremote.TvRemoteClient;
import com.belnenex.businessclient.tvremote.RemoteMainActivity;
import com.belnenex.businessclient.tvremote.RemoteMainActivityV2;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorHelper;
import com.belnenex.util.PermissionHelper;
import com.belnenex.util.PreferenceHelper;
import com.viewsonic.vcastsender.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VCastMainActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener, MessageService.MirrorListener {
    private ContextApp app;

    private TextView mirrorStatusView;
    private TextView screenStatusView;
    private ImageView castScreenView;
    private ImageView mirrorImageView;
    private TextView deviceNameView;
    private ImageView disconnectButton;
    private ImageView settingsButton;
    private static VCastMainActivity instance;
    private final int requestCode = 100;
    private ScreenStateReceiver screenReceiver;
    /**
     * Time of the last SCREEN_OFF broadcast in milliseconds, starting at 0 until one arrives;
     * ScreenStateReceiver compares against it on unlock.
     */
    private long lastScreenOffTime;

    private MediaProjectionManager projectionManager;
    private MirrorHelper mirrorHelper;
    private ExecutorService executor;
    /**
     * TCP port of the receiver used for the message socket opened in initMirrorService.
     */
    public int port = 52040;
    private static TvRemoteClient remoteClient;
    private String clientName;
    /**
     * Raw server info passed in by the launching intent and forwarded unchanged to the
     * remote-control activity.
     */
    private String serverInfo;

    /**
     * Puts the mirror controls back into the idle state. With isUserClick true it also tells the
     * peer through MessageService that mirroring stopped; after a cancelled capture prompt, false
     * skips that message.
     */
    private void resetMirrorButton(boolean isUserClick) {
        castScreenView.setImageResource(R.drawable.start_mirror);
        mirrorStatusView.setBackgroundResource(R.drawable.vcast_cast_screen_selector);
        mirrorStatusView.setEnabled(true);
        if (isUserClick) {
            MessageService.getInstance().sendStopMirror();
        }
    }

    public static VCastMainActivity getInstance() {
        return instance;
    }

    /**
     * Called from onCreate after initViews, because it writes deviceNameView at the end.
     */
    private void initMirrorService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                mirrorHelper = MirrorHelper.getInstance();
            } catch (Exception e) {
                projectionManager = null;
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));//生成用于弹出权限的Intent
                // Only opens the overlay permission page for this package and does not wait for an
                // answer; the rest of setup goes ahead regardless.
                this.startActivity(intent);
            }
        }

        // Disables StrictMode checks on this thread. finish and sendGoodbye write to the socket on
        // the main thread, and the default policy would reject that network use.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        registerScreenReceiver();
        app = (ContextApp) getApplication();
        executor = Executors.newCachedThreadPool();
        String info = app.getServerInfo();
        // The server info must come from the application object before this point; it decides
        // below whether a message socket is opened.
        remoteClient = new TvRemoteClient(app);

        serverInfo = getIntent().getStringExtra("serverInfo");
        if (!TextUtils.isEmpty(info)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(info);
            if (matcher.find()) {
                // The capture is read as hex. For example "sn=0x200" gives 512, and 512 >> 9 is 1,
                // so support is true; "sn=0x100" gives 256 >> 9 = 0, so nothing is opened.
                long sn = Long.valueOf(matcher.group(1), 16);
                // Bit 9 of the sn flags: open the message socket and start MessageService
                boolean support = ((sn >> 9) & 1) == 1;
                if (support) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Boolean success = false;
                            Socket socket = new Socket();
                            try {
                                // Gives up if connecting takes over 3 seconds. Reads on the socket
                                // then time out after 2 seconds.
                                socket.connect(new InetSocketAddress(InetAddress.getByName(app.getServerIp()), port), 3 * 1000);
                                socket.setSoTimeout(2 * 1000);
                                app.setSocket(socket);
                                success = true;
                                Log.d("SHY", "VCastMainActivity success.");
                                PreferenceHelper.putString(VCastMainActivity.this, "clientIp", app.getServerIp());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // MessageService is flagged running and started only after the socket
                            // is stored in the application object. A failed connect leaves no
                            // message channel, and the listener callbacks never arrive.
                            if (success) {
                                MessageService.running = true;
                                Intent intent = new Intent(VCastMainActivity.this, MessageService.class);
                                startService(intent);
                            }
                        }
                    });
                }
            }
        }
        String deviceName = app.getServerName();
        String string = getString(R.string.vcast_main_connect_device);
        string = String.format(string, deviceName);
        deviceNameView.setText(string);
        // The saved name wins, then the device model, then "ScreenSender". The result is sent in
        // the disconnect and goodbye messages.
        clientName = PreferenceHelper.getString(this, "clientName", "");
        if (TextUtils.isEmpty(clientName)) {
            clientName = android.os.Build.MODEL;
            if (clientName == null) {
                clientName = "ScreenSender";
            }
        }
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    private void initViews() {
        deviceNameView = (TextView) findViewById(R.id.tv_device_name);
        disconnectButton = (ImageView) findViewById(R.id.iv_device_disconnect);
        disconnectButton.setOnClickListener(this);
        screenStatusView = (TextView) findViewById(R.id.tv_screen_status);
        screenStatusView.setOnClickListener(this);
        mirrorStatusView = (TextView) findViewById(R.id.tv_mirror_status);
        mirrorStatusView.setOnClickListener(this);
        castScreenView = (ImageView) findViewById(R.id.iv_cast_screen);
        mirrorImageView = (ImageView) findViewById(R.id.iv_mirror_image);
        settingsButton = (ImageView) findViewById(R.id.iv_app_settings);
        settingsButton.setOnClickListener(this);
    }

    /**
     * Passes serverInfo on so the chosen remote activity can make its own feature checks.
     */
    private void openRemoteControl() {
        Intent intent;
        boolean supportV2 = supportsRemoteV2();
        if (supportV2) {
            intent = new Intent(this, RemoteMainActivityV2.class);
        } else {
            intent = new Intent(this, RemoteMainActivity.class);
        }
        intent.putExtra("serverInfo", serverInfo);
        startActivity(intent);
    }

    /**
     * Bit 21 of the same flags word decides the remote version. "sn=0x200000" is 2097152, and
     * shifting right by 21 gives 1, so V2 opens. Missing info or no sn match falls back to the
     * first version.
     */
    private boolean supportsRemoteV2() {
        String info = app.getServerInfo();
        if (!TextUtils.isEmpty(info)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(info);
            if (matcher.find()) {
                long sn = Long.valueOf(matcher.group(1), 16);
                // Bit 21 of the sn flags selects the V2 remote
                return ((sn >> 21) & 1) == 1;
            }
        }
        return false;
    }

    /**
     * On Android 10 and later, mirroring starts here only if the helper reports the permissions as
     * granted. Otherwise it can start later through onRequestPermissionsResult.
     */
    private void checkPermissionAndStartMirror() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean success = PermissionHelper.checkMirrorPermissions(this);
            if (success) {
                startMirror();
            }
        } else {
            startMirror();
        }
    }

    private void sendGoodbye() {
        Socket socket = app.getSocket();
        if (socket != null) {
            try {
                // Plain-text command lines separated by CRLF, with a blank line ending the
                // message; write failures are only logged.
                String command = "sayByebye\r\n" + clientName + "\r\n\r\n";
                socket.getOutputStream().write(command.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionLost() {
        finish();
    }

    @Override
    public void onStartMirror() {
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().finish();
        }
        if (com.belnenex.businessclient.tvremote.RemoteMainActivityV2.getInstance() != null) {
            RemoteMainActivityV2.getInstance().finish();
        }
        if (RemoteMainActivity.getInstance() != null) {
            RemoteMainActivity.getInstance().finish();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkPermissionAndStartMirror();
            }
        });
    }

    @Override
    public void onStopMirror() {
        // Runs on the executor, then goes back to the UI thread to reset the buttons. Nothing
        // happens without a projection manager, such as before Lollipop or when obtaining it
        // failed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("SHY", "stopMirrorEvent............");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (projectionManager != null) {
                        sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetMirrorButton(true);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        if (AndroidMirrorScreenCaptureService.isRunning) {
            onStopMirror();
        }
        String disconnect = "/disConnected\r\n" + clientName + "\r\n2\r\n";
        remoteClient.sendMessage(disconnect);
        MessageService.running = false;
        remoteClient.close();
        Intent intent = new Intent(this, MessageService.class);
        stopService(intent);
        sendGoodbye();
    }

    @Override
    public void onBroadcastOn() {
        // A broadcast-on event is ignored while this device is mirroring with a projection
        // manager; otherwise it opens the remote control.
        if (AndroidMirrorScreenCaptureService.isRunning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (projectionManager != null) {
                    return;
                }
            }
        }
        openRemoteControl();
    }

    @Override
    public void onBroadcastOff() {
        if (com.belnenex.businessclient.tvremote.RemoteMainActivityV2.getInstance() != null) {
            RemoteMainActivityV2.getInstance().finish();
        }
        if (RemoteMainActivity.getInstance() != null) {
            RemoteMainActivity.getInstance().finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the capture request made in startMirror. A refusal restores the idle buttons
        // without notifying the peer.
        if (requestCode == this.requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                resetMirrorButton(false);
                return;
            } else {
                Intent service = new Intent(getApplicationContext(), AndroidMirrorScreenCaptureService.class);
                // On Android 10 and later the result code and data go to the foreground capture
                // service. Older versions hand the projection to the shared MirrorHelper before
                // starting a normal service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    service.putExtra("code", resultCode);
                    service.putExtra("data", data);
                    startForegroundService(service);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mirrorHelper.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
                    }
                    startService(service);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_app_settings:
                intent = new Intent(VCastMainActivity.this, SettingActivity.class);
                intent.putExtra("source", 1);
                startActivity(intent);
                break;
            case R.id.iv_device_disconnect:
                finish();
                break;
            // This view stops a running mirror, or asks the receiver for confirmation through
            // CastConfirmManager and starts mirroring only when it is allowed.
            case R.id.tv_screen_status:
                if (AndroidMirrorScreenCaptureService.isRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (projectionManager != null) {
                            sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
                            resetMirrorButton(true);
                            return;
                        }
                    }
                }
                new CastConfirmManager(this).requestConfirm(app.getServerIp(), 1, new CastConfirmManager.ConfirmCallback() {
                    @Override
                    public void onAllowed() {
                        checkPermissionAndStartMirror();
                    }
                });
                break;
            // This view is disabled while mirroring, since startMirror disables it, so the remote
            // cannot be opened from here during a cast.
            case R.id.tv_mirror_status:
                openRemoteControl();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vast_main);
        // The static instance is set before any setup, so getInstance works while views and
        // services are still being set up.
        instance = this;
        initViews();
        initMirrorService();
        // Registers this activity as the receiver of MessageService callbacks such as
        // onStartMirror and onConnectionLost.
        MessageService.listener = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops mirroring and the capture service, then unregisters the screen receiver registered
        // in initMirrorService.
        if (AndroidMirrorScreenCaptureService.isRunning) {
            onStopMirror();
        }
        Intent intent = new Intent(this, AndroidMirrorScreenCaptureService.class);
        stopService(intent);
        unregisterReceiver(screenReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionHelper.REQUEST_MIRROR:
                // Mirroring starts only if every result is granted. An empty grantResults array
                // also leaves granted true.
                boolean granted = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    startMirror();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * If MirrorHelper already holds a projection, a broadcast restarts capture without prompting.
     * Otherwise the system capture prompt is opened with request code 100, and onActivityResult
     * continues from there. The buttons switch to the mirroring state at once; a refused prompt
     * switches them back.
     */
    public void startMirror() {
        if (mirrorHelper.hasMediaProjection()) {
            sendBroadcast(new Intent("com.belnenex.mirror.startmirror"));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, requestCode);
            }
        }
        castScreenView.setImageResource(R.drawable.stop_mirror);
        mirrorStatusView.setBackgroundResource(R.drawable.vcast_cast_screen_pressed);
        mirrorStatusView.setEnabled(false);
    }

    // Closes the screen when the device is unlocked more than 10 s after the screen went off
    class ScreenStateReceiver extends BroadcastReceiver {
        String SCREEN_ON = "android.intent.action.SCREEN_ON";
        String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

        @Override
        public void onReceive(Context context, Intent intent) {
            // SCREEN_ON needs no action; only the off time and the unlock matter.
            if (SCREEN_ON.equals(intent.getAction())) {
            } else if (SCREEN_OFF.equals(intent.getAction())) {
                lastScreenOffTime = System.currentTimeMillis();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // The elapsed time is measured from the last screen-off. Off at 0 s and unlocked
                // at 12 s gives 12000 > 10000, so the session ends; unlocking at 8 s keeps it.
                // With no screen-off seen yet, lastScreenOffTime is 0 and the difference is the
                // whole clock value, so an unlock ends the session.
                if (System.currentTimeMillis() - lastScreenOffTime > 10000) {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().finish();
                    }
                    finish();
                }
            }
        }
    }
}
