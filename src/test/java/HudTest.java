import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudTest {
    @TempDir Path dir;

    private static JWindow overlay() {
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JWindow && w.isShowing())
                .map(w -> (JWindow) w).findFirst().orElse(null);
    }

    private static JCheckBox check(JPanel tab, String prefix) {
        return TestUi.find(tab, JCheckBox.class).stream().filter(c -> c.getText().startsWith(prefix)).findFirst().get();
    }

    @Test
    void hudTabDrivesOverlayAndSettingsSurviveRestart() throws Exception {
        StudioHud.load(dir);
        JPanel tab = TestUi.edt(() -> new StudioModules(null, dir.resolve("studio.properties"),
                new StudioAutomation(dir, () -> {}, m -> {}), m -> {}).buildHudAndChatTab(null, null));
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        TestUi.edt(() -> check(tab, "Pokaż nakładkę").doClick());
        TestUi.waitFor("nakładka", () -> overlay() != null);
        Rectangle topRight = TestUi.edt(() -> overlay().getBounds());
        assertTrue(topRight.x > screen.width / 2 && topRight.y < screen.height / 2);

        TestUi.edt(() -> {
            TestUi.find(tab, JComboBox.class).get(0).setSelectedIndex(2);
            JWindow w = overlay();
            assertTrue(w.getX() < screen.width / 2 && w.getY() > screen.height / 2);
            int narrow = w.getWidth();
            check(tab, "Pokaż Keystrokes").doClick();
            assertTrue(overlay().getHeight() > topRight.height);
            TestUi.find(tab, JSlider.class).get(1).setValue(150);
            assertTrue(overlay().getWidth() > narrow);
            TestUi.find(tab, JSlider.class).get(0).setValue(55);
            TestUi.find(tab, JComboBox.class).get(1).setSelectedIndex(1);
            check(tab, "Tryb PvP ArrayList").doClick();
        });
        TestUi.edt(() -> {
            StudioHud.setActiveModule("Kopanie 6/3/3, Auto Garda");
            assertTrue(overlay().getHeight() > 0);
            overlay().setLocation(300, 300);
            TestUi.button(tab, "Resetuj pozycję HUD").doClick();
            assertTrue(overlay().getX() < screen.width / 2 && overlay().getY() > 300);
        });

        StudioHud.load(dir);
        assertTrue(StudioHud.isEnabled());
        assertEquals(2, StudioHud.getCorner());
        assertEquals(1, StudioHud.getStyle());
        assertEquals(55, StudioHud.getOpacity());
        assertEquals(150, StudioHud.getScale());
        assertTrue(StudioHud.isArrayList() && StudioHud.isKeystrokes());

        TestUi.edt(() -> check(tab, "Pokaż nakładkę").doClick());
        TestUi.waitFor("ukrycie", () -> overlay() == null);
        StudioHud.load(dir);
        assertFalse(StudioHud.isEnabled());
    }

    @Test
    void toastShowsOverOwnerAndDisposesItself() throws Exception {
        javax.swing.JFrame owner = TestUi.edt(() -> {
            javax.swing.JFrame f = new javax.swing.JFrame();
            f.setBounds(100, 100, 600, 400);
            f.setVisible(true);
            StudioToast.show(f, "Skopiowano raport", StudioVisuals.EMERALD);
            return f;
        });
        TestUi.waitFor("toast", () -> overlay() != null);
        assertTrue(TestUi.edt(() -> owner.getBounds().contains(overlay().getBounds())));
        Thread.sleep(4500);
        assertEquals(null, TestUi.edt(HudTest::overlay));
        TestUi.edt(owner::dispose);
    }
}
