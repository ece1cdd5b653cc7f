/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.caldalia.arseblog;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.caldalia.arseblog.permission.C2D_MESSAGE";
    }
}
