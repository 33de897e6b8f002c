/*
 * Loads icon typefaces from the assets and keeps them in a static concurrent map keyed by family
 * name, so each font file is normally read once. codePointToString turns an icon's code point into
 * the text to draw with that typeface.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;

import util.LogUtils;

/** Icon fonts shipped in the app's assets as fonts/&lt;family&gt;.ttf, loaded once per family. */
public final class FontCache {
    public static final ConcurrentHashMap<String, Typeface> typefaceCache = new ConcurrentHashMap<>();

    /** The family's typeface, or null when the app has no such font or it cannot be read. */
    public static Typeface loadTypeface(Context context, String fontFamily) {
        Typeface typeface = typefaceCache.get(fontFamily);
        if (typeface != null) {
            return typeface;
        }
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFamily + ".ttf");
        } catch (RuntimeException e) {
            LogUtils.logError("加载字体失败: ", fontFamily, "FontCache", e);
            return null;
        }
        typefaceCache.put(fontFamily, typeface);
        return typeface;
    }

    public static String codePointToString(int codePoint) {
        // Character.toChars gives two chars (a surrogate pair) for a code point of 0x10000 or
        // above, and one char below that.
        return new String(Character.toChars(codePoint));
    }
}
