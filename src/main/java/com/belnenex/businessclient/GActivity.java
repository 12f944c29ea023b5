/*
 * Closes itself as soon as it is created, without setting any content view.
 */
package com.belnenex.businessclient;

import android.app.Activity;
import android.os.Bundle;

public class GActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
