/*
 * Builds SceneData from record strings split at "|". The fields are text, picture list, caption,
 * and then choices written as label#target. The tests cover full choice records, unreadable
 * targets, two-field cover records, a bare text record and comma-separated picture lists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The scene record forms that SceneData.parse reads. */
public class SceneDataTest {

    @Test
    public void choicesGetTheirLabelsAndTargets() {
        SceneData scene = new SceneData("Text|/a.png|Pick one|Yes#3|No#12");
        assertEquals("Text", scene.getText());
        assertEquals("/a.png", scene.getImage());
        assertEquals("Pick one", scene.getCaption());
        assertArrayEquals(new String[] {"Yes", "No"}, scene.getChoiceLabels());
        assertArrayEquals(new int[] {3, 12}, scene.getChoiceTargets());
    }

    @Test
    public void choiceWithoutANumericTargetGetsMinusOne() {
        // The caption field is empty between two separators. "Plain" has no # and "Bad#x" has no
        // number, so both targets become -1.
        SceneData scene = new SceneData("Text|/a.png||Plain|Bad#x");
        assertArrayEquals(new String[] {"Plain", "Bad"}, scene.getChoiceLabels());
        assertArrayEquals(new int[] {-1, -1}, scene.getChoiceTargets());
    }

    @Test
    public void coverRecordHasTitleAndPictureOnly() {
        SceneData scene = new SceneData("Title|/cover.png");
        assertEquals("Title", scene.getText());
        assertEquals("/cover.png", scene.getImage());
        assertNull(scene.getCaption());
        // With only two fields there is no caption and no choice list, so both getters return
        // null.
        assertNull(scene.getChoiceLabels());
    }

    @Test
    public void recordWithoutSeparatorIsTextEndingTheStory() {
        SceneData scene = new SceneData("Just text");
        assertEquals("Just text", scene.getText());
        // With no separator the whole line is text, and a single target of -1 marks the story's
        // end.
        assertArrayEquals(new int[] {-1}, scene.getChoiceTargets());
    }

    @Test
    public void imageListSplitsAtCommas() {
        // The choice "#2" has an empty label; getImage returns the first entry of the list.
        SceneData scene = new SceneData("Text|/a.png,/b.png,/c.png||#2");
        assertEquals("/a.png", scene.getImage());
        assertArrayEquals(new String[] {"/a.png", "/b.png", "/c.png"}, scene.getImages());
    }
}
