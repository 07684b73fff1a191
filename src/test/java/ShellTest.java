/*
 * Starts the full studio once through StudioShell.main against a seeded temporary data directory,
 * then runs ordered tests on the one window it opens. The tests share the static frame and files,
 * so each depends on the state the one before left behind: the seeded interval 700, the import
 * backup, the PvP profile and the reset defaults. Values are checked both on screen, through
 * components found with TestUi, and in the properties files and studio.log. Dialogs are answered
 * by timers from TestUi.answerDialogs, which are stopped once the click returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order matters because every test works on the same running window and data directory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShellTest {
    @TempDir static Path dir;
    static JFrame frame;

    @BeforeAll
    static void start() throws Exception {
        // Seeds a non-default interval so that the first test can tell loaded values from
        // defaults.
        Files.writeString(dir.resolve("combat-studio.properties"), "garda.interval=700\n");
        // Earlier totals that the statistics tiles add to, and that import must leave alone.
        Files.writeString(dir.resolve("stats-studio.properties"), "totalStarts=5\ntotalSeconds=1000\n");
        // TS lies a minute ahead, so the monitor snapshot stays fresh for the whole run.
        Files.writeString(dir.resolve("window-monitor.txt"), "TS=" + (System.currentTimeMillis() + 60_000)
                + "\nCOUNT=1\nSTATE=IN_GAME\nACTIVE_RES=1920x1080\nACTIVE_MACRO=Kopanie 6/3/3\n");
        // Points the studio at the temp directory; this must be set before main runs.
        System.setProperty("studio.dataDir", dir.toString());
        StudioShell.main(new String[0]);
        // The main window is recognised by the version in its title, and the next line takes the
        // first showing frame as that window.
        TestUi.waitFor("okno", () -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing()
                && f.getTitle().contains(StudioSettings.APP_VERSION)));
        frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
    }

    private static List<String> labels() {
        return TestUi.find(frame, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
    }

    private static String gardaInterval() throws Exception {
        // The guard interval is the first text field in the frame whose parent is an
        // EditableStepper.
        return TestUi.edt(() -> TestUi.find(frame, JTextField.class).stream()
                .filter(f -> f.getParent() instanceof StudioVisuals.EditableStepper).findFirst().get().getText());
    }

    /** Wartość kafelka statystyk o podanym tytule (wołać na wątku zdarzeń). */
    private static String stat(String title) {
        // Finds the card whose two labels are the given title and a value, and returns the text of
        // the value label.
        return TestUi.find(frame, StudioVisuals.GlassCard.class).stream().map(c -> TestUi.find(c, JLabel.class))
                .filter(l -> l.size() == 2 && l.get(0).getText().equals(title)).findFirst().get().get(1).getText();
    }

    private static JComponent settingsTab(String title) throws Exception {
        // Searches every tabbed pane for the one that holds the named tab.
        return TestUi.edt(() -> TestUi.find(frame, JTabbedPane.class).stream().filter(t -> t.indexOfTab(title) >= 0)
                .map(t -> (JComponent) t.getComponentAt(t.indexOfTab(title))).findFirst().get());
    }

    @Test @Order(1)
    void startShowsSectionsMonitorStatsAndJournal() throws Exception {
        List<String> sections = TestUi.edt(() -> TestUi.find(frame, JToggleButton.class).stream()
                .map(JToggleButton::getText).collect(Collectors.toList()));
        assertTrue(sections.containsAll(List.of("Gotowość", "Walka", "Kopanie", "Narzędzia", "Automatyzacja", "Ustawienia")));
        assertEquals("700", gardaInterval());
        // The active macro and the resolution come from the seeded monitor file.
        TestUi.waitFor("monitor okien", () -> labels().contains("Kopanie 6/3/3") && labels().contains("1920x1080 · GUI 2"));
        // The session time counting up shows that the statistics timer is running.
        TestUi.waitFor("statystyki", () -> labels().stream().anyMatch(t -> t.matches("00:00:0[1-9]")));
        // stopAll writes its message to studio.log in the data directory.
        TestUi.edt(StudioShell::stopAll);
        assertTrue(Files.readString(dir.resolve("studio.log")).contains("Zatrzymano wszystkie makra"));
    }

    @Test @Order(2)
    void importKeepsBackupAndShowsImportedValues() throws Exception {
        Path archive = dir.resolve("kopia.mzconfig");
        TestUi.edt(() -> StudioShell.exportConfig(archive));
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The export holds settings files and profile folders but leaves out
            // stats-studio.properties.
            assertTrue(zip.getEntry("combat-studio.properties") != null && zip.getEntry("profiles/Profil 1/") != null);
            assertNull(zip.getEntry("stats-studio.properties"));
        }
        // Tak zapisują moduły co 15 s: sumy w pliku obejmują już tę sesję.
        Files.writeString(dir.resolve("stats-studio.properties"), "totalStarts=6\ntotalSeconds=1010\n");
        TestUi.edt(() -> {
            StudioVisuals.EditableStepper stepper = TestUi.find(frame, StudioVisuals.EditableStepper.class).get(0);
            // Raises the interval to 725 so the import has a changed value to replace.
            TestUi.button(stepper, "+").doClick();
        });
        // Import restores 700 and keeps the replaced file as .studio-backup, which holds 725.
        TestUi.edt(() -> StudioShell.importConfig(archive));
        assertEquals("700", gardaInterval());
        assertTrue(Files.readString(dir.resolve("combat-studio.properties.studio-backup")).contains("garda.interval=725"));
        assertTrue(Files.readString(dir.resolve("studio.log")).contains("Zaimportowano config"));
        // The archive has no statistics, so the totals on disk, 6 starts, stay in place and are
        // shown.
        TestUi.waitFor("6 uruchomień po imporcie", () -> stat("Łączne uruchomienia").equals("6"));

        Path foreign = dir.resolve("obcy.mzconfig");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(foreign))) {
            zip.putNextEntry(new ZipEntry("stats-studio.properties"));
            zip.write("totalStarts=99\ntotalSeconds=99999\n".getBytes(StandardCharsets.UTF_8));
        }
        // An archive that carries only a statistics file does not overwrite the totals: both the
        // display and the file still show 6.
        TestUi.edt(() -> StudioShell.importConfig(foreign));
        TestUi.waitFor("6 uruchomień po obcym imporcie", () -> stat("Łączne uruchomienia").equals("6"));
        assertEquals("6", TestUi.props(dir.resolve("stats-studio.properties")).getProperty("totalStarts"));
    }

    @Test @Order(3)
    void profileSwitchShowsThatProfilesValues() throws Exception {
        // Saves the current settings into Profil 1 before a new profile is made.
        TestUi.edt(() -> TestUi.button(frame, "Zapisz bieżący").doClick());
        // The timer answers the name prompt with PvP while the click below waits on the dialog.
        Timer answer = TestUi.answerDialogs("PvP");
        TestUi.edt(() -> TestUi.button(frame, "+ Nowy").doClick());
        answer.stop();
        TestUi.waitFor("profil PvP", () -> labels().contains("PvP"));
        // Changes now go into PvP, which started from 700: one step gives 725.
        TestUi.edt(() -> TestUi.button(TestUi.find(frame, StudioVisuals.EditableStepper.class).get(0), "+").doClick());
        assertEquals("725", gardaInterval());
        TestUi.edt(() -> TestUi.find(frame, JComboBox.class).get(0).setSelectedItem("Profil 1"));
        TestUi.waitFor("Profil 1", () -> labels().contains("Profil 1"));
        // Lets queued event-thread work finish, so the switched profile's values are on screen
        // before they are read.
        TestUi.edt(() -> {});
        assertEquals("700", gardaInterval());
        // PvP keeps its own copy of combat-studio.properties under profiles/PvP.
        assertTrue(Files.readString(dir.resolve("profiles/PvP/combat-studio.properties")).contains("garda.interval=725"));
    }

    @Test @Order(4)
    void resetShowsDefaultsOnEveryTab() throws Exception {
        Timer yes = TestUi.answerDialogs(JOptionPane.YES_OPTION);
        // After YES, the tabs show defaults, and the interval field shows 300.
        TestUi.edt(() -> TestUi.button(frame, "Przywróć ustawienia domyślne").doClick());
        yes.stop();
        TestUi.edt(() -> {});
        assertEquals("300", gardaInterval());
        TestUi.edt(() -> TestUi.button(TestUi.find(frame, StudioVisuals.EditableStepper.class).get(0), "+").doClick());
        // One + step from the default 300 saves 325, which shows that the reset file is the one in
        // use.
        assertEquals("325", TestUi.props(dir.resolve("combat-studio.properties")).getProperty("garda.interval"));
    }

    @Test @Order(5)
    void helpReportDiagnosticsLogoutAndLanguage() throws Exception {
        JComponent help = settingsTab("Pomoc");
        TestUi.edt(() -> {
            // The report text goes into the only editable text area on the help tab.
            TestUi.find(help, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().get().setText("Postać stoi w rogu");
            TestUi.button(help, "Zapisz zgłoszenie z dziennikiem").doClick();
            TestUi.button(help, "Diagnostyka · Kopiuj raport do ticketu").doClick();
        });
        Path report;
        try (Stream<Path> files = Files.list(dir)) {
            report = files.filter(f -> f.getFileName().toString().startsWith("zgloszenie-")).findFirst().get();
        }
        // The saved report holds the user's text followed by the studio log, including the start
        // entry.
        assertTrue(Files.readString(report).matches("(?s).*Postać stoi w rogu.*\\] Uruchomiono Studio.*"));
        // The copy may finish later; its log entry marks when the clipboard is ready to read.
        TestUi.waitFor("raport w schowku", () -> StudioShell.tail(dir.resolve("studio.log")).contains("Skopiowano raport diagnostyczny"));
        String clip = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(clip.contains("Wersja: " + StudioSettings.APP_VERSION));

        Timer yes = TestUi.answerDialogs(JOptionPane.YES_OPTION);
        TestUi.edt(() -> TestUi.button(frame, "Wyloguj się").doClick());
        yes.stop();
        // Logout stops all macros first: the stop entry is followed on the very next line by the
        // logout entry.
        assertTrue(Files.readString(dir.resolve("studio.log"))
                .matches("(?s).*Zatrzymano wszystkie makra[^\n]*\n[^\n]*Wylogowano sesję licencji.*"));

        JComponent language = settingsTab("Język");
        List<AbstractButton> languages = TestUi.edt(() -> TestUi.find(language, AbstractButton.class));
        // The second button selects English and saves lang=EN, and the first button restores PL.
        TestUi.edt(() -> languages.get(1).doClick());
        assertEquals("EN", TestUi.props(dir.resolve("settings-studio.properties")).getProperty("lang"));
        TestUi.edt(() -> languages.get(0).doClick());
        assertEquals("PL", TestUi.props(dir.resolve("settings-studio.properties")).getProperty("lang"));
    }
}
