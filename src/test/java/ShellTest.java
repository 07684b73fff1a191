import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShellTest {
    @TempDir static Path dir;
    static JFrame frame;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(dir.resolve("combat-studio.properties"), "garda.interval=700\n");
        Files.writeString(dir.resolve("window-monitor.txt"), "TS=" + (System.currentTimeMillis() + 60_000)
                + "\nCOUNT=1\nSTATE=IN_GAME\nACTIVE_RES=1920x1080\nACTIVE_MACRO=Kopanie 6/3/3\n");
        System.setProperty("studio.dataDir", dir.toString());
        StudioShell.main(new String[0]);
        TestUi.waitFor("okno", () -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing()
                && f.getTitle().contains(StudioSettings.APP_VERSION)));
        frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
    }

    private static List<String> labels() {
        return TestUi.find(frame, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
    }

    private static String gardaInterval() throws Exception {
        return TestUi.edt(() -> TestUi.find(frame, JTextField.class).stream()
                .filter(f -> f.getParent() instanceof StudioVisuals.EditableStepper).findFirst().get().getText());
    }

    @Test @Order(1)
    void startShowsSectionsMonitorStatsAndJournal() throws Exception {
        List<String> sections = TestUi.edt(() -> TestUi.find(frame, JToggleButton.class).stream()
                .map(JToggleButton::getText).collect(Collectors.toList()));
        assertTrue(sections.containsAll(List.of("Gotowość", "Walka", "Kopanie", "Narzędzia", "Automatyzacja", "Ustawienia")));
        assertEquals("700", gardaInterval());
        TestUi.waitFor("monitor okien", () -> labels().contains("Kopanie 6/3/3") && labels().contains("1920x1080 · GUI 2"));
        TestUi.waitFor("statystyki", () -> labels().stream().anyMatch(t -> t.matches("00:00:0[1-9]")));
        TestUi.edt(StudioShell::stopAll);
        assertTrue(Files.readString(dir.resolve("studio.log")).contains("Zatrzymano wszystkie makra"));
    }

    @Test @Order(2)
    void importKeepsBackupAndShowsImportedValues() throws Exception {
        Path archive = dir.resolve("kopia.mzconfig");
        TestUi.edt(() -> StudioShell.exportConfig(archive));
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            assertTrue(zip.getEntry("combat-studio.properties") != null && zip.getEntry("profiles/Profil 1/") != null);
        }
        TestUi.edt(() -> {
            StudioVisuals.EditableStepper stepper = TestUi.find(frame, StudioVisuals.EditableStepper.class).get(0);
            TestUi.button(stepper, "+").doClick();
        });
        TestUi.edt(() -> StudioShell.importConfig(archive));
        assertEquals("700", gardaInterval());
        assertTrue(Files.readString(dir.resolve("combat-studio.properties.studio-backup")).contains("garda.interval=725"));
        assertTrue(Files.readString(dir.resolve("studio.log")).contains("Zaimportowano config"));
    }

    @Test @Order(3)
    void profileSwitchShowsThatProfilesValues() throws Exception {
        TestUi.edt(() -> TestUi.button(frame, "Zapisz bieżący").doClick());
        Timer answer = TestUi.answerDialogs("PvP");
        TestUi.edt(() -> TestUi.button(frame, "+ Nowy").doClick());
        answer.stop();
        TestUi.waitFor("profil PvP", () -> labels().contains("PvP"));
        TestUi.edt(() -> TestUi.button(TestUi.find(frame, StudioVisuals.EditableStepper.class).get(0), "+").doClick());
        assertEquals("725", gardaInterval());
        TestUi.edt(() -> TestUi.find(frame, JComboBox.class).get(0).setSelectedItem("Profil 1"));
        TestUi.waitFor("Profil 1", () -> labels().contains("Profil 1"));
        TestUi.edt(() -> {});
        assertEquals("700", gardaInterval());
        assertTrue(Files.readString(dir.resolve("profiles/PvP/combat-studio.properties")).contains("garda.interval=725"));
    }
}
