/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.tellevo.android.golf;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tellevo.android.golf.dev.permission.C2D_MESSAGE";
    }
}
