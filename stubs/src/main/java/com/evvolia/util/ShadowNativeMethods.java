/*
 * Stand-in for the native game layer, which is not here: a Robolectric shadow of NativeMethods,
 * registered in robolectric.properties. It records each message sent to native, in order, and
 * answers the cloud-reset flag that the caller set. Robolectric does not reset it: callers do.
 */
package com.evvolia.util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(NativeMethods.class)
public class ShadowNativeMethods {
	public static final List<String> messages = new ArrayList<String>();
	public static boolean cloudReset = false;

	@Implementation
	protected static void NativeMxPlayGameMessageEnd(String strMsg) {
		messages.add(strMsg);
	}

	@Implementation
	protected static boolean NativeGetCloudReset() {
		return cloudReset;
	}
}
