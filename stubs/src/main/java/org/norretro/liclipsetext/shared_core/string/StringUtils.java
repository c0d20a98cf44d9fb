/*
 * Stand-in for the editor framework's StringUtils (not served by any registry).
 */
package org.norretro.liclipsetext.shared_core.string;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class StringUtils {

    /** The lines of the string, without their line endings. */
    public static Iterable<String> iterLines(String string) {
        return string.lines()::iterator;
    }

    /** The parts between the separators, empty ones included: "a--b" split by "--" is [a, b]. */
    public static List<String> split(String string, String separator) {
        return Arrays.asList(string.split(Pattern.quote(separator), -1));
    }

    public static List<String> split(String string, char separator) {
        return split(string, String.valueOf(separator));
    }
}
