/*
 * Shows an About screen with a back button that closes it, the app's version name followed by the
 * device model, and a tappable privacy-policy link whose target depends on the build flavor.
 */
package com.belnenex.businessclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.util.FlavorUtils;
import com.viewsonic.vcastsender.R;

public class AboutVCastActivity extends AppCompatActivity {

    private ImageView backView;
    private TextView versionText;
    private TextView privacyText;

    /**
     * Reads versionName from the package manager for this app's own package. If the lookup throws
     * NameNotFoundException, the stack trace is printed and an empty string is returned, so the
     * label then starts with a space before the model.
     */
    private String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcast_about);

        backView = findViewById(R.id.iv_about_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        versionText = findViewById(R.id.tv_version);
        String version = getVersionName(this) + " " + Build.MODEL;
        versionText.setText(version);

        privacyText = findViewById(R.id.tv_privacy_policy);
        // The movement method is set so the anchor produced by Html.fromHtml responds to taps and
        // opens its link.
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        String url = "<a href='" + "https://www.vendor.example/eula/app" + "'>" + getString(R.string.privacy_policy) + "</a>";
        // The alternate flavor swaps the default anchor for one pointing at a different terms
        // page. The link text stays the same string resource.
        if (FlavorUtils.isAlternateFlavor() == true) {
            url = "<a href='" + "https://partner.example/eula/terms.html" + "'>" + getString(R.string.privacy_policy) + "</a>";
        }
        privacyText.setText(Html.fromHtml(url));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
