/*
 * Colours, painting helpers and the small hand-painted components every tab is built from:
 * buttons, key caps, toggles, rounded inputs, dark scroll bars and sliders, status pills, glass
 * cards, the 1–9 hotbar picker and the editable number stepper. Painting follows StudioTheme
 * (accent, panel transparency, button brightness) at paint time, so a theme change shows on the
 * next repaint.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicSliderUI;

public final class StudioVisuals {
    /**
     * These are the fixed palette colours. tone() maps the special button tones onto them, and the
     * painters use them for text, muted states and outlines.
     */
    public static final Color CYAN = new Color(34, 211, 238);
    public static final Color VIOLET = new Color(167, 139, 250);
    public static final Color AMBER = new Color(245, 186, 82);
    public static final Color EMERALD = new Color(52, 211, 153);
    public static final Color DANGER = new Color(248, 93, 112);
    public static final Color ROSE = new Color(244, 114, 182);
    public static final Color TEXT = new Color(246, 244, 255);
    public static final Color TEXT_SOFT = new Color(204, 198, 230);
    public static final Color MUTED = new Color(146, 138, 176);
    public static final Color LINE = new Color(58, 50, 92);

    private StudioVisuals() {}

    /**
     * A new logical sans-serif font is built on each call, and callers resize it as they need.
     */
    public static Font font(int size, boolean bold) {
        return new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size);
    }

    /**
     * Every painter applies these hints to a g.create() copy, so the antialiasing never leaks into
     * the caller's Graphics.
     */
    public static void quality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * The alpha is clamped to 0..255, so computed values such as (int)(110*light) cannot push
     * Color's constructor out of its range.
     */
    public static Color alpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /**
     * This is linear interpolation of all four channels: t=0 gives a and t=1 gives b. For example,
     * mix(BLACK, (200,100,50), 0.5) gives (100,50,25).
     */
    public static Color mix(Color a, Color b, float t) {
        float u = 1f - t;
        return new Color(Math.round(a.getRed() * u + b.getRed() * t), Math.round(a.getGreen() * u + b.getGreen() * t),
                Math.round(a.getBlue() * u + b.getBlue() * t), Math.round(a.getAlpha() * u + b.getAlpha() * t));
    }

    /**
     * The text's line box is centred vertically and the ascent is added to reach the baseline. For
     * example, h=36 with font height 16 and ascent 12 puts the baseline at 10+12 = 22.
     */
    private static void centerText(Graphics2D g, String text, int w, int h) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    /** Ton przycisku z właściwości "mz.tone", inaczej akcent motywu. */
    private static Color tone(JComponent c) {
        // The tone is looked up on every paint. Any absent or unknown value falls back to the
        // current theme accent.
        Object t = c.getClientProperty("mz.tone");
        if ("danger".equals(t)) return DANGER;
        if ("import".equals(t)) return CYAN;
        if ("reset".equals(t)) return AMBER;
        return StudioTheme.accent();
    }

    /** Wspólny malarz przycisków: 0 zwykły, 1 główny, 2 klawisz, 3 przełącznik. */
    private static final class PaintedUI extends BasicButtonUI {
        /**
         * The kind is fixed per button and selects one of the three drawing branches below, with
         * kinds 0 and 3 sharing one branch.
         */
        private final int kind;
        PaintedUI(int kind) { this.kind = kind; }

        @Override public void paint(Graphics g, JComponent c) {
            AbstractButton b = (AbstractButton) c;
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            int w = c.getWidth(), h = c.getHeight();
            // `on` means enabled. Disabled buttons use lower alphas and MUTED text throughout.
            boolean on = b.isEnabled(), hover = b.getModel().isRollover(), down = b.getModel().isPressed();
            boolean sel = kind == 3 && b.isSelected();
            Color t = tone(b);
            // The button brightness percentage becomes a factor that blends from black toward the
            // tone. At 100 the full tone is used; at 50, mix(BLACK, t, 0.5) halves each channel.
            float light = StudioTheme.btnBrightness() / 100f;
            if (kind == 1) {
                // A button with an explicit tone gets its own shade, 40% toward black. Otherwise
                // the theme's accentDeep is used.
                Color deep = b.getClientProperty("mz.tone") != null ? mix(t, Color.BLACK, 0.4f) : StudioTheme.accentDeep();
                Color top = mix(Color.BLACK, t, light), bottom = mix(Color.BLACK, deep, light);
                if (hover && on) { top = mix(top, Color.WHITE, 0.12f); bottom = mix(bottom, Color.WHITE, 0.08f); }
                // A disabled primary button keeps its gradient but drops to alpha 90 from 235.
                g2.setPaint(new GradientPaint(0, 0, alpha(top, on ? 235 : 90), 0, h, alpha(bottom, on ? 235 : 90)));
                g2.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);
                // Each branch only chooses the outline colour. The shared drawRoundRect after the
                // branches strokes it.
                g2.setColor(alpha(mix(t, Color.WHITE, 0.3f), on ? 150 : 50));
            } else if (kind == 2) {
                // A key cap has a fixed dark gradient plus a near-black 4 px strip above its
                // bottom edge. Its outline brightens on hover or focus.
                g2.setPaint(new GradientPaint(0, 0, new Color(34, 28, 58), 0, h, new Color(18, 14, 32)));
                g2.fillRoundRect(0, 0, w - 1, h - 1, 9, 9);
                g2.setColor(new Color(8, 6, 16));
                g2.fillRoundRect(2, h - 6, w - 5, 4, 6, 6);
                g2.setColor(alpha(t, hover || b.hasFocus() ? 190 : 110));
            } else {
                // Plain buttons and unselected toggles get a dark fill that is slightly more
                // opaque on hover. Selected toggles get a tone fill scaled by brightness.
                g2.setColor(sel ? alpha(t, (int) (110 * light)) : new Color(18, 14, 32, hover && on ? 230 : 190));
                g2.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);
                // For example, hovering an enabled button at light 0.8 gives an outline alpha of
                // (int)(190*0.8) = 152, while a disabled button uses a flat 45.
                g2.setColor(alpha(sel ? mix(t, Color.WHITE, 0.25f) : t, on ? (int) ((hover || sel ? 190 : 120) * light) : 45));
            }
            g2.setStroke(new BasicStroke(1.2f));
            // While pressed, only the outline shifts down 1 px and loses 1 px of height, giving a
            // pushed look over an unmoved fill.
            g2.drawRoundRect(0, down ? 1 : 0, w - 1, h - (down ? 2 : 1), 10, 10);
            g2.setFont(c.getFont());
            // Primary buttons and selected toggles use white text, keys use TEXT, and the rest use
            // the tone blended 55% toward white.
            Color text = kind == 1 || sel ? Color.WHITE : kind == 2 ? TEXT : mix(t, Color.WHITE, 0.55f);
            g2.setColor(on ? text : MUTED);
            // Key caps centre their label in h-3 so it sits above the bottom strip.
            centerText(g2, b.getText(), w, h - (kind == 2 ? 3 : 0));
            g2.dispose();
        }
    }

    /**
     * The look-and-feel fill, focus ring and opacity are switched off so that only PaintedUI
     * draws. Rollover must be enabled, or isRollover() never reports hover.
     */
    private static void dress(AbstractButton b, int kind) {
        b.setUI(new PaintedUI(kind));
        b.setFont(font(12, true));
        b.setBorder(new EmptyBorder(9, 18, 9, 18));
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public static JButton button(String text, boolean primary) {
        JButton b = new JButton(text);
        dress(b, primary ? 1 : 0);
        // LEFT_ALIGNMENT lines the buttons up in left-aligned BoxLayout columns.
        b.setAlignmentX(Component.LEFT_ALIGNMENT);
        return b;
    }

    /** Wygląd klawisza klawiatury dla przycisków przypisywania. */
    public static void keyButton(JButton b) {
        dress(b, 2);
        // dress() sets a 12 pt font, so the larger key font has to be applied after it.
        b.setFont(font(13, true));
    }

    public static void toggleButton(JToggleButton b) {
        dress(b, 3);
        // This padding replaces the wider padding set by dress().
        b.setBorder(new EmptyBorder(6, 10, 6, 10));
    }

    public static JTextField roundedInput(String text) {
        JTextField f = new JTextField(text) {
            // The rounded background is painted first, and super.paintComponent then draws the
            // text and caret over it. Because the field is not opaque, the UI does not fill the
            // square corners.
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                quality(g2);
                g2.setColor(new Color(14, 11, 26, 225));
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
                g2.setColor(hasFocus() ? alpha(StudioTheme.accent(), 170) : LINE);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        f.setOpaque(false);
        f.setForeground(TEXT);
        f.setCaretColor(TEXT);
        f.setFont(font(12, false));
        f.setBorder(new EmptyBorder(8, 12, 8, 12));
        f.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height is capped at 36 while the width is unlimited, so BoxLayout stretches the
        // field across but never down.
        f.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return f;
    }

    /** Cienkie ciemne paski; framed = obramowane pole tekstu, inaczej przezroczysty wrapper zakładki. */
    public static void styleScroll(JScrollPane sp, boolean framed) {
        if (framed) {
            // A framed pane gets a line border and a dark viewport for text content.
            sp.setBorder(BorderFactory.createLineBorder(LINE));
            sp.getViewport().setBackground(new Color(12, 10, 22));
        } else {
            sp.setBorder(BorderFactory.createEmptyBorder());
            sp.setOpaque(false);
            sp.getViewport().setOpaque(false);
            // Zakładka przewija się w pionie, a w poziomie dopasowuje do szerokości okna.
            Component view = sp.getViewport().getView();
            if (view != null) {
                WidthTracker tracker = new WidthTracker();
                tracker.add(view);
                sp.setViewportView(tracker);
            }
        }
        sp.getVerticalScrollBar().setUnitIncrement(16);
        // Both bars become 8 px thick, with no track, 0x0 arrow buttons and an accent thumb that
        // brightens under the mouse.
        for (JScrollBar bar : new JScrollBar[]{sp.getVerticalScrollBar(), sp.getHorizontalScrollBar()}) {
            bar.setOpaque(false);
            bar.setPreferredSize(new Dimension(8, 8));
            bar.setUI(new BasicScrollBarUI() {
                @Override protected void paintTrack(Graphics g, JComponent c, Rectangle r) {}
                @Override protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    quality(g2);
                    g2.setColor(alpha(StudioTheme.accent(), isThumbRollover() ? 160 : 90));
                    g2.fillRoundRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, 6, 6);
                    g2.dispose();
                }
                @Override protected JButton createDecreaseButton(int o) { return zeroButton(); }
                @Override protected JButton createIncreaseButton(int o) { return zeroButton(); }
            });
        }
    }

    /**
     * Tracking the viewport width keeps the view exactly as wide as the viewport, so content
     * reflows instead of scrolling sideways. Height is not tracked, so taller content scrolls
     * vertically, and a block step is one viewport height.
     */
    private static final class WidthTracker extends JPanel implements Scrollable {
        WidthTracker() { super(new BorderLayout()); setOpaque(false); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) { return 16; }
        @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) { return r.height; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    private static JButton zeroButton() {
        JButton b = new JButton();
        // A 0x0 preferred size makes the scroll bar arrows take no space.
        b.setPreferredSize(new Dimension(0, 0));
        return b;
    }

    public static void styleSlider(JSlider slider) {
        slider.setOpaque(false);
        // Focus is disabled and paintFocus is empty, so no focus rectangle is ever drawn.
        slider.setFocusable(false);
        slider.setUI(new BasicSliderUI(slider) {
            @Override public void paintTrack(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                quality(g2);
                int y = trackRect.y + trackRect.height / 2 - 2;
                g2.setColor(new Color(40, 34, 66));
                g2.fillRoundRect(trackRect.x, y, trackRect.width, 4, 4, 4);
                g2.setColor(StudioTheme.accent());
                // The filled part runs from the start of the track to the thumb centre, so its
                // length follows the value.
                g2.fillRoundRect(trackRect.x, y, thumbRect.x + thumbRect.width / 2 - trackRect.x, 4, 4, 4);
                g2.dispose();
            }
            @Override public void paintThumb(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                quality(g2);
                int cy = thumbRect.y + thumbRect.height / 2;
                g2.setColor(Color.WHITE);
                // The 14 px circle is centred on the thumb rectangle whatever the size of that
                // rectangle.
                g2.fillOval(thumbRect.x + thumbRect.width / 2 - 7, cy - 7, 14, 14);
                g2.setColor(StudioTheme.accent());
                g2.setStroke(new BasicStroke(2f));
                g2.drawOval(thumbRect.x + thumbRect.width / 2 - 7, cy - 7, 14, 14);
                g2.dispose();
            }
            @Override public void paintFocus(Graphics g) {}
        });
    }

    /** Mała zaokrąglona etykieta stanu. */
    public static final class StatusPill extends JComponent {
        private String text;
        private Color tone;

        public StatusPill(String text, Color tone) {
            this.text = text;
            this.tone = tone;
            setFont(font(11, true));
            setOpaque(false);
        }

        public void setStatus(String text, Color tone) {
            this.text = text;
            this.tone = tone;
            // revalidate() is needed because the preferred width depends on the text.
            revalidate();
            repaint();
        }

        @Override public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // Text starts at x=19, so +24 leaves 5 px on the right. The maximum equals the
            // preferred size so layouts never stretch the pill.
            return new Dimension(fm.stringWidth(text) + 24, 24);
        }
        @Override public Dimension getMaximumSize() { return getPreferredSize(); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            int h = getHeight();
            g2.setColor(alpha(tone, 34));
            // Using the height as the arc gives fully round ends. The 6 px dot reuses the outline
            // colour set just before it.
            g2.fillRoundRect(0, 0, getWidth() - 1, h - 1, h, h);
            g2.setColor(alpha(tone, 120));
            g2.drawRoundRect(0, 0, getWidth() - 1, h - 1, h, h);
            g2.fillOval(9, h / 2 - 3, 6, 6);
            g2.setFont(getFont());
            g2.setColor(mix(tone, Color.WHITE, 0.35f));
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(text, 19, (h - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    /** Półprzezroczysta karta; jej krycie wynika z przezroczystości paneli w motywie. */
    public static class GlassCard extends JPanel {
        private final int arc;
        private final boolean outlined;

        public GlassCard(int arc, boolean outlined) {
            this.arc = arc;
            this.outlined = outlined;
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            // Opacity falls two steps per transparency point. For example, 0 gives alpha 240 and
            // 50 gives 140.
            int a = 240 - StudioTheme.panelTransparency() * 2;
            g2.setColor(new Color(22, 18, 40, a));
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            if (outlined) {
                g2.setColor(alpha(StudioTheme.accent(), 44));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            }
            g2.dispose();
        }
    }

    /** Dziewięć slotów paska 1–9; wybrany świeci i pokazuje ikonę przedmiotu. */
    public static final class HotbarPicker extends JComponent {
        private int slot;
        private final int item;
        /**
         * Unlike the other painters, the picker fixes its accent at construction, so a later theme
         * change does not recolour it.
         */
        private final Color accent;

        public HotbarPicker(int slot, int item, Color accent, IntConsumer onPick) {
            this.slot = slot;
            this.item = item;
            this.accent = accent;
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setPreferredSize(new Dimension(9 * 42, 42));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // The cell index comes from the x coordinate: with a 42 px cell, x=100 gives
                    // 100/42+1 = slot 3. Clicks past the ninth cell are ignored and fire no
                    // callback.
                    int picked = e.getX() / cell() + 1;
                    if (picked < 1 || picked > 9) return;
                    HotbarPicker.this.slot = picked;
                    repaint();
                    onPick.accept(picked);
                }
            });
        }

        /**
         * The cell is width/9, clamped to 24..48 px, so a very wide picker leaves empty space on
         * the right.
         */
        private int cell() { return Math.max(24, Math.min(getWidth() / 9, 48)); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            quality(g2);
            // Each square is the cell minus a 4 px gap, and it never exceeds the component height
            // minus 2.
            int c = cell(), s = Math.min(c - 4, getHeight() - 2);
            g2.setFont(font(10, true));
            for (int i = 0; i < 9; i++) {
                int x = i * c + 2, y = 1;
                boolean sel = i + 1 == slot;
                g2.setColor(sel ? alpha(accent, 60) : new Color(14, 11, 26, 210));
                g2.fillRoundRect(x, y, s, s, 8, 8);
                g2.setStroke(new BasicStroke(sel ? 2f : 1f));
                g2.setColor(sel ? accent : LINE);
                g2.drawRoundRect(x, y, s, s, 8, 8);
                g2.setColor(sel ? Color.WHITE : MUTED);
                g2.drawString(Integer.toString(i + 1), x + 4, y + 12);
                // Only the selected slot shows the icon, drawn a third of the square in size and 2
                // px below centre.
                if (sel) drawItem(g2, x + s / 2, y + s / 2 + 2, s / 3);
            }
            g2.dispose();
        }

        /** 0 kilof, 1 blok, 2 miecz, 3 śnieżka/perła, 4 wędka. */
        private void drawItem(Graphics2D g2, int cx, int cy, int r) {
            g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(mix(accent, Color.WHITE, 0.4f));
            // Any item value outside 0..3 draws the rod shape in the default branch.
            switch (item) {
                case 0:
                    g2.drawLine(cx - r, cy + r, cx + r / 2, cy - r / 2);
                    g2.drawArc(cx - r, cy - r - r / 2, 2 * r, r + r / 2, 20, 140);
                    break;
                case 1:
                    g2.fillRect(cx - r + 2, cy - r + 2, 2 * r - 4, 2 * r - 4);
                    break;
                case 2:
                    g2.drawLine(cx - r, cy + r, cx + r, cy - r);
                    g2.drawLine(cx - r + 1, cy + r / 3 - 1, cx - r / 3 + 1, cy + r - 1);
                    break;
                case 3:
                    g2.fillOval(cx - r + 2, cy - r + 2, 2 * r - 4, 2 * r - 4);
                    break;
                default:
                    g2.drawLine(cx - r, cy + r, cx + r, cy - r);
                    g2.drawArc(cx + r / 2, cy - r, r, 2 * r, 90, -180);
            }
        }
    }

    /** "−", edytowalna liczba i "+"; wpis przyjmowany Enterem lub po utracie fokusu, przycięty do zakresu. */
    public static final class EditableStepper extends JPanel {
        private final int min, max;
        private final IntConsumer onChange;
        private final JTextField field;
        /**
         * `value` always stays within min..max, and even the initial value is clamped.
         */
        private int value;

        public EditableStepper(int value, int min, int max, int step, IntConsumer onChange) {
            super(new BorderLayout(6, 0));
            this.min = min;
            this.max = max;
            this.onChange = onChange;
            this.value = Math.max(min, Math.min(max, value));
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(240, 36));
            setPreferredSize(new Dimension(220, 36));
            field = roundedInput(Integer.toString(this.value));
            field.setHorizontalAlignment(SwingConstants.CENTER);
            field.setFont(font(13, true));
            // Enter followed by focus loss commits twice. The second commit finds the same value
            // and returns without calling onChange again.
            field.addActionListener(e -> commitText());
            field.addFocusListener(new FocusAdapter() {
                @Override public void focusLost(FocusEvent e) { commitText(); }
            });
            JButton minus = button("−", false);
            JButton plus = button("+", false);
            for (JButton b : new JButton[]{minus, plus}) {
                b.setBorder(new EmptyBorder(4, 4, 4, 4));
                b.setPreferredSize(new Dimension(40, 36));
                b.setFont(font(15, true));
            }
            // The buttons read this.value when clicked, so each step starts from the last
            // committed value.
            minus.addActionListener(e -> commit(this.value - step));
            plus.addActionListener(e -> commit(this.value + step));
            add(minus, BorderLayout.WEST);
            add(field, BorderLayout.CENTER);
            add(plus, BorderLayout.EAST);
        }

        private void commitText() {
            // Text that does not parse restores the last value. Numbers out of range are clamped
            // by commit().
            try { commit(Integer.parseInt(field.getText().trim())); }
            catch (NumberFormatException e) { field.setText(Integer.toString(value)); }
        }

        private void commit(int v) {
            // The field is rewritten even when nothing changed, so " 007" shows as "7". With min 1
            // and max 10, typing 50 shows 10 and notifies only if the value was not already 10.
            v = Math.max(min, Math.min(max, v));
            field.setText(Integer.toString(v));
            if (v == value) return;
            value = v;
            onChange.accept(v);
        }
    }
}
