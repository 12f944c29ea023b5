package com.zalletia.escreen.common;

/**
 * A capture screen that can be told to stop, for example when Wi-Fi goes away.
 */
public interface CaptureControl {
	void exit();
}
