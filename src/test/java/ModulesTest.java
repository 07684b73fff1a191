/*
 * Tests StudioModules panels against files in a temporary data directory: the window monitor file,
 * a game log for the chat preview, saved statistics, and the auto-return and macro settings. Each
 * StudioModules is built with no owner, a studio.properties path and a StudioAutomation on the
 * same directory, so every instance reads and writes the same files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModulesTest {
    @TempDir Path dir;

    private StudioModules modules() throws Exception {
        return new StudioModules(null, dir.resolve("studio.properties"), new StudioAutomation(dir, () -> {}, m -> {}), m -> {});
    }

    @Test
    void windowMonitorShowsFreshFileAndDropsStaleOne() throws Exception {
        StudioModules modules = modules();
        JPanel tab = TestUi.edt(modules::buildPreviewTab);
        // The monitor file is made of key=value lines. Each WIN line holds tab-separated fields:
        // PID, size, a third field, state and window title. TS is the current time, so the
        // snapshot counts as fresh.
        Files.writeString(dir.resolve("window-monitor.txt"), "TS=" + System.currentTimeMillis()
                + "\nCOUNT=1\nSTATE=GUI_OPEN\nCURSOR_VISIBLE=true\nACTIVE_MACRO=Auto Garda\n"
                + "WIN=4242\t1280x720\t3\tGUI_OPEN\tMinecraft 1.8.8\n");
        TestUi.edt(() -> modules.updateWindowMonitor(modules.readWindowMonitor()));
        String text = TestUi.find(tab, JTextArea.class).get(0).getText();
        // A GUI_OPEN window is listed with the [MENU / GUI] tag before its PID.
        assertTrue(text.contains("[MENU / GUI]  PID 4242") && text.contains("Minecraft 1.8.8"), text);
        assertTrue(TestUi.find(tab, JLabel.class).stream().anyMatch(l -> l.getText().equals("Widoczny (GUI)")));

        // A timestamp 7 s old makes the snapshot stale. A stale snapshot reports NOT_FOUND
        // whatever STATE the file holds.
        Files.writeString(dir.resolve("window-monitor.txt"), "TS=" + (System.currentTimeMillis() - 7000) + "\nSTATE=IN_GAME\nCOUNT=1\n");
        StudioModules.WindowSnapshot stale = modules.readWindowMonitor();
        assertFalse(stale.fresh);
        assertEquals("NOT_FOUND", stale.state);
    }

    @Test
    void chatPreviewShowsTheEndOfALongLog() throws Exception {
        Path log = dir.resolve("latest.log");
        StringBuilder sb = new StringBuilder();
        // 3000 filler lines put the chat line at the end of a log that is longer than the preview
        // shows.
        for (int i = 0; i < 3000; i++) sb.append("[10:00:00] [Render thread/INFO]: linia techniczna numer ").append(i).append('\n');
        sb.append("[10:00:05] [Client thread/INFO]: [CHAT] <Steve> ostatnia wiadomość\n");
        Files.writeString(log, sb);
        // Backslashes become slashes because Properties reads a backslash as an escape.
        Files.writeString(dir.resolve("automation-studio.properties"), "log.path=" + log.toString().replace("\\", "/") + "\n");
        StudioModules modules = modules();
        JPanel tab = TestUi.edt(modules::buildLiveChatTab);
        String shown = TestUi.find(tab, JTextArea.class).get(0).getText();
        assertTrue(shown.endsWith("[CHAT] <Steve> ostatnia wiadomość\n"));
        // The shown text starts at a line boundary and leaves out the oldest lines, so only the
        // tail is loaded.
        assertTrue(shown.startsWith("[10:00:00]"));
        assertFalse(shown.contains("numer 0\n"));
    }

    @Test
    void statsAreSavedEveryFifteenSecondsAndAddedUp() throws Exception {
        StudioModules first = modules();
        // 15 s in nanoseconds reaches the save point, so the first instance writes its totals.
        TestUi.edt(() -> first.updateStats(15_000_000_000L, 1));
        StudioModules second = modules();
        JPanel tab = TestUi.edt(second::buildStatsTab);
        // The second instance starts from the saved totals: 15 s plus 5 s shows 00:00:20, and the
        // two instances together give 2 starts.
        TestUi.edt(() -> second.updateStats(5_000_000_000L, 1));
        assertTrue(TestUi.find(tab, JLabel.class).stream().anyMatch(l -> l.getText().equals("00:00:20")));
        assertTrue(TestUi.find(tab, JLabel.class).stream().anyMatch(l -> l.getText().equals("2")));
    }

    @Test
    void autoReturnAndMacroSlotsAreSaved() throws Exception {
        StudioModules modules = modules();
        TestUi.edt(() -> {
            JPanel autoReturn = modules.buildAutoReturnTab();
            List<JTextField> fields = TestUi.find(autoReturn, JTextField.class);
            fields.get(0).setText("mc.serwer.pl");
            // Several commands are kept as one string separated by semicolons.
            fields.get(1).setText("/warp kopalnia;/home");
            TestUi.button(autoReturn, "Zapisz konfigurację").doClick();
            JPanel macros = modules.buildMacrosTab();
            for (int i = 0; i < 4; i++) TestUi.find(macros, JTextField.class).get(i).setText("/makro" + (i + 1));
            TestUi.button(macros, "Zapisz sekwencje makr").doClick();
        });
        // Both tabs save into extra-studio.properties.
        Properties extra = TestUi.props(dir.resolve("extra-studio.properties"));
        assertEquals("mc.serwer.pl", extra.getProperty("rejoin.host"));
        assertEquals("/warp kopalnia;/home", extra.getProperty("rejoin.cmds"));
        for (int i = 1; i <= 4; i++) assertEquals("/makro" + i, extra.getProperty("macro." + i));
    }
}
