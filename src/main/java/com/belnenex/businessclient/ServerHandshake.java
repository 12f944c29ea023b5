package com.belnenex.businessclient;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belnenex.confirm.CastConfirmManager;
import com.belnenex.util.BelneNexLogger;

import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * <p>This class sends a set of requests to the server over a Socket and gets corresponding responses</p>
 * <p>Regardless of the response result, the operation of visual display of UI is not performed, and it is only responsible for fetching data.
 * And other business can process the data later.</p>
 */
public final class ServerHandshake {
    private static final int TIME_OUT = 2000; // 耗时操作的超时时间
    private static final int TIME_OUT_FAST = 500; // 放开输入流的接收时间
    private static final int MAX_RETRY = 3; // 失败重试次数

    /**
     * Gets feature list from server side.
     * <br/>This feature list specifies the services the server has.
     * @param app The context
     * @param socket The Socket
     */
    public synchronized static void fetchFeatures(ContextApp app, Socket socket) {
        BelneNexLogger.verbose("-----> getFeatures start...");
        if (socket != null) {
            drainInput(socket);
            for (int i = 0; i < MAX_RETRY; i++) {
                try {
                    socket.setSoTimeout(TIME_OUT);
                    String sendStr = "getFeatures\r\n"+ (Build.MODEL != null ? Build.MODEL : "Android") +"\r\n\r\n";
                    OutputStream oos = socket.getOutputStream();
                    oos.write(sendStr.getBytes());
                    oos.flush();
                    byte[] recvByte = new byte[1024];
                    int length = socket.getInputStream().read(recvByte);
                    String recvStr = new String(recvByte, 0, length);
                    BelneNexLogger.verbose("getFeatures", "i = " + (i + 1), recvStr);
                    if (!TextUtils.isEmpty(recvStr)) {
                        if (recvStr.startsWith("server_features:")) {
                            String features = recvStr.replace("server_features:", "");
                            CastConfirmManager.parseOpenCastFlag(features);
                            if (app != null) app.setServerFeatures(features);
                            BelneNexLogger.debug("-----> getFeatures: "+ features);
                            return;
                        } else {
                            continue;
                        }
                    }
                } catch (Exception e) {
                    BelneNexLogger.error("getFeatures", Log.getStackTraceString(e));
                } finally {
                    try {
                        socket.setSoTimeout(TIME_OUT_FAST);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        BelneNexLogger.debug("-----> getFeatures over...");
    }

    /**
     * Drain data in connected socket.
     *
     * @param socket The socket to be drained.
     */
    public static void drainInput(Socket socket) {
        if (socket != null) {
            try {
                socket.setSoTimeout(TIME_OUT_FAST);
                byte[] temp = new byte[1024];
                socket.getInputStream().read(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks if password is valid.
     * <br/>The server replies with "check success" or "check falied".
     * @param socket The Socket
     * @param password Password string
     * @return True, valid, false, not valid
     */
    public synchronized static boolean checkPassword(Socket socket, String password) {
        BelneNexLogger.verbose("-----> checkPassword start...");
        if (socket != null) {
            drainInput(socket);
            for (int i = 0; i < MAX_RETRY; i++) {
                try {
                    socket.setSoTimeout(TIME_OUT);
                    String sendStr = "CHECKPASSWORD\r\n"+ password +"\r\n\r\n";
                    OutputStream oos = socket.getOutputStream();
                    oos.write(sendStr.getBytes());
                    oos.flush();
                    byte[] recvByte = new byte[256];
                    int length = socket.getInputStream().read(recvByte);
                    String recvStr = new String(recvByte, 0, length);
                    BelneNexLogger.verbose("checkPassword", "i = " + (i + 1), recvStr);
                    if (!TextUtils.isEmpty(recvStr)) {
                        if (recvStr.contains("check success")) {
                            BelneNexLogger.debug("-----> checkPasswordSuccess: " + recvStr);
                            return true;
                        } else if (recvStr.contains("check falied")) {
                            BelneNexLogger.debug("-----> checkPasswordFailed: " + recvStr);
                            return false;
                        }
                    }
                } catch (Exception e) {
                    BelneNexLogger.error("checkPassword", Log.getStackTraceString(e));
                } finally {
                    try {
                        socket.setSoTimeout(TIME_OUT_FAST);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        BelneNexLogger.debug("-----> checkPassword over...");
        return false;
    }

    /**
     * Gets server password configuration.
     * <br/>Server responds to the whether a password is available. If the reply message is
     * "configed password", then server supports connecting via password.
     * @param socket The socket
     * @return True, password required, false, no password configured or no answer
     */
    public synchronized static boolean getPasswordConfig(Socket socket) {
        BelneNexLogger.verbose("-----> getPasswordConfig start...");
        if (socket != null) {
            drainInput(socket);
            for (int i = 0; i < MAX_RETRY; i++) {
                try {
                    socket.setSoTimeout(TIME_OUT);
                    String sendStr = "GETPASSWORDCONFIG\r\nbelnenex\r\n\r\n";
                    OutputStream oos = socket.getOutputStream();
                    oos.write(sendStr.getBytes());
                    oos.flush();
                    byte[] recvByte = new byte[256];
                    int length = socket.getInputStream().read(recvByte);
                    String recvStr = new String(recvByte, 0, length);
                    BelneNexLogger.verbose("getPasswordConfig", "i = " + (i + 1), recvStr);
                    if (!TextUtils.isEmpty(recvStr)) {
                        if (recvStr.contains("configed password")) {
                            BelneNexLogger.debug("-----> getPasswordConfig: " + recvStr);
                            return true;
                        } else if (recvStr.contains("configed none")) {
                            BelneNexLogger.debug("-----> getPasswordConfigNone: " + recvStr);
                            return false;
                        }
                    }
                } catch (Exception e) {
                    BelneNexLogger.error("getPasswordConfig", Log.getStackTraceString(e));
                } finally {
                    try {
                        socket.setSoTimeout(TIME_OUT_FAST);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        BelneNexLogger.debug("-----> getPasswordConfig over...");
        return false;
    }
}
