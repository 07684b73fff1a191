/*
 * Keeps the HUD settings in static fields, persists them to hud-studio.properties once load has
 * set the file, and draws the same picture into an always-on-top overlay window and into any
 * number of settings previews. Each setter clamps its value and saves, then refreshes or repaints.
 * refresh resizes and places the window from measure, which runs render without painting on a 1×1
 * image. A global AWT listener tracks the W, A, S, D, Space and mouse-button state that the
 * keystroke block draws. Dragging the unlocked window stores a fixed position that overrides the
 * corner until resetPosition or setCorner clears it.
 */
import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Nakładka HUD w grze: aktywny moduł, gracze online, lista ArrayList i Keystrokes.
 * Okno i podglądy w ustawieniach rysuje ta sama procedura render.
 */
public final class StudioHud {
    /**
     * Index order matters: place and the preview treat even indices as left and indices below 2 as
     * top.
     */
    public static final String[] CORNERS = {"Lewy górny", "Prawy górny", "Lewy dolny", "Prawy dolny"};
    public static final String[] STYLES = {"Szklany", "Neon", "Minimalny"};

    private static final String FILE_NAME = "hud-studio.properties";
    private static final int MARGIN = 20;
    /**
     * These indices are shared with held and with the idx argument passed to keyBox.
     */
    private static final String[] KEY_NAMES = {"W", "A", "S", "D", "LPM", "PPM", "SPACE"};

    private static boolean enabled;
    private static boolean arrayList;
    private static boolean locked;
    private static boolean keystrokes;
    private static int corner = 1;
    private static int style;
    /**
     * A percent kept in 40–100; scale is a percent kept in 70–180 that multiplies every size in
     * render.
     */
    private static int opacity = 90;
    private static int scale = 100;
    // Pozycja przeciągnięta myszką; null = róg ekranu.
    private static Point dragged;
    // Trwa przeciąganie: refresh nie przestawia wtedy okna.
    private static boolean dragging;
    private static String activeModule = "Gotowe";
    // Ustawiany w load; wcześniej ustawienia żyją tylko w pamięci.
    private static Path file;

    private static JWindow window;
    private static JPanel overlayPanel;
    /**
     * Weak references let a discarded settings panel be garbage-collected; cleared entries are
     * pruned on each refresh or repaintAll.
     */
    private static final List<WeakReference<JPanel>> previews = new ArrayList<WeakReference<JPanel>>();

    // Wciśnięte W A S D LPM PPM SPACE (w kolejności KEY_NAMES).
    private static final boolean[] held = new boolean[KEY_NAMES.length];
    /**
     * Guards against adding TRACKER twice; it is added on first need and removed only by stop.
     */
    private static boolean trackerInstalled;
    /**
     * Receives key and mouse events dispatched in this application and maps them to held slots;
     * typed keys, clicks, other keys and other buttons return early.
     */
    private static final AWTEventListener TRACKER = ev -> {
        int idx = -1;
        boolean down;
        if (ev instanceof KeyEvent) {
            KeyEvent k = (KeyEvent) ev;
            if (k.getID() == KeyEvent.KEY_PRESSED) down = true;
            else if (k.getID() == KeyEvent.KEY_RELEASED) down = false;
            else return;
            switch (k.getKeyCode()) {
                case KeyEvent.VK_W: idx = 0; break;
                case KeyEvent.VK_A: idx = 1; break;
                case KeyEvent.VK_S: idx = 2; break;
                case KeyEvent.VK_D: idx = 3; break;
                case KeyEvent.VK_SPACE: idx = 6; break;
                default: return;
            }
        } else if (ev instanceof MouseEvent) {
            MouseEvent m = (MouseEvent) ev;
            if (m.getID() == MouseEvent.MOUSE_PRESSED) down = true;
            else if (m.getID() == MouseEvent.MOUSE_RELEASED) down = false;
            else return;
            if (m.getButton() == MouseEvent.BUTTON1) idx = 4;
            else if (m.getButton() == MouseEvent.BUTTON3) idx = 5;
            else return;
        } else {
            return;
        }
        // Auto-repeated KEY_PRESSED events find the slot already set and return, so holding a key
        // repaints once.
        if (held[idx] == down) return;
        held[idx] = down;
        // Once installed, the listener keeps tracking after keystrokes is switched off; only the
        // repaint is skipped.
        if (keystrokes) repaintAll();
    };

    private StudioHud() {}

    // ============================================================
    // USTAWIENIA
    // ============================================================

    public static int getCorner() { return corner; }
    public static int getStyle() { return style; }
    public static int getOpacity() { return opacity; }
    public static int getScale() { return scale; }
    public static boolean isEnabled() { return enabled; }
    public static boolean isArrayList() { return arrayList; }
    public static boolean isLocked() { return locked; }
    public static boolean isKeystrokes() { return keystrokes; }

    public static void setCorner(int value) {
        // Choosing a corner drops any dragged position, since place would otherwise keep using it.
        corner = clamp(value, 0, CORNERS.length - 1);
        dragged = null;
        save();
        refresh();
    }

    public static void setStyle(int value) {
        style = clamp(value, 0, STYLES.length - 1);
        save();
        refresh();
    }

    public static void setOpacity(int value) {
        opacity = clamp(value, 40, 100);
        // Opacity does not change the measured size, so a repaint is enough; the setters that can
        // change the size call refresh instead.
        save();
        repaintAll();
    }

    public static void setScale(int value) {
        scale = clamp(value, 70, 180);
        save();
        refresh();
    }

    public static void setArrayList(boolean on) {
        arrayList = on;
        save();
        refresh();
    }

    public static void setKeystrokes(boolean on) {
        keystrokes = on;
        if (on) installTracker();
        save();
        refresh();
    }

    public static void setLocked(boolean on) {
        locked = on;
        save();
        // Only the cursor changes here; the drag handlers read locked on each press and drag.
        if (overlayPanel != null) overlayPanel.setCursor(Cursor.getPredefinedCursor(on ? Cursor.DEFAULT_CURSOR : Cursor.MOVE_CURSOR));
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        save();
        // Disabling disposes the window rather than hiding it; showWindow builds a fresh one next
        // time.
        if (on) showWindow();
        else disposeWindow();
        // Previews are repainted in both cases because they draw the HUD whether or not it is
        // enabled.
        repaintAll();
    }

    public static void resetPosition() {
        dragged = null;
        save();
        refresh();
    }

    /** Tekst ACTIVE_MACRO z monitora okien; pusty lub null = "Gotowe". */
    public static void setActiveModule(String name) {
        String v = name == null ? "" : name.trim();
        activeModule = v.isEmpty() ? "Gotowe" : v;
        // refresh runs on every call, even when the text has not changed.
        refresh();
    }

    /** Przelicza rozmiar i pozycję okna oraz odświeża okno i podglądy. */
    public static void refresh() {
        if (window != null) {
            Dimension d = measure();
            // setSize is called only when the measured size differs, so a refresh with no change
            // does not relayout the window.
            if (!d.equals(window.getSize())) window.setSize(d);
            // While the user drags, placing the window would snap it back away from the cursor.
            if (!dragging) place();
            overlayPanel.repaint();
        }
        int h = previewHeight();
        for (Iterator<WeakReference<JPanel>> it = previews.iterator(); it.hasNext();) {
            JPanel p = it.next().get();
            if (p == null) { it.remove(); continue; }
            // Preview height follows the HUD height within 120–230, and revalidate lets the
            // settings layout reflow around the new size.
            if (p.getPreferredSize().height != h) {
                p.setPreferredSize(new Dimension(300, h));
                p.setMaximumSize(new Dimension(560, h));
                p.revalidate();
            }
            p.repaint();
        }
    }

    public static void stop() {
        disposeWindow();
        // stop also removes the global listener; load, showWindow, createPreviewPanel or
        // setKeystrokes(true) can install it again.
        if (trackerInstalled) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(TRACKER);
            trackerInstalled = false;
        }
    }

    // ============================================================
    // PLIK USTAWIEŃ
    // ============================================================

    /** Wczytuje hud-studio.properties z folderu danych; niczego nie pokazuje. */
    public static void load(Path dataDir) {
        // Until this runs, file is null and save does nothing, so earlier changes live only in
        // memory.
        file = dataDir.resolve(FILE_NAME);
        Properties p = new Properties();
        StudioModules.loadProps(file, p);
        // A key missing from the file keeps the value currently in memory, so the field
        // initialisers act as defaults on first run.
        enabled = Boolean.parseBoolean(p.getProperty("enabled", String.valueOf(enabled)));
        arrayList = Boolean.parseBoolean(p.getProperty("arrayList", String.valueOf(arrayList)));
        locked = Boolean.parseBoolean(p.getProperty("locked", String.valueOf(locked)));
        keystrokes = Boolean.parseBoolean(p.getProperty("keystrokes", String.valueOf(keystrokes)));
        // Parsed numbers are clamped to the same ranges as the setters, so a hand-edited file
        // cannot push an index outside CORNERS or STYLES.
        corner = clamp(parseInt(p.getProperty("corner"), corner), 0, CORNERS.length - 1);
        style = clamp(parseInt(p.getProperty("style"), style), 0, STYLES.length - 1);
        opacity = clamp(parseInt(p.getProperty("opacity"), opacity), 40, 100);
        scale = clamp(parseInt(p.getProperty("scale"), scale), 70, 180);
        // A stored position needs both x and y as valid integers; otherwise the window goes back
        // to its corner.
        if (p.getProperty("x") != null && p.getProperty("y") != null) {
            int x = parseInt(p.getProperty("x"), Integer.MIN_VALUE);
            int y = parseInt(p.getProperty("y"), Integer.MIN_VALUE);
            dragged = x == Integer.MIN_VALUE || y == Integer.MIN_VALUE ? null : new Point(x, y);
        } else {
            dragged = null;
        }
        if (keystrokes) installTracker();
    }

    private static void save() {
        if (file == null) return;
        Properties p = new Properties();
        p.setProperty("enabled", String.valueOf(enabled));
        p.setProperty("corner", String.valueOf(corner));
        p.setProperty("style", String.valueOf(style));
        p.setProperty("opacity", String.valueOf(opacity));
        p.setProperty("scale", String.valueOf(scale));
        p.setProperty("arrayList", String.valueOf(arrayList));
        p.setProperty("locked", String.valueOf(locked));
        p.setProperty("keystrokes", String.valueOf(keystrokes));
        // x and y are omitted when no position was dragged, and load reads that back as corner
        // placement.
        if (dragged != null) {
            p.setProperty("x", String.valueOf(dragged.x));
            p.setProperty("y", String.valueOf(dragged.y));
        }
        StudioModules.saveProps(file, p, "Macrozginieszz Studio HUD");
    }

    private static int parseInt(String value, int fallback) {
        // Null or non-numeric text returns the fallback; surrounding spaces are allowed.
        try { return value == null ? fallback : Integer.parseInt(value.trim()); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ============================================================
    // OKNO NAKŁADKI
    // ============================================================

    private static void showWindow() {
        if (keystrokes) installTracker();
        if (window == null) {
            window = new JWindow();
            window.setAlwaysOnTop(true);
            // A window that cannot be focused never takes keyboard focus when shown or clicked.
            window.setFocusableWindowState(false);
            GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            // The fully transparent background is set only where per-pixel translucency is
            // supported; elsewhere the default window background stays.
            if (gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT))
                window.setBackground(new Color(0, 0, 0, 0));
            overlayPanel = new JPanel(null) {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    StudioVisuals.quality(g2);
                    // The window is sized from measure, so render draws from (0,0) at full size
                    // with no extra scaling.
                    render(g2, true);
                    g2.dispose();
                }
            };
            overlayPanel.setOpaque(false);
            MouseAdapter drag = new MouseAdapter() {
                private Point grab;
                @Override public void mousePressed(MouseEvent e) {
                    // grab is the press point inside the panel; only a left press on an unlocked
                    // HUD starts a drag, and dragging stops refresh from moving the window
                    // meanwhile.
                    grab = !locked && SwingUtilities.isLeftMouseButton(e) ? e.getPoint() : null;
                    dragging = grab != null;
                }
                @Override public void mouseDragged(MouseEvent e) {
                    if (grab == null || locked || window == null) return;
                    Point s = e.getLocationOnScreen();
                    // Keeps the grabbed point under the cursor: a press at (12, 8) with the cursor
                    // at screen (500, 300) puts the window at (488, 292).
                    window.setLocation(s.x - grab.x, s.y - grab.y);
                }
                @Override public void mouseReleased(MouseEvent e) {
                    // Cleared first so that refresh resumes placing the window even when no drag
                    // was started.
                    dragging = false;
                    if (grab == null || window == null) return;
                    grab = null;
                    Point now = window.getLocation();
                    // Saves only when the window actually moved; the dropped position then
                    // overrides the corner.
                    if (!now.equals(dragged)) {
                        dragged = now;
                        save();
                    }
                }
            };
            overlayPanel.addMouseListener(drag);
            overlayPanel.addMouseMotionListener(drag);
            window.setContentPane(overlayPanel);
        }
        overlayPanel.setCursor(Cursor.getPredefinedCursor(locked ? Cursor.DEFAULT_CURSOR : Cursor.MOVE_CURSOR));
        window.setSize(measure());
        place();
        window.setVisible(true);
    }

    private static void disposeWindow() {
        // Resetting the flag here stops a disposal during a drag from blocking later placement.
        dragging = false;
        if (window != null) window.dispose();
        window = null;
        overlayPanel = null;
    }

    /** Ustawia okno w przeciągniętym miejscu albo w rogu. */
    private static void place() {
        if (window == null) return;
        if (dragged != null) {
            window.setLocation(dragged);
            return;
        }
        Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Windows sit MARGIN pixels inside the usable screen area. Example: corner 3 with bounds
        // 1920×1040 at (0,0) and a 200×120 window gives x = 1920 − 200 − 20 = 1700 and y = 1040 −
        // 120 − 20 = 900.
        int x = corner % 2 == 0 ? b.x + MARGIN : b.x + b.width - window.getWidth() - MARGIN;
        int y = corner < 2 ? b.y + MARGIN : b.y + b.height - window.getHeight() - MARGIN;
        window.setLocation(x, y);
    }

    private static void installTracker() {
        if (trackerInstalled) return;
        Toolkit.getDefaultToolkit().addAWTEventListener(TRACKER,
                AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        trackerInstalled = true;
    }

    private static void repaintAll() {
        if (overlayPanel != null) overlayPanel.repaint();
        for (Iterator<WeakReference<JPanel>> it = previews.iterator(); it.hasNext();) {
            JPanel p = it.next().get();
            if (p == null) it.remove();
            else p.repaint();
        }
    }

    // ============================================================
    // PODGLĄD W USTAWIENIACH
    // ============================================================

    public static JPanel createPreviewPanel() {
        // Installed here so a preview shows live key state even when no overlay window exists.
        if (keystrokes) installTracker();
        final JPanel panel = new JPanel(null) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                StudioVisuals.quality(g2);
                int w = getWidth(), h = getHeight();
                g2.setPaint(new GradientPaint(0, 0, new Color(16, 13, 30, 235), 0, h, new Color(8, 7, 16, 240)));
                g2.fillRoundRect(0, 0, w - 1, h - 1, 14, 14);
                g2.setColor(StudioVisuals.LINE);
                g2.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);
                // The first call only measures (paint is false), to get the HUD size for fitting.
                Dimension d = render(g2, false);
                int inset = 8;
                // Za duży HUD jest pomniejszany, by zmieścić się w karcie.
                double f = Math.min(1.0, Math.min((w - 2.0 * inset) / d.width, (h - 2.0 * inset) / d.height));
                // The HUD sits in the same corner of the card that the overlay uses on screen,
                // inset by 8 pixels.
                double x = corner % 2 == 0 ? inset : w - inset - d.width * f;
                double y = corner < 2 ? inset : h - inset - d.height * f;
                g2.translate(x, y);
                g2.scale(f, f);
                render(g2, true);
                g2.dispose();
            }
        };
        panel.setOpaque(false);
        int h = previewHeight();
        panel.setPreferredSize(new Dimension(300, h));
        panel.setMaximumSize(new Dimension(560, h));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Registered so that refresh can resize and repaint it later.
        previews.add(new WeakReference<JPanel>(panel));
        return panel;
    }

    private static int previewHeight() {
        // Example: a 98-pixel-tall HUD gives 114, which is raised to 120; taller HUDs stop at 230
        // and the preview shrinks them.
        return clamp(measure().height + 16, 120, 230);
    }

    // ============================================================
    // RYSOWANIE
    // ============================================================

    private static Dimension measure() {
        // A throwaway 1×1 image supplies font metrics under the same rendering hints as painting,
        // so measuring needs no window.
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        StudioVisuals.quality(probe);
        Dimension d = render(probe, false);
        probe.dispose();
        return d;
    }

    private static List<String> entries() {
        List<String> list = new ArrayList<String>();
        // The module text is split on commas and plus signs, so "Kopanie + Auto-Powrót" yields two
        // entries; empty pieces are skipped and "Gotowe" fills an empty list.
        for (String part : activeModule.split("[,+]")) {
            String t = part.trim();
            if (t.isEmpty()) continue;
            list.add(t);
        }
        if (list.isEmpty()) list.add("Gotowe");
        return list;
    }

    /**
     * Mierzy HUD przy bieżących ustawieniach (rozmiar z marginesem na poświatę neonu) i, gdy
     * paint, rysuje go od (0,0) przekazanej grafiki.
     */
    private static Dimension render(Graphics2D g2, boolean paint) {
        // Every length is scaled by s = scale / 100: at 100%, pad is 7, in is 10, gap is 4 and dot
        // is 6 pixels, and dot never drops below 4.
        final float s = scale / 100f;
        final int pad = Math.round(7 * s);
        final int in = Math.round(10 * s);
        final int gap = Math.round(4 * s);
        final int dot = Math.max(4, Math.round(6 * s));
        final Font bold = StudioVisuals.font(Math.round(13 * s), true);
        final Font plain = StudioVisuals.font(Math.round(12 * s), false);
        final Font keyFont = StudioVisuals.font(Math.round(10 * s), true);
        final FontMetrics fb = g2.getFontMetrics(bold);
        final FontMetrics fp = g2.getFontMetrics(plain);
        final Color accent = StudioTheme.accent();
        // A negative count hides the online row entirely, in the measured size and in the drawing.
        final int online = StudioBroadcast.getLastOnlineCount();
        final String onlineText = online >= 0 ? String.valueOf(online) : null;
        final List<String> list = arrayList ? entries() : null;
        final String module = activeModule;

        // --- pomiar ---
        final int lineH = fb.getHeight() + gap;
        int textW = 0;
        int textH = 0;
        if (arrayList) {
            // List mode reserves room for the side bar: the widest entry plus gap plus 3·s.
            for (String e : list) textW = Math.max(textW, fb.stringWidth(e) + gap + Math.round(3 * s));
            textH += list.size() * lineH;
        } else {
            textW = dot + gap * 2 + fp.stringWidth("Moduł: ") + fb.stringWidth(module);
            textH += lineH;
        }
        if (onlineText != null) {
            textW = Math.max(textW, dot + gap * 2 + fp.stringWidth("Online: ") + fb.stringWidth(onlineText));
            textH += lineH;
        }
        // Removes the gap after the last text row, so the card padding below matches the padding
        // above.
        textH -= gap;
        final int key = Math.round(24 * s);
        final int kg = Math.max(2, Math.round(3 * s));
        final int keysW = key * 3 + kg * 2;
        final int spaceH = Math.round(key * 0.7f);
        // At 100%: key is 24 and kg is 3, so keysW = 24·3 + 3·2 = 78, spaceH = round(16.8) = 17
        // and keysH = 72 + 17 + 9 = 98 for four rows and three gaps.
        final int keysH = keystrokes ? key * 3 + spaceH + kg * 3 : 0;
        final int contentW = Math.max(textW, keystrokes ? keysW : 0);
        final int contentH = textH + (keystrokes ? Math.round(8 * s) + keysH : 0);
        final int cardW = contentW + in * 2;
        final int cardH = contentH + in * 2;
        final Dimension size = new Dimension(cardW + pad * 2, cardH + pad * 2);
        // Measuring stops here, before opacity is applied to every later fill and string.
        if (!paint) return size;

        // --- rysowanie ---
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity / 100f));
        final int arc = Math.round(14 * s);
        // Style 0 is a gradient card with a top sheen and an accent outline, style 1 a dark card
        // with a layered glow, and style 2 draws no card, so only text and key boxes show.
        if (style == 0) {
            g2.setPaint(new GradientPaint(0, pad, new Color(26, 22, 48, 215), 0, pad + cardH, new Color(12, 10, 24, 225)));
            g2.fillRoundRect(pad, pad, cardW, cardH, arc, arc);
            g2.setPaint(new GradientPaint(0, pad, new Color(255, 255, 255, 22), 0, pad + cardH / 2f, new Color(255, 255, 255, 0)));
            g2.fillRoundRect(pad + 1, pad + 1, cardW - 2, cardH - 2, arc, arc);
            g2.setStroke(new BasicStroke(Math.max(1f, 1.3f * s)));
            g2.setColor(StudioVisuals.alpha(accent, 170));
            g2.drawRoundRect(pad, pad, cardW, cardH, arc, arc);
        } else if (style == 1) {
            g2.setColor(new Color(6, 5, 14, 228));
            g2.fillRoundRect(pad, pad, cardW, cardH, arc, arc);
            // Four strokes from 6.4·s down to 1.6·s wide, each at alpha 26, overlap so the glow is
            // densest at the edge and fades outward.
            for (int i = 4; i >= 1; i--) {
                g2.setStroke(new BasicStroke(i * 1.6f * s));
                g2.setColor(StudioVisuals.alpha(accent, 26));
                g2.drawRoundRect(pad, pad, cardW, cardH, arc, arc);
            }
            g2.setStroke(new BasicStroke(Math.max(1f, 1.4f * s)));
            g2.setColor(StudioVisuals.mix(accent, Color.WHITE, 0.3f));
            g2.drawRoundRect(pad, pad, cardW, cardH, arc, arc);
        }

        final int left = pad + in;
        final int right = pad + in + contentW;
        int y = pad + in;
        final Color valueColor = style == 1 ? StudioVisuals.mix(accent, Color.WHITE, 0.35f) : StudioVisuals.TEXT;
        final Color labelColor = style == 2 ? StudioVisuals.TEXT : StudioVisuals.TEXT_SOFT;
        if (arrayList) {
            int bar = Math.round(3 * s);
            for (int i = 0; i < list.size(); i++) {
                String e = list.get(i);
                // Entries shade from accent toward cyan: with three entries the mix factors are 0,
                // 0.3 and 0.6; a single entry uses 0, which also avoids dividing by zero.
                Color tone = StudioVisuals.mix(accent, StudioVisuals.CYAN, list.size() > 1 ? i / (float) (list.size() - 1) * 0.6f : 0f);
                g2.setColor(style == 1 ? tone : StudioVisuals.alpha(tone, 220));
                // The bar hugs the right content edge and the text is right-aligned just left of
                // it, so list mode grows leftward.
                g2.fillRect(right - bar, y + 1, bar, fb.getHeight() - 2);
                g2.setFont(bold);
                text(g2, e, right - bar - gap - fb.stringWidth(e), y + fb.getAscent(),
                        style == 1 ? StudioVisuals.mix(tone, Color.WHITE, 0.3f) : StudioVisuals.TEXT, s);
                y += lineH;
            }
            if (onlineText != null) {
                // In list mode the online row is right-aligned like the entries and has no dot.
                int w = fp.stringWidth("Online: ") + fb.stringWidth(onlineText);
                int x = right - w;
                g2.setFont(plain);
                text(g2, "Online: ", x, y + fb.getAscent(), labelColor, s);
                g2.setFont(bold);
                text(g2, onlineText, x + fp.stringWidth("Online: "), y + fb.getAscent(), StudioVisuals.EMERALD, s);
                y += lineH;
            }
        } else {
            y = line(g2, left, y, dot, gap, accent, "Moduł: ", module, labelColor, valueColor, fb, fp, bold, plain, s);
            if (onlineText != null)
                y = line(g2, left, y, dot, gap, StudioVisuals.EMERALD, "Online: ", onlineText, labelColor,
                        StudioVisuals.EMERALD, fb, fp, bold, plain, s);
        }

        if (keystrokes) {
            // The key block starts 8·s below the text, matching the spacer counted in contentH.
            int ky = pad + in + textH + Math.round(8 * s);
            // The block is right-aligned in list mode to match the entries and left-aligned
            // otherwise.
            int kx = arrayList ? right - keysW : left;
            g2.setFont(keyFont);
            // Row one holds W in the middle column; row two holds A, S and D.
            keyBox(g2, 0, kx + key + kg, ky, key, key, arc, accent, s);
            ky += key + kg;
            keyBox(g2, 1, kx, ky, key, key, arc, accent, s);
            keyBox(g2, 2, kx + key + kg, ky, key, key, arc, accent, s);
            keyBox(g2, 3, kx + (key + kg) * 2, ky, key, key, arc, accent, s);
            ky += key + kg;
            // The mouse row splits keysW minus one gap: at 100%, half is (78 − 3) / 2 = 37 and the
            // right box takes 78 − 37 − 3 = 38, so an odd pixel goes to PPM.
            int half = (keysW - kg) / 2;
            keyBox(g2, 4, kx, ky, half, key, arc, accent, s);
            keyBox(g2, 5, kx + half + kg, ky, keysW - half - kg, key, arc, accent, s);
            ky += key + kg;
            keyBox(g2, 6, kx, ky, keysW, spaceH, arc, accent, s);
        }
        return size;
    }

    private static int line(Graphics2D g2, int x, int y, int dot, int gap, Color dotColor, String label, String value,
                            Color labelColor, Color valueColor, FontMetrics fb, FontMetrics fp, Font bold, Font plain, float s) {
        int base = y + fb.getAscent();
        // The dot is centred on the bold line height; its halo is one pixel larger on every side,
        // dark in the minimal style and translucent accent otherwise.
        int cy = y + fb.getHeight() / 2;
        g2.setColor(style == 2 ? new Color(0, 0, 0, 150) : StudioVisuals.alpha(dotColor, 60));
        g2.fillOval(x - 1, cy - dot / 2 - 1, dot + 2, dot + 2);
        g2.setColor(dotColor);
        g2.fillOval(x, cy - dot / 2, dot, dot);
        int tx = x + dot + gap * 2;
        g2.setFont(plain);
        text(g2, label, tx, base, labelColor, s);
        g2.setFont(bold);
        text(g2, value, tx + fp.stringWidth(label), base, valueColor, s);
        // Returns the top of the next row, one bold line height plus gap lower.
        return y + fb.getHeight() + gap;
    }

    /** Tekst w stylu: minimalny z cieniem, neon z delikatną poświatą. */
    private static void text(Graphics2D g2, String str, int x, int y, Color color, float s) {
        if (style == 2) {
            // The shadow offset grows with scale but is at least one pixel; at 150% it is
            // round(1.8) = 2.
            int o = Math.max(1, Math.round(s * 1.2f));
            g2.setColor(new Color(0, 0, 0, 200));
            g2.drawString(str, x + o, y + o);
        } else if (style == 1) {
            // Four copies offset by one pixel at low alpha form the glow before the main string is
            // drawn over them.
            g2.setColor(StudioVisuals.alpha(color, 60));
            g2.drawString(str, x - 1, y);
            g2.drawString(str, x + 1, y);
            g2.drawString(str, x, y - 1);
            g2.drawString(str, x, y + 1);
        }
        g2.setColor(color);
        g2.drawString(str, x, y);
    }

    private static void keyBox(Graphics2D g2, int idx, int x, int y, int w, int h, int arc, Color accent, float s) {
        boolean on = held[idx];
        int a = Math.max(4, arc / 2);
        Color label;
        if (style == 0) {
            g2.setColor(on ? StudioVisuals.alpha(accent, 210) : new Color(255, 255, 255, 18));
            g2.fillRoundRect(x, y, w, h, a, a);
            g2.setStroke(new BasicStroke(1f));
            g2.setColor(on ? StudioVisuals.mix(accent, Color.WHITE, 0.4f) : StudioVisuals.LINE);
            g2.drawRoundRect(x, y, w, h, a, a);
            label = on ? Color.WHITE : StudioVisuals.TEXT_SOFT;
        } else if (style == 1) {
            if (on) {
                g2.setColor(StudioVisuals.alpha(accent, 40));
                g2.setStroke(new BasicStroke(4f * s));
                g2.drawRoundRect(x, y, w, h, a, a);
                g2.setColor(StudioVisuals.alpha(accent, 110));
                g2.fillRoundRect(x, y, w, h, a, a);
            }
            g2.setStroke(new BasicStroke(Math.max(1f, 1.2f * s)));
            g2.setColor(on ? StudioVisuals.mix(accent, Color.WHITE, 0.45f) : StudioVisuals.alpha(accent, 110));
            g2.drawRoundRect(x, y, w, h, a, a);
            label = on ? Color.WHITE : StudioVisuals.mix(accent, Color.WHITE, 0.3f);
        } else {
            g2.setColor(on ? new Color(255, 255, 255, 215) : new Color(0, 0, 0, 120));
            g2.fillRoundRect(x, y, w, h, a, a);
            label = on ? new Color(12, 10, 22) : StudioVisuals.TEXT;
        }
        String t = KEY_NAMES[idx];
        FontMetrics fm = g2.getFontMetrics();
        // Centres the label horizontally by string width, and vertically by placing the text box's
        // middle at the box's middle and adding the ascent for the baseline.
        int tx = x + (w - fm.stringWidth(t)) / 2;
        int ty = y + (h - fm.getHeight()) / 2 + fm.getAscent();
        // Only unpressed minimal keys get a shadow, because pressed ones have a bright fill.
        if (style == 2 && !on) {
            g2.setColor(new Color(0, 0, 0, 200));
            g2.drawString(t, tx + 1, ty + 1);
        }
        g2.setColor(label);
        g2.drawString(t, tx, ty);
    }
}
