/*
 * Look and feel settings of the window: theme, custom accent or chroma, panel transparency,
 * background brightness and motion, button brightness and sounds. Every setter saves the whole
 * set to theme-studio.properties in the data folder (through a temp file) once load has named it.
 * The window background is a panel from createBackground: waves in the theme's colours that a
 * Swing timer moves only while the animation (or chroma) runs.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class StudioTheme {
    public static final String[] THEME_NAMES = {
            "Fiolet", "Indygo", "Cyjan", "Szmaragd", "Zachód", "Róż", "Halloween", "Obsidian Gold"
    };
    public static final Color[] SWATCH_FROM = {
            new Color(139, 92, 246), new Color(99, 102, 241), new Color(34, 211, 238), new Color(52, 211, 153),
            new Color(251, 146, 60), new Color(244, 114, 182), new Color(249, 115, 22), new Color(234, 179, 8)
    };
    public static final Color[] SWATCH_TO = {
            new Color(76, 29, 149), new Color(168, 85, 247), new Color(37, 99, 235), new Color(13, 148, 136),
            new Color(220, 38, 38), new Color(147, 51, 234), new Color(88, 28, 135), new Color(28, 25, 23)
    };

    private static int themeIndex = 1;
    private static Color customAccent;
    private static boolean chroma;
    private static int panelTransparency = 80;
    private static int bgBrightness = 100;
    private static int btnBrightness = 80;
    private static int motionMode = 2;
    private static boolean auroraEnabled = true;
    private static boolean soundsEnabled = true;

    private static Path file;
    private static JPanel background;
    private static Timer animation;

    private StudioTheme() {}

    /** Wczytuje ustawienia wyglądu z folderu danych; kolejne zmiany zapisują się tam. */
    public static void load(Path dataDir) {
        // The file path is kept even if reading fails, so each later setter writes its full state
        // to this location.
        file = dataDir.resolve("theme-studio.properties");
        Properties p = new Properties();
        StudioModules.loadProps(file, p);
        // A missing key becomes "", which fails to parse and yields the fallback. An out-of-range
        // value is clamped, so theme=12 gives index 7, the last theme.
        themeIndex = clamp(intProp(p, "theme", 1), 0, THEME_NAMES.length - 1);
        String custom = p.getProperty("customAccent", "");
        // Only '#' followed by exactly six hex digits is accepted. "#FF8800" parses to 0xFF8800,
        // which gives Color(255,136,0). An empty or malformed value clears the custom accent.
        customAccent = custom.matches("#[0-9A-Fa-f]{6}") ? new Color(Integer.parseInt(custom.substring(1), 16)) : null;
        // parseBoolean is true only for "true" in any letter case. A garbled value therefore turns
        // aurora or sounds off, even though their defaults are "true".
        chroma = Boolean.parseBoolean(p.getProperty("chroma", "false"));
        panelTransparency = clamp(intProp(p, "panelTransparency", 80), 0, 80);
        bgBrightness = clamp(intProp(p, "bgBrightness", 100), 40, 160);
        btnBrightness = clamp(intProp(p, "btnBrightness", 80), 50, 100);
        motionMode = clamp(intProp(p, "motionMode", 2), 0, 3);
        auroraEnabled = Boolean.parseBoolean(p.getProperty("aurora", "true"));
        soundsEnabled = Boolean.parseBoolean(p.getProperty("sounds", "true"));
        // This is called after all fields are set, so a background panel created before load gets
        // its timer started or stopped to match the loaded state.
        syncAnimation();
    }

    private static int intProp(Properties p, String key, int fallback) {
        // trim() tolerates stray spaces around numbers; the "" default keeps trim() from ever
        // seeing null.
        try { return Integer.parseInt(p.getProperty(key, "").trim()); }
        catch (NumberFormatException e) { return fallback; }
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    private static void save() {
        // The timer is synced before the null check, so setters called before load still start or
        // stop animation, but nothing is written.
        syncAnimation();
        if (file == null) return;
        Properties p = new Properties();
        p.setProperty("theme", Integer.toString(themeIndex));
        // The colour is written back in the same uppercase #RRGGBB form that load's pattern
        // accepts. The accent's alpha is not stored.
        p.setProperty("customAccent", customAccent == null ? ""
                : String.format("#%02X%02X%02X", customAccent.getRed(), customAccent.getGreen(), customAccent.getBlue()));
        p.setProperty("chroma", Boolean.toString(chroma));
        p.setProperty("panelTransparency", Integer.toString(panelTransparency));
        p.setProperty("bgBrightness", Integer.toString(bgBrightness));
        p.setProperty("btnBrightness", Integer.toString(btnBrightness));
        p.setProperty("motionMode", Integer.toString(motionMode));
        p.setProperty("aurora", Boolean.toString(auroraEnabled));
        p.setProperty("sounds", Boolean.toString(soundsEnabled));
        StudioModules.saveProps(file, p, "Macrozginieszz Studio Theme");
    }

    public static int themeIndex() { return themeIndex; }
    public static void setThemeIndex(int idx) { themeIndex = clamp(idx, 0, THEME_NAMES.length - 1); save(); }
    public static String themeName() {
        // Precedence is chroma first, then custom accent, then the indexed swatch. accent() and
        // accentDeep() follow the same order.
        if (chroma) return "RGB (Chroma)";
        return customAccent != null ? "Własny kolor" : THEME_NAMES[themeIndex];
    }

    public static Color accent() {
        // The hue completes a cycle every 6000 ms; a remainder of 1500 ms gives hue 0.25. The
        // colour changes only when something repaints, which is why syncAnimation keeps the timer
        // alive while chroma is on.
        if (chroma) return Color.getHSBColor((System.currentTimeMillis() % 6000L) / 6000f, 0.62f, 1f);
        return customAccent != null ? customAccent : SWATCH_FROM[themeIndex];
    }
    public static Color accentDeep() {
        // With a chroma or custom accent, the deep tone comes from StudioVisuals.mix of accent()
        // and black at 0.45, since SWATCH_TO only covers the built-in themes.
        if (chroma || customAccent != null) return StudioVisuals.mix(accent(), Color.BLACK, 0.45f);
        return SWATCH_TO[themeIndex];
    }
    /**
     * Passing null clears the custom accent, and the theme swatch returns.
     */
    public static void setCustomAccent(Color c) { customAccent = c; save(); }
    public static boolean isChroma() { return chroma; }
    public static void setChroma(boolean on) { chroma = on; save(); }

    public static int panelTransparency() { return panelTransparency; }
    public static void setPanelTransparency(int v) { panelTransparency = clamp(v, 0, 80); save(); }
    public static int bgBrightness() { return bgBrightness; }
    public static void setBgBrightness(int v) { bgBrightness = clamp(v, 40, 160); save(); }
    public static int btnBrightness() { return btnBrightness; }
    public static void setBtnBrightness(int v) { btnBrightness = clamp(v, 50, 100); save(); }
    public static int motionMode() { return motionMode; }
    public static void setMotionMode(int v) { motionMode = clamp(v, 0, 3); save(); }

    public static boolean isAuroraEnabled() { return auroraEnabled; }
    public static void setAuroraEnabled(boolean on) { auroraEnabled = on; save(); }
    /**
     * motionMode 0 counts as not running even with aurora enabled, so the waves stand still.
     */
    public static boolean isAnimationRunning() { return auroraEnabled && motionMode > 0; }
    /** Tryb oszczędny = bez animacji tła. */
    public static void setEcoMode(boolean eco) { setAuroraEnabled(!eco); }
    public static boolean isSoundsEnabled() { return soundsEnabled; }
    public static void setSoundsEnabled(boolean on) { soundsEnabled = on; save(); }

    /** Timer tła działa tylko, gdy coś się rusza: fale albo tęczowy akcent. */
    private static void syncAnimation() {
        // Chroma alone keeps the timer running, because the accent colour drifts over time even
        // when the waves are still. Without a background panel there is nothing to repaint, so no
        // timer is made.
        boolean run = background != null && (isAnimationRunning() || chroma);
        if (run && animation == null) {
            // 40 ms gives about 25 repaints per second; the lambda reads the background field on
            // every tick.
            animation = new Timer(40, e -> background.repaint());
            animation.start();
        } else if (!run && animation != null) {
            animation.stop();
            // The stopped timer is dropped, so the next time the timer needs to run, a new one is
            // built.
            animation = null;
        }
    }

    /** Panel tła okna: fale w kolorach motywu, w ustawionej jasności i tempie ruchu. */
    public static JPanel createBackground() {
        JPanel panel = new JPanel(new java.awt.BorderLayout()) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                StudioVisuals.quality(g2);
                int w = getWidth(), h = getHeight();
                float light = bgBrightness / 100f;
                // The gradient and the second and third waves always use the indexed swatch, even
                // with a custom or chroma accent; only the first wave follows accent().
                Color from = SWATCH_FROM[themeIndex], to = SWATCH_TO[themeIndex];
                g2.setPaint(new GradientPaint(0, 0, shade(StudioVisuals.mix(new Color(12, 10, 22), to, 0.18f), light),
                        w, h, shade(StudioVisuals.mix(new Color(8, 7, 16), from, 0.10f), light)));
                g2.fillRect(0, 0, w, h);
                // The speed is looked up by motionMode. When animation is off, index 0 gives speed
                // 0, so t is 0 and each wave keeps a fixed phase from i*1.7.
                double speed = new double[]{0, 0.35, 1, 2.2}[isAnimationRunning() ? motionMode : 0];
                // Taking the clock modulo one hour keeps t bounded: at speed 1, t is seconds
                // within the hour, 0 to 3600.
                double t = (System.currentTimeMillis() % 3_600_000L) / 1000.0 * speed;
                Color[] tones = {accent(), to, from};
                for (int i = 0; i < 3; i++) {
                    Path2D wave = new Path2D.Double();
                    // For h=600, the three wave baselines sit at 330, 408 and 486, with amplitudes
                    // of 30, 42 and 54 pixels, so the lower waves are larger.
                    double base = h * (0.55 + i * 0.13), amp = h * (0.05 + i * 0.02);
                    wave.moveTo(0, h);
                    // Points are sampled every 8 px. When w is not a multiple of 8, the last
                    // sample falls short of w and the lineTo(w, h) closes the gap.
                    for (int x = 0; x <= w; x += 8) {
                        wave.lineTo(x, base + amp * Math.sin(x / (180.0 + i * 60) + t * (0.6 + i * 0.25) + i * 1.7));
                    }
                    wave.lineTo(w, h);
                    wave.closePath();
                    // Wave opacity scales with brightness: at 100 it is 0.10, at 160 it is 0.16.
                    // The cap at 1 is never reached in the 40–160 range.
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, 0.10f * light)));
                    g2.setColor(tones[i]);
                    g2.fill(wave);
                }
                // Only the copy from g.create() is disposed, so the composite and paint changes do
                // not leak into Swing's own Graphics.
                g2.dispose();
            }
        };
        // Only the most recent panel is tracked. Calling createBackground again moves the timer's
        // repaint target to the new panel.
        background = panel;
        syncAnimation();
        return panel;
    }

    private static Color shade(Color c, float k) {
        // Each channel is multiplied and rounded, then capped at 255; for example, 200 × 1.6 = 320
        // becomes 255. The brightness floor of 40 keeps k positive.
        return new Color(Math.min(255, Math.round(c.getRed() * k)), Math.min(255, Math.round(c.getGreen() * k)),
                Math.min(255, Math.round(c.getBlue() * k)));
    }

    /** Przełącznik wł./wył. rysowany ze stanu zaznaczenia przycisku, który go nosi. */
    public static Icon switchIcon() {
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                // Any component that is not an AbstractButton is drawn in the off state.
                boolean on = c instanceof AbstractButton && ((AbstractButton) c).isSelected();
                Graphics2D g2 = (Graphics2D) g.create();
                StudioVisuals.quality(g2);
                g2.setColor(on ? StudioVisuals.alpha(accent(), 200) : new Color(40, 34, 66));
                g2.fillRoundRect(x, y, 34, 18, 18, 18);
                g2.setStroke(new BasicStroke(1f));
                g2.setColor(on ? StudioVisuals.mix(accent(), Color.WHITE, 0.3f) : StudioVisuals.LINE);
                // The outline is one pixel smaller than the fill, so the 1 px stroke stays inside
                // the 34×18 icon bounds.
                g2.drawRoundRect(x, y, 33, 17, 18, 18);
                g2.setColor(on ? Color.WHITE : StudioVisuals.MUTED);
                // The 14 px knob sits at x+2 when off or x+18 when on, which leaves a 2 px margin
                // at each end.
                g2.fillOval(on ? x + 18 : x + 2, y + 2, 14, 14);
                g2.dispose();
            }
            @Override public int getIconWidth() { return 34; }
            @Override public int getIconHeight() { return 18; }
        };
    }

    public static void styleCombo(JComboBox<?> combo) {
        combo.setFont(StudioVisuals.font(12, false));
        combo.setBackground(new Color(20, 16, 36));
        combo.setForeground(StudioVisuals.TEXT);
        combo.setBorder(BorderFactory.createLineBorder(StudioVisuals.LINE));
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                                    boolean selected, boolean focus) {
                // The super call sets the row text from value first. The overrides then replace
                // its look-and-feel colours, so selected rows show a translucent accent() that is
                // read each time a row is rendered.
                super.getListCellRendererComponent(list, value, index, selected, focus);
                setBackground(selected ? StudioVisuals.alpha(accent(), 120) : new Color(20, 16, 36));
                setForeground(StudioVisuals.TEXT);
                setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
                return this;
            }
        });
    }
}
