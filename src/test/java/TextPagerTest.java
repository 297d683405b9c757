/*
 * Checks TextPager's line breaking against MicroEmulator's font metrics. The headless runner
 * starts first so that Font.getFont has a device to measure with. Each text is laid out at width
 * 80 and height 0, and every row must fit the width by stringWidth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** TextPager's wrapping with the page's font, as MicroEmulator measures it. */
public class TextPagerTest {

    /**
     * Narrow enough for the sample sentence to wrap into more than two rows.
     */
    private static final int WIDTH = 80;

    private static Font font;

    @BeforeClass
    public static void startPhone() {
        Headless.main(new String[0]);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Lays out text in a view too short for one line, and returns its rows, each checked to fit. */
    private static String[] rows(String text) {
        TextPager pager = new TextPager();
        // segments[0] holds the rows of this single text, each an {offset, length} pair into it.
        pager.setText(null, null, WIDTH, 0, font, text);
        int[][] segments = pager.segments[0];
        String[] rows = new String[segments.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = text.substring(segments[i][0], segments[i][0] + segments[i][1]);
            assertTrue(rows[i], font.stringWidth(rows[i]) <= WIDTH);
        }
        assertEquals(rows.length, pager.totalLines);
        return rows;
    }

    @Test
    public void rowsBreakAtSpaces() {
        String text = "Night falls over the harbour town and the boats come home";
        String[] rows = rows(text);
        assertTrue(rows.length > 2);
        // Joining with single spaces restores the text, so each break consumed exactly one space.
        assertEquals(text, String.join(" ", rows));
    }

    /**
     * The timeout fails the test if cutting an over-wide word ever stops advancing.
     */
    @Test(timeout = 5000)
    public void wordWiderThanTheLineIsCutInAnyRow() {
        String[] texts = {
            "Supercalifragilisticexpialidociousandmoreandmoreandmore word",
            "first Supercalifragilisticexpialidociousandmoreandmoreandmore",
            "first second third Supercalifragilisticexpialidociousandmoreandmoreandmoreandevenmore end",
            "Wide WWWWW words MMMMM then iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii end"};
        for (String text : texts) {
            // Spaces are removed before comparing, because a cut word has no space at its break;
            // only the characters and their order must survive.
            assertEquals(text.replace(" ", ""), String.join("", rows(text)).replace(" ", ""));
        }
    }
}
