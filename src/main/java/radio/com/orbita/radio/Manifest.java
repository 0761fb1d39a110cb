/*
 * Holds the app-scoped C2D_MESSAGE permission name as a string constant.
 */
package radio.com.orbita.radio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "radio.com.orbita.radio.permission.C2D_MESSAGE";
    }
}
