import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cover canvas.
 */
public final class CoverCanvas extends Canvas{
/**
 * Canvas width.
 */
int width = 0;

/**
 * Canvas height
 */
int height = 0; 

/**
 * Image's center X coordinate
 */
int centerX = 0;

/**
 * Image's center Y coordinate
 */
int centerY = 0;

/**
 * Main MIDlet reference.
 */
MangaComic2 app = null;

/**
 * Cover image.
 */
Image image = null; 

/**     
 * Creates a CoverCanvas for the MangaComic2 application.
 */
public CoverCanvas(MangaComic2 appRef, Image coverImage) {
    // The MIDlet is the command listener, so the cover's commands are handled in its
    // commandAction.
    app = appRef;
    image = coverImage;
    
        addCommand(app.exitCommand);        
        addCommand(app.infoCommand);        
        addCommand(app.aboutCommand);        
        addCommand(app.startCommand);        
        
        setCommandListener(app);        
    }
        
    protected final void paint(Graphics g) {
        // A width of 0 marks the size as not yet read. It is read once, on the first paint.
        if (width == 0) {
            width = this.getWidth();
            height = this.getHeight();
            centerX = width / 2;
            centerY = height / 2;
        }

        // Without an image, the cover paints nothing.
        if (image != null) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.drawImage(image, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
