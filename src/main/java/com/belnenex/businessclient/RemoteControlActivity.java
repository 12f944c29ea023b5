/*
 * Drives a remote-control screen whose key events, pointer motion and volume all go through one
 * TvRemoteClient. Arrow buttons on the key panel start a Handler loop that resends their key until
 * release, and the centre button sends ENTER on release. Pad motions reach onMotion, which updates
 * the client's scale and draws a fading marker at each touch. The hardware volume keys and the
 * seek bar both write volumeLevel and push it to the client.
 */
package com.belnenex.businessclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.businessclient.tvremote.KeyboardActivity;
import com.belnenex.businessclient.tvremote.RemoteTouchListener;
import com.belnenex.businessclient.tvremote.TvRemoteClient;
import com.belnenex.view.KeysButton;
import com.viewsonic.vcastsender.R;

/**
 * Remote screen with two modes: a touch pad forwarded through RemoteTouchListener, and a key panel
 * that sends key events through TvRemoteClient. Volume lives in the static volumeLevel, so it
 * persists across instances.
 */
public class RemoteControlActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        RemoteTouchListener.MotionListener {
    private ImageView titleBackIcon;

    /**
     * Both gates onMotion and hosts the fading touch markers.
     */
    private ViewGroup rightLayout;
    private ImageView mousePadView;
    private ImageView settingView;
    private ImageView touchView;
    private ImageView remoteView;
    private ImageView sourceView;
    private ImageView homeView;
    private ImageView backView;
    private ImageView keyboardView;
    private ImageView powerView;

    /**
     * mousePanel and keysPanel are shown one at a time: exactly one is VISIBLE after initViews or
     * after either mode button is clicked.
     */
    private ViewGroup mousePanel;
    private ViewGroup keysPanel;
    private KeysButton keysButton;
    private SeekBar volumeBar;
    private TextView titleText;

    private TvRemoteClient remoteClient;
    private ContextApp app;

    /**
     * Looks up every view, wires the click listeners, and starts in touch mode with the seek bar
     * at the stored volumeLevel. The touch-mode setup here matches the iv_touch branch of onClick,
     * so the two must change together.
     */
    private void initViews() {
        titleBackIcon = findViewById(R.id.iv_title_back);
        titleBackIcon.setOnClickListener(this);

        rightLayout = findViewById(R.id.right_layout);
        mousePadView = findViewById(R.id.iv_mouse_pad);
        settingView = findViewById(R.id.iv_setting);
        settingView.setOnClickListener(this);
        touchView = findViewById(R.id.iv_touch);
        touchView.setOnClickListener(this);
        remoteView = findViewById(R.id.iv_remote);
        remoteView.setOnClickListener(this);

        sourceView = findViewById(R.id.iv_source);
        sourceView.setOnClickListener(this);
        homeView = findViewById(R.id.iv_remote_home);
        homeView.setOnClickListener(this);
        backView = findViewById(R.id.iv_remote_back);
        backView.setOnClickListener(this);
        keyboardView = findViewById(R.id.iv_remote_keyboard);
        keyboardView.setOnClickListener(this);
        powerView = findViewById(R.id.iv_remote_power);
        powerView.setOnClickListener(this);

        mousePanel = findViewById(R.id.mouse_id);
        keysPanel = findViewById(R.id.keys_id);
        keysButton = findViewById(R.id.kb_control_keys);
        volumeBar = findViewById(R.id.vol_progresss);
        titleText = findViewById(R.id.tv_control_title);

        // Progress is set before the change listener is attached, so this initial value raises no
        // listener callback.
        volumeBar.setProgress(RemoteControlActivity.volumeLevel);
        volumeBar.setOnSeekBarChangeListener(this);
        touchView.setSelected(true);
        remoteView.setSelected(false);
        mousePanel.setVisibility(View.VISIBLE);
        keysPanel.setVisibility(View.GONE);
        titleText.setText(getString(R.string.tv_touch_control));
    }

    /**
     * Creates a TvRemoteClient from the application and pushes the stored volumeLevel to it at
     * once. It then attaches the touch listener to the pad, with this activity as its motion
     * listener, and the key-panel callbacks.
     */
    private void initRemote() {
        app = (ContextApp) getApplication();
        remoteClient = new TvRemoteClient(app);
        remoteClient.setVolume(RemoteControlActivity.volumeLevel);

        RemoteTouchListener touchEventHandler = new RemoteTouchListener(mousePadView, remoteClient);
        touchEventHandler.setMotionListener(this);

        // Types 1 to 4 match the Handler's what codes for up, down, left and right, and act on
        // both press and release. Type 5 acts only on release, and type 0 acts only on release.
        // Example: pressing type 3 sends message 3, which sends DPAD_LEFT now and again every 300
        // ms until releasing type 3 removes the pending message 3.
        keysButton.setButtonClickListener(new KeysButton.KeyClickListener() {
            @Override
            public void onButtonReleased(int type) {
                switch (type) {
                    case 0:
                        // Type 0 stops any direction loop still running, whichever button started
                        // it.
                        handler.removeMessages(4);
                        handler.removeMessages(3);
                        handler.removeMessages(1);
                        handler.removeMessages(2);
                        break;
                    case 1:
                        handler.removeMessages(1);
                        break;
                    case 2:
                        handler.removeMessages(2);
                        break;
                    case 3:
                        handler.removeMessages(3);
                        break;
                    case 4:
                        handler.removeMessages(4);
                        break;
                    case 5:
                        if (remoteClient != null) {
                            remoteClient.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
                        }
                        break;
                }
            }

            @Override
            public void onButtonPressed(int type) {
                switch (type) {
                    case 1:
                        handler.sendEmptyMessage(1);
                        break;
                    case 2:
                        handler.sendEmptyMessage(2);
                        break;
                    case 3:
                        handler.sendEmptyMessage(3);
                        break;
                    case 4:
                        handler.sendEmptyMessage(4);
                        break;
                }
            }
        });
    }

    // Repeats the held direction key every 300 ms until the button is released.
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each case sends its key at once and then re-posts the same what code, so the loop
            // runs until removeMessages is called for that code. A null remoteClient skips the
            // send but still re-posts.
            switch (msg.what) {
                case 1:
                    if (remoteClient != null) {
                        remoteClient.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                    }
                    handler.sendEmptyMessageDelayed(1, 300);
                    break;
                case 2:
                    if (remoteClient != null) {
                        remoteClient.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                    }
                    handler.sendEmptyMessageDelayed(2, 300);
                    break;
                case 3:
                    if (remoteClient != null) {
                        remoteClient.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                    handler.sendEmptyMessageDelayed(3, 300);
                    break;
                case 4:
                    if (remoteClient != null) {
                        remoteClient.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                    }
                    handler.sendEmptyMessageDelayed(4, 300);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Acts only while rightLayout is visible. On every event it passes the pad's current width and
     * height with a fixed ratio of 1.0 on each axis to the client, then draws a marker.
     */
    @Override
    public void onMotion(MotionEvent event) {
        if (rightLayout.getVisibility() == View.VISIBLE) {
            int widthPixels = mousePadView.getWidth();
            int heightPixels = mousePadView.getHeight();
            float ratioWidth = 1.0f;
            float ratioHeight = 1.0f;
            remoteClient.setScale(ratioWidth, ratioHeight, widthPixels, heightPixels);
            showTouchPoint(event, rightLayout);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing all messages stops any arrow-key loop still running, which would otherwise keep
        // re-posting itself after the screen closes.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called from onMotion with rightLayout as parent. Example: a touch at (100, 40) gives margins
     * 85 and 25.
     */
    void showTouchPoint(MotionEvent event, final ViewGroup parent) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the marker 15 px left of and above the touch position. Every touch adds a new
        // view to parent, which is removed again when its animation ends.
        params.leftMargin = (int) event.getX() - 15;
        params.topMargin = (int) event.getY() - 15;
        final ImageView point = new ImageView(this);
        point.setImageResource(R.drawable.touch_point);
        point.setLayoutParams(params);
        parent.addView(point);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the marker and clearing its animation first keeps it from drawing again
                // before the posted removal runs.
                point.setVisibility(View.GONE);
                point.clearAnimation();
                // Removal is posted to run after this callback returns rather than inside it,
                // while parent may still be in its draw pass.
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(point);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        point.startAnimation(animation);
    }

    /**
     * With CLEAR_TOP, if the target is already in the task, activities above it are closed and the
     * existing one is brought forward instead of a new one being stacked.
     */
    protected void openActivity(Class<?> pClass) {
        Intent intent = new Intent(this, pClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Static, starting at 15. onKeyDown keeps it within 0 to 30. It seeds both the seek bar and
     * the client's volume when an instance is created.
     */
    public static int volumeLevel = 15;

    @Override
    public void onClick(View v) {
        // Key buttons send one event each, with no repeat. The two mode buttons change selection,
        // panel visibility and title together.
        switch (v.getId()) {
            case R.id.iv_title_back:
                // Dims the back icon to half opacity as press feedback before finishing.
                titleBackIcon.setAlpha(0.5f);
                finish();
                break;
            case R.id.iv_setting:
                if (remoteClient != null) {
                    // Device-specific settings key code
                    remoteClient.sendKeyEvent(2337);
                }
                break;
            case R.id.iv_source:
                if (remoteClient != null) {
                    // Device-specific input source key code
                    remoteClient.sendKeyEvent(2336);
                }
                break;
            case R.id.iv_remote_home:
                if (remoteClient != null) {
                    remoteClient.sendKeyEvent(KeyEvent.KEYCODE_HOME);
                }
                break;
            case R.id.iv_remote_back:
                if (remoteClient != null) {
                    remoteClient.sendKeyEvent(KeyEvent.KEYCODE_BACK);
                }
                break;
            case R.id.iv_remote_keyboard:
                openActivity(KeyboardActivity.class);
                break;
            case R.id.iv_remote_power:
                if (remoteClient != null) {
                    remoteClient.sendKeyEvent(KeyEvent.KEYCODE_POWER);
                }
                break;
            case R.id.iv_touch:
                touchView.setSelected(true);
                remoteView.setSelected(false);
                mousePanel.setVisibility(View.VISIBLE);
                keysPanel.setVisibility(View.GONE);
                titleText.setText(getString(R.string.tv_touch_control));
                break;
            case R.id.iv_remote:
                touchView.setSelected(false);
                remoteView.setSelected(true);
                mousePanel.setVisibility(View.GONE);
                keysPanel.setVisibility(View.VISIBLE);
                titleText.setText(R.string.tv_remote_control);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        // initViews must run first, because initRemote uses keysButton and mousePadView, which
        // initViews looks up.
        initViews();
        initRemote();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeLevel = volumeLevel + 1;
                if (volumeLevel >= 30) {
                    volumeLevel = 30;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeLevel = volumeLevel - 1;
                if (volumeLevel < 0) {
                    volumeLevel = 0;
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        remoteClient.setVolume(volumeLevel);
        volumeBar.setProgress(volumeLevel);
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (volumeLevel == 0) {
            remoteClient.setVolume(1);
        }
        volumeLevel = seekBar.getProgress();
        remoteClient.setVolume(volumeLevel);
    }

}
