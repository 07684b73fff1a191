/*
 * Shows one short notification window at a time near the bottom-right corner of the owner frame,
 * or of the usable screen area when no owner is showing. show() first cancels any earlier toast
 * through close(). It then measures the wrapped message off-screen so the window can be sized
 * before it exists, and builds a rounded panel whose opacity is read from a one-element array. A
 * 16 ms Swing timer writes that array while it slides the window up, holds it and finally disposes
 * it. The static current and currentTimer fields track the single live toast, and they are read
 * and written without locking, which is why calls belong on the event thread.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Krótkie powiadomienie w prawym dolnym rogu okna: wsuwa się, wisi ok. 3 s i znika.
 * Nowe powiadomienie zastępuje poprzednie.
 */
public final class StudioToast {
    /**
     * The toast rests MARGIN px inside the right and bottom edges and starts SLIDE px lower, so it
     * rises 14 px while fading in.
     */
    private static final int MARGIN = 16;
    private static final int SLIDE = 14;
    /**
     * Phases are measured from the start of show(): 250 ms of animation, then a hold until 3250
     * ms. MAX_TEXT_W limits only wrapping, so a single word wider than 360 px still gets a line of
     * its own at full width.
     */
    private static final int SLIDE_MS = 250;
    private static final int SHOW_MS = 3000;
    private static final int MAX_TEXT_W = 360;

    /**
     * These are the live toast and its timer, or both null when nothing is shown.
     */
    private static JWindow current;
    private static Timer currentTimer;

    private StudioToast() {}

    /** Wywoływać na wątku zdarzeń. */
    public static void show(JFrame owner, String message, Color tone) {
        // Closing first makes a new toast replace the old one at once rather than stacking on it.
        close();
        final Color c = tone != null ? tone : StudioTheme.accent();
        final Font font = StudioVisuals.font(12, true);
        // A 1x1 image supplies font metrics before any window exists. It is disposed once the
        // widths are known.
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        probe.setFont(font);
        final FontMetrics fm = probe.getFontMetrics();
        final List<String> lines = wrap(fm, message == null ? "" : message);
        int textW = 0;
        for (String l : lines) textW = Math.max(textW, fm.stringWidth(l));
        probe.dispose();
        // The 44 px cover the 24 px text inset plus right padding, and the 24 px are 12 above and
        // 12 below the text. For example, two lines at a font height of 16 give 2*16+24 = 56 px.
        final int w = textW + 44;
        final int h = lines.size() * fm.getHeight() + 24;
        // The array holds the fade level. The timer lambda writes it and the panel reads it,
        // because the captured local itself must stay effectively final.
        final float[] alpha = {0f};

        // An owner that is not showing is ignored, so the toast is placed against the screen
        // instead.
        final boolean inOwner = owner != null && owner.isShowing();
        final JWindow toast = inOwner ? new JWindow(owner) : new JWindow();
        toast.setAlwaysOnTop(true);
        toast.setFocusableWindowState(false);
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Only with per-pixel translucency is the window background made fully clear, so that the
        // rounded corners show the desktop.
        if (gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT))
            toast.setBackground(new Color(0, 0, 0, 0));
        final JPanel panel = new JPanel(null) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                StudioVisuals.quality(g2);
                // A single SRC_OVER composite fades every fill, outline and line of text together.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha[0]));
                int pw = getWidth(), ph = getHeight();
                g2.setColor(new Color(16, 13, 30, 242));
                g2.fillRoundRect(0, 0, pw - 1, ph - 1, 14, 14);
                g2.setColor(StudioVisuals.alpha(c, 36));
                g2.fillRoundRect(0, 0, pw - 1, ph - 1, 14, 14);
                g2.setColor(StudioVisuals.alpha(c, 150));
                g2.drawRoundRect(0, 0, pw - 1, ph - 1, 14, 14);
                g2.setColor(c);
                g2.fillRoundRect(8, 10, 4, ph - 20, 4, 4);
                g2.setFont(font);
                FontMetrics m = g2.getFontMetrics();
                int y = 12 + m.getAscent();
                for (String l : lines) {
                    g2.setColor(StudioVisuals.TEXT);
                    g2.drawString(l, 24, y);
                    y += m.getHeight();
                }
                g2.dispose();
            }
        };
        // Without setOpaque(false) the panel would fill its rectangle and hide the clear corners.
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(w, h));
        toast.setContentPane(panel);
        // The window must be packed first, because the position math reads toast.getWidth() and
        // toast.getHeight().
        toast.pack();

        Rectangle b = inOwner ? owner.getBounds()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // For example, bounds x=0 and width=1920 with a 300 px toast give x = 1920-300-16 = 1604.
        final int x = b.x + b.width - toast.getWidth() - MARGIN;
        final int shownY = b.y + b.height - toast.getHeight() - MARGIN;
        final int startY = shownY + SLIDE;
        toast.setLocation(x, startY);
        toast.setVisible(true);
        current = toast;

        // Wall-clock time drives the animation, so late ticks make the toast jump ahead instead of
        // slowing it down.
        final long begin = System.currentTimeMillis();
        final Timer timer = new Timer(16, null);
        timer.addActionListener(e -> {
            // If the window was disposed some other way, the timer simply stops.
            if (!toast.isDisplayable()) { timer.stop(); return; }
            long elapsed = System.currentTimeMillis() - begin;
            if (elapsed < SLIDE_MS) {
                float k = elapsed / (float) SLIDE_MS;
                // This is a cubic ease-out. At k=0.5 it gives 1-0.125 = 0.875, so the toast has
                // already risen about 12 of its 14 px.
                float eased = 1f - (1f - k) * (1f - k) * (1f - k);
                toast.setLocation(x, Math.round(startY + (shownY - startY) * eased));
                alpha[0] = eased;
                panel.repaint();
            } else if (elapsed < SLIDE_MS + SHOW_MS) {
                // The first hold tick snaps the toast to its final position at full opacity, since
                // the last animated tick may have stopped short. Later ticks skip this step.
                if (alpha[0] < 1f) {
                    toast.setLocation(x, shownY);
                    alpha[0] = 1f;
                    panel.repaint();
                }
            } else {
                timer.stop();
                toast.dispose();
                // Shared state is cleared only while it still refers to this toast, so an expiring
                // older timer cannot forget a newer toast.
                if (current == toast) { current = null; currentTimer = null; }
            }
        });
        currentTimer = timer;
        timer.start();
    }

    private static void close() {
        if (currentTimer != null) currentTimer.stop();
        if (current != null) current.dispose();
        current = null;
        currentTimer = null;
    }

    /** Łamie tekst na słowa, najwyżej do MAX_TEXT_W pikseli w wierszu. */
    private static List<String> wrap(FontMetrics fm, String text) {
        List<String> out = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        // Splitting on runs of whitespace leaves an empty first token when the text has leading
        // blanks. That token is skipped.
        for (String word : text.split("\\s+")) {
            if (word.isEmpty()) continue;
            String next = line.length() == 0 ? word : line + " " + word;
            // A word moves to a new line only when the current line is non-empty, so an overlong
            // word is placed alone rather than being split.
            if (line.length() > 0 && fm.stringWidth(next) > MAX_TEXT_W) {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        // Empty or all-blank text still yields one empty line, so the toast keeps a height of one
        // text row.
        if (line.length() > 0 || out.isEmpty()) out.add(line.toString());
        return out;
    }
}
