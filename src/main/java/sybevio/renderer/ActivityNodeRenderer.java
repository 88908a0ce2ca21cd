/*
 * Draws plan nodes on a time-scaled chart, converting each plan's dates to pixels through the
 * TimeVisualization's time scale. render is the entry point and returns at once when there is no
 * time scale. An unexpanded node gets a bar for its maximum duration; in normal mode it also gets
 * start and end caps, an optional icon and a label shortened to fit. An expanded node gets a
 * summary bar with triangular ends instead. Collapsed mode flattens shapes to 3 pixels, both in
 * getRawShape and in drawDuration, and skips the icon, caps and label.
 */
package sybevio.renderer;

import sybevio.ui.PlanNode;
import sybevio.ui.TimeVisualization;

import at.ac.tuwien.cs.timevis.prefuse.renderer.DefaultIntervalRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;

import prefuse.render.ImageFactory;
import prefuse.util.ColorLib;
import prefuse.util.FontLib;
import prefuse.util.StringLib;
import prefuse.visual.VisualItem;

public class ActivityNodeRenderer extends DefaultIntervalRenderer {

    // ------------------------------------------------------------------------

    static final Color SUMMARY_LINE_COLOR = Color.lightGray;
    /**
     * The summary bar and its end triangles use this colour while the node is highlighted, and
     * SUMMARY_LINE_COLOR otherwise.
     */
    static final Color SUMMARY_LINE_COLOR_SELECTED = Color.gray;
    /**
     * Summary bar height in normal mode; the end triangles there have legs of twice this value, 8
     * pixels.
     */
    static final int SUMMARY_LINE_HEIGHT = 4;
    /**
     * Summary bar height in collapsed mode. The collapsed triangles still use SUMMARY_LINE_HEIGHT,
     * giving 4-pixel legs that hang below the 2-pixel bar.
     */
    static final int SUMMARY_LINE_HEIGHT_COLLAPSED = 2;

    /**
     * Created lazily by getImageFactory and reused for every later icon lookup.
     */
    protected ImageFactory imageFactory = null;
    private String imageField;

    protected String m_text;
    /**
     * Label lines are split on this delimiter, and each line is abbreviated separately.
     */
    protected String m_delim = "\n";
    /**
     * Overwritten by each computeTextDimensions call with the widest line width and with the line
     * height times the line count.
     */
    protected Dimension m_textDim = new Dimension();
    protected Font m_font;

    private final Logger log = Logger.getLogger(getClass());

    /**
     * Create a new ActivityNodeRenderer
     * 
     * @param textField
     *            the name of the label data field
     * @param imageField
     *            the name of the image/icon data field
     * @param maxXField
     *            the name of the maximum x data field
     */
    public ActivityNodeRenderer(String textField, String imageField, String maxXField) {
        super(textField, maxXField);
        this.imageField = imageField;
    }

    /**
     * @see prefuse.render.Renderer#render(java.awt.Graphics2D,
     *      prefuse.visual.VisualItem)
     */
    @Override
    public void render(Graphics2D g, VisualItem item) {

        PlanNode node = (PlanNode) item;

        // Every position below comes from the time scale, so nothing can be drawn until one is
        // set.
        if (((TimeVisualization) node.getVisualization()).getTimeScale() == null) {
            return;
        }

        // deflect text by icon if needed
        int x = (int) (item.getBounds().getX() + item.getStroke().getLineWidth() + 1);
        // Used only to place the icon: at the top edge when collapsed, and vertically centred
        // otherwise.
        int y = 0;

        if (((TimeVisualization) node.getVisualization()).getCollapsed()) {
            y = (int) item.getBounds().getMinY();

        } else {
            y = (int) item.getBounds().getCenterY();
        }

        // if this is a normal node, draw the label
        if (!item.isExpanded()) {
            // The duration bar is drawn first, so the caps, icon and label are painted over it.
            drawDuration(g, node, node.getPlan().getMaximumDuration(), node.getMaximumDurationColor());
            // will only draw if not collapsed
            if (!((TimeVisualization) node.getVisualization()).getCollapsed()) {
                Image image = getImage(item);

                drawCaps(g, node);

                // Draw symbol
                if (image != null) {
                    // Centres the icon on y, then moves x past the icon plus a 3-pixel gap so the
                    // label starts after it.
                    g.drawImage(image, x, y - image.getHeight(null) / 2, null);
                    x += image.getWidth(null) + 3;
                }

                // draw text label
                renderText(g, item, x);

            }
        } else {
            // will only draw in expanded mode and if not collapsed
            if (!((TimeVisualization) node.getVisualization()).getCollapsed()) {
                // draw the summary symbol
                if (((PlanNode) item).getHighlight()) {
                    g.setColor(SUMMARY_LINE_COLOR_SELECTED);
                } else {
                    g.setColor(SUMMARY_LINE_COLOR);
                }
                Rectangle2D r = calcDurationBounds(node, node.getPlan().getMaximumDuration());

                // Filled from the top of the duration bounds, so for a bar 100 pixels wide this
                // gives a 100x4 strip.
                g.fillRect((int) r.getMinX(), (int) r.getMinY(), (int) r.getWidth(), SUMMARY_LINE_HEIGHT);

                // right
                Polygon rightTriangle = new Polygon();
                // The right triangle has a top edge along the strip and a vertical edge at the
                // right end, with legs of 2*4 = 8 pixels.
                rightTriangle.addPoint((int) r.getMaxX() - 2 * SUMMARY_LINE_HEIGHT, (int) r.getMinY());
                rightTriangle.addPoint((int) r.getMaxX(), (int) r.getMinY() + 2 * SUMMARY_LINE_HEIGHT);
                rightTriangle.addPoint((int) r.getMaxX(), (int) r.getMinY());
                g.fillPolygon(rightTriangle);

                // left
                Polygon leftTriangle = new Polygon();
                // The left triangle mirrors the right one, so the bar looks like a bracket
                // spanning the duration.
                leftTriangle.addPoint((int) r.getMinX() + 2 * SUMMARY_LINE_HEIGHT, (int) r.getMinY());
                leftTriangle.addPoint((int) r.getMinX(), (int) r.getMinY() + 2 * SUMMARY_LINE_HEIGHT);
                leftTriangle.addPoint((int) r.getMinX(), (int) r.getMinY());

                g.fillPolygon(leftTriangle);
            }

            else {
                // draw the summary symbol
                if (((PlanNode) item).getHighlight()) {
                    g.setColor(SUMMARY_LINE_COLOR_SELECTED);
                } else {
                    g.setColor(SUMMARY_LINE_COLOR);
                }
                Rectangle2D r = calcDurationBounds(node, node.getPlan().getMaximumDuration());

                g.fillRect((int) r.getMinX(), (int) r.getMinY(), (int) r.getWidth(), SUMMARY_LINE_HEIGHT_COLLAPSED);

                // right
                Polygon rightTriangle = new Polygon();
                // Same shape as the normal-mode triangles, but with 4-pixel legs to suit the
                // thinner collapsed bar.
                rightTriangle.addPoint((int) r.getMaxX() - SUMMARY_LINE_HEIGHT, (int) r.getMinY());
                rightTriangle.addPoint((int) r.getMaxX(), (int) r.getMinY() + SUMMARY_LINE_HEIGHT);
                rightTriangle.addPoint((int) r.getMaxX(), (int) r.getMinY());
                g.fillPolygon(rightTriangle);

                // left
                Polygon leftTriangle = new Polygon();
                leftTriangle.addPoint((int) r.getMinX() + SUMMARY_LINE_HEIGHT, (int) r.getMinY());
                leftTriangle.addPoint((int) r.getMinX(), (int) r.getMinY() + SUMMARY_LINE_HEIGHT);
                leftTriangle.addPoint((int) r.getMinX(), (int) r.getMinY());

                g.fillPolygon(leftTriangle);
            }
        }

    }

    /**
     * Draws the (possibly abbreviated) text label starting at the given x position.
     */
    @Override
    protected void renderText(Graphics2D g, VisualItem item, int x) {
        // get the text for this label
        String text = getText(item);
        int textColor = item.getTextColor();
        // Draws nothing when there is no text or when the text colour is fully transparent.
        if (text != null && (ColorLib.alpha(textColor) > 0)) {
            g.setPaint(ColorLib.getColor(textColor));
            g.setFont(item.getFont());
            FontMetrics m = DEFAULT_GRAPHICS.getFontMetrics(item.getFont());
            // Puts the baseline one font ascent below the top of the bounds, so the first line
            // hangs from the top edge.
            int y = (int) (item.getBounds().getY() + m.getAscent());
            g.drawString(computeTextDimensions(item, getText(item), 1), x, y);
        }
    }

    /**
     * Returns the label with every line that is too wide abbreviated, or the original string when
     * all lines fit. It also records the text size in m_textDim.
     */
    private String computeTextDimensions(VisualItem item, String text, double size) {
        FontMetrics fm = null;
        int nlines, start = 0, end, w = 0;
        StringBuffer str = null;
        Image image = getImage(item);

        if (image != null) {
            w = image.getWidth(null) + 3;
        }

        // The space left for text is the node width minus the icon and gap, the stroke width and 3
        // pixels. For example, width 100, a 16-pixel icon and a 1-pixel stroke give 100 - (19 + 1
        // + 3) = 77.
        int m_maxTextWidth = (int) (item.getBounds().getWidth() - (w + item.getStroke().getLineWidth() + 3));

        // check for edge case of no available text space
        if (m_maxTextWidth < 1) {
            // A node too narrow for even one pixel of text gets an empty label.
            return "";
        }

        m_font = item.getFont();
        if (size != 1) {
            m_font = FontLib.getFont(m_font.getName(), m_font.getStyle(), size * m_font.getSize());
        }

        fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);

        str = null;
        w = 0;
        nlines = 1;
        start = 0;

        // for all lines
        for (end = text.indexOf(m_delim), m_textDim.width = 0; end >= 0; //
                start = end + 1, end = text.indexOf(m_delim, start), ++nlines) {

            // abbreviate the current line, if needed
            String line = text.substring(start, end);
            w = fm.stringWidth(line);
            if ((m_maxTextWidth > -1) && (w > m_maxTextWidth)) {
                if (str == null) {
                    // The buffer is created only when the first line is too wide. It copies all
                    // earlier text unchanged, so later lines are appended whether or not they are
                    // shortened.
                    str = new StringBuffer(text.substring(0, start));
                }
                str.append(StringLib.abbreviate(line, fm, m_maxTextWidth)).append(m_delim);
                // Width is capped at the limit because the abbreviated line fits within it.
                w = m_maxTextWidth;
            } else if (str != null) {
                str.append(line).append(m_delim);
            }

            // update text width and continue
            m_textDim.width = Math.max(m_textDim.width, w);
        }
        // abbreviate the final line, if needed
        String line = text.substring(start);
        w = fm.stringWidth(line);
        if ((m_maxTextWidth > -1) && (w > m_maxTextWidth)) {
            if (str == null) {
                str = new StringBuffer(text.substring(0, start));
            }
            str.append(StringLib.abbreviate(line, fm, m_maxTextWidth));
            w = m_maxTextWidth;
        } else if (str != null) {
            str.append(line);
        }

        // update text width and return
        m_textDim.width = Math.max(m_textDim.width, w);
        m_textDim.height = fm.getHeight() * nlines;

        // When no line needed shortening, the original string is returned as is.
        return str == null ? text : str.toString();
    }

    private void drawMilestone(Graphics2D g, PlanNode node) {
        int x = (int) node.getBounds().getCenterX();
        int y = (int) node.getBounds().getCenterY();
        // Uses half the node height as the diamond's extent, so the diamond spans the node's full
        // height around its centre.
        int height = (int) node.getBounds().getHeight() / 2;
        Diamond d = new Diamond(x, y, height);
        g.fillPolygon(d);
    }

    private void drawDuration(Graphics2D g, PlanNode node, long duration, int color) {
        // nothing to draw without a positive duration
        if (duration <= 0) {
            return;
        }

        g.setColor(ColorLib.getColor(color));

        Rectangle2D r = calcDurationBounds(node, duration);

        if (((TimeVisualization) node.getVisualization()).getCollapsed()) {
            if (!(node.getHighlight())) {
                // flatten out
                r.setRect(r.getMinX(), r.getMinY(), r.getWidth(), 3);
                g.fill(r);

                return;
            } else {
                r.setRect(r.getMinX(), r.getMinY(), r.getWidth(), 3);
                g.fill(r);
                Rectangle rh = new Rectangle();
                g.setColor(Color.white);
                // A highlighted collapsed bar gets a 1-pixel white line inside the 3-pixel bar,
                // leaving a 1-pixel coloured border on each side.
                rh.setRect(r.getMinX() + 1, r.getMinY() + 1, r.getWidth() - 2, 1);
                g.fill(rh);
                return;
            }
        }

        g.fill(r);
    }

    private Rectangle2D calcDurationBounds(PlanNode node, long duration) {

        // A duration equal to the plan's calculated maximum fills the whole node, so no centring
        // is needed.
        if (duration == node.getPlan().calcMaxDuration()) {
            return node.getBounds();
        }

        Rectangle2D r = new Rectangle2D.Double();

        // center between latest start and earliest end
        int latestStart = getLatestStart(node);
        // Centres the bar midway between the latest-start and earliest-end pixels. For example,
        // 100 and 200 give a centre of 150.
        int r_max = latestStart + (getEarliestEnd(node) - latestStart) / 2;

        // Width is the pixel span of the duration measured from the latest start. If that start is
        // at pixel 100 and start plus duration maps to 160, the width is 60 and x becomes 150 - 30
        // = 120.
        int width = (((TimeVisualization) node.getVisualization()).getTimeScale().getPixelForDate((node.getPlan()
                .getLatestStart().getTime() + duration)) - latestStart);
        int x = (r_max - (width / 2));

        int y = (int) node.getBounds().getY();

        // Positive values mean the bar sticks out past the node's left or right edge. With node
        // bounds 130..190 and the bar above, startExceed is 10 and endExceed is -10.
        int startExceed = (int) (node.getBounds().getX() - x);
        int endExceed = (int) (x + width - node.getBounds().getMaxX());

        // if in one direction
        if ((startExceed > 0) ^ (endExceed > 0)) {

            if (startExceed > 0) {
                // move right
                x += startExceed;
            } else {
                // move left
                x -= endExceed;
            }

        }

        // if both sides exceed the position is kept

        r.setRect(x, y, width, node.getBounds().getHeight());

        return r;
    }

    private void drawCaps(Graphics2D g, PlanNode node) {

        // Starts one pixel above the node so the cap lines sit on the border instead of inside the
        // bar.
        int y = (int) node.getBounds().getY() - 1;
        int maxY = (int) node.getBounds().getMaxY();
        int x = (int) node.getBounds().getX();
        g.setStroke(node.getStroke());
        
        g.setColor(ColorLib.getColor(node.getLineCapColor()));

        // Both pixels are computed before the has-checks, so the plan's latest start and earliest
        // end dates must be set whenever caps are drawn.
        int latestStart = getLatestStart(node);
        int earliestEnd = getEarliestEnd(node);

        // With an earliest start, the left edge gets a vertical line, plus top and bottom lines
        // out to the latest start when there is one, forming a bracket. With only a latest start,
        // diamonds mark that pixel instead.
        if (node.getPlan().hasEarliestStart()) {
            g.drawLine(x, y, x, maxY);
            if (node.getPlan().hasLatestStart()) {
                g.drawLine(x, y, latestStart, y);
                g.drawLine(x, maxY, latestStart, maxY);
            }
        } else if (node.getPlan().hasLatestStart()) {
            drawDiamond(g, node, latestStart);
        }

        // The end side mirrors the start: a bracket from the right edge back to the earliest end,
        // or diamonds when only an earliest end exists.
        if (node.getPlan().hasLatestEnd()) {
            x = (int) node.getBounds().getMaxX();
            g.drawLine(x, y, x, maxY);
            if (node.getPlan().hasEarliestEnd()) {

                // When the latest start lies right of the earliest end, the two brackets overlap,
                // so the end lines move one pixel outward to stay visible.
                if (latestStart > earliestEnd) {
                    y -= 1;
                    maxY += 1;
                }

                g.drawLine(x, y, earliestEnd, y);
                g.drawLine(x, maxY, earliestEnd, maxY);

            }
        } else if (node.getPlan().hasEarliestEnd()) {
            drawDiamond(g, node, earliestEnd);
        }
    }

    private int getEarliestEnd(PlanNode node) {
        // Calls getTime() directly, so the plan's earliest end must not be null here.
        return ((TimeVisualization) node.getVisualization()).getTimeScale().getPixelForDate(
                node.getPlan().getEarliestEnd().getTime());
    }

    private int getLatestStart(PlanNode node) {
        return ((TimeVisualization) node.getVisualization()).getTimeScale().getPixelForDate(
                node.getPlan().getLatestStart().getTime());
    }

    private void drawDiamond(Graphics2D g, PlanNode node, int x) {
        int extent = Diamond.DEFAULT_SIZE;
        // Places the first diamond's centre extent + 1 pixels above the node top, so its lower
        // point sits one pixel above the node.
        int y = (int) node.getBounds().getY() - extent - 1;
        Diamond diamond = new Diamond(x, y, extent);
        g.fillPolygon(diamond);

        // Moves the diamond down by height + 2*extent + 1 so its top point lands on the node's
        // bottom edge. With the default extent of 3, the two diamonds mirror each other around the
        // node.
        diamond.translate(0, (int) node.getBounds().getHeight() + 2 * extent + 1);
        g.fillPolygon(diamond);
    }

    /**
     * Flattens the shape when the visualization is collapsed.
     */
    @Override
    protected Shape getRawShape(VisualItem item) {
        // The cast assumes the superclass shape is a Rectangle2D; collapsed mode keeps its
        // position and width but sets the height to 3.
        Rectangle2D bounds = (Rectangle2D) super.getRawShape(item);
        PlanNode node = (PlanNode) item;
        if (((TimeVisualization) node.getVisualization()).getCollapsed()) {
            bounds.setRect(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), 3);
        }

        return bounds;
    }

    /**
     * Get the image to use for this label.
     * 
     * @param item
     *            the item to generate the image for
     * @return the image
     */
    protected Image getImage(VisualItem item) {
        String imageLoc = getImageLocation(item);
        // A missing location means no icon, and callers then skip the icon offset.
        return imageLoc == null ? null : getImageFactory().getImage(imageLoc);
    }

    /**
     * Get the image location string.
     * 
     * @param item
     *            the item to get the image location for
     * @return the image location
     */
    protected String getImageLocation(VisualItem item) {
        // Returns null when the item has no such field, rather than failing.
        return item.canGetString(imageField) ? item.getString(imageField) : null;
    }

    /**
     * @return the ImageFactory used to load images for this renderer
     */
    public ImageFactory getImageFactory() {
        if (imageFactory == null) {
            imageFactory = new ImageFactory();
        }
        return imageFactory;
    }

    // ------------------------------------------------------------------------
    static class Diamond extends Polygon {
        /**
         * Default half-diagonal in pixels for the constraint diamonds drawn by drawDiamond.
         */
        static final int DEFAULT_SIZE = 3;

        /**
         * Builds a rhombus centred on (x, y) with a half-diagonal of size, adding its points in
         * the order bottom, left, top, right.
         */
        Diamond(int x, int y, int size) {
            addPoint(x, y + size);
            addPoint(x - size, y);
            addPoint(x, y - size);
            addPoint(x + size, y);
        }
    } // end of static class Diamond

} // end of class ActivityNodeRenderer
