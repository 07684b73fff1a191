import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemeTest {
    @TempDir Path dir;

    private JTabbedPane settingsTabs() throws Exception {
        return TestUi.edt(() -> {
            Path base = dir.resolve("studio.properties");
            StudioModules modules = new StudioModules(null, base, new StudioAutomation(dir, () -> {}, m -> {}), m -> {});
            StudioSettings settings = new StudioSettings(new javax.swing.JFrame(), base, dir.resolve("studio.log"), modules,
                    () -> {}, () -> {}, () -> {}, () -> "", m -> {});
            return TestUi.find(settings.buildPanel(), JTabbedPane.class).get(0);
        });
    }

    @Test
    void themesTabSavesEachControlAndResetRestoresDefaults() throws Exception {
        StudioTheme.load(dir);
        JTabbedPane tabs = settingsTabs();
        TestUi.edt(() -> {
            JComponent themes = (JComponent) tabs.getComponentAt(2);
            TestUi.button(themes, StudioTheme.THEME_NAMES[6]).doClick();
            TestUi.find(themes, javax.swing.JSlider.class).get(0).setValue(30);
            TestUi.button(TestUi.find(themes, StudioVisuals.EditableStepper.class).get(0), "+").doClick();
            TestUi.button(themes, "Zatrzymane").doClick();
        });
        StudioTheme.load(dir);
        assertEquals(6, StudioTheme.themeIndex());
        assertEquals(30, StudioTheme.panelTransparency());
        assertEquals(105, StudioTheme.bgBrightness());
        assertFalse(StudioTheme.isAnimationRunning());

        Files.writeString(dir.resolve("combat-studio.properties"), "garda.interval=500\n");
        Timer yes = TestUi.answerDialogs(JOptionPane.YES_OPTION);
        TestUi.edt(() -> TestUi.button(tabs.getComponentAt(0), "Przywróć ustawienia domyślne").doClick());
        yes.stop();
        StudioTheme.load(dir);
        assertEquals(1, StudioTheme.themeIndex());
        assertEquals(80, StudioTheme.panelTransparency());
        assertEquals(100, StudioTheme.bgBrightness());
        assertEquals(2, StudioTheme.motionMode());
        assertTrue(StudioTheme.isAnimationRunning());
        assertEquals(80, StudioTheme.btnBrightness());
        assertFalse(Files.exists(dir.resolve("combat-studio.properties")));
    }

    private static BufferedImage paint(JComponent c) {
        c.setSize(120, 40);
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        return img;
    }

    @Test
    void cardsButtonsAndAccentFollowTheSettings() throws Exception {
        StudioTheme.load(dir);
        TestUi.edt(() -> {
            StudioTheme.setPanelTransparency(0);
            int opaque = paint(new StudioVisuals.GlassCard(10, false)).getRGB(60, 20) >>> 24;
            StudioTheme.setPanelTransparency(80);
            assertTrue(paint(new StudioVisuals.GlassCard(10, false)).getRGB(60, 20) >>> 24 < opaque);

            JButton button = StudioVisuals.button("", true);
            StudioTheme.setBtnBrightness(100);
            int bright = new Color(paint(button).getRGB(60, 20)).getRed();
            StudioTheme.setBtnBrightness(50);
            assertTrue(new Color(paint(button).getRGB(60, 20)).getRed() < bright);

            StudioTheme.setCustomAccent(new Color(1, 2, 3));
            assertEquals(new Color(1, 2, 3), StudioTheme.accent());
            StudioTheme.setCustomAccent(null);
            assertEquals(StudioTheme.SWATCH_FROM[StudioTheme.themeIndex()], StudioTheme.accent());
        });
        StudioTheme.setChroma(true);
        Color first = StudioTheme.accent();
        Thread.sleep(300);
        assertNotEquals(first, StudioTheme.accent());
    }

    @Test
    void backgroundRepaintsOnTimerOnlyWhileAnimationRuns() throws Exception {
        StudioTheme.load(dir);
        AtomicInteger paints = new AtomicInteger();
        JFrame frame = TestUi.edt(() -> {
            JFrame f = new JFrame();
            f.setContentPane(StudioTheme.createBackground());
            f.add(new JPanel() {
                @Override protected void paintComponent(Graphics g) { paints.incrementAndGet(); }
            });
            f.setSize(200, 150);
            f.setVisible(true);
            return f;
        });
        Thread.sleep(600);
        assertTrue(paints.get() > 5);
        TestUi.edt(() -> StudioTheme.setEcoMode(true));
        Thread.sleep(200);
        int stopped = paints.get();
        Thread.sleep(600);
        assertTrue(paints.get() - stopped <= 1);
        TestUi.edt(frame::dispose);
    }
}
