/*
 * Exposes a single permission name string as the constant Manifest.permission.C2D_MESSAGE.
 */
package me.leolin.shortcutbadger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.game.permission.C2D_MESSAGE";
    }
}
