/**
 * Implements a scene data object for the manga comic application.
 */
public final class SceneData {

    /**
     * Scene text, the first field of the record.
     */
    private String text = null;
    /**
     * Scene page image list.
     */
    private String imageList = null;
    /**
     * Scene caption.
     */
    private String caption = null;
    /**
     * User selectable choice record array, only valid choices are there.
     */
    private String[] choiceLabels = null;
    /**
     * Scene target as an index to the scenes array.
     */
    private int[] choiceTargets = null;

    /**
     * Creates an empty scene data object.
     */
    public SceneData() {
    }

    /**
     * Scene data constructor.
     * 
     * @param buffer 
     */
    public SceneData(String buffer) {
        parse(buffer);
    }

    /**
     * Parses a string buffer to produce the scene data. The buffer format
     * is the following:
     * 
     * <text>|<comma separated images>|<caption>|<label>#<target>|...
     * 
     * @param buffer buffer to parse.
     * 
     */
    public final void parse(String buffer) {

        int idx = 0, start = 0, size = 0;

        // n separators mean n - 2 choice fields. For example, "t|a.png|Pick|Yes#3|No#5" has 4
        // separators and therefore 2 choices.
        if ((size = countSeparators(buffer)) > 2) {
            choiceLabels = new String[size - 2];
            choiceTargets = new int[size - 2];
        }

        // With no separator, the whole line is text and the only target is -1.
        if (size == 0) {
            text = buffer;
            choiceTargets = new int[1];
            choiceTargets[0] = -1;
            return;
        }

        // Text
        start = idx = buffer.indexOf('|') + 1;
        text = buffer.substring(0, start - 1);

        // With one or two separators, everything after the first '|' is the image list. Caption,
        // labels and targets stay null.
        if (size < 3) {
            imageList = buffer.substring(idx);
            return;
        }


        // Image
        idx = buffer.indexOf('|', idx);
        imageList = buffer.substring(start, idx);
        start = idx + 1;

        // Caption
        idx = buffer.indexOf('|', start);
        caption = buffer.substring(start, idx);
        start = idx + 1;

        // Labels and targets
        int options = choiceTargets.length;
        String str;
        int hashPos;
        for (int i = 0; i < options; i++) {
            // A target stays -1 when the '#' is missing or the number does not parse.
            choiceTargets[i] = -1;
            start = idx + 1;
            // The last field has no trailing '|', so it runs to the end of the line.
            if ((idx = buffer.indexOf('|', start)) == -1) {
                str = buffer.substring(start);
            } else {
                str = buffer.substring(start, idx);
            }

            if ((hashPos = str.indexOf('#')) == -1) {
                choiceLabels[i] = str;
            } else {
                choiceLabels[i] = str.substring(0, hashPos);
                try {
                    choiceTargets[i] = Integer.parseInt(str.substring(hashPos + 1));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Gets the total number of '|', i.e. field separators in the scene record.
     *
     * @param buffer
     *
     * @return int element number
     */
    private int countSeparators(String buffer) {

        int idx = 0;
        int count = 0;

        while ((idx = buffer.indexOf('|', idx)) != -1) {
            count++;
            idx++;
        }

        return count;
    }

    /**
     * Gets the page choices labels.
     *
     * @return Label array
     */
    public final String[] getChoiceLabels() {
        return choiceLabels;
    }

    /**
     * Gets the scene indexes associated with the page choices.
     *
     * @return scene index array
     */
    public final int[] getChoiceTargets() {
        return choiceTargets;
    }

    /**
     * Gets the first field of this scene, shown as the page text.
     *
     * @return scene text
     */
    public final String getText() {
        return text;
    }

    /**
     * Gets the scene image, first in the list
     *
     * @return An image path
     */
    public final String getImage() {
        int index = 0;
        // Returns the text before the first comma, or the whole list if there is no comma.
        if ((index = imageList.indexOf(',')) >= 0) {
            return imageList.substring(0, index);
        } else {
            return imageList;
        }
    }

    /**
     * Gets the scene page caption.
     *
     * @return A caption string.
     */
    public final String getCaption() {
        return caption;
    }

    /**
     * Gets the list of images to display comma separated.
     *
     * @return A String array with image names.
     */
    public final String[] getImages() {
        int idx = 0;
        int items = 1;
        String temp = imageList;
        // Counts commas to size the result. A list with no comma gives one entry, and a trailing
        // comma gives an empty last entry.
        while ((idx = temp.indexOf(',')) >= 0) {
            items++;
            temp = temp.substring(idx + 1);
        }

        String[] imagePaths = new String[items];

        temp = imageList;
        for (int i = 0; i < items - 1; i++) {
            idx = temp.indexOf(',');
            imagePaths[i] = temp.substring(0, idx);
            temp = temp.substring(idx + 1);
        }
        imagePaths[items - 1] = temp;
        return imagePaths;
    }
}
