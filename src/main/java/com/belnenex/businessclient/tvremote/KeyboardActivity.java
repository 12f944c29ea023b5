/*
 * Opens a single text field as the whole screen and forwards each edit to the receiver through a
 * TvRemoteClient built on the shared application object.
 */
package com.belnenex.businessclient.tvremote;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belnenex.businessclient.ContextApp;

/**
 * Types on the receiver: the text field's text goes out as CONTENT as it changes, the way the
 * remote screen's hidden field sends it, and Enter as KEYEVENT 66.
 */
public class KeyboardActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TvRemoteClient client = new TvRemoteClient((ContextApp) getApplication());
		EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.addTextChangedListener(new TextWatcher() {
			// Holds the length of the text before the current edit; it is captured in
			// beforeTextChanged because afterTextChanged only sees the new text.
			int lastTextLength;

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				lastTextLength = s.length();
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The message is the old length, a space, then the whole new text: typing "a"
				// after "hi" sends "2 hia", and deleting that "a" again sends "3 hi".
				client.sendContent(lastTextLength + " " + s, 0);
			}
		});
		// Any editor action, not only Done, sends Enter, and returning true marks the action as
		// handled.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				client.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
				return true;
			}
		});
		setContentView(input);
		input.requestFocus();
	}
}
