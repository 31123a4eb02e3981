/*
 * Holds one permission name string, C2D_MESSAGE, scoped to this app's package.
 */
package com.telnonex.heroacademy2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telnonex.heroacademy2.permission.C2D_MESSAGE";
    }
}
