/*
 * Shows the settings screen, whose main job is switching remote control on or off, with links to
 * the about page and back. The control state is kept in the "enableControl" preference, and
 * updateControlIcon redraws the icon from it after every change. Switching it on goes through a
 * tips dialog and then toggleControl. If the accessibility service has no running instance,
 * toggleControl opens the system accessibility settings. onActivityResult then overwrites the
 * preference with whether the service is listed as enabled. Switching it off clears the preference
 * directly.
 */
package com.belnenex.businessclient;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnenex.mirror.MirrorAccessibilityService;
import com.belnenex.util.PreferenceHelper;
import com.viewsonic.vcastsender.R;

public class SettingActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    private RelativeLayout controlLayout;
    private ImageView controlImageView;

    private void openAbout() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), AboutVCastActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the preference rather than a field, so the icon always matches what was last stored,
     * including values written in onActivityResult.
     */
    private void updateControlIcon() {
        if (PreferenceHelper.getBoolean(this, "enableControl", false)) {
            controlImageView.setImageResource(R.drawable.pen_share_on);
        } else {
            controlImageView.setImageResource(R.drawable.pen_share_off);
        }
    }

    /**
     * Builds the flattened "package/class" name of the service and looks for it as a substring of
     * the system's list of enabled accessibility services. A null list, meaning nothing is
     * enabled, gives false.
     */
    private boolean isAccessibilityServiceEnabled() {
        Context context = getApplicationContext();
        String service = new ComponentName(context, MirrorAccessibilityService.class).flattenToString();
        String string = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return string != null && string.contains(service);
    }

    private AlertDialog tipsDialog;

    /**
     * Any dialog already showing is dismissed first, so repeated taps leave only one dialog open.
     * Touching outside does not close it, so the user must choose cancel or OK.
     */
    private void showControlTipsDialog() {
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.dismiss();
            tipsDialog = null;
        }
        final View tipsDialogContentView = LayoutInflater.from(this).inflate(R.layout.dialog_control_tips, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.AppTheme_Dialog);
        builder.setView(tipsDialogContentView);
        tipsDialog = builder.create();
        tipsDialog.setCanceledOnTouchOutside(false);

        tipsDialogContentView.findViewById(R.id.tv_control_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipsDialog != null && tipsDialog.isShowing()) {
                    tipsDialog.cancel();
                    tipsDialog.dismiss();
                    tipsDialog = null;
                }
            }
        });
        // OK is the only path from the dialog that changes the setting. The dialog is shown only
        // while control is off, so the toggle here turns it on.
        tipsDialogContentView.findViewById(R.id.tv_control_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControl();
                if (tipsDialog != null && tipsDialog.isShowing()) {
                    tipsDialog.cancel();
                    tipsDialog.dismiss();
                    tipsDialog = null;
                }
            }
        });
        if (!tipsDialog.isShowing() && tipsDialog != null) {
            tipsDialog.show();
        }
    }

    /**
     * Flips the stored flag and redraws the icon before any check for the accessibility service.
     * The flag can therefore read true while the service is still off, until onActivityResult
     * corrects it.
     */
    private void toggleControl() {
        if (PreferenceHelper.getBoolean(this, "enableControl", false)) {
            PreferenceHelper.putBoolean(this, "enableControl", false);
        } else {
            PreferenceHelper.putBoolean(this, "enableControl", true);
        }
        updateControlIcon();
        // Control needs the accessibility service; send the user to enable it
        if (PreferenceHelper.getBoolean(this, "enableControl", true)) {
            if (MirrorAccessibilityService.getInstance() == null) {
                // Request code 101 is what onActivityResult matches on to re-check the service
                // after the user returns from settings.
                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 101);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the user did in settings, the stored flag is set from the real service state.
        // If they returned without enabling it, control goes back to off.
        if (requestCode == 101) {
            boolean enable = isAccessibilityServiceEnabled();
            PreferenceHelper.putBoolean(SettingActivity.this, "enableControl", enable);
            updateControlIcon();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_setting_back:
                finish();
                break;
            case R.id.vg_setting_about:
                openAbout();
                break;
            case R.id.iv_android_control:
                // Turning on needs the dialog and the accessibility check; turning off needs
                // neither, so it writes false at once.
                boolean enableControl = PreferenceHelper.getBoolean(this, "enableControl", false);
                if (!enableControl) {
                    showControlTipsDialog();
                } else {
                    PreferenceHelper.putBoolean(this, "enableControl", false);
                    updateControlIcon();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
        handleIntent();
    }

    /**
     * The control row is made visible only when the launching intent carries source 1, as
     * VCastMainActivity's settings button sends.
     */
    public void handleIntent() {
        Intent intent = getIntent();
        boolean description = PreferenceHelper.getBoolean(SettingActivity.this, "pdescription_key", false);
        int source = intent.getIntExtra("source", 0);
        if (source == 1) {
            controlLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Must run before handleIntent, which uses controlLayout. The icon is drawn here from the
     * stored flag.
     */
    public void initViews() {
        findViewById(R.id.iv_setting_back).setOnClickListener(this);
        findViewById(R.id.vg_setting_name).setOnClickListener(this);
        findViewById(R.id.vg_setting_about).setOnClickListener(this);
        controlLayout = (RelativeLayout) findViewById(R.id.vg_setting_control);
        controlImageView = (ImageView) findViewById(R.id.iv_android_control);
        controlImageView.setOnClickListener(this);
        updateControlIcon();
    }
}
