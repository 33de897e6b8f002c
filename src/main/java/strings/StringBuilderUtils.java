/*
 * Appends value and then suffix to the caller's builder, which is changed in place, and returns
 * the builder's whole text.
 */
package strings;

/** Builds a toString text: the builder's start, the value, then the closing suffix. */
public final class StringBuilderUtils {

    public static String concat(StringBuilder sb, String value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }
}
