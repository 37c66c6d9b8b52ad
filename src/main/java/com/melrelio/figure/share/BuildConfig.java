package com.melrelio.figure.share;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
