/*
 * Declares the native initialiser nativeInit, which is implemented in native code.
 */
package com.solsatra.android.GAND.GloftGTHF;

class GLiveMain
{
	public native static void nativeInit();
}
