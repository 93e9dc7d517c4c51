package com.ixnotec.speechanywhere;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
