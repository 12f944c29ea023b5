/*
 * Shows the address at which this device's HTTP server can be reached over Wi-Fi. The address is
 * built from the Wi-Fi IPv4 address and the "port" intent extra; without either, the activity
 * shows a toast and closes.
 */
package com.belnenex.businessclient;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.viewsonic.vcastsender.R;

public class UploadActivity extends Activity {
    private TextView ipText;
    private Button btnBack;

    private static String intToIp(int i) {
        return ( i & 0xFF)  + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }

    public String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String localIp = intToIp(wifiInfo.getIpAddress());
            return localIp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "0.0.0.0";
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//设置对话框无标题
        setContentView(R.layout.upload);
        ipText = (TextView) findViewById(R.id.textip);
        btnBack = (Button) findViewById(R.id.re_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String localIp = getLocalIpAddress();
        String port = getIntent().getStringExtra("port");
        if (!localIp.equals("0.0.0.0") && port != null) {
            ipText.setText(getString(R.string.wifi_tip)+"\nhttp://"+localIp+":"+port);
        } else {
            Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
            finish();
        }
        super.onCreate(savedInstanceState);
    }
}
