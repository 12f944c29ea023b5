package com.belnenex.businessclient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.viewsonic.vcastsender.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.connectWifi();
	}

	@Test
	public void launcherShowsModelAndWifiAddress() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class, launch).setup().get();

		assertEquals(Build.MODEL, ((TextView) activity.findViewById(R.id.tv_devicelist_name)).getText().toString());
		assertEquals(TestSupport.PHONE_IP,
				((TextView) activity.findViewById(R.id.tv_devicelist_ip_address)).getText().toString());
		assertEquals("LoopbackNet", ((TextView) activity.findViewById(R.id.tv_devicelist_ssid)).getText().toString());
	}
}
