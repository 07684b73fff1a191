/*
 * Checks the HUD overlay window driven from the HUD tab of StudioModules, and the toast popup, by
 * finding showing JWindow instances and reading their bounds. StudioHud keeps its settings as
 * static state loaded from a data directory. load(dir) is called first so the test starts from the
 * empty temp directory, and it is called again later to check what was saved. Window size and
 * position are confirmed late, so checks wait or settle instead of reading once.
 */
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

    /**
     * Returns the first showing JWindow, or null. Each test relies on only one such window showing
     * at a time.
     */
    private static JWindow overlay() {
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JWindow && w.isShowing())
                .map(w -> (JWindow) w).findFirst().orElse(null);
    }

    private static JCheckBox check(JPanel tab, String prefix) {
        return TestUi.find(tab, JCheckBox.class).stream().filter(c -> c.getText().startsWith(prefix)).findFirst().get();
    }

    /** Czeka, aż X11 potwierdzi ostatnie zmiany okna (położenie przestaje się zmieniać). */
    private static void settle() throws Exception {
        // Polls the overlay bounds every 150 ms until three reads in a row match the one before.
        // That means at least four reads and four sleeps pass before it returns.
        Rectangle last = null;
        for (int same = 0; same < 3; Thread.sleep(150)) {
            Rectangle now = TestUi.edt(() -> overlay().getBounds());
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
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
        // With default settings the overlay opens in the top-right quarter of the usable screen.
        assertTrue(topRight.x > screen.width / 2 && topRight.y < screen.height / 2);

        // X11 potwierdza rozmiar i położenie okna z opóźnieniem, więc zmiany są sprawdzane z czekaniem.
        TestUi.edt(() -> TestUi.find(tab, JComboBox.class).get(0).setSelectedIndex(2));
        TestUi.waitFor("lewy dolny róg", () -> overlay().getX() < screen.width / 2 && overlay().getY() > screen.height / 2);
        int narrow = TestUi.edt(() -> overlay().getWidth());
        TestUi.edt(() -> check(tab, "Pokaż Keystrokes").doClick());
        // Keystrokes add rows, so the overlay grows taller than its first height.
        TestUi.waitFor("keystrokes", () -> overlay().getHeight() > topRight.height);
        // The second slider is the scale. Setting it to 150 makes the overlay wider than the width
        // measured just before.
        TestUi.edt(() -> TestUi.find(tab, JSlider.class).get(1).setValue(150));
        TestUi.waitFor("skala", () -> overlay().getWidth() > narrow);
        TestUi.edt(() -> {
            TestUi.find(tab, JSlider.class).get(0).setValue(55);
            TestUi.find(tab, JComboBox.class).get(1).setSelectedIndex(1);
            check(tab, "Tryb PvP ArrayList").doClick();
            StudioHud.setActiveModule("Kopanie 6/3/3, Auto Garda");
        });
        settle();
        // A manual move must stick: after settling, y is still 300 and has not snapped back to the
        // corner.
        TestUi.edt(() -> overlay().setLocation(300, 300));
        settle();
        assertEquals(300, TestUi.edt(() -> overlay().getY()));
        TestUi.edt(() -> TestUi.button(tab, "Resetuj pozycję HUD").doClick());
        // Reset puts the overlay back in the chosen bottom-left corner, with its bottom edge
        // within 40 px of the screen height.
        TestUi.waitFor("powrót do rogu", () -> overlay().getX() < screen.width / 2
                && overlay().getY() + overlay().getHeight() > screen.height - 40);

        // Reloading from disk confirms that each value set above was persisted.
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
        // The toast is placed inside the owner window's bounds.
        assertTrue(TestUi.edt(() -> owner.getBounds().contains(overlay().getBounds())));
        // After 4.5 s the toast must have closed itself, with no window left showing.
        Thread.sleep(4500);
        assertEquals(null, TestUi.edt(HudTest::overlay));
        TestUi.edt(owner::dispose);
    }
}
