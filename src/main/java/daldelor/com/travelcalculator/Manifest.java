/*
 * Holds one permission name string, built on the application's package name.
 */
package daldelor.com.travelcalculator;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="daldelor.com.travelcalculator.permission.C2D_MESSAGE";
    }
}
