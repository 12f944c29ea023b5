/*
 * Wraps the input connection that the keyboard uses, so committed text and key events pass through
 * the interceptor before the field itself sees them.
 */
package com.belnenex.businessclient.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * The hidden text field that takes the soft keyboard's input for the receiver. An interceptor
 * sees each key and each committed text first; returning true consumes it.
 */
public class FadingTextView extends EditText {
	public interface InputInterceptor {
		boolean onKey(int keyCode, KeyEvent event);

		boolean onCommitText(CharSequence text);
	}

	private InputInterceptor interceptor;

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterceptor(InputInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (connection == null) {
			return null;
		}
		// The wrapper reads the interceptor field at call time, so an interceptor set after the
		// keyboard connected still applies; with none set, input reaches the field as usual.
		return new InputConnectionWrapper(connection, true) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				if (interceptor != null && interceptor.onCommitText(text)) {
					return true;
				}
				return super.commitText(text, newCursorPosition);
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				// The interceptor receives the whole KeyEvent as well as its code, so it can tell
				// a key-down from a key-up.
				if (interceptor != null && interceptor.onKey(event.getKeyCode(), event)) {
					return true;
				}
				return super.sendKeyEvent(event);
			}
		};
	}
}
