package com.belnenex.util;

/**
 * Which flavour of the app this build is; the partner flavour shows its own privacy address.
 */
public final class FlavorUtils {
	/** This build's flavour: "main" or "partner". */
	public static final String FLAVOR = "main";

	private FlavorUtils() {
	}

	public static boolean isAlternateFlavor() {
		return "partner".equals(FLAVOR);
	}
}
