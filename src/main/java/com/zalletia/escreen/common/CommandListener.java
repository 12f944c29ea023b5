package com.zalletia.escreen.common;

/**
 * Takes the receiver's frame requests during a capture.
 */
public interface CommandListener {
	void requestFrame(int value);
}
