/*
 * Keeps a text session with the receiver through a TvRemoteClient and turns its replies into
 * MirrorListener callbacks. onCreate starts a pool task that picks a client name, sends a
 * Connected message and asks for server properties. The task then sends a heartbeat each second
 * while the static running flag holds. Every reply, including the property reply, goes through
 * handleCommand. The instance, listener, executor and empty-reply count are static and shared.
 */
package com.zalletia.escreen;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.belnenex.businessclient.ContextApp;
import com.belnenex.businessclient.tvremote.TvRemoteClient;
import com.belnenex.util.PreferenceHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageService extends Service {
    private String clientName;
    public String heartbeatMessage;
    /**
     * Read by the heartbeat loop on each pass; onDestroy sets it false to end the loop.
     */
    public static Boolean running = Boolean.valueOf(true);
    private static MessageService instance = null;
    /**
     * A single listener slot. Callbacks run on whichever thread calls handleCommand, which for
     * heartbeat replies is the pool thread running onCreate's task.
     */
    public static MirrorListener listener = null;
    private ContextApp app;
    private TvRemoteClient remoteClient;
    private static ExecutorService executor;
    /**
     * Counts consecutive empty or null replies; any non-empty reply resets it to 0.
     */
    private static int emptyCount = 0;

    public interface MirrorListener {
        void onConnectionLost();

        void onStartMirror();

        void onStopMirror();

        void onBroadcastOn();

        void onBroadcastOff();
    }

    public static MessageService getInstance() {
        return instance;
    }

    /**
     * Matches substrings of the lowercased, trimmed reply. The branches are tried in the order
     * startmirror, stopmirror, disconnect, server_broadcast, so a reply holding several keywords
     * fires only the first. A disconnect reports broadcast off before the lost connection.
     */
    public static void handleCommand(String command) {
        if (!TextUtils.isEmpty(command)) {
            String lowerCommand = command.toLowerCase().trim();
            emptyCount = 0;
            if (lowerCommand.contains("startmirror")) {
                if (listener != null) {
                    listener.onStartMirror();
                }
            } else if (lowerCommand.contains("stopmirror")) {
                Log.d("SHY", "stopmirror....");
                if (listener != null) {
                    listener.onStopMirror();
                }
            } else if (lowerCommand.contains("disconnect")) {
                if (listener != null) {
                    listener.onBroadcastOff();
                }
                if (listener != null) {
                    listener.onConnectionLost();
                }
            } else if (lowerCommand.contains("server_broadcast")) {
                // Each CRLF line naming server_broadcast is split into pairs at '&', and each pair
                // at '='. Only index 1 is kept, so "a=b=c" gives the value "b". A key of
                // server_broadcast, in any case, calls onBroadcastOn when the value parses as
                // true, and onBroadcastOff otherwise, including when the value is missing. For
                // example, "server_broadcast=TRUE&x=1" calls onBroadcastOn once.
                for (String request : command.split("\r\n")) {
                    if (request.contains("server_broadcast")) {
                        Log.d("SHY", "message:" + request);
                        String key;
                        String broadcastValues;
                        for (String ingredient : request.split("&")) {
                            String[] index = ingredient.split("=");
                            if (index.length > 1) {
                                key = index[0];
                                broadcastValues = index[1];
                            } else {
                                key = index[0];
                                broadcastValues = "";
                            }
                            if (key.equalsIgnoreCase("server_broadcast")) {
                                Log.d("SHY", "broadcastValues:" + broadcastValues);
                                if (Boolean.parseBoolean(broadcastValues)) {
                                    if (listener != null) {
                                        listener.onBroadcastOn();
                                    }
                                } else if (listener != null) {
                                    listener.onBroadcastOff();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Ten empty replies in a row count as a lost connection.
            emptyCount++;
            // The test is for exactly 10, so one run of empty replies reports the loss once. Later
            // empty replies stay silent until a non-empty reply resets the count.
            if (emptyCount == 10 && listener != null) {
                listener.onConnectionLost();
            }
        }
    }

    /**
     * Blocks the calling thread. It builds the heartbeat once from clientName, then, while running
     * is true, sends it, hands the reply to handleCommand and sleeps one second. An exception is
     * printed and the loop goes on, skipping that pass's sleep if it was thrown before the sleep.
     */
    private void sendHeartbeats() {
        this.heartbeatMessage = "/HeartBeat\r\n" + this.clientName + "\r\n";
        while (running.booleanValue()) {
            try {
                handleCommand(this.remoteClient.sendMessage(this.heartbeatMessage));
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the receiver the phone stopped mirroring; sent off the calling thread.
     */
    public void sendStopMirror() {
        // Requires onCreate to have run first, since executor is created there and clientName is
        // filled by its task.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                remoteClient.sendMessage("/StopMirror\r\n" + clientName + "\r\n2\r\n");
            }
        });
    }

    /**
     * Runs synchronously on the calling thread. onCreate's task calls it once, after the Connected
     * message and before the heartbeats start.
     */
    public void requestServerProperty() {
        String message = "/GetServerProperty\r\n" + this.clientName + "\r\n2\r\n";
        String receiveMessage = this.remoteClient.sendMessage(message);
        handleCommand(receiveMessage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // The executor is static and is replaced on each onCreate.
        executor = Executors.newCachedThreadPool();
        // instance is set before the task is queued, so getInstance() inside the task returns this
        // service.
        instance = this;
        this.app = (ContextApp) getApplication();
        this.remoteClient = new TvRemoteClient(this.app);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The name is resolved on the pool thread: the saved preference first, then the
                // device model, then a fixed fallback.
                clientName = PreferenceHelper.getString(MessageService.this, "clientName", "");
                if (TextUtils.isEmpty(clientName)) {
                    if (Build.MODEL != null) {
                        clientName = Build.MODEL;
                    } else {
                        clientName = "BelneNexClient";
                    }
                }
                String heMessage = "/Connected\r\n" + clientName + "\r\n2\r\n";
                remoteClient.sendMessage(heMessage);
                MessageService.getInstance().requestServerProperty();
                synchronized (new Object()) {
                    sendHeartbeats();
                }
            }
        });
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Ends the heartbeat loop; its pool thread then idles out.
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
