/*
 * Static JNI bindings to a native audio analyzer. The shared library loads in the static block on
 * the class's first use, so any call depends on it being present. Samples go in as short arrays,
 * and results come back as AnalyzerResult lists.
 */
package com.ixnotec.speechanywhere.internal;

import java.util.ArrayList;

public class NativeAudioAnalyzer
{
	static
	{
		System.loadLibrary("com_ixnotec_speechanywhere_internal");
	}

	public static native void Init(String filePath, double thresholdMs, boolean fileSearch);

	public static native void Reset();

	public static native void UpdateParameters(String params);

	public static native void Process(short[] samples);

	public static native void Flush();
	
	public static native ArrayList<AnalyzerResult> GetResults();
	
	public static native void SetEOSTimeout(int numFrames);

	public static native int GetEOSTimeout();
	
	public static native int GetSamplesPerFrame();
	
	public static native double GetFrameSizeMs();
}
