/*
 * Static JNI bindings to a native Speex encoder that turns short sample arrays into encoded bytes,
 * loaded from the same shared library.
 */
package com.ixnotec.speechanywhere.internal;

public class NativeSpeexEncoder
{
	static
	{
		System.loadLibrary("com_ixnotec_speechanywhere_internal");
	}

	public static native boolean init(int quality);

	public static native byte[] processData(short[] data);

	public static native void dispose();
}
