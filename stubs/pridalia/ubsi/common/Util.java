// Stand-in for the UBSI framework's Util (no registry serves the framework).
package pridalia.ubsi.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Util {
    /** null for a null or blank string, else the string itself */
    public static String checkEmpty(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    public static List<Object> toList(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
