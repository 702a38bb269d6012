/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package jdj.app.dondepedimos;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jdj.app.dondepedimos.permission.C2D_MESSAGE";
    }
}
