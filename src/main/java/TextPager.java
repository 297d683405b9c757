/*
 * Wraps one text, or a list of choice labels, into lines that fit a pixel width, then pages or
 * scrolls through them and draws the visible lines with up and down arrows. setText or
 * setMultiText must run first: through setupLayout they store the owner, the Graphics, the sizes
 * and the font, and wrapText fills segments with start and length pairs that paintText and the
 * scroll methods read. With one text, scrolling moves by whole pages; with several choices it
 * moves one line at a time and moves selectedIndex, while segIndex and lineIndex mark the choice
 * line at the top of the view. paintText draws on the Graphics kept from the last layout, and the
 * scroll methods ask the owner to repaint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text pager used in the manga comic application.
 * 
 * General procedure for using the pager:
 * 1. After instantiation call any of setText, setMultiText to set some text
 *    and lay it out.
 * 
 * If there is more text to display than it fits on screen a next/down arrow
 * appears.
 * 2. Scroll using scrollDown and scrollUp
 * 
 * If there is user selectable elements (choices):
 * 3. Use the getSelectedIndex to determine the currently selected element.
 *    During navigation this value can change.
 *    
 */
public final class TextPager {
    /**
     * Padding used to inset text.
     */
    public static int PADDING = 4;
    
    /**
     * Graphics reference.
     */
    Graphics graphics;
    /**
     * Currently in use font.
     */
    Font font;
    /**
     * Underlined font for the selected choice element.
     */
    Font underlinedFont;
    /**
     * True if scrolling and the scroll arrows are enabled.
     */
    boolean active = false;
    /**
     * Text width.
     */
    int textWidth;
    /**
     * Text view height.
     */
    int viewHeight;
    /**
     * Usable height of the text view.
     */
    int usableHeight;
    /**
     * Font height, see font.getHeight();
     */
    int lineHeight;

    /**
     * Dynamic choice element title.
     */
    String title;
    /**
     * All text elements, first is normal text others are for choice selection.
     */
    String[] texts;
    /**
     * Maximum line count per screen.
     */
    int linesPerPage = 0;
    /**
     * Currently selected element, relevant only if more than one elements.
     */
    int selectedIndex = 0;
    /**
     * Line offset of the first visible line, used for scrolling.
     */
    int pageOffset = 0;
    /**
     * Wrapped lines of each element as start/length pairs.
     */
    int[][][] segments = null;
    /**
     * Total number of lines in the current layout.
     */
    int totalLines = 0;
    /**
     * True if scrolling up is possible.
     */
    boolean hasPrev = false;
    /**
     * True if scrolling down is possible.
     */
    boolean hasNext = false;
    /**
     * Index to the currently selectable element if any.
     */
    int segIndex = 0;
    /**
     * Line selection index of the current element if any.
     */
    int lineIndex = 0;
    /**
     * Main reference to the page canvas owner.
     */
    PageCanvas owner;

    // Set a caption with selectable choices to draw
    public final void setMultiText(PageCanvas owner, Graphics g, int textWidth, int textHeight, Font font, String caption, String[] choices) {
        // The caption is kept as one unwrapped line in title; only the choices are wrapped, each
        // choice being one element of texts and of segments.
        setupLayout(owner, g, textWidth, textHeight, font);

        this.texts = choices;
        segments = new int[choices.length][][];
        wrapText();
        this.title = caption;


        // With more than one choice, one page line is given to the caption, the down arrow shows,
        // scrolling is on and the first choice is selected. With a single choice texts has one
        // element, so paintText and the scroll methods treat it as plain single text and the
        // caption is not drawn.
        if (choices.length > 1) {
            linesPerPage--;
            hasNext = true;
            selectedIndex = 0;
            active = true;
        }
    }

    /**
     * Lays out one text for paging; the scroll fields have just been cleared by setupLayout.
     */
    public final void setText(PageCanvas owner, Graphics g, int textWidth, int textHeight, Font font, String text) {
        setupLayout(owner, g, textWidth, textHeight, font);

        texts = new String[1];
        texts[0] = text;

        segments = new int[1][][];
        wrapText();

        // Text needing more lines than one page turns on paging and the down arrow; text that fits
        // at once makes the owner add its Next command right away, since there is nothing left to
        // scroll to.
        if (totalLines > linesPerPage) {
            active = true;
            hasNext = true;
        } else {
            active = false;
            owner.requestNext();
        }
    }

    public final void setupLayout(PageCanvas owner, Graphics g, int textWidth, int textHeight, Font font) {
        this.owner = owner;
        this.graphics = g;
        this.textWidth = textWidth;
        this.viewHeight = textHeight;
        this.font = font;

        underlinedFont = Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize());


        // Lines per page come from the height left after the padding and two more pixels; for
        // example a view 100 pixels high with PADDING 4 leaves 94, and a 15 pixel font gives 94 /
        // 15 = 6 lines. A view shorter than one line gives 0 lines per page.
        this.usableHeight = viewHeight - PADDING - 2;
        lineHeight = this.font.getHeight();
        linesPerPage = usableHeight / lineHeight;

        // Each new layout starts at the top with no arrows; setText and setMultiText then turn on
        // the arrows they need.
        pageOffset = 0;
        segIndex = 0;
        lineIndex = 0;

        this.hasPrev = false;
        this.hasNext = false;
    }

    /**
     * Clears only the scroll position and arrows; the wrapped rows, selectedIndex and active keep
     * their values until a later setText or setMultiText call.
     */
    public final void reset() {
        pageOffset = 0;
        segIndex = 0;
        lineIndex = 0;

        this.hasPrev = false;
        this.hasNext = false;
    }

    /**
     * Splits each element of texts into rows, storing each row as a start index and a length in
     * segments, and sums all rows in totalLines. Rows are not filled greedily: each starts as a
     * guess of the average characters per line and is then moved to a nearby space so words stay
     * whole where possible.
     */
    private void wrapText() {
        totalLines = 0;

        int segment = 0;

        int selLength;

        int fullWidth = 0;
        int rowCount = 0;
        int idx = 0;
        int numChars = 0;
        int totalChars = 0;
        int maxRowCount = 0;

        int charsPerLine = 0;
        int offset = 0;

        for (segment = 0; segment < texts.length; segment++) {
            totalChars = texts[segment].length();
            fullWidth = font.stringWidth(texts[segment]);
            // An element that fits, an empty string included, gets one row covering all of it.
            if (fullWidth <= textWidth) {
                segments[segment] = new int[1][2];
                segments[segment][0][0] = 0;
                segments[segment][0][1] = totalChars;
                totalLines++;
                continue;
            } else {
                maxRowCount = fullWidth / textWidth;
            }
            int[][] rows = new int[maxRowCount][2];

            offset = 0;
            rowCount = 0;

            // The text is wider than the view, so the estimate is at least 1; for example 100
            // characters measuring 450 pixels in a 200 pixel view give maxRowCount 2 and
            // charsPerLine 50.
            charsPerLine = totalChars / maxRowCount;
            while (offset < totalChars) {
                // Breaking at spaces shortens rows, so the estimate can fall short and the row
                // array then grows by one row at a time.
                if (rowCount >= maxRowCount) {
                    maxRowCount++;
                    int[][] temp = new int[maxRowCount][2];
                    System.arraycopy(rows, 0, temp, 0, rows.length);
                    rows = temp;
                }
                // Only the last row can run past the end, so it is cut to the characters left.
                if ((offset + charsPerLine) > totalChars) {
                    charsPerLine = (totalChars - offset);
                }

                int lineWidth = font.substringWidth(texts[segment], offset, charsPerLine);

                // idx ends up as the start of the next line
                if (lineWidth == textWidth) {
                    idx = -1;
                    // A guess that exactly fills the width is kept when it ends on a space or at
                    // the end of the text; otherwise it breaks at the last space inside it, and
                    // idx++ leaves that space out of both rows. A space at the row start itself
                    // does not count, which forces a hard cut.
                    if (texts[segment].charAt(offset + charsPerLine - 1) != ' ' && ((offset + charsPerLine) < totalChars)) {
                        if ((idx = texts[segment].lastIndexOf(' ', offset + charsPerLine - 1)) <= offset) idx = -1;
                    }
                    if (idx == -1) {
                        idx = offset + charsPerLine;
                        rows[rowCount][1] = charsPerLine;
                    } else {
                        rows[rowCount][1] = idx - offset;
                        idx++;
                    }
                } else {
                    idx = -1;
                    // A guess that is too wide steps back from space to space until the text
                    // before a space fits; that space becomes the break.
                    if (lineWidth >= textWidth) {
                        numChars = charsPerLine;
                        while ((idx = texts[segment].lastIndexOf(' ', offset + numChars - 1)) != -1) {
                            if (idx <= offset) {
                                idx = -1;
                                break;
                            }

                            selLength = idx - offset;
                            lineWidth = font.substringWidth(texts[segment], offset, selLength);
                            if (lineWidth <= textWidth) {
                                break;
                            }

                            numChars = selLength;
                        }
                        // With no usable space, characters are dropped one at a time until the row
                        // fits, cutting inside a word.
                        if (idx == -1) {
                            for (numChars = charsPerLine; numChars > 0; numChars--) {
                                lineWidth = font.substringWidth(texts[segment], offset, numChars);
                                if (lineWidth <= textWidth) {
                                    idx = offset + numChars;
                                    rows[rowCount][1] = numChars;
                                    break;
                                }
                            }
                        } else {
                            rows[rowCount][1] = idx - offset;
                            idx++;
                        }
                    } else {
                        // A narrower guess that ends inside a word is stretched to the end of that
                        // word, or of the text, when that still fits; otherwise it is cut back to
                        // its last inner space, and with none it is cut after charsPerLine
                        // characters. Further words are not added even when room is left.
                        if ((texts[segment].charAt(offset + charsPerLine - 1) != ' ') && (offset + charsPerLine < totalChars)) {
                            idx = texts[segment].indexOf(' ', offset + charsPerLine);
                            if (idx == -1) {
                                idx = totalChars;
                            }
                            lineWidth = font.substringWidth(texts[segment], offset, idx - offset);
                            if (lineWidth > textWidth) {
                                idx = -1;
                            }
                            if (idx == -1) {
                                if ((idx = texts[segment].lastIndexOf(' ', offset + charsPerLine - 1)) <= offset) idx = -1;
                            }
                        }
                        if (idx == -1) {
                            idx = offset + charsPerLine;
                            rows[rowCount][1] = charsPerLine;
                        } else {
                            rows[rowCount][1] = idx - offset;
                            idx++;
                        }
                    }
                }

                // Each row starts where the previous one ended, one character past any break
                // space.
                rows[rowCount][0] = offset;
                rowCount++;
                offset = idx;
            }
            // Unused estimated rows are dropped so each row array is exactly as long as its lines,
            // which the row counting in scrolling and painting depends on.
            if (rowCount < maxRowCount) {

                int[][] temp = new int[rowCount][2];
                System.arraycopy(rows, 0, temp, 0, rowCount);
                rows = temp;
            }
            segments[segment] = rows;
            totalLines += rows.length;
        }
    }

    /**
     * Draws a filled triangle nine pixels wide, tip at y 0 and base at y 4, centred on the text
     * width in the coordinates graphics is already translated to; the previous colour is restored
     * afterwards.
     */
    public final void drawUpArrow() {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.drawLine(textWidth / 2 - 4, 4, textWidth / 2 + 4, 4);
        graphics.drawLine(textWidth / 2 - 3, 3, textWidth / 2 + 3, 3);
        graphics.drawLine(textWidth / 2 - 2, 2, textWidth / 2 + 2, 2);
        graphics.drawLine(textWidth / 2 - 1, 1, textWidth / 2 + 1, 1);
        graphics.drawLine(textWidth / 2, 0, textWidth / 2, 0);
        graphics.setColor(color);
    }

    /**
     * Same triangle turned over, with its tip on the bottom edge of the view at viewHeight.
     */
    public final void drawDownArrow() {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.drawLine(textWidth / 2 - 4, viewHeight - 4, textWidth / 2 + 4, viewHeight - 4);
        graphics.drawLine(textWidth / 2 - 3, viewHeight - 3, textWidth / 2 + 3, viewHeight - 3);
        graphics.drawLine(textWidth / 2 - 2, viewHeight - 2, textWidth / 2 + 2, viewHeight - 2);
        graphics.drawLine(textWidth / 2 - 1, viewHeight - 1, textWidth / 2 + 1, viewHeight - 1);
        graphics.drawLine(textWidth / 2, viewHeight, textWidth / 2, viewHeight);
        graphics.setColor(color);
    }

    /**
     * Does nothing unless the last layout turned scrolling on. For single text it moves back one
     * page, clamped at the top, resets both arrows and repaints only when the view moved.
     */
    public final void scrollUp() {
        if (!active) {
            return;
        }
        if (texts.length == 1) // Single text
        {
            if (pageOffset > 0) {
                pageOffset -= linesPerPage;
                if (pageOffset < 0) {
                    pageOffset = 0;
                }

                if (pageOffset > 0) {
                    hasPrev = true;
                } else {
                    hasPrev = false;
                }
                if (pageOffset + linesPerPage < totalLines) {
                    hasNext = true;
                } else {
                    hasNext = false;
                }
                owner.repaint();
            }
        } else {
            // With choices, the view first scrolls back one line; only when it is already at the
            // top does the selection move up one choice.
            int rowCount = 0;
            boolean nextSel = false;
            boolean change = false;
            if (pageOffset > 0) {
                pageOffset--;
                if (pageOffset < 0) {
                    pageOffset = 0;
                }
                change = true;
                nextSel = true;
            } else {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    change = true;
                }
            }

            // Finds the choice and line sitting at row pageOffset by counting rows through
            // segments, the caption not counted. With choices of 2, 1 and 1 rows, pageOffset 2
            // stops at segIndex 1, lineIndex 0, and pageOffset 1 at segIndex 0, lineIndex 1.
            // paintText starts drawing from this point.
            segIndex = 0;
            search:
            while (segIndex < segments.length) {
                lineIndex = 0;
                while (lineIndex < segments[segIndex].length) {
                    if (pageOffset <= rowCount) {
                        break search;
                    }
                    rowCount++;
                    lineIndex++;
                }

                segIndex++;
            }

            // When scrolling brings the first line of a choice to the top, that choice becomes
            // selected; a continuation line at the top leaves the selection as it was.
            if (nextSel && lineIndex == 0) {
                selectedIndex = segIndex;
            }

            // In a choice list, the arrows follow the selection. As in scrollDown, the up arrow also
            // shows while the view is scrolled.
            if (change) {
                if (selectedIndex < texts.length - 1) {
                    hasNext = true;
                } else {
                    hasNext = false;
                }
                if (selectedIndex != 0 || pageOffset != 0) {
                    hasPrev = true;
                } else {
                    hasPrev = false;
                }

                owner.repaint();
            }
        }
    }

    /**
     * For single text it moves forward one page while lines remain below the view; reaching the
     * last page clears the down arrow and makes the owner add its Next command.
     */
    public final void scrollDown() {
        if (!active) {
            return;
        }
        if (texts.length == 1)// Single text
        {
            if (pageOffset + linesPerPage < totalLines) {
                pageOffset += linesPerPage;
                if (pageOffset > 0) {
                    hasPrev = true;
                } else {
                    hasPrev = false;
                }
                if (pageOffset + linesPerPage < totalLines) {
                    hasNext = true;
                } else {
                    owner.requestNext();
                    hasNext = false;
                }
                owner.repaint();
            }
        } else {
            int rowCount = 0;
            boolean nextSel = false;
            boolean change = false;
            // With choices, the view scrolls one line at a time until the last line is visible;
            // after that each press moves the selection down one choice, stopping at the last.
            if (pageOffset + linesPerPage < totalLines) {
                pageOffset++;
                change = true;
                nextSel = true;
            } else {
                if (selectedIndex < texts.length - 1) {
                    selectedIndex++;
                    change = true;
                }
            }

            segIndex = 0;
            search:
            while (segIndex < segments.length) {
                lineIndex = 0;
                while (lineIndex < segments[segIndex].length) {
                    if (pageOffset <= rowCount) {
                        break search;
                    }
                    rowCount++;
                    lineIndex++;
                }
                segIndex++;
            }

            if (nextSel && lineIndex == 0) {
                selectedIndex = segIndex;
            }

            // The down arrow shows while a later choice exists, and the up arrow while a choice
            // other than the first is selected or the view is scrolled.
            if (change) {
                if (selectedIndex < texts.length - 1) {
                    hasNext = true;
                } else {
                    hasNext = false;
                }
                if (selectedIndex != 0) {
                    hasPrev = true;
                } else {
                    if (pageOffset != 0) {
                        hasPrev = true;
                    } else {
                        hasPrev = false;
                    }
                }
                owner.repaint();
            }
        }
    }

    /**
     * Draws the arrows, then the visible rows top down from y PADDING, one lineHeight apart, on
     * the Graphics kept from the last layout.
     */
    public final void paintText() {
        int rowCount = 0;
        int idx = 0;
        int idy = PADDING;

        if (active) {
            if (hasPrev) {
                drawUpArrow();
            }
            if (hasNext) {
                drawDownArrow();
            }
        }

        if (texts.length == 1) {
            rowCount = 0;
            idx = pageOffset;
            // Single text draws up to linesPerPage rows starting at row pageOffset.
            while (idx < totalLines && rowCount < linesPerPage) {
                graphics.drawString(texts[0].substring(segments[0][idx][0], segments[0][idx][0] + segments[0][idx][1]), 0, idy, Graphics.LEFT | Graphics.TOP);
                idy += lineHeight;
                rowCount++;
                idx++;
            }
        } else {
            // Draw caption and then choices
            graphics.drawString(title, 0, idy, Graphics.LEFT | Graphics.TOP);
            idy += lineHeight;

            // segIndex and lineIndex serve as drawing cursors in this loop and are restored after
            // it, so the next paint starts from the same scroll position.
            int segIndexTemp = this.segIndex;
            int lineIndexTemp = this.lineIndex;
            rowCount = 0;
            while (this.segIndex < segments.length && rowCount < linesPerPage) {
                while (this.lineIndex < segments[this.segIndex].length && rowCount < linesPerPage) {
                    // The selected choice is drawn in the underlined font, and the base font is
                    // set back after each of its rows.
                    if (this.segIndex == selectedIndex) {
                        graphics.setFont(underlinedFont);
                    }
                    graphics.drawString(texts[this.segIndex].substring(segments[this.segIndex][this.lineIndex][0], segments[this.segIndex][this.lineIndex][0] + segments[this.segIndex][this.lineIndex][1]), 0, idy, Graphics.LEFT | Graphics.TOP);
                    if (this.segIndex == selectedIndex) {
                        graphics.setFont(font);
                    }
                    idy += lineHeight;
                    rowCount++;
                    this.lineIndex++;
                }
                this.lineIndex = 0;
                this.segIndex++;
            }
            this.segIndex = segIndexTemp;
            this.lineIndex = lineIndexTemp;
        }
    }

    /**
     * Index into the choices given to setMultiText; setText does not change it.
     */
    public final int getSelectedIndex() {
        return selectedIndex;
    }
}
