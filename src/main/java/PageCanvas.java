import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Page canvas.
 */
public final class PageCanvas extends Canvas {
    SceneData scene = null;    
    /**
     * Reference to the TextPager instance.
     */
    TextPager textPager = null;    
    /**
     * Font in use.
     */
    Font font = null;    
    /**
     * Image array.
     */
    Image[] images = new Image[1];    
    /**
     * Page canvas height.
     */
    int height = 0;    
    /**
     * Page canvas width.
     */
    int width = 0;    
    /**
     * If true choose mode is enabled, i.e. keys down/up select
     * a selectable option and press selects the option and navigates to
     * the next scene.
     */
    private boolean choiceMode = false;    
    /**
     * True if the next paint should lay out the scene text again.
     */
    private boolean needsLayout = false;    
    /**
     * Main MIDlet reference.
     */
    MangaComic2 app;
    /**
     * Current image index in use.
     */
    private int imageIndex = 0;
    /**
     * Number of images to display.
     */
    private int imageCount = 0;
    /**
     * Current rendering state, for the animated logo.
     */
    public static int state = PageCanvas.STATE_LOGO;
    /**
     * Current sliding rendering Y location of the logo.
     */
    private static int logoY = 0;

    /**
     * Besides naming states, STATE_LOGO and STATE_LOGO2 index splashPaths: 0 gives "/i.png" and 1
     * gives "/o.png".
     */
    public static final int STATE_LOGO = 0;
    public static final int STATE_LOGO2 = 1;
    public static final int STATE_GAME = 2;
    /**
     * Animated logo image.
     */
    private static Image splash = null;
    /**
     * Animated logo image paths.
     */
    private final static String[] splashPaths = new String[]{
        "/i.png", "/o.png"};

    /**
     * Page canvas' constructor.
     * 
     * @param app Main MIDlet reference
     * @param sc Current scene data
     */
    public PageCanvas(MangaComic2 app, SceneData sc) {
        this.app = app;
        this.scene = sc;

        loadImages();
        textPager = new TextPager();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Makes the first paint lay out the scene text.
        needsLayout = true;
    }

    /**
     * Changes the page scene.
     * 
     * @param scene 
     */
    public final void setScene(SceneData scene) {
        this.scene = scene;
        loadImages();
        choiceMode = false;
        // Makes the next paint lay out the new scene's text in the pager.
        needsLayout = true;
        repaint();
    }

    /**
     * Sets page to choice mode.
     * 
     * @param mode
     */
    public final void setChoiceMode(boolean mode) {
        this.choiceMode = mode;
        needsLayout = true;
        // The scroll position is cleared before the repaint, and the layout is redone by paint
        // because needsLayout is set.
        textPager.reset();
        repaint();
    }

    /**
     * Gets the selected index for choice selection.
     * 
     * @return selected index
     * 
     */
    public final int getSelectedIndex() {
        return textPager.getSelectedIndex();
    }

    /**
     * Requests the container MIDlet to activate the 'Next' command.
     */
    public final void requestNext() {
        this.app.enableNext();
    }

    /**
     * Handles up/down scrolling and choice selection, or leaves the
     * animated logo.
     * 
     * @param keyCode
     */
    protected final void keyPressed(int keyCode) {
        // state is static and shared by every PageCanvas. Any key leaves the logo.
        if (state == STATE_LOGO || state == STATE_LOGO2) {
            // Dropping the image makes the next logo state load its own file and restart its
            // slide.
            splash = null;
            logoY = 0;
            
            if(state==STATE_LOGO)
                app.showSceneOrCover();
            
            if(state==STATE_LOGO2)
                app.display.setCurrent(app.coverCanvas);
            
            state = STATE_GAME;
            return;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.DOWN:
                textPager.scrollDown();
                break;
            case Canvas.UP:
                textPager.scrollUp();
                break;
            case Canvas.FIRE:
                // FIRE only acts in choice mode. In text mode, Next is a command instead.
                if (this.choiceMode) {
                    app.chooseOption();
                }
                break;
        }
    }

    protected final void hideNotify() {
    }

    /**
     * Updates the page canvas' dimensions from the current canvas size.
     */
    public final void updateSize() {
        height = this.getHeight();
        width = this.getWidth();
    }

    /**
     * Draws the current scene. If in game state calls textPager.paintText() method.
     * If in animated state it animates.
     * 
     * @param g 
     */
    protected final void paint(Graphics g) {
        g.setFont(font);

        int imageHeight = 0;
        int lineWrapWidth = 0;
        int lineWrapHeight = 0;
        int xMargin = 2;
        int yMargin = 0;

        // A height of 0 means the size has not been read yet. Once read, it is kept until
        // updateSize is called.
        if (height == 0) {
            updateSize();
        }

        switch (state) {
            case STATE_LOGO:
            case STATE_LOGO2:
                g.setColor(0x00000000);
                try {                                        
                    if (splash == null) {
                        splash = Image.createImage(splashPaths[state]);
                        // The image starts with its centre half its height above the top edge.
                        // Each frame moves it down 5 px until the centre reaches mid-screen. For a
                        // 100 px image on a 320 px canvas, it goes from -50 to 160 in 42 frames.
                        logoY = -splash.getHeight() / 2;
                    }
                } catch (IOException ex) {
                }
                // If the logo image cannot be loaded, nothing is drawn in this state.
                if (splash != null) {                    
                    g.fillRect(0, 0, width, height);
                    g.setClip(0, 0, width, height);
                    g.drawImage(splash, width / 2, logoY, Graphics.VCENTER | Graphics.HCENTER);

                    if (logoY < height / 2) {
                        logoY += 5;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                    }
                    repaint();
                    return;
                }
                break;
            default:
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, width, height);
            g.setColor(0x00000000);
            // A scene whose picture never loaded has its text drawn from the top.
            if (images[imageIndex] != null) {
                g.drawImage(images[imageIndex], width / 2, 0, Graphics.TOP | Graphics.HCENTER);

                imageHeight += images[imageIndex].getHeight();
            }

            g.setColor(0, 0, 0);
            // Moves the origin to 3 px from the left, just below the image, so the pager draws
            // from 0,0.
            g.translate(xMargin + 1, yMargin + imageHeight + 1);
            // For example, a 176 px wide canvas gives 176 - 4 - 2 = 170 px.
            lineWrapWidth = width - 2 * xMargin - 2;
            // For example, a 208 px canvas with a 120 px image gives 208 - 120 - 2 = 86 px.
            lineWrapHeight = height - imageHeight - 2 * yMargin - 2;

            // Layout runs only after a scene or mode change. Other paints reuse the pager's
            // wrapped lines and scroll position.
            if (needsLayout) {
                if (this.choiceMode) {
                    textPager.setMultiText(this, g, lineWrapWidth, lineWrapHeight, font, scene.getCaption(), scene.getChoiceLabels());
                } else {
                    textPager.setText(this, g, lineWrapWidth, lineWrapHeight, font, scene.getText());
                }
                needsLayout = false;
            }
            textPager.paintText();

            if (imageCount > 1) {
                imageIndex = ++imageIndex % imageCount;
                repaint();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Loads the scene image.
     */
    private void loadImages() {
        // If loading fails, the image loaded for an earlier scene stays in images[0], and with no
        // earlier image the page has none.
        try {
            imageIndex = 0;
            String[] imagePaths = scene.getImages();
            // Only the first listed image is loaded, which matches the one-slot images array.
            imageCount = Math.min(imagePaths.length, 1);
            for (int i = 0; i < imageCount; i++) {
                images[i] = Image.createImage(imagePaths[i]);
            }
        } catch (Exception e) {
        }
    }
}
