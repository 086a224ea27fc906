/*
 * Stand-in for the JNI side of the native library "game" (the engine and game code, not rebuilt
 * here), as Robolectric shadows of JniHelp's native methods. It records and prints what it is
 * handed; nativeInitPackage builds no package but reports progress as the engine would.
 */
package com.dalralor.stubs;

import com.dalralor.mhsj.JniHelp;
import com.dalralor.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these in place of JniHelp's native methods, keeping their arguments in static
 * fields for tests to read until reset clears them. nativeInitPackage reports one progress step
 * per resource-directory file, between fixed opening and closing codes.
 */
@Implements(JniHelp.class)
public class ShadowJniHelp {
	public static volatile String resourcePath;
	public static volatile String serverListUrl;
	public static final List<Boolean> initPackageCalls = Collections.synchronizedList(new ArrayList<Boolean>());
	public static final List<String> playStates = Collections.synchronizedList(new ArrayList<String>());

	public static void reset() {
		resourcePath = null;
		serverListUrl = null;
		initPackageCalls.clear();
		playStates.clear();
	}

	@Implementation
	public static void nativeSetExternalResourcePath(String path) {
		System.out.println("[native] resource path: " + path);
		resourcePath = path;
	}

	@Implementation
	public static void nativeSetServerListURL(String url) {
		System.out.println("[native] server list url: " + url);
		serverListUrl = url;
	}

	@Implementation
	public static void nativeOnPlayStateChanged(int state, int index) {
		System.out.println("[native] play state " + state + " of clip " + index);
		playStates.add(state + ":" + index);
	}

	@Implementation
	public static void nativeInitPackage(boolean incrementalUpdate) {
		System.out.println("[native] init package, incremental update: " + incrementalUpdate);
		initPackageCalls.add(incrementalUpdate);
		File dir = new File(FileUtil.getResourceDir());
		File[] files = dir.listFiles();
		Arrays.sort(files);
		int n = files.length;
		if (incrementalUpdate) {
			JniHelp.notifyPackageProgress(1010, 0, 0);
			JniHelp.notifyPackageProgress(1012, (int) new File(dir, "meta.xml").length(), 0);
			for (int i = 1; i <= n; i++) {
				JniHelp.notifyPackageProgress(1011, i, n);
			}
			JniHelp.notifyPackageProgress(1013, 0, 0);
		} else {
			JniHelp.notifyPackageProgress(1000, 0, 0);
			for (int i = 1; i <= n; i++) {
				JniHelp.notifyPackageProgress(1001, i, n);
			}
			JniHelp.notifyPackageProgress(1002, 0, 0);
		}
		JniHelp.notifyPackageProgress(1030, 0, 0);
	}
}
