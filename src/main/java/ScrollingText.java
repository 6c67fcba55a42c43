import javax.microedition.lcdui.Graphics;

/**
 * Text box that wraps text into lines and positions them by alignment.
 * A single overflowing line can be clipped with an ellipsis and scrolled
 * horizontally; wrapped text can be scrolled vertically, either by the
 * up/down keys, by a timed back-and-forth scroll, or by a continuous
 * scroll that runs past the last row.
 */
public final class ScrollingText {

    private MainCanvas canvas;
    /** Pre-wrapped display lines. */
    private String[] lines;
    private int left;
    private int top;
    private int width;
    private int height;
    private int[] lineX;
    private int[] lineWidths;
    /**
     * Horizontal scroll offset (in pixels) of the single line in
     * non-scrollable mode.
     */
    private int scrollX;
    private int scrollStepX;
    private int scrollStepY;
    private int scrollY;
    private int glyphWidth;
    private int style;
    private int font;
    private int align;
    private int ticks;
    private int rowHeight;
    private int visibleRows;
    /** Top row index of the currently visible scroll window. */
    private int firstRow;
    private int textTop;
    private int lineHeight;
    /** Vertical pixel gap between successive lines. */
    private int lineGap;
    /**
     * Scroll mode.  0 = scrolls with the up/down keys,
     * 1 = timed scroll down to the last row and back up,
     * 2 = timed continuous scroll past the last row.
     */
    private int mode;
    private int hiddenRows;
    private boolean circular;
    /**
     * Enables vertical scrolling.  When false the class acts as a
     * single ellipsis-clipped line.
     */
    private boolean scrollable;
    private boolean forward;
    /** True while the layout is being rebuilt. */
    private boolean updating;

    /**
     * init_list_scrollable must run before update or paint, since both read lineWidths, which
     * stays null until then.
     */
    public ScrollingText(MainCanvas parent) {
        this.canvas = parent;
        this.scrollable = false;
    }

    /**
     * Binds this scroller to a fresh text/location/alignment.  Resets
     * every mode, allocates the line array, computes x positions
     * (centered/right/left), and pre-sizes scroll geometry.
     */
    public final void init_list_scrollable(String text, int x, int y, int width, int height,
                                           int fontIdx_ignored, int fontSize_ignored,
                                           int align, int lineCount_ignored) {
        this.mode = 0;
        this.scrollable = true;
        this.forward = true;
        this.hiddenRows = 0;
        this.lineGap = 5;
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
        this.style = Graphics.TOP;
        this.font = 0;
        this.circular = false;
        this.align = align;
        // Set first so update and paint return early while the line arrays are null or half built.
        this.updating = true;
        this.lines = null;
        this.lineX = null;
        this.lineWidths = null;
        if (!this.scrollable) {
            // Non-scrollable: make a single-line array containing text.
            this.lines = new String[1];
            this.lines[0] = text;
            // Width of a wide glyph, used as a margin for horizontal scrolling.
            this.glyphWidth = this.canvas.measureText("W", this.font);
            this.scrollStepX = 2;
            this.scrollX = 0;
            this.ticks = 0;
        } else {
            // Scrollable: break into word-wrapped lines.
            this.forward = true;
            this.hiddenRows = 0;
            this.scrollY = 0;
            this.lines = this.canvas.wrapText(text, this.width, this.font);
        }
        // Pre-compute x start for each line per alignment mode.
        this.lineX = new int[this.lines.length];
        this.lineWidths = new int[this.lines.length];
        for (int i = 0; i < this.lines.length; ++i) {
            String ln = this.lines[i];
            // Room is kept for the ellipsis so the clipped text plus "..." still fits inside
            // width.
            int ellW = this.canvas.measureText("...", this.font);
            this.lineWidths[i] = this.canvas.measureText(ln, this.font);
            if (!this.scrollable && this.lineWidths[i] > this.width) {
                String clipped = this.canvas.clipText(ln, 0, this.font, this.style,
                        this.width - ellW);
                ln = new StringBuffer().append(clipped).append("...").toString();
            }
            // Any odd align value centers, 2 pins right, and everything else, including 0 and 4,
            // pins left.
            if ((this.align & 1) == 1 || this.align == 3) {
                // Center horizontally.
                this.lineX[i] = this.left
                        + (this.width - this.canvas.measureText(ln, this.font) >> 1);
            } else if (this.align == 2) {
                // Align to right edge.
                this.lineX[i] = this.left + this.width
                        - this.canvas.measureText(ln, this.font);
            } else {
                // Pin to left edge.
                this.lineX[i] = this.left;
            }
        }
        // Vertical scroll geometry (scrollable mode only).
        if (this.scrollable) {
            this.lineHeight = this.canvas.lineHeight;
            this.rowHeight = this.lineHeight + this.lineGap;
            this.firstRow = 0;
            // Room for one line height above and below the rows.
            this.visibleRows = this.height - (this.lineHeight << 1);
            this.visibleRows /= this.rowHeight;
            this.visibleRows = this.visibleRows >= this.lines.length ? this.lines.length : this.visibleRows;
            this.scrollStepY = 2;
            // When only one row would stay hidden, all lines are shown instead of scrolling by a
            // single row; that last row then uses the marker margin.
            if (this.visibleRows + 1 == this.lines.length) {
                this.visibleRows = this.lines.length;
            }
            this.textTop = this.top + (this.lineGap >> 1);
            if (this.align != 3) {
                // Center the block vertically unless alignment is 3.
                this.textTop += this.height - this.visibleRows * this.rowHeight >> 1;
            }
        }
        this.updating = false;
    }

    /** Frame tick: advances the scroll offset per current mode. */
    public final void update() {
        // Bail while the layout is being rebuilt.
        if (this.updating) {
            return;
        }
        if (!this.scrollable) {
            // Non-scrollable mode scrolls an overflowing line after a
            // short delay.
            if (this.lineWidths[0] > this.width
                    && this.ticks++ > 12) {
                this.scrollX -= this.scrollStepX;
                if (this.circular) {
                    // Wrap around once the text has left the view.
                    if (this.scrollX < -this.lineWidths[0]) {
                        this.scrollX = this.width;
                    }
                    return;
                }
                // Non-circular: bounce back at either end.
                if (this.scrollStepX > 0
                        && this.scrollX < -(this.lineWidths[0] - this.width - this.glyphWidth)) {
                    this.scrollStepX = -this.scrollStepX;
                    this.ticks = 0;
                } else if (this.scrollStepX < 0 && this.scrollX > 0) {
                    this.scrollStepX = -this.scrollStepX;
                    this.ticks = 0;
                }
            }
            return;
        }
        // Scrollable mode: dispatch by mode.
        switch (this.mode) {
            case 0:
                // Scroll driven by the up/down keys.
                if (this.canvas.upPressed || this.canvas.altUp) {
                    this.scrollY -= this.scrollStepY;
                    // At row 0 the offset snaps to 0 and firstRow is clamped, so nothing scrolls
                    // above the first line; otherwise a row is stepped after a full rowHeight of
                    // pixels.
                    if (this.scrollY < -this.rowHeight
                            || this.firstRow == 0) {
                        this.scrollY = 0;
                        this.firstRow--;
                    }
                    if (this.firstRow < 0) {
                        this.firstRow = 0;
                        return;
                    }
                }else if (this.canvas.downPressed || this.canvas.altDown) {
                    this.scrollY += this.scrollStepY;
                    if (this.scrollY > this.rowHeight
                            || this.firstRow + this.visibleRows == this.lines.length) {
                        this.scrollY = 0;
                        this.firstRow++;
                    }
                    if (this.firstRow + this.visibleRows >= this.lines.length) {
                        this.firstRow = this.lines.length - this.visibleRows;
                    }
                    this.firstRow = this.firstRow < 0 ? 0 : this.firstRow;
                }
                return;
            case 1:
                // Timed scroll, every other tick.  Cycles down, then up.
                if (this.ticks++ > 0) {
                    this.ticks = 0;
                    if (this.forward) {
                        // Scrolling down to the last page.
                        this.scrollY += this.scrollStepY;
                        if (this.scrollY > this.rowHeight
                                || this.firstRow + this.visibleRows == this.lines.length) {
                            this.scrollY = 0;
                            this.firstRow++;
                        }
                        // Uses > so the snap at the last page first lets firstRow step one past
                        // it, which is what ends the forward pass.
                        if (this.firstRow + this.visibleRows > this.lines.length) {
                            this.firstRow = this.lines.length - this.visibleRows;
                            this.forward = false;
                            this.ticks = -12;
                        }
                    } else {
                        // Scrolling up to page 0.
                        this.scrollY -= this.scrollStepY;
                        if (this.scrollY < -this.rowHeight
                                || this.firstRow == 0) {
                            this.scrollY = 0;
                            this.firstRow--;
                        }
                        if (this.firstRow < 0) {
                            this.firstRow = 0;
                            this.forward = true;
                            this.ticks = -12;
                            return;
                        }
                    }
                    this.firstRow = this.firstRow < 0 ? 0 : this.firstRow;
                }
                return;
            case 2:
                // Continuous scroll that runs past the last row.
                if (this.forward) {
                    // Forward pass: advance one row at a time; once the
                    // last page is reached, rows start leaving the top.
                    this.scrollY += this.scrollStepY;
                    if (this.scrollY > this.rowHeight) {
                        this.scrollY = 0;
                        this.firstRow++;
                        this.ticks++;
                    }
                    if (this.firstRow + this.visibleRows >= this.lines.length) {
                        this.firstRow = this.lines.length - this.visibleRows;
                        // Count each row that scrolled out past the end.
                        if (this.scrollY == 0
                                && this.ticks > this.lines.length - this.visibleRows) {
                            this.hiddenRows++;
                        }
                        if (this.hiddenRows >= this.visibleRows) {
                            // All rows have left: switch to the second pass.
                            this.firstRow = -this.hiddenRows;
                            this.forward = false;
                            this.ticks = this.visibleRows + 1;
                        }
                    }
                    this.firstRow = this.firstRow < 0 && this.forward ? 0 : this.firstRow;
                } else {
                    // Second pass: rows come back in until none are hidden.
                    this.scrollY += this.scrollStepY;
                    if (this.scrollY > this.rowHeight) {
                        this.scrollY = 0;
                        this.hiddenRows--;
                        this.firstRow++;
                    }
                    if (this.hiddenRows < 0) {
                        this.hiddenRows = 0;
                        this.forward = true;
                    }
                }
                return;
            default:
                return;
        }
    }

    /** Renders the current frame. */
    public final void paint(Graphics g) {
        if (this.updating) {
            return;
        }
        String s = "";
        int xAdj = 0;
        if (!this.scrollable) {
            // Single-line mode: draw once; offset by current scroll.
            if (this.lineWidths[0] > this.width) {
                int visibleWidth = this.scrollX > 0 ? (this.width - this.scrollX) - this.glyphWidth : this.width - this.glyphWidth;
                xAdj = this.canvas.measureText(this.lines[0], this.scrollX, this.font, this.style);
                s = this.canvas.clipText(this.lines[0], this.scrollX, this.font, this.style,
                        visibleWidth);
            }
            this.canvas.drawText(g, s, this.lineX[0] + xAdj, this.top, this.font, this.style,
                    0, 0);
            return;
        }
        switch (this.mode) {
            case 0:
                // Blinking markers when more rows exist above or below.
                if (this.firstRow > 0
                        && (this.canvas.frameCounter & 7) > 3) {
                    this.canvas.drawText(g, "{", this.left
                            + (this.width - this.canvas.measureText("{", this.font) >> 1),
                            this.textTop - this.lineHeight, 0, this.style, 0, 0);
                }
                if (this.firstRow + this.visibleRows < this.lines.length
                        && (this.canvas.frameCounter & 7) > 3) {
                    this.canvas.drawText(g, "}", this.left
                            + (this.width - this.canvas.measureText("{", this.font) >> 1),
                            this.textTop + this.visibleRows * this.rowHeight - this.lineGap, 0, this.style, 0,
                            0);
                }
                // falls through to draw the lines
            case 1:
                // A positive offset pushes the first row out above, a negative one the last row
                // out below, so that row is skipped.
                int firstVisible = this.scrollY > 0 ? 1 : 0;
                int lastVisible = this.scrollY < 0 ? this.visibleRows - 1 : this.visibleRows;
                for (int i = firstVisible; i < lastVisible; ++i) {
                    this.canvas.drawText(g, this.lines[this.firstRow + i], this.lineX[this.firstRow + i],
                            this.textTop + i * this.rowHeight - this.scrollY, this.font, this.style, 0, 0);
                }
                break;
            case 2:
                // hiddenRows rows are left out; in the second pass drawing is pushed down by
                // hiddenRows rows, so returning lines enter from below.
                for (int i = 0; i < this.visibleRows - this.hiddenRows; ++i) {
                    this.canvas.drawText(g, this.lines[this.firstRow + this.hiddenRows + i],
                            this.lineX[this.firstRow + this.hiddenRows + i], this.textTop + i * this.rowHeight
                                    - this.scrollY
                                    + (!this.forward ? this.hiddenRows * this.rowHeight : 0)
                                    + this.lineHeight,
                            this.font, this.style, 0, 0);
                }
                break;
            default:
                break;
        }
    }
}
