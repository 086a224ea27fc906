package com.dalralor;

import java.security.Permission;

/**
 * Turns the program's System.exit into an exception while installed, so that a test sees the
 * exit and goes on. Outside com.dalralor.mhsj, so that Robolectric leaves it uninstrumented.
 */
public final class ExitTrap extends SecurityManager {
	public static final class Exit extends SecurityException {
		Exit(int status) {
			super("System.exit(" + status + ")");
		}
	}

	public static void install() {
		System.setSecurityManager(new ExitTrap());
	}

	public static void remove() {
		System.setSecurityManager(null);
	}

	@Override
	public void checkExit(int status) {
		throw new Exit(status);
	}

	@Override
	public void checkPermission(Permission perm) {
	}
}
