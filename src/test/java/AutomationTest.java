/*
 * Drives StudioAutomation against a temporary latest.log whose path is written into
 * automation-studio.properties. Each test appends chat lines, calls poll() and checks how many
 * times the stop callback fired, while journal collects the messages. The first test saves a
 * safety word and trusted names through the mining-safety tab and expects only the trusted sender
 * to trigger a stop, then checks that the word survives a new instance. The second test expects,
 * with no trusted names, that only chat lines added after start and after a truncation count.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomationTest {
    @TempDir Path dir;
    /**
     * The counter and list are thread-safe types and are shared by every automation instance a
     * test builds.
     */
    final AtomicInteger stops = new AtomicInteger();
    final List<String> journal = new CopyOnWriteArrayList<>();

    private void append(Path log, String line) throws Exception {
        Files.write(log, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private StudioAutomation automation(Path log) throws Exception {
        // Backslashes are turned into slashes because the properties format treats a backslash as
        // an escape.
        Files.writeString(dir.resolve("automation-studio.properties"), "log.path=" + log.toString().replace("\\", "/") + "\n");
        return new StudioAutomation(dir, stops::incrementAndGet, journal::add);
    }

    @Test
    void savedSafetyWordFromTrustedPlayerStopsMacros() throws Exception {
        Path log = dir.resolve("latest.log");
        // This line is written before the automation exists, and the final count of 1 shows it is
        // never acted on.
        append(log, "[10:00:00] [Client thread/INFO]: [CHAT] <Steve> tajne123 sprzed startu");
        StudioAutomation automation = automation(log);
        StudioModules modules = new StudioModules(null, dir.resolve("studio.properties"), automation, journal::add);
        TestUi.edt(() -> {
            JPanel tab = modules.buildMiningSafetyTab();
            List<JTextField> fields = TestUi.find(tab, JTextField.class);
            fields.get(0).setText("tajne123");
            fields.get(1).setText("Steve, Alex");
            TestUi.button(tab, "Zapisz i połącz z Monitorem Czatu").doClick();
        });
        automation.poll();
        // Herobrine matches the word in different case but is not trusted. Alex is expected to
        // count despite the rank prefix and § formatting codes.
        append(log, "[10:00:01] [Client thread/INFO]: [CHAT] <Herobrine> TAJNE123");
        append(log, "[10:00:02] [Client thread/INFO]: [CHAT] [VIP] §aAlex§r » stop tajne123 teraz");
        automation.poll();
        TestUi.edt(() -> {});
        assertEquals(1, stops.get());
        assertTrue(journal.stream().anyMatch(l -> l.contains("hasło bezpieczeństwa od [VIP] Alex")), journal.toString());

        // Słowo zostaje zapisane i wraca po ponownym starcie.
        StudioAutomation restarted = new StudioAutomation(dir, stops::incrementAndGet, journal::add);
        restarted.poll();
        append(log, "[10:00:03] [Client thread/INFO]: [CHAT] <Steve>: tajne123");
        restarted.poll();
        TestUi.edt(() -> {});
        assertEquals(2, stops.get());
    }

    @Test
    void emptyTrustedListAcceptsAnySenderAndOnlyNewLinesCount() throws Exception {
        Path log = dir.resolve("latest.log");
        append(log, "[CHAT] <Ktos> halt");
        StudioAutomation automation = automation(log);
        automation.registerSafetyWord("halt");
        automation.poll();
        // This line holds the word but no [CHAT] marker, so it must not stop anything.
        append(log, "[10:00:01] [Server thread/INFO]: halt bez czatu");
        automation.poll();
        // The log is truncated to empty, and only the HALT line appended after that produces the
        // single stop.
        Files.writeString(log, "");
        automation.poll();
        append(log, "[CHAT] <Ktos> HALT");
        automation.poll();
        TestUi.edt(() -> {});
        assertEquals(1, stops.get());
    }
}
