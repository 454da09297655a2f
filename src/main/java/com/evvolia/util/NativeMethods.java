package com.evvolia.util;

/** Calls into the native game layer, which is loaded by the native side itself. */
public class NativeMethods {
	public static native void NativeMxPlayGameMessageEnd(String strMsg);

	public static native boolean NativeGetCloudReset();
}
