import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main application class of the manga comic MIDlet.
 *
 */
public class MangaComic2 extends MIDlet implements CommandListener {

    /**
     * Reference to the platform's Display object.
     */
    protected Display display = null;
    /**
     * Scene data parsed from the scenes file.
     */
    private SceneData[] scenes = new SceneData[20];
    /**
     * Interface strings taken from text.txt in file order. Only the first ten lines are kept.
     * Indices 0, 1, 2, 4, 5 and 6 label commands, and 7 and 8 hold the about and info texts.
     */
    protected static final String[] texts = new String[10];
    /**
     * Command for advancing to the next scene.
     */
    protected Command nextCommand;
    /**
     * Command for exiting the application.
     */
    protected Command exitCommand;
    /**
     * Command for starting the application from the cover.
     */
    protected Command startCommand;
    /**
     * Command for showing the 'info' dialog.
     */
    protected Command infoCommand;
    /**
     * Command for showing the credits dialog.
     */
    protected Command aboutCommand;
    /**
     * Command for choosing the selected option.
     */
    protected Command chooseCommand;
    /**
     * Info dialog.
     */
    protected Alert infoAlert;
    /**
     * Cover canvas.
     */
    protected Canvas coverCanvas = null;
    /**
     * Page canvas.
     */
    private PageCanvas pageCanvas = null;
    /**
     * Scene index for the current page.
     */
    private int sceneIndex = 0;

    /**
     * Main class' constructor parses the scenes, texts and initializes the
     * commands.
     *
     */
    public MangaComic2() {
        InputStream in = null;
        String line;
        // Load scenes
        if ((in = getClass().getResourceAsStream("/mangascenes.txt")) != null) {    // Open scenes
            try {
                int i = 0;
                // Reads records until the stream ends. Each time the array fills up it grows by
                // five and the read continues.
                while (true) {
                    int length = scenes.length;

                    // i carries over between passes, so after the array grows, reading resumes at
                    // the first empty slot.
                    while (i < length && (line = readLine(in)) != null) // Parse scene data
                    {
                        scenes[i++] = new SceneData(line);
                    }

                    // Stopping before the array is full means the stream has ended. Slots from i
                    // onward stay null.
                    if (i < length) {
                        break;
                    }

                    // Array is full: grow it by five elements and keep reading
                    SceneData[] temp = new SceneData[length + 5];
                    System.arraycopy(scenes, 0, temp, 0, length);
                    scenes = temp;
                }
            } catch (Exception e) {
                // A failure anywhere in the scenes file discards every scene read so far.
                scenes = null;
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        } else {
            throw new RuntimeException("mangascene.txt missing");
        }
        // Load texts
        if ((in = getClass().getResourceAsStream("/text.txt")) != null) {   // Open text file
            try {
                int i = 0;
                // readLine is called before the bound check, so an eleventh line is read and then
                // dropped.
                while ((line = readLine(in)) != null && i < texts.length) {
                    texts[i++] = line;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        } else {
            throw new RuntimeException("text.txt missing");
        }

        // Initialize commands
        exitCommand = new Command(texts[1], Command.EXIT, 3);
        // Labels are looked up by index, so text.txt must keep its line order. A lower priority
        // value asks the platform for a more prominent placement; next, start and choose share 0.
        nextCommand = new Command(texts[0], Command.SCREEN, 0);
        infoCommand = new Command(texts[5], Command.HELP, 1);
        aboutCommand = new Command(texts[4], Command.SCREEN, 2);
        startCommand = new Command(texts[2], Command.SCREEN, 0);
        chooseCommand = new Command(texts[6], Command.SCREEN, 0);

        // Create cover canvas
        if (scenes[0].getImage() != null && scenes[0].getImage().length() != 0) {
            // Scene 0 is the cover, and the first image of its list is the cover picture. If that
            // image cannot be created, coverCanvas stays null.
            try {
                coverCanvas = new CoverCanvas(this, Image.createImage(scenes[0].getImage()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create info alert
        infoAlert = new Alert("", "", null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it.
        infoAlert.setTimeout(Alert.FOREVER);
    }

    /**
     * Applications "startApp" method.
     *
     * @throws MIDletStateChangeException
     */
    protected final void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause, so the Display is fetched only once.
        if (display == null) {
            display = Display.getDisplay(this);
        }

        // PageCanvas.state starts at STATE_LOGO, so the first thing shown is the animated logo. A
        // key press then moves on to showSceneOrCover.
        showScene();
    }

    /**
     * Shows current scene.
     */
    protected final void showScene() {
        // One page canvas is created and reused. Later scene changes go through setScene.
        if (pageCanvas == null) {
            pageCanvas = new PageCanvas(this, scenes[sceneIndex]);
            pageCanvas.setCommandListener(this);
        }
        display.setCurrent(pageCanvas);
    }

    /**
     * Shows the cover for the first scene, otherwise the current scene page.
     */
    protected final void showSceneOrCover() {
        // Index 0 is the cover scene, so it is shown on the cover canvas rather than as a page.
        if (sceneIndex == 0) {
            display.setCurrent(coverCanvas);
        } else {
            if (pageCanvas == null) {
                pageCanvas = new PageCanvas(this, scenes[sceneIndex]);
            }
            // Adding a command that is already on the canvas has no effect, so repeated calls are
            // harmless.
            pageCanvas.addCommand(exitCommand);
            display.setCurrent(pageCanvas);
        }
    }

    /**
     * Applications "pauseApp" method.
     */
    protected final void pauseApp() {
    }

    /**
     * Applications "destroyApp" method.
     *
     * @param flag
     *
     * @throws MIDletStateChangeException
     */
    protected final void destroyApp(boolean flag)
            throws MIDletStateChangeException {
    }

    /**
     * Adds the 'Next' command to the page canvas.
     */
    public final void enableNext() {
        // Called through PageCanvas.requestNext once the last lines of the page text are visible.
        if (pageCanvas != null) {
            pageCanvas.addCommand(nextCommand);
        }
    }

    /**
     * Action to be performed for choosing an option.
     */
    public final void chooseOption() {
        pageCanvas.removeCommand(chooseCommand);
                    
        // The selected choice index is mapped to a scene index through the targets array, which
        // runs parallel to the labels.
        sceneIndex = scenes[sceneIndex].getChoiceTargets()[pageCanvas.getSelectedIndex()];
        pageCanvas.setScene(scenes[sceneIndex]);
    }

    /**
     * Action to be performed for advancing a scene.
     */
    public final void advance() {
        pageCanvas.removeCommand(nextCommand);

        // A scene with more than one label is a choice page: it switches to choice mode and waits
        // for the choose command. Any other scene follows its single target.
        if (scenes[sceneIndex].getChoiceLabels().length > 1) {
            pageCanvas.addCommand(chooseCommand);
            pageCanvas.setChoiceMode(true);
        } else {
            sceneIndex = scenes[sceneIndex].getChoiceTargets()[0];
            // A target of -1 ends the story. The second logo is shown, and a key press there
            // returns to the cover.
            if (sceneIndex == -1) {
                PageCanvas.state = PageCanvas.STATE_LOGO2;
                pageCanvas.removeCommand(exitCommand);
                pageCanvas.repaint();
            } else {
                pageCanvas.setScene(scenes[sceneIndex]);
            }
        }
    }

    /**
     * Handles the application commands.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == startCommand) {
            // Scene 1 is the first story page, because scene 0 is the cover.
            sceneIndex = 1;
            if (pageCanvas == null) {
                pageCanvas = new PageCanvas(this, scenes[sceneIndex]);
                pageCanvas.addCommand(exitCommand);
                pageCanvas.setCommandListener(this);
                display.setCurrent(pageCanvas);
            } else {
                // Restarting on the existing canvas first clears the commands and the choice mode
                // left from the previous run.
                pageCanvas.removeCommand(chooseCommand);
                pageCanvas.removeCommand(nextCommand);
                pageCanvas.setChoiceMode(false);
                pageCanvas.setScene(scenes[sceneIndex]);
                pageCanvas.addCommand(exitCommand);
                // Refreshes the dimensions cached on the canvas before it is shown again.
                pageCanvas.updateSize();
                display.setCurrent(pageCanvas);
            }

        } else if (c == infoCommand) {
            infoAlert.setTitle(texts[5]);
            infoAlert.setString(texts[8]);
            // Once the alert is dismissed, the display returns to the cover.
            display.setCurrent(infoAlert, coverCanvas);
        } else if (c == aboutCommand) {
            infoAlert.setTitle(texts[4]);
            infoAlert.setString(texts[7]);
            display.setCurrent(infoAlert, coverCanvas);
        } else if (c == nextCommand) {
            advance();
        } else if (c == chooseCommand) {
            chooseOption();
        }
    }

    /**
     * Reads one UTF-8 encoded line from the input stream. Skips a UTF-8 byte
     * order mark at the start of a line.
     *
     * @param in InputStream to read from
     *
     * @return The line as a String without the line terminator
     *
     * @throws IOException In case of I/O trouble
     */
    static final String readLine(InputStream in) throws IOException {
        int c;
        int i = 0;
        // Bytes are collected raw and decoded in one step at the end, which keeps multi-byte UTF-8
        // sequences whole.
        byte[] buf = new byte[1024];
        while ((c = in.read()) != -1 && c != '\n') {
            // EF BB BF is accepted only as the first bytes of a line. Any other byte after 0xEF in
            // that position is rejected.
            if (i == 0 && c == 0xEF) {
                c = in.read();
                if (c == 0xBB) {
                    c = in.read();
                    if (c == 0xBF) {
                        c = in.read();
                    } else {
                        throw new RuntimeException("Error in UTF-8 file");
                    }
                } else {
                    throw new RuntimeException("Error in UTF-8 file");
                }
            }

            // Multi-byte UTF-8 bytes are all 0x80 or above, so they pass this filter. Carriage
            // returns and tabs are dropped.
            if (c >= 0x20) {    // filter out all control characters/bytes
                // A line longer than the buffer doubles it.
                if (i == buf.length) {
                    byte[] longer = new byte[i * 2];
                    System.arraycopy(buf, 0, longer, 0, i);
                    buf = longer;
                }
                buf[i++] = (byte) c;
            }
        }

        // An empty line in the middle of the file yields "", not null. A final line with no '\n'
        // is still returned.
        if (c == -1 && i == 0) {    // No characters read before the end of stream
            return null;
        } else {
            return new String(buf, 0, i, "UTF-8");
        }
    }
}
