/*
 * Runs the broadcast and update features against a local HttpServer, whose URLs are passed in
 * through studio.*Url system properties. The static block starts the server on a free port before
 * any test runs. Tests change what is served by setting broadcast and releaseStatus. Broadcast
 * toasts are found as showing JWindow instances, and the private polling method is called through
 * reflection to check repeated and empty broadcasts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ogłoszenia i aktualizacje przez ustawienia -Dstudio.*Url wskazujące serwer na 127.0.0.1. */
class NetworkTest {
    /**
     * JSON served at /broadcast. Tests replace it to change the online count and the broadcast
     * shown.
     */
    static final AtomicReference<String> broadcast = new AtomicReference<>("{\"online\":7,\"broadcast\":null}");
    /**
     * HTTP status for /release. Setting it to 500 makes the release check fail, so the version
     * file is used instead.
     */
    static final AtomicInteger releaseStatus = new AtomicInteger(200);
    /**
     * 5000 ASCII bytes served as the installer and compared with the downloaded file.
     */
    static final byte[] installer = "instalator".repeat(500).getBytes(StandardCharsets.UTF_8);
    static final HttpServer server;

    static {
        try {
            // Port 0 lets the system pick a free port, which is read back below to build the URLs.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) { throw new IllegalStateException(e); }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/broadcast", ex -> reply(ex, 200, broadcast.get().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/release", ex -> reply(ex, releaseStatus.get(), "{}".getBytes(StandardCharsets.UTF_8)));
        // version.json points its download URL at the same server.
        server.createContext("/version.json", ex -> reply(ex, 200, ("{\"version\":\"15.9.1\",\"edition\":\"Studio FullV15\","
                + "\"downloadUrl\":\"" + base + "/setup.exe\",\"notes\":\"Poprawki\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/setup.exe", ex -> reply(ex, 200, installer));
        server.start();
        // The properties are set after the server has started, so the studio classes find a
        // running endpoint on first use.
        System.setProperty("studio.broadcastUrl", base + "/broadcast");
        System.setProperty("studio.releaseUrl", base + "/release");
        System.setProperty("studio.versionUrl", base + "/version.json");
        System.setProperty("studio.downloadUrl", base + "/setup.exe");
    }

    /**
     * Sends the status with the exact body length, then writes the body and closes the exchange.
     */
    static void reply(com.sun.net.httpserver.HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @TempDir Path dir;

    @AfterAll static void stop() { server.stop(0); }

    private static JWindow toast() {
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JWindow && w.isShowing())
                .map(w -> (JWindow) w).findFirst().orElse(null);
    }

    @Test
    void broadcastShowsOnceAndOnlineCountReachesListener() throws Exception {
        broadcast.set("{\"online\":7,\"broadcast\":{\"id\":4,\"title\":\"Hej\",\"message\":\"Nowa wiadomość\",\"skin\":\"Steve\"}}");
        AtomicInteger online = new AtomicInteger(-1);
        StudioBroadcast.start(dir, online::set);
        TestUi.waitFor("liczba online", () -> online.get() == 7);
        TestUi.waitFor("toast", () -> toast() != null);
        assertEquals(7, StudioBroadcast.getLastOnlineCount());
        // The id of the shown broadcast is written to broadcast-seen.txt, so that broadcast is not
        // shown again.
        assertEquals("4", Files.readString(dir.resolve("broadcast-seen.txt")));
        JButton close = TestUi.edt(() -> TestUi.find(toast(), JButton.class).get(0));
        // The close button must be at least its preferred width, so the × is not clipped.
        assertTrue(TestUi.edt(() -> close.getPreferredSize().width <= close.getWidth()), "ucięte „×”");
        TestUi.edt(() -> close.doClick());
        TestUi.waitFor("zamknięcie", () -> toast() == null);
        StudioBroadcast.stop();

        // pollOnce is private. Invoking it directly runs single polls without the background
        // schedule.
        Method poll = StudioBroadcast.class.getDeclaredMethod("pollOnce", Path.class, String.class);
        poll.setAccessible(true);
        Path seen = dir.resolve("broadcast-seen.txt");
        // Id 4 is already in the seen file, so this poll shows nothing.
        poll.invoke(null, seen, "cid12345");
        // Id 5 has an empty title and a blank message. It is neither shown nor recorded, but its
        // online count of 3 is still taken.
        broadcast.set("{\"online\":3,\"broadcast\":{\"id\":5,\"title\":\"\",\"message\":\" \"}}");
        poll.invoke(null, seen, "cid12345");
        // Passes an empty task through TestUi.edt so that work queued by the polls runs before the
        // toast check.
        TestUi.edt(() -> {});
        assertNull(TestUi.edt(NetworkTest::toast));
        assertEquals("4", Files.readString(seen));
        assertEquals(3, StudioBroadcast.getLastOnlineCount());

        StudioBroadcast.renderSamplePng(dir.resolve("baner.png"));
        BufferedImage banner = ImageIO.read(dir.resolve("baner.png").toFile());
        // The sample banner is rendered at 580 × 122.
        assertEquals(580, banner.getWidth());
        assertEquals(122, banner.getHeight());
    }

    @Test
    void updateButtonDownloadsAndCheckFallsBackToVersionFile() throws Exception {
        releaseStatus.set(500);
        // Temporary files go to the test directory, which is where the downloaded installer is
        // looked for.
        System.setProperty("java.io.tmpdir", dir.toString());
        Path base = dir.resolve("studio.properties");
        StudioModules modules = new StudioModules(null, base, new StudioAutomation(dir, () -> {}, m -> {}), m -> {});
        JTabbedPane tabs = TestUi.edt(() -> TestUi.find(new StudioSettings(new javax.swing.JFrame(), base, dir.resolve("studio.log"), modules,
                () -> {}, () -> {}, () -> {}, () -> "", m -> {}).buildPanel(), JTabbedPane.class).get(0));
        // Tab 3 of the settings panel holds the update controls.
        JComponent updates = (JComponent) tabs.getComponentAt(3);
        JTextArea info = TestUi.edt(() -> TestUi.find(updates, JTextArea.class).stream()
                .filter(a -> a.getText().startsWith("Zainstalowana wersja")).findFirst().get());
        // Pierwsze kliknięcie, jeszcze przed sprawdzeniem, pobiera spod -Dstudio.downloadUrl.
        TestUi.edt(() -> TestUi.button(updates, "Zaktualizuj teraz (1 klik)").doClick());
        TestUi.waitFor("pobrany instalator", () -> info.getText().startsWith("Uruchamianie instalatora"));
        assertTrue(Arrays.equals(installer, Files.readAllBytes(dir.resolve("Macrozginieszz-Studio-Setup.exe"))));
        TestUi.edt(() -> TestUi.button(updates, "Sprawdź teraz").doClick());
        // With /release failing, the check reads version.json and reports its edition and version.
        TestUi.waitFor("nowa wersja", () -> info.getText().startsWith("Dostępna nowa wersja: Studio FullV15 (v15.9.1)!"));

        // Versions compare part by part as numbers: 10 beats 7, equal versions are not newer, a
        // missing part does not make a version newer, and a leading v is ignored.
        assertTrue(StudioModules.isNewerVersion("15.10.0", "15.7.4"));
        assertFalse(StudioModules.isNewerVersion("15.7.4", "15.7.4"));
        assertFalse(StudioModules.isNewerVersion("15.7", "15.7.4"));
        assertTrue(StudioModules.isNewerVersion("v16", "15.7.4"));
    }
}
