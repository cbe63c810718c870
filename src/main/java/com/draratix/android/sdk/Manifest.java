/*
 * Holds a single permission name constant, C2D_MESSAGE, as a string.
 */
package com.draratix.android.sdk;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.tellevo.android.golf.permission.C2D_MESSAGE";
	}
}
