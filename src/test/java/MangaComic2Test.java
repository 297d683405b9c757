/*
 * Drives the MIDlet end to end in MicroEmulator's headless runner. Each test starts it fresh,
 * sends keys and commands through the display's event thread, then polls the current Displayable
 * and the pager's fields until the expected screen appears. Expected texts come straight from the
 * shipped scenes resource, so the assertions follow whatever that file holds. PageCanvas.state is
 * static and outlives a MIDlet, so it is reset before every start. The helpers chain: start calls
 * toCover when needed, next scrolls and then commands, and laidOut waits for the paint to finish
 * before a test reads the pager.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the MIDlet, run in headless MicroEmulator. Keys and commands are handed to the
 * display's event thread, as the phone does.
 */
public class MangaComic2Test {

    private MangaComic2 midlet;

    @Before
    public void startMidlet() throws Exception {
        // Being static, the state would otherwise carry over from a test that ended past the
        // opening logo.
        PageCanvas.state = PageCanvas.STATE_LOGO;
        Headless.main(new String[] {"--usesystemclassloader", "MangaComic2"});
        midlet = (MangaComic2) MIDletBridge.getCurrentMIDlet();
        // Startup runs asynchronously; keys sent before the logo canvas is current would reach
        // nothing.
        waitFor(() -> midlet.display != null && midlet.display.getCurrent() instanceof PageCanvas);
    }

    @After
    public void stopMidlet() {
        // Skips the MIDlet when it is no longer current, as after the exit test has already
        // destroyed it.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.notifyDestroyed();
        }
    }

    @Test
    public void startShowsLogoThenCover() throws Exception {
        assertEquals(PageCanvas.STATE_LOGO, PageCanvas.state);
        toCover();
        CoverCanvas cover = (CoverCanvas) midlet.coverCanvas;
        String picture = scene(0).getImage();
        // Scene 0 is the cover record, so equal heights show that the cover loaded that record's
        // picture.
        assertEquals(Image.createImage(picture).getHeight(), cover.image.getHeight());
        assertTrue(commands(cover).contains(midlet.startCommand));
    }

    @Test
    public void infoAndAboutShowTheirTextsThenTheCover() throws Exception {
        toCover();
        Command[] dialogs = {midlet.infoCommand, midlet.aboutCommand};
        // Indices into MangaComic2.texts for each dialog's title and body, matched by position
        // with dialogs: {5, 8} for info and {4, 7} for about.
        int[][] lines = {{5, 8}, {4, 7}};
        for (int i = 0; i < dialogs.length; i++) {
            command(dialogs[i]);
            waitFor(() -> midlet.display.getCurrent() instanceof Alert);
            Alert alert = (Alert) midlet.display.getCurrent();
            assertEquals(MangaComic2.texts[lines[i][0]], alert.getTitle());
            assertEquals(MangaComic2.texts[lines[i][1]], alert.getString());
            // Dismisses through the display access, as the phone's own Alert key would, rather
            // than through the MIDlet's commandAction.
            onEventThread(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert));
            waitFor(() -> midlet.display.getCurrent() == midlet.coverCanvas);
        }
    }

    @Test
    public void longPageScrollsByPagesAndOffersNextAtItsEnd() throws Exception {
        PageCanvas page = start();
        TextPager pager = page.textPager;
        assertEquals(scene(1).getText(), pager.texts[0]);
        assertTrue(pager.hasNext);
        // Next stays off while lines remain below, and each DOWN moves one page until hasNext
        // turns false.
        while (pager.hasNext) {
            assertFalse(commands(page).contains(midlet.nextCommand));
            key(Canvas.DOWN);
        }
        assertTrue(commands(page).contains(midlet.nextCommand));
        int last = pager.pageOffset;
        // A positive offset shows that scene 1 needed scrolling, and the offset plus one page
        // reaches the last line.
        assertTrue(last > 0 && last + pager.linesPerPage >= pager.totalLines);
        key(Canvas.UP);
        // UP goes back one page, clamped at zero; for example, with 5 lines per page and a last
        // offset of 12, the offset becomes 7.
        assertEquals(Math.max(0, last - pager.linesPerPage), pager.pageOffset);
        assertTrue(pager.hasNext);
    }

    @Test
    public void pageWithoutAPicturePaintsItsText() throws Exception {
        // The record has an empty picture field. The state is set by hand because this canvas is
        // never shown.
        PageCanvas page = new PageCanvas(midlet, new SceneData("Title|"));
        PageCanvas.state = PageCanvas.STATE_GAME;
        page.paint(Image.createImage(176, 208).getGraphics());
        assertEquals("Title", page.textPager.texts[0]);
    }

    @Test
    public void nextFollowsASingleLink() throws Exception {
        PageCanvas page = start();
        next();
        // Scene 1 has a single target, which Next follows.
        assertEquals(scene(scene(1).getChoiceTargets()[0]).getText(), page.scene.getText());
    }

    @Test
    public void fireOpensTheSelectedChoice() throws Exception {
        PageCanvas page = start();
        next();
        SceneData choicePage = scene(2);
        // After this second Next, the page shows scene 2's choice labels as its texts and its
        // caption as the title.
        next();
        assertTrue(commands(page).contains(midlet.chooseCommand));
        assertArrayEquals(choicePage.getChoiceLabels(), page.textPager.texts);
        assertEquals(choicePage.getCaption(), page.textPager.title);
        // DOWN moves the selection from the first choice to index 1, and FIRE then opens that
        // choice's target.
        key(Canvas.DOWN);
        assertEquals(1, page.getSelectedIndex());
        key(Canvas.FIRE);
        assertEquals(scene(choicePage.getChoiceTargets()[1]).getText(), page.scene.getText());
        assertFalse(commands(page).contains(midlet.chooseCommand));
    }

    @Test
    public void endShowsClosingLogoThenCoverAndStartBeginsAgain() throws Exception {
        PageCanvas page = start();
        // Walks to the story's end, firing wherever a choice is offered and taking Next elsewhere;
        // the path follows the scenes file.
        while (PageCanvas.state == PageCanvas.STATE_GAME) {
            if (commands(page).contains(midlet.chooseCommand)) {
                key(Canvas.FIRE);
            } else {
                next();
            }
        }
        assertEquals(PageCanvas.STATE_LOGO2, PageCanvas.state);
        assertFalse(commands(page).contains(midlet.exitCommand));
        key(Canvas.FIRE);
        waitFor(() -> midlet.display.getCurrent() == midlet.coverCanvas);
        // The same canvas is reused for a new run. It restarts at scene 1 with Exit restored and
        // neither Next nor Choose attached.
        assertSame(page, start());
        assertEquals(scene(1).getText(), page.textPager.texts[0]);
        assertFalse(commands(page).contains(midlet.nextCommand));
        assertFalse(commands(page).contains(midlet.chooseCommand));
        assertTrue(commands(page).contains(midlet.exitCommand));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        toCover();
        command(midlet.exitCommand);
        // Polls until the bridge no longer reports a MangaComic2 as the current MIDlet.
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MangaComic2));
    }

    /** Leaves the opening logo with a key and checks that the cover is shown. */
    private void toCover() throws Exception {
        key(Canvas.FIRE);
        assertNotNull(midlet.coverCanvas);
        waitFor(() -> midlet.display.getCurrent() == midlet.coverCanvas);
    }

    /** Start from the cover; returns the page canvas once scene 1 is laid out. */
    private PageCanvas start() throws Exception {
        // Only the opening logo needs a key here; after the closing logo, the cover is already
        // shown.
        if (PageCanvas.state == PageCanvas.STATE_LOGO) {
            toCover();
        }
        command(midlet.startCommand);
        waitFor(() -> midlet.display.getCurrent() instanceof PageCanvas);
        PageCanvas page = (PageCanvas) midlet.display.getCurrent();
        laidOut(page);
        return page;
    }

    /** Scrolls to the page's last lines, then takes Next. */
    private void next() throws Exception {
        PageCanvas page = (PageCanvas) midlet.display.getCurrent();
        laidOut(page);
        while (page.textPager.hasNext) {
            key(Canvas.DOWN);
        }
        // Next is attached only once hasNext is false, so this waits before issuing the command.
        waitFor(() -> commands(page).contains(midlet.nextCommand));
        command(midlet.nextCommand);
        laidOut(page);
    }

    /**
     * Waits until a paint has laid out the page's scene, or the story has ended. The pager's texts
     * are set early in that paint, so this also waits, on the event thread, for the paint to end.
     */
    private void laidOut(PageCanvas page) throws Exception {
        // Layout counts as done when the story has ended, when the texts are the scene's own label
        // array, or when the first text is the scene's text; == compares references, so texts left
        // over from the previous scene never match.
        waitFor(() -> PageCanvas.state != PageCanvas.STATE_GAME
                || page.textPager.texts == page.scene.getChoiceLabels()
                || page.textPager.texts != null && page.textPager.texts[0] == page.scene.getText());
        // An empty call queued behind the paint returns only after that paint has finished.
        onEventThread(() -> { });
    }

    private void key(int gameAction) throws Exception {
        Canvas canvas = (Canvas) midlet.display.getCurrent();
        // Maps the game action to this device's key code, as a real key press arrives, and calls
        // keyPressed directly; the cast requires a PageCanvas to be current.
        onEventThread(() -> ((PageCanvas) canvas).keyPressed(canvas.getKeyCode(gameAction)));
    }

    private void command(Command c) throws Exception {
        onEventThread(() -> midlet.commandAction(c, midlet.display.getCurrent()));
    }

    /** Runs r on the display's event thread and waits until it has run. */
    private void onEventThread(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A one-slot array lets the lambda hand back what it caught.
        Throwable[] failure = new Throwable[1];
        midlet.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // Caught here so the failure reaches the test thread instead of dying on the event
                // thread.
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        assertTrue("event thread did not run the call", done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Polls until the condition holds, at most five seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that
            // already holds returns without sleeping.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private static Vector<Command> commands(Displayable d) {
        try {
            // getCommands is reached by reflection with setAccessible so tests can see which
            // commands are attached.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<Command>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Scene n as the shipped scenes file holds it. */
    private static SceneData scene(int n) throws Exception {
        try (InputStream in = MangaComic2.class.getResourceAsStream("/mangascenes.txt")) {
            // Each call opens the resource anew and skips n lines, so scene 0 is the first line.
            for (int i = 0; i < n; i++) {
                MangaComic2.readLine(in);
            }
            return new SceneData(MangaComic2.readLine(in));
        }
    }
}
