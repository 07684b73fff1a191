/*
 * Drives the combat tabs built by StudioCombat and checks that their controls write values into
 * combat-studio.properties, which sits next to the studio.properties path passed in. Each test
 * builds fresh tabs in a temporary directory, acts on Swing components through the TestUi helpers,
 * and then reads the properties file back. Building the tabs a second time loads what a restart
 * would load. Tab 0 holds the guard interval and its key binding, tab 1 the hotbar pickers, and
 * tab 5 the auto-quit calibration.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatTest {
    @TempDir Path dir;

    /**
     * Builds a new StudioCombat with no owner window and attaches its tabs. A second call after a
     * change rereads the saved file, and that is how persistence is checked.
     */
    private JTabbedPane tabs() throws Exception {
        return TestUi.edt(() -> {
            JTabbedPane tabs = new JTabbedPane();
            new StudioCombat(null, dir.resolve("studio.properties")).attachTabs(tabs);
            return tabs;
        });
    }

    @Test
    void stepperChangeIsSavedAndReadBack() throws Exception {
        JTabbedPane tabs = tabs();
        TestUi.edt(() -> {
            // The first stepper on tab 0 is the one saved as garda.interval. In a new directory,
            // one press of + takes it from 300 to 325, and the label then shows a range starting
            // at 325 ms.
            StudioVisuals.EditableStepper interval = TestUi.find(tabs.getComponentAt(0), StudioVisuals.EditableStepper.class).get(0);
            TestUi.button(interval, "+").doClick();
            assertTrue(TestUi.find(tabs.getComponentAt(0), JLabel.class).stream()
                    .anyMatch(l -> l.getText().equals("co 325–373 ms · ~36% walki")));
            // Wpisany tekst: liczba spoza zakresu jest przycinana, inny tekst przywraca wartość.
            JTextField field = TestUi.find(interval, JTextField.class).get(0);
            // 9000 is above the stepper's range, so it is clamped to 1500, the upper bound
            // expected here.
            field.setText("9000");
            field.postActionEvent();
            assertEquals("1500", field.getText());
            // Non-numeric text is rejected, and the field shows the last valid value, 1500, again.
            field.setText("abc");
            field.postActionEvent();
            assertEquals("1500", field.getText());
        });
        assertEquals("1500", TestUi.props(dir.resolve("combat-studio.properties")).getProperty("garda.interval"));
        // This is a new StudioCombat, so the 1500 it shows comes from the file and not from the
        // old tabs.
        JTextField reread = TestUi.find(tabs().getComponentAt(0), JTextField.class).get(0);
        assertEquals("1500", reread.getText());
    }

    @Test
    void hotbarClickSavesSlot() throws Exception {
        JTabbedPane tabs = tabs();
        TestUi.edt(() -> {
            StudioVisuals.HotbarPicker sword = TestUi.find(tabs.getComponentAt(1), StudioVisuals.HotbarPicker.class).get(0);
            // The picker has nine cells 42 px wide. x = 4*42+10 = 178 falls in the fifth cell
            // (index 4), which is saved as slot 5, so slots are stored counted from 1.
            sword.setSize(9 * 42, 42);
            sword.dispatchEvent(new MouseEvent(sword, MouseEvent.MOUSE_PRESSED, 0, 0, 4 * 42 + 10, 20, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals("5", TestUi.props(dir.resolve("combat-studio.properties")).getProperty("snow.swordSlot"));
    }

    @Test
    void keyBindingCapturesKeyAndRightClickClears() throws Exception {
        JTabbedPane tabs = tabs();
        // The capture needs a real, showing window, so that the bind button can take keyboard
        // focus and receive the Robot key events.
        JFrame frame = TestUi.edt(() -> {
            JFrame f = new JFrame("bind");
            f.add(tabs);
            f.pack();
            f.setVisible(true);
            return f;
        });
        javax.swing.AbstractButton bind = TestUi.edt(() -> TestUi.button(tabs.getComponentAt(0), "Przypisz"));
        TestUi.waitFor("okno", frame::isShowing);
        TestUi.edt(() -> bind.doClick());
        // Capture is active once the button reads Naciśnij... and owns focus. Without focus, the
        // Robot key press below would go elsewhere.
        TestUi.waitFor("przechwytywanie", () -> bind.getText().equals("Naciśnij...") && bind.isFocusOwner());
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_F5);
        robot.keyRelease(KeyEvent.VK_F5);
        TestUi.waitFor("przypisanie F5", () -> bind.getText().equals("F5"));
        // F5 is stored as its Windows key number, 116. At least one status pill is present after
        // the binding.
        assertEquals("116", TestUi.props(dir.resolve("combat-studio.properties")).getProperty("garda.vk"));
        assertTrue(TestUi.edt(() -> TestUi.find(tabs.getComponentAt(0), StudioVisuals.StatusPill.class).size()) > 0);
        // Lets time pass after the capture before the right click that should clear the binding.
        Thread.sleep(300);
        // A right-button click on an idle binding clears it: the text returns to Przypisz and
        // garda.vk becomes 0.
        TestUi.edt(() -> bind.dispatchEvent(new MouseEvent(bind, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
        assertEquals("Przypisz", TestUi.edt(bind::getText));
        assertEquals("0", TestUi.props(dir.resolve("combat-studio.properties")).getProperty("garda.vk"));
        // Prawy klik przechwycony jako PPM nie czyści zaraz potem przypisania.
        Thread.sleep(300);
        TestUi.edt(() -> bind.doClick());
        Thread.sleep(150);
        // During capture, a right-button press is itself the bound input. It is stored as 2, the
        // same number mouseButtonToVk gives for BUTTON3.
        TestUi.edt(() -> bind.dispatchEvent(new MouseEvent(bind, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
        TestUi.waitFor("przypisanie PPM", () -> bind.getText().equals("PPM"));
        // The click event that follows the same press must keep the new binding rather than clear
        // it.
        TestUi.edt(() -> bind.dispatchEvent(new MouseEvent(bind, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
        assertEquals("PPM", TestUi.edt(bind::getText));
        assertEquals("2", TestUi.props(dir.resolve("combat-studio.properties")).getProperty("garda.vk"));
        // × w trakcie przechwytywania kończy je: następny klawisz niczego nie przypisuje.
        Thread.sleep(300);
        TestUi.edt(() -> bind.doClick());
        // Clicking × while capture is on ends it, so the F6 press sent next leaves the binding at
        // 0.
        TestUi.edt(() -> TestUi.button(tabs.getComponentAt(0), "×").doClick());
        TestUi.edt(() -> bind.dispatchEvent(new KeyEvent(bind, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F6, KeyEvent.CHAR_UNDEFINED)));
        assertEquals("Przypisz", TestUi.edt(bind::getText));
        assertEquals("0", TestUi.props(dir.resolve("combat-studio.properties")).getProperty("garda.vk"));
        TestUi.edt(frame::dispose);
    }

    @Test
    void keyCodesMapToWindowsNumbersAndBack() {
        JLabel src = new JLabel();
        // Each row holds a Java key code, its key location and the expected Windows number, and
        // names holds the label vkName gives for that number at the same index. The location tells
        // left and right modifiers apart, so VK_SHIFT on the right gives 0xA1 and shows as RShift.
        // Letters keep their character code, 'Q'.
        int[][] cases = {
                {KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_RIGHT, 0xA1}, {KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT, 0xA2},
                {KeyEvent.VK_F13, KeyEvent.KEY_LOCATION_STANDARD, 0x7C}, {KeyEvent.VK_NUMPAD7, KeyEvent.KEY_LOCATION_NUMPAD, 0x67},
                {KeyEvent.VK_Q, KeyEvent.KEY_LOCATION_STANDARD, 'Q'}, {KeyEvent.VK_BACK_QUOTE, KeyEvent.KEY_LOCATION_STANDARD, 0xC0}};
        String[] names = {"RShift", "LCtrl", "F13", "Num 7", "Q", "~"};
        for (int i = 0; i < cases.length; i++) {
            KeyEvent ke = new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, 0, cases[i][0], KeyEvent.CHAR_UNDEFINED, cases[i][1]);
            assertEquals(cases[i][2], StudioCombat.toWindowsVk(ke));
            assertEquals(names[i], StudioCombat.vkName(cases[i][2]));
        }
        // Mouse buttons map into the same numbering, and vkName also names the value 10 as scroll
        // down.
        assertEquals(2, StudioCombat.mouseButtonToVk(MouseEvent.BUTTON3));
        assertEquals("Scroll ↓", StudioCombat.vkName(10));
    }

    @Test
    void autoQuitCalibrationSavesPointerAndAutoModeClearsIt() throws Exception {
        JTabbedPane tabs = tabs();
        // The pointer is parked at 900,600 before calibrating. For that position quit.calX and
        // quit.calY are expected to be 4688 and 5556.
        new Robot().mouseMove(900, 600);
        javax.swing.AbstractButton calibrate = TestUi.edt(() -> TestUi.button(tabs.getComponentAt(5), "Kalibruj z kursora (5 s)"));
        TestUi.edt(() -> calibrate.doClick());
        // The button is disabled during its five-second countdown, so being enabled again means
        // the pointer has been read and saved.
        TestUi.waitFor("koniec odliczania", calibrate::isEnabled);
        Path file = dir.resolve("combat-studio.properties");
        assertEquals("4688", TestUi.props(file).getProperty("quit.calX"));
        assertEquals("5556", TestUi.props(file).getProperty("quit.calY"));
        // Auto mode writes -1 to both coordinates, which clears the calibration.
        TestUi.edt(() -> TestUi.button(tabs.getComponentAt(5), "Tryb auto").doClick());
        assertEquals("-1", TestUi.props(file).getProperty("quit.calX"));
        assertEquals("-1", TestUi.props(file).getProperty("quit.calY"));
    }
}
