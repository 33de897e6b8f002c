/*
 * Checks under Robolectric what FontIconView is expected to show: a code point as its character in
 * the named icon font with the given text colour, or the "●" fallback in the default typeface when
 * the code point is zero or the font name does not load, with the colour still applied.
 */
package fonticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A category icon is the glyph in its icon font, or "●" when it cannot be shown. */
@RunWith(RobolectricTestRunner.class)
public class FontIconViewTest {
    private static final int COLOUR = 0xFFFFB300;

    private final FontIconView view = new FontIconView(RuntimeEnvironment.getApplication());

    @Test
    public void showsTheGlyphInTheIconFontWithTheColour() {
        view.setIcon(0x2605, "iconfont", COLOUR);

        assertEquals("★", view.getText().toString());
        // A loaded icon font replaces the default typeface, so the typeface must differ from
        // Typeface.DEFAULT.
        assertNotEquals(Typeface.DEFAULT, view.getTypeface());
        assertEquals(COLOUR, view.getCurrentTextColor());
    }

    @Test
    public void fallsBackToADotForABadCodePointOrAFontThatDoesNotLoad() {
        view.setIcon(0, "iconfont", COLOUR);
        assertFallback();

        // The code point is valid here, so the font name that fails to load is the only cause of
        // the fallback.
        view.setIcon(0x2605, "no_such_font", COLOUR);
        assertFallback();
    }

    /**
     * Every fallback must still carry the requested colour, not just the dot and the default
     * typeface.
     */
    private void assertFallback() {
        assertEquals("●", view.getText().toString());
        assertEquals(Typeface.DEFAULT, view.getTypeface());
        assertEquals(COLOUR, view.getCurrentTextColor());
    }
}
