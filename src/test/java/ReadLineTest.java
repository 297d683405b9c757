/*
 * Feeds MangaComic2.readLine hand-built byte streams to pin its rules. A UTF-8 byte-order mark is
 * dropped, and a partial one throws. Control bytes vanish while multi-byte UTF-8 decodes whole. A
 * final unterminated line is still returned before null, and long lines arrive uncut.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;

/** MangaComic2.readLine, which reads the scenes and texts files. */
public class ReadLineTest {

    private static InputStream bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps values above 127, such as 0xEF, as their raw byte patterns.
            b[i] = (byte) values[i];
        }
        return new ByteArrayInputStream(b);
    }

    @Test
    public void byteOrderMarkAtLineStartIsSkipped() throws Exception {
        assertEquals("Hi", MangaComic2.readLine(bytes(0xEF, 0xBB, 0xBF, 'H', 'i', '\n')));
    }

    @Test(expected = RuntimeException.class)
    public void brokenByteOrderMarkThrows() throws Exception {
        // EF BB is followed by 'H' where BF should be.
        MangaComic2.readLine(bytes(0xEF, 0xBB, 'H', '\n'));
    }

    @Test
    public void controlBytesAreDroppedAndUtf8StaysWhole() throws Exception {
        InputStream in = bytes('a', '\t', 0xC3, 0xA9, 'b', '\r', '\n');
        // Tab and CR are dropped, while C3 A9 decodes to the single character U+00E9.
        assertEquals("a\u00e9b", MangaComic2.readLine(in));
    }

    @Test
    public void lastLineWithoutNewlineIsReturnedThenNull() throws Exception {
        InputStream in = bytes('x', '\n', 'y', 'z');
        assertEquals("x", MangaComic2.readLine(in));
        assertEquals("yz", MangaComic2.readLine(in));
        assertNull(MangaComic2.readLine(in));
    }

    @Test
    public void lineLongerThanTheBufferIsReadWhole() throws Exception {
        String text = String.join("", Collections.nCopies(300, "long "));
        // The text is 1500 bytes and ends in a space, so the trailing space must also survive.
        assertEquals(text, MangaComic2.readLine(new ByteArrayInputStream((text + "\n").getBytes("UTF-8"))));
    }
}
