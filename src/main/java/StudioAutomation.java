/*
 * Follows the game's latest.log from a daemon thread that polls once a second, reading only whole
 * lines appended since the previous poll and keeping those marked [CHAT]. Each chat message is
 * matched case-insensitively against the safety words, which the constructor loads from
 * automation-studio.properties and registerSafetyWord extends and saves. The trusted nicks are
 * reread from extra-studio.properties on every poll. When that list is non-empty, only a matching
 * sender counts. A hit queues stopAll on the Swing event thread and reports through onEvent.
 */
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Monitor czatu: czyta linie dopisane do latest.log i po haśle bezpieczeństwa
 * (od zaufanego gracza, gdy lista zaufanych jest ustawiona) zatrzymuje wszystkie makra.
 */
public final class StudioAutomation {
    private final Path dataDir;
    private final Path propsFile;
    private final Runnable stopAll;
    private final Consumer<String> onEvent;
    private final Properties props = new Properties();
    /**
     * Concurrent because the monitor thread iterates it while registerSafetyWord may add to it
     * from another thread.
     */
    private final Set<String> safetyWords = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService monitor;

    // Stan odczytu logu (tylko wątek monitora).
    private Path readPath;
    /**
     * -1 when no file is being followed; otherwise the byte just past the last whole line handled.
     */
    private long offset = -1L;

    public StudioAutomation(Path dataDir, Runnable stopAll, Consumer<String> onEvent) {
        this.dataDir = dataDir;
        this.propsFile = dataDir.resolve("automation-studio.properties");
        this.stopAll = stopAll;
        this.onEvent = onEvent;
        StudioModules.loadProps(this.propsFile, this.props);
        // Stored as one property joined with newlines, the same format registerSafetyWord writes.
        for (String word : this.props.getProperty("safety.words", "").split("\n")) {
            if (!word.trim().isEmpty()) this.safetyWords.add(word.trim());
        }
    }

    public String getLogPath() {
        // A non-blank saved log.path wins; otherwise the base is APPDATA, or the home directory
        // when APPDATA is unset or empty.
        String saved = this.props.getProperty("log.path", "").trim();
        if (!saved.isEmpty()) return saved;
        String base = System.getenv("APPDATA");
        if (base == null || base.isEmpty()) base = System.getProperty("user.home");
        return Paths.get(base, ".minecraft", "logs", "latest.log").toString();
    }

    public void registerSafetyWord(String word) {
        if (word == null || word.trim().isEmpty()) return;
        this.safetyWords.add(word.trim());
        synchronized (this.props) {
            this.props.setProperty("safety.words", String.join("\n", this.safetyWords));
            StudioModules.saveProps(this.propsFile, this.props, "Macrozginieszz Studio Automation");
        }
    }

    public synchronized void start() {
        if (this.monitor != null) return;
        // A daemon thread does not keep the JVM running at exit.
        this.monitor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mz-chat-monitor");
            t.setDaemon(true);
            return t;
        });
        this.monitor.scheduleWithFixedDelay(this::poll, 1L, 1L, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (this.monitor != null) { this.monitor.shutdownNow(); this.monitor = null; }
    }

    /** Jeden odczyt przyrostu logu; nigdy nie rzuca wyjątku. */
    void poll() {
        try {
            Path log = Paths.get(getLogPath());
            // A new or missing file resets state: an existing file is followed from its current
            // end, so lines written before it was first seen are never checked.
            if (!log.equals(this.readPath) || !Files.isRegularFile(log)) {
                this.readPath = Files.isRegularFile(log) ? log : null;
                this.offset = this.readPath != null ? Files.size(log) : -1L;
                return;
            }
            long size = Files.size(log);
            // A file smaller than the offset was replaced or truncated, so reading restarts at
            // byte 0.
            if (size < this.offset) this.offset = 0L;
            if (size == this.offset) return;
            // Reads at most 4 MB per poll, which also keeps the int cast in range; the rest is
            // read on later polls.
            byte[] bytes = new byte[(int) Math.min(size - this.offset, 4L * 1024 * 1024)];
            try (RandomAccessFile in = new RandomAccessFile(log.toFile(), "r")) {
                in.seek(this.offset);
                in.readFully(bytes);
            }
            // Tylko pełne linie; niepełna ostatnia zostaje w pliku do następnego odczytu.
            int end = bytes.length;
            while (end > 0 && bytes[end - 1] != '\n') end--;
            // With no newline in the chunk, the offset stays put and the partial line is reread
            // next time.
            if (end == 0) return;
            this.offset += end;
            String text = new String(bytes, 0, end, StandardCharsets.UTF_8);
            List<String> chat = new ArrayList<String>();
            for (String line : text.split("\r?\n")) {
                if (line.contains("[CHAT]")) chat.add(line);
            }
            if (chat.isEmpty() || this.safetyWords.isEmpty()) return;
            Properties extra = new Properties();
            StudioModules.loadProps(this.dataDir.resolve("extra-studio.properties"), extra);
            List<String> trusted = new ArrayList<String>();
            for (String nick : extra.getProperty("safety.trusted", "").split(",")) {
                if (!nick.trim().isEmpty()) trusted.add(nick.trim().toLowerCase(Locale.ROOT));
            }
            for (String line : chat) check(line.replaceAll("§.", ""), trusted);
        } catch (Exception ignored) {}
    }

    private void check(String line, List<String> trusted) {
        String chat = line.substring(line.indexOf("[CHAT]") + 6).trim();
        int split = -1;
        // Example: "<Nick> stop now" splits at '>' into sender "Nick" and message " stop now";
        // with no separator, the sender is empty.
        for (int i = 0; i < chat.length() && split < 0; i++) {
            char c = chat.charAt(i);
            if (c == ':' || c == '»' || c == '>') split = i;
        }
        String sender = split < 0 ? "" : chat.substring(0, split).replace("<", "").trim();
        String message = (split < 0 ? chat : chat.substring(split + 1)).toLowerCase(Locale.ROOT);
        boolean hit = false;
        for (String word : this.safetyWords) {
            if (message.contains(word.toLowerCase(Locale.ROOT))) { hit = true; break; }
        }
        if (!hit) return;
        if (!trusted.isEmpty()) {
            boolean known = false;
            // "[VIP] Nick" yields the tokens vip and nick, so a trusted nick matches; an empty
            // sender matches nothing.
            for (String token : sender.toLowerCase(Locale.ROOT).split("[^a-z0-9_]+")) {
                if (trusted.contains(token)) { known = true; break; }
            }
            if (!known) return;
        }
        // stopAll runs later on the Swing thread, while the report goes out from the monitor
        // thread at once.
        SwingUtilities.invokeLater(this.stopAll);
        this.onEvent.accept("Monitor czatu: wykryto hasło bezpieczeństwa od "
                + (sender.isEmpty() ? "nieznany" : sender) + " — zatrzymano makra");
    }
}
