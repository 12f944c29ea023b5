/*
 * Browses local storage and sends chosen files to a connected remote device over the socket held
 * by the application object. Commands are written as a keyword line, then a payload, then a blank
 * line. onCreate starts a three-thread executor that loads the first directory and runs ScanTask,
 * which walks storage recursively and collects files into allFiles for the photo, music, video and
 * document tabs. Tab listeners set tabType, gridMode, flatView and viewMode, then post codes to
 * handler, which swaps adapters and rebuilds the flat lists on the main thread. Opening a file or
 * an image list waits for CastConfirmManager's onAllowed callback. Device connection goes from
 * FindDeviceActivity's result to ConnectTask, and ConnectThread fetches the tool list, which
 * receiveDeviceData parses into tvSession.
 */
package com.belnenex.businessclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.util.BelneNexLogger;
import com.belnenex.businessclient.tvremote.TvRemoteClient;
import com.belnenex.businessclient.tvremote.TvRemoteSession;
import com.belnenex.confirm.CastConfirmManager;
import com.viewsonic.vcastsender.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private LinearLayout fileLayout;

    /**
     * Shown for the directory, music, video and document tabs.
     */
    private ListView fileList;

    /**
     * Reads the shared files list. The handler replaces it with a new instance on every view
     * switch, so code must not keep a reference to an older one.
     */
    private FileAdapter fileAdapter;

    /**
     * Photo tab view. It shows two columns for the folder list, switches to three with labels
     * hidden once an item is tapped, and goes back to two on Back.
     */
    private GridView fileGrid;

    /**
     * True only on the photo tab. It makes loadDirectory keep only image files, FileAdapter
     * inflate the grid layout and draw folders with a thumbnail and an image count, and
     * FileComparator sort newest first.
     */
    private boolean gridMode;

    /**
     * Set by a tap in the photo grid and cleared by every tab and by Back. FileAdapter hides item
     * names while it is set.
     */
    private boolean hideLabels;

    private TextView musicTab;

    private TextView videoTab;

    private TextView dirTab;

    private TextView photoTab;

    /**
     * /mnt when it exists, else the external storage root. It is the directory tab's home and,
     * through rootPath, the level at which Back closes the activity.
     */
    private File startDir;

    /**
     * Selected tab: 1 directory, 2 photo, 3 music, 4 video, 5 document. The rebuild and the image
     * click path branch on it; the tools tab leaves it unchanged.
     */
    private int tabType = 1;

    public static boolean sortByDate;

    /**
     * isScannable compares each directory's lower-cased path with these entries, so an entry
     * matches only when its text equals that lower-cased path exactly.
     */
    private static final HashSet<String> excludedPaths = new HashSet<String>();

    /**
     * Holds the visible files list itself, not a copy, after a pick on the music or photo tab. The
     * music, video, photo and document tabs reset it to null.
     */
    public static List<File> selectedFiles = new ArrayList<File>();

    /**
     * Backing list for FileAdapter. loadDirectory, the Back key and the handler's rebuild clear
     * and refill it, each from a main-thread callback.
     */
    private List<File> files = new ArrayList<File>();

    /**
     * Absolute folders placed in front of the photo folder list, each only if it exists as a
     * directory and is not listed yet.
     */
    private static final String[] cameraDirs =
    { "/DCIM/Camera", "/external_sd/DCIM/Camera" };

    /**
     * Every file ScanTask accepts. The copy-on-write list lets scan threads add while the handler
     * iterates on the main thread; each loop sees the contents as of its start.
     */
    private List<File> allFiles = new CopyOnWriteArrayList<File>();

    /**
     * Queue of directories still to scan, seeded with startDir. Each ScanTask removes one from the
     * front and queues the scannable subdirectories it finds, submitting one task per queued
     * directory.
     */
    private Vector<File> pendingDirs = new Vector<File>();

    /**
     * Size of allFiles at the last rebuild. The rebuild posts itself again after 3 s only while
     * the scan has grown past this value.
     */
    private int lastCount;

    /**
     * 0 on list tabs, 1 for the photo folder grid, 2 after a grid item is tapped, and 10 once
     * finish() runs.
     */
    public static volatile int viewMode;

    /**
     * Limits loadDirectory to one "#" entry per listing. It must be reset to false before each
     * navigation that loads a directory.
     */
    private boolean parentEntryAdded;

    /**
     * True on the tabs built from allFiles. It makes onKeyDown rebuild the photo folder list
     * instead of loading parentDir.
     */
    private boolean flatView;

    /**
     * Created in onCreate with three threads and shut down in finish(). The first load and every
     * ScanTask share it, and ScanTask stops submitting once it is shut down.
     */
    public static ExecutorService executor;

    public static int firstVisiblePosition = 0;

    private PowerManager.WakeLock wakeLock;

    private TextView documentTab;

    private ProgressDialog progressDialog;

    /**
     * startDir's path. loadDirectory compares it with currentPath, ignoring case, to decide
     * whether a parent and a "#" entry exist.
     */
    private String rootPath;

    /**
     * Last directory loaded. onCreate's first load starts here, and opening the device search
     * stores it in the application as the selected file.
     */
    private String currentPath;

    /**
     * Target of the Back key. It is null at rootPath and on tabs built from allFiles, which makes
     * Back close the activity.
     */
    private File parentDir;
    
    /**
     * Refreshed from app.getSocket() in several places, while most write paths read the
     * application's socket directly.
     */
    private Socket socket;

    /**
     * Set once the bound service connects and null until then. In that window ConnectTask skips
     * its port wait and SEND_CHECK_MOUNTED uses port 8000.
     */
    private HttpServerInterface remoteService;

    private BitmapLoader thumbnailLoader = new BitmapLoader();

    /**
     * Image count of the last folder FileAdapter drew in grid mode. getView appends it to every
     * label while the grid is visible.
     */
    private int imageCount = 0;

    /**
     * Reset by the photo tab and by Back. The rebuild adds the camera folders only while this is
     * false, then sets it.
     */
    private boolean cameraDirsAdded;

    /**
     * The "#" entries created by loadDirectory, without duplicates. finish() calls delete() on
     * each.
     */
    private List<File> tempFiles = new ArrayList<File>();

    /**
     * Message codes for handler. View switches, rebuilds and tool-loading results all go through
     * it, so they run on the main thread in posting order.
     */
    private static final int FIND_OVER_HANDLER = 0;

    private static final int SEND_CHECK_MOUNTED = 1;

    private static final int FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST = 2;

    private static final int FIND_OVER_CHANGE_VIEW_HANDLER_GRID_LIST = 4;

    private static final int FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST_MAIN_VIEW = 5;

    private static final int CHECK_COMPLETE_MSG_HANDLER = 6;

    private static final int FIND_OVER_CHANGE_DISMISS_PROGRESSDIALOG = 7;

    /**
     * Posted when tool data is ready, either from onCreate's saved-reply check or from
     * ConnectThread.
     */
    private final int GET_SOCKET = 8;

    /**
     * Posted by ConnectThread when no valid reply arrived. The handler starts a new thread for up
     * to five such failures.
     */
    private final int GET_FAILED = 9;

    private final int SHOW_TOOLS_GRID = 10;
    
    private static final int GET_ERROR_SHOW_TOOLTIPS = 11;
    
    private TextView toolsTab;
    private GridView toolsGrid;
    private ProgressBar toolsLoading;
    private ToolsAdapter toolsAdapter;

    /**
     * Passed to both the start and the stop call of WebServerController. Its connect callback
     * fills remoteService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Turns the binder into the service interface. onServiceDisconnected leaves the old
            // reference in place.
            remoteService = HttpServerInterface.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Tells the device the external storage root, the server port and a flag. Example: port 8000
     * with flag "onelong" gives "CheckMounted\r\n<root> 8000 onelong\r\n\r\n". Without a socket
     * nothing is sent, and write errors are only printed.
     */
    private void sendCheckMounted(int port, String flag) {
        Socket socket = app.getSocket();
        String checkStr = "CheckMounted\r\n" +
                          Environment.getExternalStorageDirectory().getAbsolutePath() +
                          " " +
                          port +
                          " "+
                          flag +
                          "\r\n\r\n";
        if(socket != null) {
            try {
                socket.getOutputStream().write(checkStr.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
	/**
	 * Frames a tool's event as "STARTAPPEVNET\r\n<event>\r\n\r\n" on the application's socket and
	 * stores that socket in the field. Errors are printed and dropped.
	 */
	private void sendAppEvent(String appEvent)
	{
		try
		{
			socket = app.getSocket();
			if (socket != null)
			{
				String appEventOut = "STARTAPPEVNET\r\n" + appEvent + "\r\n\r\n";
                socket.getOutputStream().write(appEventOut.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * An image list needs the same confirmation as a single image: cast type 4, the code
     * openRemoteFile gives image types. The list is sent only in onAllowed; without a socket no
     * confirmation is requested.
     */
    private void sendImagesWhenReady(final String dir, final List<String> files, final int start) {
        if(app.getSocket() == null) {
            return;
        }
        final CastConfirmManager manager = new CastConfirmManager(this);
        manager.requestConfirm(app.getServerIp(), 4, new CastConfirmManager.ConfirmCallback() {

            @Override
            public void onAllowed() {
                sendImageList(dir, files, start);
            }
        });
    }

    /**
     * Has no body, so the rebuild's per-file messages go nowhere.
     */
    private void logMessage(String msg) {
    }
    
    /**
     * The payload holds the encoded folder, the encoded external storage path, the start index and
     * the encoded text of files.toString(), e.g. "[a.jpg, b.jpg]". Each line ends with CRLF and
     * the whole payload with a blank line. It goes out in pieces, each with its own "OpenImages"
     * header carrying the piece index and piece count.
     */
    private void sendImageList(String dir, List<String> files, int start) {
        Socket socket = app.getSocket();
        if(socket == null) {
            return;
        }
        try {
            String imageNames = FilePathEncoder.encode(dir) + "\r\n" + 
                                FilePathEncoder.encode(StoragePaths.externalStoragePath) + "\r\n" +
                                start +
                                "\r\n" + 
                                FilePathEncoder.encode(files.toString()) + "\r\n\r\n";
            BelneNexLogger.info("传输数据大小：" + imageNames.length() + " - " + imageNames.getBytes().length);
            // the payload is sent in chunks of 1024 characters
            int times = imageNames.length() / 1024 + 1;
            // Example: a 2500-character payload gives times = 3. Pieces 0 and 1 carry 1024
            // characters each plus an added blank line, and piece 2 carries the last 452, whose
            // own blank line ends the message. A length that is an exact multiple of 1024 leaves
            // an empty final piece.
            for (int i = 0; i < times; i++) {
                if(i == times - 1) {
                    String sendStr = "OpenImages\r\n" + i + "\r\n" + times + "\r\n";
                    sendStr += imageNames.substring(i * 1024);
                    // Pieces are cut by characters, so their byte sizes differ when the text holds
                    // multi-byte characters in the default charset.
                    byte[] byteStr = sendStr.getBytes();
                    BelneNexLogger.debug(i * 1024 + " -----> " + imageNames.length());
                    socket.getOutputStream().write(byteStr);
                    socket.getOutputStream().flush();
                } else {
                    String sendStr = "OpenImages\r\n" + i + "\r\n" + times + "\r\n";
                    sendStr += imageNames.substring(i * 1024, i * 1024 + 1024);
                    sendStr += "\r\n\r\n";
                    byte[] byteStr = sendStr.getBytes();
                    BelneNexLogger.debug(i * 1024 + " -----> " + (i * 1024 + 1023));
                    socket.getOutputStream().write(byteStr);
                    socket.getOutputStream().flush();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Announces a save as "Savefile\r\nSave <encoded path> <mime>\r\n\r\n", with no confirmation
     * step. Errors are only printed.
     */
    private void sendSaveFile(File f) {
        Socket socket = app.getSocket();
        if(socket != null) {
            try {
                String fPath = f.getAbsolutePath();
                String openItem = "Savefile\r\nSave " +
                                  FilePathEncoder.encode(fPath) + 
                                  " " + 
                                  MimeTypes.getMimeType(fPath)+
                                  "\r\n\r\n";
                socket.getOutputStream().write(openItem.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fills files from dir on the main thread: invalidate, clear, set parentDir, filter the
     * children, sort, notify. Grid mode keeps image files only. List mode puts a "#" back entry
     * first below rootPath, then non-empty directories outside a name blacklist and files whose
     * MIME type is image, application, audio, video or text.
     */
    private void loadDirectory(File dir) {
        fileAdapter.notifyDataSetInvalidated();
        currentPath = dir.getAbsolutePath();
        files.clear();
        // At rootPath, parentDir is null, which makes Back close the activity.
        if (!rootPath.equalsIgnoreCase(currentPath))
        {
            parentDir = dir.getParentFile();
        }
        else
        {
            parentDir = null;
        }
        // listFiles is null for an unreadable path, which leaves the list empty. An empty
        // directory also gets no "#" entry, because the entry is added inside the loop.
        File[] fileArray = dir.listFiles();
        if (fileArray != null)
        {
            for (File f : fileArray)
            {
                String fileName = f.getName();
                String fileType = MimeTypes.getMimeType(f.getAbsolutePath());

                if (gridMode)
                {
                    if (f.isFile() && fileType.startsWith("image/"))
                    {
                        files.add(f);
                    }
                }
                else
                {
                    // a "#" entry stands for the way back to the parent directory
                    if (!parentEntryAdded && !rootPath.equalsIgnoreCase(currentPath))
                    {
                        // f.getParent() is dir itself, so the entry is "<dir>/#". FileAdapter and
                        // onItemClick recognise it only by the name "#".
                        String filePath = f.getParent();
                        File backFile = new File(filePath + "/#");
                        if (!backFile.exists())
                            backFile = new File(filePath + "/#");

                        if (!tempFiles.contains(backFile))
                            tempFiles.add(backFile);
                        files.add(backFile);
                    }

                    // A directory needs at least one child and a name outside the blacklist; a
                    // file is kept by its MIME prefix.
                    if ((f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0 && !fileName.startsWith(".") && !fileName.equalsIgnoreCase("android")
                            &&
                            !fileName.equalsIgnoreCase("lost.dir") && !fileName.equalsIgnoreCase("asec") && !fileName.startsWith("com.")
                                    && !fileName.equalsIgnoreCase("cache") && !fileName.equalsIgnoreCase("data"))
                            || (f.isFile() &&
                                (fileType.startsWith("image/")
                                || fileType.startsWith("application/")
                                || fileType.startsWith("audio/")
                                || fileType.startsWith("video/")
                                || fileType.startsWith("text/"))))
                    {
                        files.add(f);
                    }
                    // Set after the first child in list mode, so a listing gets at most one "#".
                    parentEntryAdded = true;
                }
            }
            // Counts raw children, not kept entries, so a folder with 500 or more children keeps
            // listFiles order. A sort that throws also leaves that order.
            if (dir.listFiles().length < 500)
            {
                try
                {
                    Collections.sort(files, new FileComparator());
                }
                catch (Exception e)
                {

                }
            }
        }
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the MIME type to a cast type (video 2, audio 3, image 4, anything else 6) and asks
     * CastConfirmManager for it. Only in onAllowed is "Openfile\r\nOpen <encoded path>
     * <mime>\r\n\r\n" written, to the socket captured before the request. Without a socket nothing
     * happens.
     */
    private void openRemoteFile(File file) {
        final Socket socket = app.getSocket();
        final String mFilePath = file.getAbsolutePath();
        final String mMimeType = MimeTypes.getMimeType(mFilePath);
        int TYPE = 6;
        if(mMimeType.contains("video")) {
            TYPE = 2;
        } else if(mMimeType.contains("audio")) {
            TYPE = 3;
        } else if(mMimeType.contains("image")) {
            TYPE = 4;
        }
        if(socket != null) {
            CastConfirmManager manager = new CastConfirmManager(this);
            manager.requestConfirm(app.getServerIp(), TYPE, new CastConfirmManager.ConfirmCallback() {
                
                @Override
                public void onAllowed() {
                    try {
                        String openItem = "Openfile\r\nOpen " + 
                                          FilePathEncoder.encode(mFilePath) + 
                                          " " + 
                                          mMimeType +
                                          "\r\n\r\n";
                        socket.getOutputStream().write(openItem.getBytes());
                        app.getSocket().getOutputStream().flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Picks the folder for the CACHE_480X320 service: /storage/sdcard1/DCIM/Camera if it passes
     * the checks, else <external>/external_sd/DCIM/Camera if that does, else
     * <external>/DCIM/Camera. The path is lower-cased before it goes into the "dir" extra, and
     * setPackage keeps the intent inside this app.
     */
    private void startCacheService()
    {
        String cacheDir = "/storage/sdcard1/DCIM/Camera";
        File targetDir = new File(cacheDir);
        if (!targetDir.exists() ||
                !targetDir.isDirectory() ||
                targetDir.length() <= 0)
        {
            targetDir = new File(Environment.getExternalStorageDirectory().toString()
                    + "/external_sd/DCIM/Camera");
            if (targetDir.exists() &&
                    targetDir.isDirectory() &&
                    targetDir.length() > 0)
            {
                cacheDir = Environment.getExternalStorageDirectory().toString()
                        + "/external_sd/DCIM/Camera";
            }
            else
            {
                cacheDir = Environment.getExternalStorageDirectory().toString()
                        + "/DCIM/Camera";
            }
        }
        Intent intent = new Intent("com.belnenex.businessclient.intent.CACHE_480X320");
        intent.setPackage(this.getPackageName());
        intent.putExtra("dir", cacheDir.toLowerCase());
        startService(intent);
    }

    private static MainActivity instance;

    /** The file browser while it is open, else null. */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Order matters here. Views are bound before setupTabListeners uses them, startDir is queued
     * before ScanTask runs, and rootPath is set before the first loadDirectory. The first
     * directory is chosen on the executor and loaded back on the main thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "wifi httpServer");
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        
        viewMode = 0;
        app = (ContextApp) getApplication();
        socket = app.getSocket();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);

        setContentView(R.layout.file);

        setFinishOnTouchOutside(true);
        startDir = new File("/mnt");
        if (!startDir.exists()) {
            startDir = Environment.getExternalStorageDirectory();
        }

        // The whole scan grows from this one directory.
        pendingDirs.add(startDir);
        excludedPaths.add(Environment.getExternalStorageDirectory().getPath() + "/lost.dir");
        excludedPaths.add(Environment.getExternalStorageDirectory().getPath() + "/android");
        excludedPaths.add(Environment.getExternalStorageDirectory().getPath() + "/brut.googlemaps");
        excludedPaths.add(Environment.getExternalStorageDirectory().getPath() + "/navione");
        excludedPaths.add(Environment.getExternalStorageDirectory().getPath() + "/picstore");
        excludedPaths.add(Environment.getExternalStorageDirectory().getPath() + "/tencent");
        excludedPaths.add(Environment.getExternalStorageDirectory().getPath() + "/qzone");
        // Three worker threads are shared by the first load and all scan tasks, so at most three
        // directories are listed at a time.
        executor = Executors.newFixedThreadPool(3);
        rootPath = startDir.getPath();
        currentPath = rootPath;
        bindViews();
        setupTabListeners();
        startCacheService();
        com.belnenex.util.WebServerController.startWebServer(this, serviceConnection);

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                File mCurrDir = new File(currentPath);
                // On devices whose model name contains "9300", when the application still holds a
                // selected file, the first listing opens that file's folder, or the folder itself
                // if a folder was selected.
                if (android.os.Build.MODEL != null && android.os.Build.MODEL.contains("9300"))
                {
                    if (app.getSelectedFile() != null)
                    {
                        if (app.getSelectedFile().isFile())
                            mCurrDir = app.getSelectedFile().getParentFile();
                        else if (app.getSelectedFile().isDirectory())
                            mCurrDir = app.getSelectedFile();
                    }
                }
                final File file = mCurrDir;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadDirectory(file);
                    }
                });
            }
        });
        executor.execute(new ScanTask());
        
        // start tools' initiation
        toolsGrid = (GridView) findViewById(R.id.gv_tools_grid);
        toolsLoading = (ProgressBar) findViewById(R.id.pb_tools_loading);
        // The adapter copies tvSession.toolItems now and on each notifyDataSetChanged, so tools
        // appear after GET_SOCKET.
        toolsAdapter = new ToolsAdapter(tvSession, this);
        toolsGrid.setAdapter(toolsAdapter);
        toolsGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            		// Sends the tapped tool's event and then closes the browser.
            		sendAppEvent(((TvRemoteSession.ToolItem) toolsAdapter.getItem(position)).event);
	                MainActivity.this.finish();
            }
        });
        // A saved reply whose host matches the current socket marks the tools loaded at once;
        // otherwise ConnectThread asks the device.
        if(checkDeviceConnection()) {
            handler.sendEmptyMessage(GET_SOCKET);
        } else {
            startConnectThread();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Undoes onCreate. It deletes the "#" entries, sets viewMode to 10, drops the static instance,
     * clears thumbnails, stops the executor so ScanTask submits nothing new, stops the web server
     * and releases the wake lock. A failed release is printed and does not block super.finish().
     */
    @Override
    public void finish() {
        for (int t = 0; t < tempFiles.size(); t++)
            tempFiles.get(t).delete();
        viewMode = 10;
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        instance = null;
        thumbnailLoader.clearCache();
        executor.shutdown();
        com.belnenex.util.WebServerController.stopWebServer(false, this, serviceConnection);
        try
        {
            if (wakeLock != null)
            {
                wakeLock.release();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * Skips a directory whose name starts with "." or "com.", equals "cache", is hidden or
     * excluded, or lies too deep. Example: "/mnt/sdcard/a/b/c" splits into 6 parts, counting the
     * leading empty string, and is scanned; "/mnt/sdcard/a/b/c/d" gives 7 and is skipped.
     */
    private static boolean isScannable(File paramFile) {
        return !(paramFile.getName().startsWith("."))
                && !paramFile.getName().equalsIgnoreCase("cache")
                && !paramFile.getName().startsWith("com.")
                && !paramFile.isHidden()
                && !excludedPaths.contains(paramFile.getPath().toLowerCase())
                && paramFile.getAbsolutePath().split("/").length <= 6;
    }

    private static boolean isMediaFile(File file) {

        if (file.getName().startsWith(".")) { return false; }

        if (file.isHidden()) { return false; }

        String mimeType = MimeTypes.getMimeType(file.getAbsolutePath());
        if (mimeType.startsWith("*/*")) { return false; }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes up while parentDir is set. In the flat tabs, parentDir is only set after a
        // photo folder is opened, so Back there rebuilds the photo folder list instead of loading
        // the parent.
        if (keyCode == KeyEvent.KEYCODE_BACK && parentDir != null) {
            fileAdapter.notifyDataSetInvalidated();
            files.clear();
            // Leaving a tapped photo folder restores the two-column folder grid with labels.
            if (fileGrid.getVisibility() == View.VISIBLE) {
                viewMode = 1;
                fileGrid.setNumColumns(2);
                hideLabels = false;
            }
            // On flat tabs Back always returns to the photo folder list.
            if (flatView) {
                fileAdapter.notifyDataSetInvalidated();
                files.clear();
                tabType = 2;
                parentDir = null;
                handler.sendEmptyMessage(CHECK_COMPLETE_MSG_HANDLER);
            } else {
                parentEntryAdded = false;
                // Reset first so that the parent listing gets its own "#" entry.
                loadDirectory(parentDir);
            }
            handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST);
            cameraDirsAdded = false;
            return true;
        } else if (parentDir == null && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void resetTabStyles() {
        dirTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        photoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        musicTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        videoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        documentTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        toolsTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        dirTab.setAlpha(0.6f);
        photoTab.setAlpha(0.6f);
        musicTab.setAlpha(0.6f);
        videoTab.setAlpha(0.6f);
        documentTab.setAlpha(0.6f);
        toolsTab.setAlpha(0.6f);
    }

    /**
     * Wires the six tabs. Each listener sets the mode flags and posts its view switches before any
     * rebuild, so the rebuild fills the new adapter. Every tab except documents first drops a
     * rebuild still pending from the previous tab.
     */
    private void setupTabListeners() {
        resetTabStyles();
        dirTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        dirTab.setAlpha(1f);
        dirTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeMessages(CHECK_COMPLETE_MSG_HANDLER);
                tabType = 1;
                viewMode = 0;
                resetTabStyles();
                dirTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
                dirTab.setAlpha(1f);
                flatView = false;
                sortByDate = false;
                gridMode = false;
                hideLabels = false;

                // A switch back is needed only when a grid is showing; loadDirectory below fills
                // the list directly.
                if (fileGrid.getVisibility() == View.VISIBLE ||
                        toolsGrid.getVisibility() == View.VISIBLE) {
                    handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST_MAIN_VIEW);
                    handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST);
                }
                // parentEntryAdded is not reset here, but startDir is rootPath, where no "#" is
                // added anyway.
                loadDirectory(startDir);
                isShowingToolsError = false;
            }
        });

        photoTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeMessages(CHECK_COMPLETE_MSG_HANDLER);
                tabType = 2;
                viewMode = 1;
                // Taking the count now means the rebuild repeats every 3 s only if the scan adds
                // files after this click.
                lastCount = allFiles.size();
                resetTabStyles();
                photoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
                photoTab.setAlpha(1f);
                flatView = true;
                parentDir = null;
                // The grid must be visible before the rebuild, so that FileAdapter labels and the
                // Back key see grid mode.
                handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_GRID_LIST);
                fileGrid.setNumColumns(2);
                gridMode = true;
                sortByDate = true;
                hideLabels = false;
                handler.sendEmptyMessage(CHECK_COMPLETE_MSG_HANDLER);
                if (selectedFiles != null) {
                    selectedFiles = null;
                }
                cameraDirsAdded = false;
                imageCount = 0;
                isShowingToolsError = false;
            }
        });

        musicTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeMessages(CHECK_COMPLETE_MSG_HANDLER);
                tabType = 3;
                viewMode = 0;
                resetTabStyles();
                musicTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
                musicTab.setAlpha(1f);
                flatView = true;
                sortByDate = true;
                gridMode = false;
                hideLabels = false;
                parentDir = null;
                handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST_MAIN_VIEW);
                handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST);
                lastCount = allFiles.size();
                handler.sendEmptyMessage(CHECK_COMPLETE_MSG_HANDLER);
                if (selectedFiles != null) {
                    selectedFiles = null;
                }
                isShowingToolsError = false;
            }
        });

        videoTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeMessages(CHECK_COMPLETE_MSG_HANDLER);
                tabType = 4;
                viewMode = 0;
                resetTabStyles();
                videoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
                videoTab.setAlpha(1f);
                flatView = true;
                sortByDate = false;
                gridMode = false;
                hideLabels = false;
                parentDir = null;
                lastCount = allFiles.size();
                handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST_MAIN_VIEW);
                handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST);
                handler.sendEmptyMessage(CHECK_COMPLETE_MSG_HANDLER);
                if (selectedFiles != null) {
                    selectedFiles = null;
                }
                isShowingToolsError = false;
            }
        });

        toolsTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The spinner shows only until GET_SOCKET. Once retries have run out, the error
            	// toast follows one second after the click.
            	if(!toolsLoaded) {
            		toolsLoading.setVisibility(View.VISIBLE);
            	}
            	if(toolsTimedOut) {
            		handler.sendEmptyMessageDelayed(GET_ERROR_SHOW_TOOLTIPS, 1000);
            	}
                handler.removeMessages(CHECK_COMPLETE_MSG_HANDLER);
                resetTabStyles();
                toolsTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
                toolsTab.setAlpha(1f);
                flatView = false;
                sortByDate = false;
                gridMode = false;
                hideLabels = false;
                // tabType is kept; the pending rebuild was removed above and no new one is posted.
                handler.sendEmptyMessage(SHOW_TOOLS_GRID);
                // Makes GET_FAILED show the error itself when retries run out while this tab is
                // open.
                isShowingToolsError = true;
            }
        });

        documentTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This tab does not remove a pending rebuild, so that rebuild runs with tabType 5
                // and produces the same list.
                tabType = 5;
                viewMode = 0;
                resetTabStyles();
                documentTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
                documentTab.setAlpha(1f);
                flatView = true;
                sortByDate = false;
                gridMode = false;
                hideLabels = false;
                parentDir = null;
                handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST_MAIN_VIEW);
                handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST);
                lastCount = allFiles.size();
                handler.sendEmptyMessage(CHECK_COMPLETE_MSG_HANDLER);
                if (selectedFiles != null) {
                    selectedFiles = null;
                }
                isShowingToolsError = false;
            }
        });
    }

    private void bindViews() {
        fileLayout = (LinearLayout) findViewById(R.id.ll_file);
        dirTab = (TextView) findViewById(R.id.tv_file_directory);
        photoTab = (TextView) findViewById(R.id.tv_file_photo);
        musicTab = (TextView) findViewById(R.id.tv_file_music);
        videoTab = (TextView) findViewById(R.id.tv_file_video);
        documentTab = (TextView) findViewById(R.id.tv_file_document);
        toolsTab = (TextView) findViewById(R.id.tv_file_tools);
        fileList = (ListView) findViewById(R.id.lv_file_list);
        fileGrid = (GridView) findViewById(R.id.gv_file_grid);
        fileAdapter = new FileAdapter();
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemClickListener(this);
        fileList.setOnScrollListener(this);
        fileList.setOnItemLongClickListener(this);
        fileGrid.setOnItemClickListener(this);
        fileGrid.setOnItemLongClickListener(this);
    }

    /**
     * Shows the shared files list in either layout. Icon and label choices depend on gridMode and
     * tabType at the moment each row is bound.
     */
    private class FileAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        FileAdapter() {
            inflater = LayoutInflater.from(MainActivity.this);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A recycled row keeps the layout it was inflated with; only new rows follow the
        	// current gridMode.
        	FileViewHolder holder = null;
            if (convertView == null) {
            	if (gridMode) {
                    convertView = inflater.inflate(R.layout.file_grid_item, null);
                    holder = new FileViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.tv_file_grid_item_name);
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_grid_item);
                } else {
                    convertView = inflater.inflate(R.layout.file_list_item, null);
                    holder = new FileViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.tv_file_list_item);
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_list_item);
                }
                convertView.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView.getTag();
            }
            
            if (hideLabels) {
                holder.name.setVisibility(View.GONE);
            } else {
                holder.name.setVisibility(View.VISIBLE);
            }
            Bitmap bitmap = null;
            File file = null;
            // files can shrink before the view asks for a row, so an out-of-range position returns
            // the row unchanged.
            try {
                file = files.get(position);
            } catch (IndexOutOfBoundsException e) {
                return convertView;
            }

            int folder = R.drawable.unknown;
            String fileName = file.getName();
            String name = fileName.toLowerCase();

            if (position == 0 && fileName.equals("#")) {
                holder.name.setText("");
                holder.icon.setImageResource(R.drawable.icon_file_back);
                return convertView;
            }
            int mode;
            if (file.isDirectory()) {
                if (!gridMode) {
                    folder = R.drawable.folder_icon_directory;
                } else {
                    imageCount = 0;
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (int m = 0; m < files.length; m++) {
                            String mimeType = MimeTypes.getMimeType(files[m].getAbsolutePath());
                            if (mimeType.startsWith("image/")) {
                                // The image path is the tag the callback searches for. If the row
                                // is reused for another item first, the search finds no view and
                                // the late thumbnail is dropped.
                                holder.icon.setTag(files[m].getPath());
                                // A returned bitmap is shown at once. A null result leaves the
                                // default folder icon unless the callback later sets one.
                                bitmap = thumbnailLoader.load(1, files[m].getPath(), new BitmapLoader.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap thumb, String taggedPath) {
                                        ImageView imageView = (ImageView) fileGrid.findViewWithTag(taggedPath);
                                        if (imageView != null) {
                                            imageView.setImageBitmap(thumb);
                                        }
                                    }
                                });
                                break;

                            }
                        }
                        for (int m = 0; m < files.length; m++) {
                            String mimeType = MimeTypes.getMimeType(files[m].getAbsolutePath());
                            if (mimeType.startsWith("image/")) {
                                imageCount++;
                            }
                        }
                    }
                    folder = R.drawable.folder_image_default;
                }
            } else if (name.endsWith(".jpg") ||
                    name.endsWith(".jpeg")
                    || name.endsWith(".gif")
                    || name.endsWith(".png")
                    || name.endsWith(".bmp")) {
                holder.icon.setTag(file.getPath());
                // Loader mode 0 on the directory tab and 2 elsewhere; the grid's folder thumbnails
                // use mode 1.
                mode = (tabType == 1) ? 0 : 2;
                bitmap = thumbnailLoader.load(mode, file.getPath(), new BitmapLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap thumb, String taggedPath) {
                        // The view is looked up when the bitmap arrives: in the grid if the photo
                        // tab is selected then, otherwise in the list.
                        ImageView imageView = (tabType == 2) ?
                                (ImageView) fileGrid.findViewWithTag(taggedPath)
                                : (ImageView) fileList.findViewWithTag(taggedPath);
                        if (imageView != null) {
                            imageView.setImageBitmap(thumb);
                        }
                    }
                });
                folder = R.drawable.folder_image_default;
            } else if (MimeTypes.getMimeType(name).contains("audio")) {
                folder = R.drawable.folder_icon_music;
            } else if (MimeTypes.getMimeType(name).contains("video")) {
                folder = R.drawable.folder_icon_video;
            } else if (name.endsWith(".apk")) {
                folder = R.drawable.apk;
            } else if (name.endsWith(".c")) {
                folder = R.drawable.c;
            } else if (name.endsWith(".cpp")) {
                folder = R.drawable.cpp;
            } else if (name.endsWith(".cs")) {
                folder = R.drawable.cs;
            } else if (name.endsWith(".htm") || name.endsWith(".html")) {
                folder = R.drawable.html;
            } else if (name.endsWith(".txt")) {
                folder = R.drawable.folder_icon_document;
            } else if (name.endsWith(".pdf")) {
                folder = R.drawable.pdf;
            } else if (name.endsWith(".zip") || name.endsWith(".rar")) {
                folder = R.drawable.zip;
            } else if (name.endsWith(".doc") || name.endsWith(".docx")) {
                folder = R.drawable.doc;
            } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
                folder = R.drawable.ppt;
            } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
                folder = R.drawable.xls;
            }
            // In the grid the label gets a second line with imageCount. For a file, that is the
            // count left by the last folder drawn.
            if (fileGrid.getVisibility() == View.VISIBLE) {
                holder.name.setText(fileName + "\n" + imageCount);
            } else {
                holder.name.setText(fileName);
            }
            if (bitmap == null) {
                holder.icon.setImageResource(folder);
            } else {
                holder.icon.setImageBitmap(bitmap);
            }
            return convertView;
        }

        class FileViewHolder {
            TextView name;

            ImageView icon;
        }
    }

    /**
     * Puts directories before files. In grid mode newer files come first, and equal times give -1,
     * never 0. Otherwise names compare case-sensitively, so "B.txt" sorts before "a.txt". The "#"
     * entry is neither a file nor a directory, so it is ordered by name only.
     */
    private class FileComparator implements Comparator {
        public int compareFiles(File file1, File file2) {

            if (file1.isDirectory() && file2.isFile()) {
                return -1;
            } else if (file2.isDirectory() && file1.isFile()) {
                return 1;
            }
            if (gridMode) {
                if (file2.lastModified() > file1.lastModified()) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                return file1.getName().compareTo(file2.getName());
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareFiles((File) lhs, (File) rhs);
        }
    }

    /**
     * Scans one directory taken from pendingDirs. Scannable subdirectories are queued, each with a
     * new task on the executor, and accepted files go to allFiles. Tasks run three at a time in
     * any order, so allFiles has no fixed order; the walk ends when no directory is left.
     */
    class ScanTask implements Runnable {
        @Override
        public void run() {
            File currentDir;
            synchronized (pendingDirs) {
                // Another task may already have taken the directory this task was queued for; a
                // task that finds the queue empty just stops.
                if (pendingDirs.isEmpty()) { return; }
                currentDir = pendingDirs.remove(0);
            }
            File[] fileArray = currentDir.listFiles();
            if (fileArray == null) { return; }

            for (File f : fileArray) {
                if (f.isDirectory()) {
                    if (isScannable(f)) {
                        // Vector locks this add by itself. Only the empty check and the remove
                        // need the block above to stay together.
                        pendingDirs.add(f);
                        if (executor != null && !executor.isShutdown()) {
                            executor.execute(new ScanTask());
                        }
                    }
                } else if (isMediaFile(f)) {
                    allFiles.add(f);
                }
            }
        }
    }

    private String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID();
    }

    private File pendingFile;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            firstVisiblePosition = fileList.getFirstVisiblePosition();
        }
    }

    /**
     * Yes sends the Savefile command, then opens CopyFileActivity with the same path in
     * "saveFile". Cancel only closes the dialog.
     */
    private void showSaveDialog() {
        AlertDialog.Builder warnDialog = new AlertDialog.Builder(this);
        warnDialog.setTitle(R.string.tips).setMessage(
            String.format(getString(R.string.save_file)+" %s?", pendingFile.getName()))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSaveFile(pendingFile);
                        Intent saveFileIntent = new Intent(MainActivity.this, CopyFileActivity.class);
                        saveFileIntent.putExtra("saveFile", pendingFile.getPath());
                        startActivity(saveFileIntent);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = warnDialog.create();
        dialog.show();
    }

    /**
     * Any row can be offered for saving, including the "#" entry and folders.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        pendingFile = files.get(position);
        showSaveDialog();
        return true;
    }

    private String deviceIp;

    private String deviceName;

    /**
     * A grid tap first switches to three unlabeled columns, whatever was tapped. "#" loads
     * parentDir, and a folder is listed and passed to the cache service. A file is stored in the
     * application and sent to the device, and then the browser closes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        if (parent.getId() == R.id.gv_file_grid) {
            viewMode = 2;
            hideLabels = true;
            fileGrid.setNumColumns(3);
        }
        final File selectedFile = files.get(position);
        if (selectedFile.getName().equals("#"))
        {
            parentEntryAdded = false;
            loadDirectory(parentDir);
            return;
        }

        if (selectedFile.isDirectory())
        {
            parentEntryAdded = false;
            loadDirectory(selectedFile);
            Intent intent = new Intent("com.belnenex.businessclient.intent.CACHE_480X320");
            intent.setPackage(this.getPackageName());
            intent.putExtra("dir", selectedFile.getAbsolutePath());
            startService(intent);
            handler.sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST);
            return;
        }

        app.setSelectedFile(selectedFile);
        String fileType = MimeTypes.getMimeType(selectedFile.getAbsolutePath());
        // Images are not opened one at a time; the whole list goes out through sendImagesWhenReady
        // below.
        if (!fileType.contains("image")) {
            openRemoteFile(selectedFile);
        }
        if (fileType.contains("video") || fileType.contains("audio")) {
            if (tabType == 3) {
                // The same list object is stored, not a copy.
                selectedFiles = files;
            }
        } else if (fileType.contains("image")) {
            // The folder comes from the first row; for a "#" row that is also the current folder.
            // Example: for rows "#", "a.jpg", "b.jpg", tapping b.jpg sends start 2 and names "[#,
            // a.jpg, b.jpg]", since every row is named, folders included.
            String dir = files.get(0).getParent();
            List<String> names = new ArrayList<String>();
            for(File file : files) {
                names.add(file.getName());
            }
            sendImagesWhenReady(dir, names, position);
            if (tabType == 2) {
                selectedFiles = files;
            }
        }
        // The browser closes right after the send or the confirmation request.
        finish();
    }

    /**
     * Asks the connected device for its tool list and posts GET_SOCKET or GET_FAILED to the
     * handler. With no socket it only drains input and posts nothing, so loading stays pending.
     */
    private class ConnectThread extends Thread {
        Socket socket;

        ConnectThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // Leftover input is drained first so it is not read as the start of the reply.
            MainActivity.this.drainSocketInput();
            if (socket != null) {
                try {

                    // Each read of the reply may block up to 3 s; afterwards the timeout returns
                    // to 500 ms, the value ConnectTask sets.
                    socket.setSoTimeout(3000);
                    socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The reply is awaited even when the request could not be written.
                boolean success = MainActivity.this.receiveDeviceData(socket);
                if(success) {
                    handler.sendEmptyMessage(GET_SOCKET);
                } else {
                    handler.sendEmptyMessage(GET_FAILED);
                }
                try {
                	socket.setSoTimeout(500);
				} catch (SocketException e) {
					e.printStackTrace();
				}
            }
        }
    }

    private ContextApp app;

    /**
     * Connects to the device chosen in FindDeviceActivity, whose result Intent is the parameter.
     * doInBackground does the work and onPostExecute reports it, with a progress dialog shown in
     * between.
     */
    class ConnectTask extends AsyncTask<Intent, Void, Integer> {
        private ProgressDialog progressDialog;

        private boolean connected;

        /**
         * Closes any old connection, then tries up to four times, sleeping 1 s before each try and
         * allowing 1 s to connect. On success the socket and device data go into the application
         * and the settings into sp_config, and 1 is returned. Otherwise device_config stays false
         * and 0 is returned.
         */
        protected Integer connectDevice(Intent... params) {
            int status = 0;
            int devicePort = params[0].getIntExtra("devicePort", 2012);
            deviceName = params[0].getStringExtra("deviceName");
            deviceIp = params[0].getStringExtra("deviceIp");
            int speakerPort = params[0].getIntExtra("speakerPort", 25123);
            SharedPreferences sharedPreferences = getSharedPreferences("sp_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("device_config", false).commit();
            connected = false;
            Socket closeSocket = app.getSocket();
            // The streams and the socket are closed separately, each ignoring its own errors, so
            // one failure does not leave the others open.
            if (closeSocket != null) {
                try {
                    closeSocket.getOutputStream().close();
                } catch (Exception e) {
                }

                try {
                    closeSocket.getInputStream().close();
                } catch (Exception e) {
                }

                try {
                    closeSocket.close();
                } catch (Exception e) {
                }
            }
            final int retryLimit = 3;
            final int timeOut = 1000;
            // i runs from 0 to 3 inclusive, four attempts; cancelling the task ends the loop
            // before the next one.
            for (int i = 0; i <= retryLimit && !isCancelled(); i++) {
                // Without an address every attempt is skipped without sleeping, and the result is
                // 0.
                if (TextUtils.isEmpty(deviceIp)) { continue; }
                try {
                    Thread.sleep(1000);
                    Socket socket = new Socket();
                    SocketAddress sa = new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort);
                    socket.connect(sa, timeOut);
                    socket.setSoTimeout(500);
                    // Stored before the port wait, so the application keeps this socket even when
                    // the attempt goes on to the next.
                    app.setConnection(socket, deviceIp, deviceName, devicePort);
                    app.setSpeakerPort(speakerPort);
                    if (remoteService != null)
                    {
                        try
                        {
                            // wait up to two seconds for the service to report its port
                            long time = System.currentTimeMillis();
                            // Spins without sleeping for at most 2 s; a port still at 0 afterwards
                            // does not count as failure.
                            while (remoteService.getPort() <= 0 &&
                                    System.currentTimeMillis() - time < 2000)
                            {

                            }
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(MainActivity.this, "Connect Error:getport", Toast.LENGTH_SHORT).show();
                            continue;
                        }
                    }
                    else
                    {
                        app.getPort();
                    }
                    connected = true;
                    break;
                } catch (Exception e) {
                    Log.e("ecloud", "the exception is:" + e.getMessage());
                }
            }
            // Settings are written only for a working connection, each with its own commit.
            if (connected) {
                editor.putString("device_ip", deviceIp).commit();
                editor.putString("device_name", deviceName).commit();
                editor.putInt("device_port", devicePort).commit();
                editor.putInt("device_speaker_port", speakerPort).commit();
                editor.putBoolean("device_config", true).commit();
                editor.putString("device_network_ssid", getWifiSsid()).commit();
                status = 1;
            } else {
                editor.putBoolean("device_config", false).commit();
            }
            return status;
        }

        /**
         * A result of 0 reopens the device search with a retry toast. Success posts
         * SEND_CHECK_MOUNTED at once and the dismiss message after 1 s. The progress dialog closes
         * either way.
         */
        protected void onConnectResult(Integer result) {
            if (result == 0) {
                reopenDeviceSearch();
                Toast.makeText(MainActivity.this,
                        getResources().getString(R.string.connect_err_try_again), Toast.LENGTH_SHORT).show();
            } else {
                Log.i("ecloud", "this is sucessful connected");
                handler.sendEmptyMessage(SEND_CHECK_MOUNTED);
                handler.sendEmptyMessageDelayed(FIND_OVER_CHANGE_DISMISS_PROGRESSDIALOG, 1000);
            }
            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected Integer doInBackground(Intent... params) {
            return connectDevice(params);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.connecting));
            progressDialog.setMessage(getResources().getString(R.string.pleasewait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onConnectResult(result);
        }
    }

    /**
     * Created on the main thread with the activity, so every case runs there. Tab listeners,
     * ConnectThread and ConnectTask all reach the views through it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @SuppressLint("InlinedApi")
        @Override
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Opens FindDeviceActivity with request 10. On a "9300" model with a known server
            // address it only refreshes the list.
            case FIND_OVER_HANDLER:
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }
                if (android.os.Build.MODEL != null && android.os.Build.MODEL.contains("9300")) {
                    if (app.getServerIp() != null) {
                        sendEmptyMessage(FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST);
                        return;
                    } else {
                        Intent intent = new Intent(MainActivity.this, FindDeviceActivity.class);
                        MainActivity.this.startActivityForResult(intent, 10);
                        return;
                    }
                }
                Intent intent = new Intent(MainActivity.this, FindDeviceActivity.class);
                MainActivity.this.startActivityForResult(intent, 10);
                break;
            case SEND_CHECK_MOUNTED:
                int port = 8000;
                try
                {
                    port = remoteService.getPort();
                }
                catch (Exception e)
                {

                }
                if (app != null)
                    sendCheckMounted(port, "onelong");
                break;
            case GET_SOCKET:
            	// Also clears retryCount. notifyDataSetChanged copies the most recently parsed
            	// tools into the adapter.
            	toolsLoaded = true;
            	toolsLoading.setVisibility(View.GONE);
            	retryCount = 0;
            	toolsAdapter.notifyDataSetChanged();
            	break;
            case GET_FAILED:
            	// Failures 1 to 5 start a new ConnectThread. The sixth stops retrying, sets
            	// toolsTimedOut, and shows the error now only if the tools tab is open. Only
            	// GET_SOCKET clears the count.
            	retryCount++;
            	if(retryCount > 5) {
            		if(isShowingToolsError) {
            			sendEmptyMessage(GET_ERROR_SHOW_TOOLTIPS);
            		} 
            		toolsTimedOut = true;
            	} else {
            		startConnectThread();
            	}
            	break;
            case CHECK_COMPLETE_MSG_HANDLER: // rebuild the flat list of the selected tab from the scanned files
                fileAdapter.notifyDataSetInvalidated();
                files.clear();
                // With nothing scanned yet the list stays empty and no repeat is scheduled, so the
                // tab fills only when it is clicked again.
                if (allFiles.size() > 0) {
                    for (File file : allFiles) {
                        if (tabType == 3) {
                            if (MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("audio/")) {
                                files.add(file);
                                logMessage("findAudioFile = " + file);
                            }
                            continue;
                        }
                        if (tabType == 4) {
                            if (MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("video/")) {
                                logMessage("findVideoFile = " + file);
                            } else
                                continue;
                        } else if (tabType == 2) {
                            // The photo tab lists folders, not files: each image adds its parent
                            // once, since contains compares by path.
                            if (MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("image/")) {
                                logMessage("findImageFile = " + file);
                                // Camera folders are added once, before the first image's folder,
                                // so they lead the list.
                                if (!cameraDirsAdded) {
                                    for (int i = 0; i < cameraDirs.length; i++) {
                                        File cameraDir = new File(cameraDirs[i]);
                                        if (cameraDir.exists() &&
                                                cameraDir.isDirectory() &&
                                                !files.contains(cameraDir)) {
                                            files.add(cameraDir);
                                        }
                                    }
                                    cameraDirsAdded = true;
                                }
                                File parentDir = new File(file.getParent());
                                if (parentDir.isDirectory() &&
                                        parentDir.exists() &&
                                        !files.contains(parentDir)) {
                                    files.add(parentDir);
                                }
                            }
                            continue;
                        } else if (tabType == 5) {
                            String name = file.getName();
                            if ((name.contains("log") || name.contains("crash") || !name.endsWith(".txt"))
                                    && !(name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx")
                                    || name.endsWith(".xls") || name.endsWith(".xlsx") || name.endsWith(".ppt")
                                    || name.endsWith(".pptx"))) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                        files.add(file);
                    }
                    fileAdapter.notifyDataSetChanged();
                    // While the scan keeps growing, the list is rebuilt every 3 s; a rebuild that
                    // finds no growth ends the cycle.
                    if (lastCount != allFiles.size()) {
                        lastCount = allFiles.size();
                        sendEmptyMessageDelayed(CHECK_COMPLETE_MSG_HANDLER, 3000);
                    }
                }
                break;
            case FIND_OVER_CHANGE_VIEW_HANDLER_GRID_LIST:
                fileAdapter.notifyDataSetInvalidated();
                fileAdapter = new FileAdapter();
                fileList.setVisibility(View.GONE);
                fileGrid.setVisibility(View.VISIBLE);
                toolsGrid.setVisibility(View.GONE);
                fileGrid.setAdapter(fileAdapter);
                break;
            case FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST_MAIN_VIEW:
                fileAdapter.notifyDataSetInvalidated();
                fileAdapter = new FileAdapter();
                fileList.setVisibility(View.VISIBLE);
                fileGrid.setVisibility(View.GONE);
                toolsGrid.setVisibility(View.GONE);
                fileList.setAdapter(fileAdapter);
                break;
            case FIND_OVER_CHANGE_VIEW_HANDLER_FILE_LIST:
                fileAdapter.notifyDataSetInvalidated();
                fileAdapter = new FileAdapter();
                (fileGrid.getVisibility() == View.VISIBLE ? fileGrid : fileList).setAdapter(fileAdapter);
                fileAdapter.notifyDataSetChanged();
                break;
            case FIND_OVER_CHANGE_DISMISS_PROGRESSDIALOG:
                if (progressDialog != null &&
                        !isFinishing())
                {
                    progressDialog.dismiss();
                }
                break;
            case SHOW_TOOLS_GRID:
                toolsAdapter.notifyDataSetInvalidated();
                fileList.setVisibility(View.GONE);
                fileGrid.setVisibility(View.GONE);
                toolsGrid.setVisibility(View.VISIBLE);
                toolsGrid.setAdapter(toolsAdapter);
                break;
            case GET_ERROR_SHOW_TOOLTIPS:
            	toolsLoading.setVisibility(View.GONE);
            	String error = getResources().getString(R.string.apps_load_error);
				Toast toast = android.widget.Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
            	break;
            default:
                break;
            }
        }
    };

    // options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Rescan repeats reopenDeviceSearch's steps. Results come back through onActivityResult
        // with request 10, or 11 for the Wi-Fi entry.
        switch (item.getItemId()) {

        case R.id.rescancontrol:
            Intent intent = new Intent(this, FindDeviceActivity.class);
            intent.putExtra("isResancontrol", true);
            intent.setAction("com.zalletia.IP_VIEW");
            MainActivity.this.startActivityForResult(intent, 10);
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            app.setSelectedFile(new File(currentPath));
            break;

        case R.id.upload:
            Intent i = new Intent(this, UploadActivity.class);
            i.putExtra("port", String.valueOf(app.getPort()));
            startActivity(i);
            break;
        case R.id.ewifi:
            openWifiSetup();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    void openWifiSetup() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        MainActivity.this.startActivityForResult(intent, 11);
    }

    @Override
    protected void onPause() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    Intent broadcast = new Intent("com.zalletia.escreen.STOP_SCREENCAPSERVICE");
                    MainActivity.this.sendBroadcast(broadcast);
                } catch (Exception e) {
                }
            }
        }).start();
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Visibility changes only when server info exists and contains "sn=0x" followed by word
        // characters.
        String string = app.getServerInfo();
        if(!TextUtils.isEmpty(string)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(string);
            if (matcher.find()) {
                String deviceSN = matcher.group(1);
                // Example: sn=0x6 is binary 110, bit 1 is set, and the group shows; sn=0x5 is
                // binary 101 and the group hides. Without device info or a match, visibility is
                // left as is.
                Long status = Long.valueOf(deviceSN, 16);
                // bit 1 of the serial number enables the extra menu group
                if (((status >> 1) & 1) == 1) {
                    menu.setGroupVisible(R.id.other_stuff, true);
                } else {
                    menu.setGroupVisible(R.id.other_stuff, false);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Result 1 from request 11 reopens the search, and RESULT_OK from request 10 or 11
        // connects with the returned Intent. Cancelling request 10 closes the browser only when
        // there is no socket.
        if (resultCode == 1 && requestCode == 11) {
            reopenDeviceSearch();
        } else if (resultCode == RESULT_OK && 
                (requestCode == 10 || 
                requestCode == 11)) {
            ConnectTask connectTask = new ConnectTask();
            connectTask.execute(data);
        } else if (resultCode == RESULT_CANCELED && 
                requestCode == 10) {
            if(app.getSocket() == null) {
                finish();
            }
        }
    }

    /**
     * Opens FindDeviceActivity in rescan mode with request 10 and stores the current folder as the
     * selected file.
     */
    void reopenDeviceSearch() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("isResancontrol", true);
        intent.setAction("com.zalletia.IP_VIEW");
        MainActivity.this.startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        app.setSelectedFile(new File(currentPath));
    }

    /**
     * Holds the parsed tool list, plus the saved reply and host that checkDeviceConnection reuses.
     */
    private TvRemoteSession tvSession = new TvRemoteSession();
	/**
	 * True after the tools tab is chosen and false after any other tab, so GET_FAILED knows
	 * whether to show the error.
	 */
	private boolean isShowingToolsError;
	private boolean toolsLoaded;
	/**
	 * Set when retries run out; a later tools tab click then shows the error after 1 s.
	 */
	private boolean toolsTimedOut;
    
    /**
     * Collects the reply across reads and is reset at the start of each receiveDeviceData.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Runs on ConnectThread's thread. It pauses TvRemoteClient and reads until the stream ends or
     * the byte count reaches the packet's announced length. A valid packet is parsed into
     * tvSession, then listening resumes. It returns false for a read error or an invalid packet.
     */
    boolean receiveDeviceData(Socket socket){
        boolean result = true;
		TvRemoteClient.stopped = true;
        byte[] buf = new byte[4096];
        int count = 0;
        this.socket = app.getSocket();
        buffer.reset();
        // ToolsAdapter holds a copy of toolItems, taken again when GET_SOCKET refreshes it on the
        // main thread after the reply is parsed.
        tvSession.toolItems.clear();
        // The caller's read timeout (3 s from ConnectThread) bounds each read. A timeout or any
        // other error ends the read with false, and listening starts again.
        while (true){
            try {
                int k = socket.getInputStream().read(buf);
                if (k == -1) {
                    break;
                }
                buffer.write(buf, 0, k);
                count += k;
                // expectedLength is asked again, with all bytes received so far, after each read.
                if (count >= TvRemoteSession.expectedLength(buffer.toByteArray(), 0)) {
                    break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                result = false;
                break;
            }
        }
        if (result && tvSession.isValidPacket(buffer.toByteArray())) {
            tvSession.parseHeader(buffer.toByteArray());
            tvSession.parseBody(buffer.toByteArray());
            // Stores the text of the current socket's address, which checkDeviceConnection later
            // compares with the socket in use.
            tvSession.setHost(this.socket.getInetAddress().getHostAddress().getBytes());
        } else {
            result = false;
        }
		TvRemoteClient.resumeListening();
        return result;
    }

    /**
     * Holds a copy of tvSession.toolItems, taken on the main thread each time it is notified, so
     * it shows what receiveDeviceData parsed last.
     */
    private class ToolsAdapter extends BaseAdapter {
    	private LayoutInflater inflater;
    	private ArrayList<TvRemoteSession.ToolItem> items;
    	private Context context;

		ToolsAdapter(TvRemoteSession tvSession, Context context) {
        	this.context = context;
        	// A copy, so parsing on ConnectThread cannot change the list the grid is drawing.
        	this.items = new ArrayList<TvRemoteSession.ToolItem>(tvSession.toolItems);
            inflater = LayoutInflater.from(MainActivity.this);
        }

        @Override
        public void notifyDataSetChanged() {
            items = new ArrayList<TvRemoteSession.ToolItem>(tvSession.toolItems);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ToolViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tools_grid_item, null);
                holder = new ToolViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_tools_grid_item);
                holder.label = (TextView) convertView.findViewById(R.id.tv_tools_grid_item);
                convertView.setTag(holder);
            } else {
                holder = (ToolViewHolder) convertView.getTag();
            }
            // The icon is decoded on every bind. Empty or undecodable data gives a drawable with
            // no bitmap.
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), decodeBitmap(items.get(position).iconData));
            holder.icon.setImageDrawable(drawable);
            holder.label.setText(items.get(position).label);
            return convertView;
        }

        class ToolViewHolder {
            ImageView icon;
            TextView label;
        }
    }

	/**
	 * Starts a new ConnectThread on the application's current socket; each GET_FAILED retry comes
	 * back here.
	 */
	private void startConnectThread() {
		socket = app.getSocket();
        try {
            new ConnectThread(socket).start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MainActivity.this, getText(R.string.network_unavailable), Toast.LENGTH_SHORT)
                    .show();
        }
	}

	private int retryCount = 0;
	
    /**
     * Zero-length data returns null without decoding; BitmapFactory also returns null for data it
     * cannot decode.
     */
    private Bitmap decodeBitmap(byte[] bytes){
        Bitmap bitmap = null;
        if (bytes.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }

	/**
	 * True only when a saved packet exists for the current socket's host and passes isValidPacket.
	 * Only its header is parsed, so the tool list stays as tvSession holds it. Any exception, such
	 * as a missing socket, gives false.
	 */
	boolean checkDeviceConnection() {
		boolean result = false;
		try {
			byte[] host = tvSession.getSavedHost();
			if(host != null) {
	            String oldhost = new String(host);
				socket = app.getSocket();
	            if(!socket.getInetAddress().getHostAddress().
	                    equalsIgnoreCase(oldhost)) {
	                return false;
	            }
	            byte[] bytes = tvSession.getSavedPacket();
	            if(bytes != null && 
	            		tvSession.isValidPacket(bytes)) {
	            	tvSession.parseHeader(bytes);
	                result = true;
	            }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
	}

    // reads and discards pending input until the socket times out
    void drainSocketInput() {
        if(app.getSocket() != null) {
            byte[] readdummy = new byte[1024];
            try {
                while (true) {
                    app.getSocket().setSoTimeout(500);

                    // Each read blocks up to 500 ms; the exception after an idle 500 ms is the
                    // normal way out of the loop, end of stream the other.
                    if (app.getSocket().getInputStream().read(readdummy) < 0) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }
}
