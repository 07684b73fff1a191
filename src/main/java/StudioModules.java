/*
 * Gathers the studio's secondary features behind one object that the main window creates with its
 * frame, its settings file path, the automation engine and an event sink. The constructor resolves
 * file locations under the settings folder, loads the stats and extra property files into memory
 * and makes sure a default profile folder exists. Tab builders then read and write those shared
 * Properties objects and persist them through saveProps. A polling caller is expected to pass
 * readWindowMonitor results to updateWindowMonitor and elapsed run time to updateStats, which
 * refresh labels owned here and shown by the preview and stats tabs. Static helpers check for and
 * download updates over HTTP, and slow shell or network work runs on SwingWorker or daemon
 * threads.
 */
import static java.awt.Component.LEFT_ALIGNMENT;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Dodatkowe moduły Studia: profile, statystyki, monitor okien gry, podgląd czatu,
 * aktualizacje oraz pomniejsze zakładki ustawień.
 */
public final class StudioModules {
    /**
     * Parent for every dialog shown here; the eco-mode toggle also repaints it so a background
     * change appears at once.
     */
    private final JFrame frame;
    /**
     * Folder of the main settings file; every relative settings, stats, profile and monitor file
     * is resolved against it, so the path passed to the constructor must have a parent or
     * resolving the profiles folder fails.
     */
    private final Path baseDir;
    /**
     * Each direct subfolder is one profile, and the folder name is the profile name shown in the
     * combo.
     */
    private final Path profilesDir;
    private final Path statsFile;
    /**
     * Holds the activeProfile key plus the safety.*, rejoin.* and macro.N keys written by the tabs
     * below.
     */
    private final Path extraFile;
    private final StudioAutomation automation;
    private final Consumer<String> onEvent;
    /**
     * In-memory copy of the stats file; only totalSeconds and totalStarts are read and written, by
     * the constructor and updateStats.
     */
    private final Properties stats = new Properties();
    /**
     * Shared by several tabs; every save writes the whole object, so one tab's save also persists
     * any keys another tab has set in memory.
     */
    private final Properties extra = new Properties();

    // ============================================================
    // PODGLĄD OKIEN MINECRAFTA (plik window-monitor.txt)
    // ============================================================
    public static final class WindowEntry {
        /**
         * One row from a WIN= line of the monitor file. The string fields are kept as written in
         * the file; a scale that does not parse becomes 2.
         */
        public final long pid;
        public final String res;
        public final int scale;
        public final String state;   // IN_GAME | GUI_OPEN | BACKGROUND | MINIMIZED
        public final String title;
        public WindowEntry(long pid, String res, int scale, String state, String title) {
            this.pid = pid; this.res = res; this.scale = scale; this.state = state; this.title = title;
        }
    }

    /**
     * Mutable result of one read of the monitor file. Its defaults describe "no game found" (state
     * NOT_FOUND, not fresh, no windows), and readWindowMonitor returns it unchanged when the file
     * does not exist.
     */
    public static final class WindowSnapshot {
        public boolean fresh = false;
        public int count = 0;
        public String state = "NOT_FOUND";
        public String activeTitle = "";
        public String activeRes = "";
        public long activePid = 0;
        public int activeScale = 2;
        public boolean cursorVisible = true;
        public String activeMacro = "Gotowe";
        public int bgCount = 0;
        /**
         * LinkedHashMap keeps the file order of BG= lines; a repeated PID overwrites the earlier
         * status but keeps its first position.
         */
        public final Map<Long, String> bgStatus = new LinkedHashMap<Long, String>();
        public final List<WindowEntry> windows = new ArrayList<WindowEntry>();
    }

    /**
     * The one profile combo in the sidebar; refreshProfileCombo rebuilds its items, and its action
     * listener ignores events while updatingProfileCombo is set.
     */
    private final JComboBox<String> sidebarProfile = new JComboBox<String>();
    /**
     * Filled by loadLatestChat and styled when buildLiveChatTab attaches it.
     */
    private final JTextArea liveChatArea = new JTextArea();
    /**
     * The stat labels are created once and rewritten by updateStats; the active-profile label is
     * also set by refreshProfileCombo and switchProfile.
     */
    private final JLabel statSessionTime = StudioShell.label("00:00:00", 20, true, StudioVisuals.TEXT);
    private final JLabel statTotalTime = StudioShell.label("00:00:00", 20, true, StudioVisuals.TEXT);
    private final JLabel statTotalStarts = StudioShell.label("0", 20, true, StudioVisuals.TEXT);
    private final JLabel statActiveProfile = StudioShell.label("Profil 1", 18, true, StudioVisuals.VIOLET);
    // ========== WINDOW MONITOR UI ==========
    private final StudioVisuals.StatusPill monitorPill = new StudioVisuals.StatusPill("Szukanie gry…", StudioVisuals.AMBER);
    /**
     * Monitor labels written by updateWindowMonitor and placed into tiles by buildPreviewTab. A
     * Swing component can have only one parent, so building the preview tab a second time moves
     * them into the new tab.
     */
    private final JLabel monStateVal = StudioShell.label("Brak gry", 15, true, StudioVisuals.MUTED);
    private final JLabel monResVal = StudioShell.label("—", 15, true, StudioVisuals.CYAN);
    private final JLabel monCursorVal = StudioShell.label("—", 15, true, StudioVisuals.VIOLET);
    private final JLabel monMacroVal = StudioShell.label("Gotowe", 15, true, StudioVisuals.EMERALD);
    /**
     * Receives both the periodic monitor text and the manual scan output; a scan result stays
     * until the monitor renders text that differs from lastMonitorRendered.
     */
    private final JTextArea monitorArea = terminalArea("Monitor okien Minecrafta uruchamia się…\nOtwórz Minecraft 1.8.8 / BlazingPack, aby zobaczyć podgląd na żywo.\n");
    /**
     * Last text written to monitorArea, compared on each update so unchanged text does not reset
     * the scroll position.
     */
    private String lastMonitorRendered = "";
    /**
     * PID of the active game window from the latest snapshot; 0 makes focusMinecraftWindow fall
     * back to a title search.
     */
    private long lastActivePid = 0L;
    /**
     * Totals read once at construction. updateStats adds the current session to these fixed base
     * values each time, so a saved total is always base plus session and never counts a session
     * twice.
     */
    private long savedTotalSeconds = 0L;
    private int savedTotalStarts = 0;
    private String activeProfileName = "Profil 1";
    /**
     * Set while the combo is rebuilt programmatically so its listener does not treat the rebuild
     * as a user choosing a profile.
     */
    private boolean updatingProfileCombo = false;

    /**
     * Loading both files first matters because the totals and the active profile are read from
     * them right after; missing files or non-numeric values fall back to 0 and "Profil 1".
     */
    public StudioModules(JFrame frame, Path propertiesFile, StudioAutomation automation, Consumer<String> onEvent) {
        this.frame = frame;
        this.baseDir = propertiesFile.getParent();
        this.profilesDir = this.baseDir.resolve("profiles");
        this.statsFile = this.baseDir.resolve("stats-studio.properties");
        this.extraFile = this.baseDir.resolve("extra-studio.properties");
        this.automation = automation;
        this.onEvent = onEvent;
        loadProps(this.statsFile, this.stats);
        loadProps(this.extraFile, this.extra);
        this.savedTotalSeconds = parseLong(this.stats.getProperty("totalSeconds"), 0L);
        this.savedTotalStarts = (int) parseLong(this.stats.getProperty("totalStarts"), 0L);
        this.activeProfileName = this.extra.getProperty("activeProfile", "Profil 1");
        ensureDefaultProfile();
    }

    /** Odczytuje stan okien gry; plik starszy niż 6 s oznacza brak gry. */
    public WindowSnapshot readWindowMonitor() {
        // Reads KEY=value lines in any order; unknown lines are skipped and a key that appears
        // twice keeps the last value.
        WindowSnapshot snapshot = new WindowSnapshot();
        Path file = this.baseDir.resolve("window-monitor.txt");
        if (!Files.isRegularFile(file)) return snapshot;
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            long timestamp = 0L;
            for (String raw : lines) {
                if (raw == null) continue;
                // Strips a byte-order mark, which would otherwise hide the TS= or other prefix on
                // the first line.
                String line = raw.startsWith("\ufeff") ? raw.substring(1) : raw;
                if (line.startsWith("TS=")) {
                    // TS holds epoch milliseconds and is later compared with
                    // System.currentTimeMillis.
                    timestamp = parseLong(line.substring(3), 0L);
                } else if (line.startsWith("COUNT=")) {
                    snapshot.count = (int) parseLong(line.substring(6), 0L);
                } else if (line.startsWith("STATE=")) {
                    snapshot.state = line.substring(6).trim();
                } else if (line.startsWith("ACTIVE_TITLE=")) {
                    snapshot.activeTitle = line.substring(13).trim();
                } else if (line.startsWith("ACTIVE_RES=")) {
                    snapshot.activeRes = line.substring(11).trim();
                } else if (line.startsWith("ACTIVE_PID=")) {
                    snapshot.activePid = parseLong(line.substring(11), 0L);
                } else if (line.startsWith("ACTIVE_SCALE=")) {
                    // A missing or unparsable scale falls back to 2, matching the snapshot
                    // default.
                    snapshot.activeScale = (int) parseLong(line.substring(13), 2L);
                } else if (line.startsWith("CURSOR_VISIBLE=")) {
                    // Only the text "true" in any case counts as visible; any other value gives
                    // false, while an absent key keeps the default true.
                    snapshot.cursorVisible = "true".equalsIgnoreCase(line.substring(15).trim());
                } else if (line.startsWith("ACTIVE_MACRO=")) {
                    snapshot.activeMacro = line.substring(13).trim();
                } else if (line.startsWith("BG_COUNT=")) {
                    snapshot.bgCount = (int) parseLong(line.substring(9), 0L);
                } else if (line.startsWith("BG=")) {
                    // Format is BG=pid<TAB>status; the limit of 2 keeps any further tabs inside
                    // the status text, and a line without a tab is dropped.
                    String[] parts = line.substring(3).split("\t", 2);
                    if (parts.length >= 2) snapshot.bgStatus.put(parseLong(parts[0], 0L), parts[1]);
                } else if (line.startsWith("WIN=")) {
                    // Format is WIN=pid<TAB>resolution<TAB>scale<TAB>state<TAB>title, for example
                    // pid 1234, 1920x1080, 3, IN_GAME and then the title; the limit of 5 lets the
                    // title contain tabs, and rows with fewer fields are dropped.
                    String[] parts = line.substring(4).split("\t", 5);
                    if (parts.length >= 5) {
                        snapshot.windows.add(new WindowEntry(parseLong(parts[0], 0L), parts[1],
                                (int) parseLong(parts[2], 2L), parts[3], parts[4]));
                    }
                }
            }
            // Without a usable TS line the file's modification time stands in as the timestamp; if
            // that also fails the snapshot stays stale.
            if (timestamp <= 0L) {
                try { timestamp = Files.getLastModifiedTime(file).toMillis(); } catch (Exception ignored) {}
            }
            // Fresh means the timestamp lies within 6000 ms of now in either direction. A TS 10
            // 000 ms old is stale, and so is one 7000 ms in the future, for example after a clock
            // jump.
            snapshot.fresh = timestamp > 0L && Math.abs(System.currentTimeMillis() - timestamp) < 6000L;
            // A stale file resets only state, count and the window list; the active title,
            // resolution, PID, cursor, macro and background fields keep whatever the file said.
            if (!snapshot.fresh) {
                snapshot.state = "NOT_FOUND";
                snapshot.count = 0;
                snapshot.windows.clear();
            }
        } catch (Exception ignored) {}
        return snapshot;
    }

    /**
     * Maps the four state codes written by the monitor to display text; null or any other code
     * becomes the "no game" text.
     */
    public static String friendlyWindowState(String state) {
        if ("IN_GAME".equals(state)) return "W GRZE";
        if ("GUI_OPEN".equals(state)) return "MENU / GUI";
        if ("BACKGROUND".equals(state)) return "W TLE";
        if ("MINIMIZED".equals(state)) return "ZMINIMALIZOWANE";
        return "BRAK GRY";
    }

    /**
     * Sets Swing components, so it belongs on the event dispatch thread. The state decides the
     * pill, label text and colour together, and any state other than the four known codes shows
     * the searching state.
     */
    public void updateWindowMonitor(WindowSnapshot snapshot) {
        // Stored even when 0, so the focus button falls back to a title search when no active PID
        // is known.
        this.lastActivePid = snapshot.activePid;
        if ("IN_GAME".equals(snapshot.state)) {
            this.monitorPill.setStatus("W grze (" + snapshot.count + ")", StudioVisuals.EMERALD);
            this.monStateVal.setText("W grze");
            this.monStateVal.setForeground(StudioVisuals.EMERALD);
        } else if ("GUI_OPEN".equals(snapshot.state)) {
            this.monitorPill.setStatus("Menu / GUI (" + snapshot.count + ")", StudioVisuals.CYAN);
            this.monStateVal.setText("Menu / Czat");
            this.monStateVal.setForeground(StudioVisuals.CYAN);
        } else if ("BACKGROUND".equals(snapshot.state) || "MINIMIZED".equals(snapshot.state)) {
            this.monitorPill.setStatus("W tle (" + snapshot.count + ")", StudioVisuals.AMBER);
            this.monStateVal.setText("MINIMIZED".equals(snapshot.state) ? "Zminimalizowane" : "W tle");
            this.monStateVal.setForeground(StudioVisuals.AMBER);
        } else {
            this.monitorPill.setStatus("Szukanie gry…", StudioVisuals.MUTED);
            this.monStateVal.setText("Brak gry");
            this.monStateVal.setForeground(StudioVisuals.MUTED);
        }
        // Shows the resolution only when it is non-empty and not 0x0, for example "1920x1080 · GUI
        // 2"; otherwise a dash.
        this.monResVal.setText(snapshot.activeRes != null && !snapshot.activeRes.isEmpty()
                && !"0x0".equals(snapshot.activeRes)
                ? snapshot.activeRes + " · GUI " + snapshot.activeScale : "—");
        // With no windows counted the cursor tile shows a dash in the muted colour whatever
        // cursorVisible says; otherwise visible means a GUI cursor and hidden means the cursor is
        // captured by the 3D view.
        this.monCursorVal.setText(snapshot.count == 0 ? "—"
                : snapshot.cursorVisible ? "Widoczny (GUI)" : "Złapany (3D)");
        this.monCursorVal.setForeground(snapshot.count == 0 ? StudioVisuals.MUTED
                : snapshot.cursorVisible ? StudioVisuals.CYAN : StudioVisuals.EMERALD);
        this.monMacroVal.setText(snapshot.activeMacro != null && !snapshot.activeMacro.isEmpty()
                ? snapshot.activeMacro : "Gotowe");
        StringBuilder text = new StringBuilder();
        // An empty window list shows fixed help text instead of rows, so repeated empty snapshots
        // render identical text and do not touch the area.
        if (snapshot.windows.isEmpty()) {
            text.append("Brak otwartych okien Minecraft / BlazingPack / Lunar / Badlion / Feather.\n");
            text.append("Monitor odświeża stan automatycznie co 400 ms bez obciążania CPU.\n");
        } else {
            text.append(String.format("Wykryte okna Minecrafta (%d) — aktualizacja na żywo:\n\n",
                    snapshot.windows.size()));
            for (WindowEntry entry : snapshot.windows) {
                // %-6d left-aligns the PID in six columns so rows line up for PIDs up to six
                // digits.
                text.append(String.format("  [%s]  PID %-6d  %s (GUI %d)  —  %s\n",
                        friendlyWindowState(entry.state), entry.pid, entry.res, entry.scale, entry.title));
            }
        }
        String rendered = text.toString();
        // Podmiana tekstu tylko przy zmianie, by nie resetować przewijania.
        if (!rendered.equals(this.lastMonitorRendered)) {
            this.lastMonitorRendered = rendered;
            this.monitorArea.setText(rendered);
        }
    }

    // ============================================================
    // PROFILE KONFIGURACJI
    // ============================================================

    static void loadProps(Path file, Properties target) {
        // Merges into the target without clearing it, so existing keys survive unless the file
        // overrides them. A missing file is a no-op, and a read error leaves whatever loaded
        // before the failure.
        if (!Files.isRegularFile(file)) return;
        try (InputStream in = Files.newInputStream(file)) {
            target.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /** Zapisuje właściwości przez plik tymczasowy, który następnie zastępuje docelowy. */
    static void saveProps(Path file, Properties source, String comment) {
        // Writes to a temporary file in the same folder and then moves it over the target, so the
        // target is replaced in one step instead of being truncated and rewritten. All IO errors
        // are swallowed, so callers get no signal that a save failed.
        try {
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), "st-", ".tmp");
            try {
                try (Writer out = new OutputStreamWriter(Files.newOutputStream(tmp), StandardCharsets.UTF_8)) {
                    source.store(out, comment);
                }
                // Replaces an existing file; no atomic-move option is requested, so the guarantee
                // is only as strong as the platform's plain move.
                Files.move(tmp, file, REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary file no longer exists and this does
                // nothing; after a failed write or move it removes the leftover.
                Files.deleteIfExists(tmp);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Trims before parsing, so " 42 " gives 42, while null, "4.5" or "abc" give the fallback.
     * Callers that cast the result to int truncate values outside the int range.
     */
    private static long parseLong(String value, long fallback) {
        try { return value == null ? fallback : Long.parseLong(value.trim()); }
        catch (final NumberFormatException ignored) { return fallback; }
    }

    /**
     * Makes sure at least one profile folder exists; a failure is ignored, and listProfiles still
     * reports "Profil 1" when the folder is empty.
     */
    private void ensureDefaultProfile() {
        try { Files.createDirectories(this.profilesDir.resolve("Profil 1")); } catch (IOException ignored) {}
    }

    /**
     * Lists only subfolders of the profiles folder. Names are sorted by plain String order, so
     * "Profil 10" comes before "Profil 2", and "Profil 1" is added when nothing is found even if
     * its folder is missing.
     */
    public List<String> listProfiles() {
        final List<String> list = new ArrayList<String>();
        try {
            if (Files.isDirectory(this.profilesDir)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(this.profilesDir)) {
                    for (Path entry : ds) if (Files.isDirectory(entry)) list.add(entry.getFileName().toString());
                }
            }
        } catch (IOException ignored) {}
        if (list.isEmpty()) list.add("Profil 1");
        Collections.sort(list);
        return list;
    }

    /** Kompaktowa karta profilu w lewym rogu panelu bocznego. */
    public JPanel buildSidebarProfileCard() {
        // Attaches the shared sidebar combo and adds one more action listener to it on each call,
        // so it is meant to be called once.
        JPanel wrap = new StudioVisuals.GlassCard(12, true);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setBorder(new EmptyBorder(9, 11, 9, 11));
        wrap.setAlignmentX(LEFT_ALIGNMENT);
        // A fixed maximum height of 76 keeps the card from stretching vertically inside the
        // sidebar's BoxLayout.
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));

        // Nagłówek: etykieta + przycisk „+” tworzący nowy profil
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setAlignmentX(LEFT_ALIGNMENT);
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        header.add(StudioShell.label("PROFIL", 9, true, StudioVisuals.MUTED), BorderLayout.WEST);
        // The button paints itself from the theme accent colour: fill alpha 26 and outline alpha
        // 74 at rest, rising to 64 and 155 on rollover, with the label switching from a 45 %
        // accent-white mix to white.
        JButton addBtn = new JButton("+ Nowy") {
            @Override protected void paintComponent(Graphics graphics) {
                // Paints on a copy of the Graphics, disposed at the end, so quality hints and
                // colours do not leak into the rest of the paint.
                Graphics2D g2 = (Graphics2D) graphics.create();
                StudioVisuals.quality(g2);
                final boolean rollover = getModel().isRollover();
                final Color a = StudioTheme.accent();
                g2.setColor(StudioVisuals.alpha(a, rollover ? 64 : 26));
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                g2.setColor(StudioVisuals.alpha(a, rollover ? 155 : 74));
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
                g2.setFont(StudioVisuals.font(10, true));
                g2.setColor(rollover ? Color.WHITE : StudioVisuals.mix(a, Color.WHITE, 0.45f));
                FontMetrics fm = g2.getFontMetrics();
                // Centres the label: with a 54-pixel width and a 30-pixel text width, x = (54 -
                // 30) / 2 = 12; y places the baseline so the whole font height sits in the
                // vertical middle.
                g2.drawString(getText(), (getWidth() - fm.stringWidth(getText())) / 2,
                        (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                g2.dispose();
            }
        };
        addBtn.setToolTipText("Utwórz nowy własny profil");
        addBtn.setPreferredSize(new Dimension(54, 18));
        addBtn.setContentAreaFilled(false);
        addBtn.setBorderPainted(false);
        addBtn.setFocusPainted(false);
        addBtn.setOpaque(false);
        addBtn.setRolloverEnabled(true);
        addBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Passes no status label, so creation from the sidebar reports only through onEvent.
        addBtn.addActionListener(e -> promptCreateProfile(null));
        header.add(addBtn, BorderLayout.EAST);
        wrap.add(header);

        wrap.add(Box.createVerticalStrut(6));

        final JComboBox<String> combo = sidebarProfile;
        StudioTheme.styleCombo(combo);
        combo.setAlignmentX(LEFT_ALIGNMENT);
        combo.setPreferredSize(new Dimension(170, 32));
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        refreshProfileCombo();
        // Only a user selection that differs from the active profile triggers a switch;
        // programmatic rebuilds are skipped by the flag and a null selection is ignored.
        combo.addActionListener(e -> {
            if (updatingProfileCombo) return;
            Object selected = combo.getSelectedItem();
            if (selected == null) return;
            String selectedName = selected.toString();
            if (!selectedName.equals(activeProfileName)) switchProfile(selectedName);
        });
        wrap.add(combo);
        return wrap;
    }

    /** Pyta o nazwę, tworzy nowy profil z bieżących ustawień i od razu go aktywuje. */
    private void promptCreateProfile(JLabel lbl) {
        // A cancelled dialog returns null and nothing happens.
        String raw = JOptionPane.showInputDialog(this.frame,
                "Nazwa nowego profilu (np. PvP lub Kopanie):", "Nowy profil", JOptionPane.PLAIN_MESSAGE);
        if (raw == null) return;
        // Removes every character outside ASCII letters, digits, space, underscore and hyphen, so
        // "PvP/Łuk!" becomes "PvPuk"; a name that ends up empty creates nothing. An existing
        // profile name is not rejected, and its folder receives the current files.
        final String name = raw.trim().replaceAll("[^a-zA-Z0-9 _-]", "");
        if (name.isEmpty()) return;
        // The new profile starts as a copy of the live settings files; the previously active
        // profile is not snapshotted on this path.
        saveProfileSnapshot(name);
        this.activeProfileName = name;
        this.extra.setProperty("activeProfile", name);
        saveProps(this.extraFile, this.extra, "Macrozginieszz Studio Extra");
        // Rebuilds the combo under the guard flag, so selecting the new name there does not fire a
        // second switch.
        refreshProfileCombo();
        if (lbl != null) {
            lbl.setText("Utworzono i aktywowano profil: " + name);
            lbl.setForeground(StudioVisuals.EMERALD);
        }
        this.onEvent.accept("Utworzono profil: " + name);
    }

    /** Usuwa aktywny własny profil i wraca do głównego „Profil 1”. */
    private void deleteActiveProfile(JLabel lbl) {
        // The default profile cannot be deleted, which guarantees there is always a profile to
        // fall back to.
        if ("Profil 1".equals(this.activeProfileName)) {
            JOptionPane.showMessageDialog(this.frame,
                    "Domyślnego profilu „Profil 1” nie można usunąć.");
            return;
        }
        if (JOptionPane.showConfirmDialog(this.frame,
                "Usunąć profil „" + this.activeProfileName + "”?", "Usuń profil",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        // Captured before the switch, because switchProfile changes activeProfileName.
        final String name = this.activeProfileName;
        // Przełączenie przed usunięciem, bo zapis migawki odtworzyłby katalog profilu.
        switchProfile("Profil 1");
        try {
            Path dir = this.profilesDir.resolve(name);
            if (Files.isDirectory(dir)) {
                // Deletes only the folder's direct entries and then the folder. A non-empty nested
                // folder makes deleteIfExists throw, which ends the deletion silently and leaves
                // the rest in place.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                    for (Path e : ds) Files.deleteIfExists(e);
                }
                Files.deleteIfExists(dir);
            }
        } catch (IOException ignored) {}
        refreshProfileCombo();
        if (lbl != null) {
            lbl.setText("Usunięto profil: " + name + " (aktywny: Profil 1)");
            lbl.setForeground(StudioVisuals.AMBER);
        }
        this.onEvent.accept("Usunięto profil: " + name);
    }

    /**
     * The try/finally clears the guard flag even if filling the combo throws, so the listener is
     * never left disabled.
     */
    private void refreshProfileCombo() {
        this.updatingProfileCombo = true;
        try {
            this.sidebarProfile.removeAllItems();
            for (String name : listProfiles()) this.sidebarProfile.addItem(name);
            this.sidebarProfile.setSelectedItem(this.activeProfileName);
            this.statActiveProfile.setText(this.activeProfileName);
        } finally {
            this.updatingProfileCombo = false;
        }
    }

    /** Kopiuje bieżące pliki ustawień do katalogu profilu. */
    private void saveProfileSnapshot(String profileName) {
        // Copies the six fixed settings files from the settings folder into the profile folder,
        // overwriting older copies. A file missing from the settings folder is skipped, so the
        // profile keeps any older copy of it.
        try {
            Path dir = this.profilesDir.resolve(profileName);
            Files.createDirectories(dir);
            // This file list must stay the same as the one in switchProfile, or a profile would
            // save files it never restores, or the reverse.
            String[] allFiles = {
                "combat-studio.properties", "tools-studio.properties",
                "armor-coords.properties", "refill-coords.properties", "kopanie.properties",
                "mining-studio-extra.properties"
            };
            for (String f : allFiles) {
                Path src = this.baseDir.resolve(f);
                if (Files.isRegularFile(src)) Files.copy(src, dir.resolve(f), REPLACE_EXISTING);
            }
        } catch (IOException ignored) {}
    }

    /** Zapisuje bieżący profil, po czym wczytuje pliki ustawień wybranego profilu. */
    private void switchProfile(String targetName) {
        // Order matters: the current profile is saved first so unsaved edits are not lost, then
        // the new name is persisted, then the target's files are copied over the live ones.
        saveProfileSnapshot(this.activeProfileName);
        this.activeProfileName = targetName;
        this.extra.setProperty("activeProfile", targetName);
        saveProps(this.extraFile, this.extra, "Macrozginieszz Studio Extra");
        try {
            Path srcDir = this.profilesDir.resolve(targetName);
            // A target folder that is missing or lacks some files leaves the corresponding live
            // files as they are, so the new profile inherits them from the previous one.
            if (Files.isDirectory(srcDir)) {
                String[] allFiles = {
                    "combat-studio.properties", "tools-studio.properties",
                    "armor-coords.properties", "refill-coords.properties", "kopanie.properties",
                    "mining-studio-extra.properties"
                };
                for (String f : allFiles) {
                    Path src = srcDir.resolve(f);
                    if (Files.isRegularFile(src)) Files.copy(src, this.baseDir.resolve(f), REPLACE_EXISTING);
                }
            }
        } catch (IOException ignored) {}
        // Updates only the stats label; the sidebar combo is not rebuilt here, so callers outside
        // the combo listener refresh it themselves, as deleteActiveProfile does.
        this.statActiveProfile.setText(targetName);
        this.onEvent.accept("Przełączono profil na: " + targetName);
    }

    // ============================================================
    // STATYSTYKI
    // ============================================================

    public void updateStats(long runEpochNanos, int localStarts) {
        // The argument is the elapsed run time in nanoseconds, divided down to whole seconds: 90
        // 500 000 000 ns gives 90 s, shown as 00:01:30, and the total is the saved base plus these
        // 90 s.
        long sessionSeconds = runEpochNanos / 1_000_000_000L;
        long total = this.savedTotalSeconds + sessionSeconds;
        this.statSessionTime.setText(formatHms(sessionSeconds));
        this.statTotalTime.setText(formatHms(total));
        this.statTotalStarts.setText(Integer.toString(this.savedTotalStarts + localStarts));
        // Persists only in seconds that are a non-zero multiple of 15. A caller that polls several
        // times in such a second writes several times, one that skips it writes nothing until the
        // next multiple, and a zero session never writes.
        if (sessionSeconds > 0 && sessionSeconds % 15 == 0) {
            this.stats.setProperty("totalSeconds", Long.toString(total));
            this.stats.setProperty("totalStarts", Integer.toString(this.savedTotalStarts + localStarts));
            saveProps(this.statsFile, this.stats, "Macrozginieszz Studio Stats");
        }
    }

    /**
     * Hours do not wrap at 24: 90 061 s formats as 25:01:01.
     */
    private static String formatHms(long totalSeconds) {
        return String.format("%02d:%02d:%02d", totalSeconds / 3600L, (totalSeconds % 3600L) / 60L, totalSeconds % 60L);
    }

    // ============================================================
    // ZAKŁADKI FUNKCJI
    // ============================================================

    public JPanel buildMiningSafetyTab() {
        // The password field shows "stopmacro" until a value is saved. Saving writes both keys,
        // but only a non-empty password is registered with the automation engine; the
        // trusted-player list is stored only.
        final StudioVisuals.StatusPill pill = new StudioVisuals.StatusPill("Aktywne z Monitorem Czatu", StudioVisuals.EMERALD);
        final JPanel box = StudioShell.card("Bezpieczeństwo", "Hasło awaryjne od zaufanych graczy na czacie", 7,
                StudioVisuals.EMERALD, pill);
        final JTextField passwordField = field(this.extra.getProperty("safety.password", "stopmacro"));
        final JTextField trustedField = field(this.extra.getProperty("safety.trusted", ""));
        final JButton save = StudioVisuals.button("Zapisz i połącz z Monitorem Czatu", true);
        final JLabel status = StudioShell.label("Wykrycie hasła w latest.log zatrzymuje silnik makra i wysyła alert Discord.",
                11, false, StudioVisuals.MUTED);
        save.addActionListener(e -> {
            String password = passwordField.getText().trim();
            this.extra.setProperty("safety.password", password);
            this.extra.setProperty("safety.trusted", trustedField.getText().trim());
            saveProps(this.extraFile, this.extra, "Macrozginieszz Studio Extra");
            if (!password.isEmpty()) this.automation.registerSafetyWord(password);
            status.setText("Zapisano hasło bezpieczeństwa i zsynchronizowano z Monitorem Czatu.");
            status.setForeground(StudioVisuals.EMERALD);
            this.onEvent.accept("Zaktualizowano hasło bezpieczeństwa");
        });
        box.add(StudioShell.rowHeader("Hasło bezpieczeństwa",
                StudioShell.label("wykryte na czacie zatrzymuje makro", 11, false, StudioVisuals.MUTED)));
        box.add(Box.createVerticalStrut(6));
        box.add(passwordField);
        box.add(Box.createVerticalStrut(14));
        box.add(StudioShell.rowHeader("Zaufani gracze",
                StudioShell.label("nicki po przecinku (opcjonalnie)", 11, false, StudioVisuals.MUTED)));
        box.add(Box.createVerticalStrut(6));
        box.add(trustedField);
        box.add(Box.createVerticalStrut(16));
        box.add(save);
        box.add(Box.createVerticalStrut(10));
        box.add(status);
        box.add(Box.createVerticalGlue());
        // Places the settings card and its guide side by side in two equal columns.
        return pair(box, simpleGuide("Jak działa ochrona", "Bez modów — przez odczyt latest.log",
                StudioVisuals.EMERALD, new String[]{
                "Wpisz unikalne hasło (np. swój kod) i kliknij Zapisz — zostanie dodane do Monitora Czatu.",
                "W zakładce Automatyzacja → Monitor Czatu włącz monitorowanie pliku latest.log.",
                "Gdy hasło pojawi się na czacie, makro natychmiast zatrzymuje silnik i opcjonalnie wysyła alert na Discord."
        }));
    }

    /**
     * Stores the server address and the command list under rejoin.host and rejoin.cmds; within
     * this class the keys are only read back to prefill the two fields.
     */
    public JPanel buildAutoReturnTab() {
        final JPanel box = StudioShell.card("Auto-Powrót", "Konfiguracja adresu serwera i komend po powrocie", 5,
                StudioVisuals.AMBER, new StudioVisuals.StatusPill("Wymaga ręcznego powrotu", StudioVisuals.AMBER));
        final JTextField hostField = field(this.extra.getProperty("rejoin.host", ""));
        final JTextField cmdsField = field(this.extra.getProperty("rejoin.cmds", "/warp kopalnia"));
        final JButton save = StudioVisuals.button("Zapisz konfigurację", false);
        final JLabel status = StudioShell.label("Uczciwy status: automatyczne klikanie ekranu rozłączenia nie jest aktywne bez kalibracji klienta.",
                11, false, StudioVisuals.MUTED);
        save.addActionListener(e -> {
            this.extra.setProperty("rejoin.host", hostField.getText().trim());
            this.extra.setProperty("rejoin.cmds", cmdsField.getText().trim());
            saveProps(this.extraFile, this.extra, "Macrozginieszz Studio Extra");
            status.setText("Zapisano dane serwera i komendy pomocnicze.");
            status.setForeground(StudioVisuals.EMERALD);
        });
        box.add(StudioShell.rowHeader("Adres serwera",
                StudioShell.label("np. mc.serwer.pl", 11, false, StudioVisuals.MUTED)));
        box.add(Box.createVerticalStrut(6));
        box.add(hostField);
        box.add(Box.createVerticalStrut(14));
        box.add(StudioShell.rowHeader("Komendy po wejściu",
                StudioShell.label("po średniku", 11, false, StudioVisuals.MUTED)));
        box.add(Box.createVerticalStrut(6));
        box.add(cmdsField);
        box.add(Box.createVerticalStrut(14));
        box.add(save);
        box.add(Box.createVerticalStrut(10));
        box.add(status);
        // Caps the card size so it does not stretch across a wide window.
        box.setMaximumSize(new Dimension(680, 320));
        final JPanel wrap = StudioShell.vertical();
        wrap.add(box);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    /**
     * Each click scans into this tab's own text area, independent of the preview tab's monitor
     * area.
     */
    public JPanel buildMultiWindowTab() {
        final JPanel box = StudioShell.card("Kilka Okien", "Wykrywanie otwartych klientów Minecraft na komputerze", 2,
                StudioVisuals.VIOLET, new StudioVisuals.StatusPill("Tryb aktywnego okna", StudioVisuals.AMBER));
        final JTextArea area = terminalArea("Kliknij „Odśwież listę okien”, aby sprawdzić uruchomione okna Minecraft / BlazingPack.\n");
        final JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(BorderFactory.createLineBorder(StudioVisuals.LINE));
        scroll.setAlignmentX(LEFT_ALIGNMENT);
        scroll.setPreferredSize(new Dimension(500, 170));
        final JButton refresh = StudioVisuals.button("Odśwież listę okien", true);
        refresh.addActionListener(e -> scanMinecraftWindows(area));
        box.add(scroll);
        box.add(Box.createVerticalStrut(12));
        box.add(refresh);
        box.add(Box.createVerticalStrut(10));
        box.add(StudioShell.note("Uwaga: kopanie w tle na wielu zasłoniętych oknach BlazingPack jest odłożone (zabezpieczenia klienta). Zwykłe kopanie działa na aktywnym oknie gry."));
        box.setMaximumSize(new Dimension(760, 380));
        final JPanel wrap = StudioShell.vertical();
        wrap.add(box);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    /** Listuje procesy z oknem gry przez PowerShell w tle i wpisuje wynik do pola. */
    private void scanMinecraftWindows(final JTextArea target) {
        // Set on the event thread right away so the user sees the scan has started before the
        // background process returns.
        target.setText("Skanowanie otwartych okien...\n");
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() {
                try {
                    // Runs a PowerShell pipeline that keeps processes with a non-empty main window
                    // title matching a pattern of game client names and prints PID, process name
                    // and title as a table. Stderr is merged into stdout so PowerShell errors show
                    // up in the result text; where powershell.exe cannot be started, the exception
                    // message is shown instead.
                    Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command",
                            "Get-Process | Where-Object { $_.MainWindowTitle -and ($_.MainWindowTitle -match 'Minecraft|BlazingPack|Lunar|Badlion|Feather|Java') } | Select-Object -Property Id,ProcessName,MainWindowTitle | Format-Table -AutoSize | Out-String")
                            .redirectErrorStream(true).start();
                    StringBuilder out = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) out.append(line).append('\n');
                    }
                    process.waitFor(4L, TimeUnit.SECONDS);
                    String result = out.toString().trim();
                    return result.isEmpty() ? "Nie wykryto obecnie żadnego otwartego okna Minecraft / BlazingPack." : result;
                } catch (Exception ex) {
                    return "Nie można zeskanować okien: " + ex.getMessage();
                }
            }
            // Runs on the event thread; if get() throws, the placeholder text stays in the area.
            @Override protected void done() {
                try { target.setText(get()); } catch (Exception ignored) {}
            }
        }.execute();
    }

    /**
     * Four slots map to keys macro.1 to macro.4. Slot 1 shows "/repair;/feed" only while its key
     * is absent, and saving writes all four trimmed values, empty ones included.
     */
    public JPanel buildMacrosTab() {
        final JPanel box = StudioShell.card("Makra sekwencyjne",
                "Własne sekwencje komend uruchamiane jednym skrótem", 8, StudioVisuals.ROSE,
                new StudioVisuals.StatusPill("4 sloty makr", StudioVisuals.VIOLET));
        final JLabel status = StudioShell.label("Wpisz komendy (oddzielone średnikiem ;) — wykonują się po kolei w grze.",
                11, false, StudioVisuals.MUTED);
        // Kept in an array so the save listener can read every slot's field after the loop.
        final JTextField[] fields = new JTextField[4];
        for (int i = 0; i < 4; i++) {
            final int slot = i + 1;
            JPanel row = new JPanel(new BorderLayout(10, 0));
            row.setOpaque(false);
            row.setAlignmentX(LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            JLabel name = StudioShell.label("Makro " + slot, 12, true, StudioVisuals.TEXT);
            name.setPreferredSize(new Dimension(64, 34));
            fields[i] = field(this.extra.getProperty("macro." + slot, i == 0 ? "/repair;/feed" : ""));
            row.add(name, BorderLayout.WEST);
            row.add(fields[i], BorderLayout.CENTER);
            box.add(row);
            box.add(Box.createVerticalStrut(10));
        }
        final JButton save = StudioVisuals.button("Zapisz sekwencje makr", true);
        save.addActionListener(e -> {
            for (int i = 0; i < 4; i++) {
                this.extra.setProperty("macro." + (i + 1), fields[i].getText().trim());
            }
            saveProps(this.extraFile, this.extra, "Macrozginieszz Studio Extra");
            status.setText("Zapisano 4 sloty makr sekwencyjnych.");
            status.setForeground(StudioVisuals.EMERALD);
            this.onEvent.accept("Zapisano sekwencje makr");
        });
        box.add(Box.createVerticalStrut(6));
        box.add(save);
        box.add(Box.createVerticalStrut(10));
        box.add(status);
        box.add(Box.createVerticalGlue());
        return pair(box, simpleGuide("Jak korzystać z Makr", "Szybkie serie komend", StudioVisuals.ROSE, new String[]{
                "Pojedyncze komendy pod 1 przyciskiem (w tym M4 / M5 myszy) najlepiej dodać w zakładce Bindy.",
                "Tutaj możesz zapisać gotowe zestawy wielokrotnych komend oddzielonych średnikiem, np. /repair;/feed.",
                "Wszystkie akcje czatu automatycznie szanują F10 oraz wstrzymują się, gdy sam piszesz na czacie."
        }));
    }

    /**
     * Styles and attaches the shared chat area and loads the log once while building; calling it
     * again moves the same area into the new tab.
     */
    public JPanel buildLiveChatTab() {
        final JPanel box = StudioShell.card("Podgląd czatu gry",
                "Ostatnie linie czatu z pliku latest.log (tylko odczyt)", 4, StudioVisuals.CYAN, null);
        this.liveChatArea.setEditable(false);
        this.liveChatArea.setLineWrap(true);
        this.liveChatArea.setWrapStyleWord(true);
        this.liveChatArea.setBackground(new Color(12, 10, 22));
        this.liveChatArea.setForeground(new Color(204, 198, 230));
        this.liveChatArea.setFont(new Font("Consolas", Font.PLAIN, 11));
        this.liveChatArea.setMargin(new Insets(12, 12, 12, 12));
        final JScrollPane scroll = new JScrollPane(this.liveChatArea);
        StudioVisuals.styleScroll(scroll, true);
        scroll.setAlignmentX(LEFT_ALIGNMENT);
        scroll.setPreferredSize(new Dimension(600, 320));
        final JButton refresh = StudioVisuals.button("Odśwież czat z latest.log", false);
        refresh.addActionListener(e -> loadLatestChat());
        box.add(scroll);
        box.add(Box.createVerticalStrut(12));
        box.add(refresh);
        loadLatestChat();
        final JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(box, BorderLayout.CENTER);
        return wrap;
    }

    private void loadLatestChat() {
        // The log path comes from the automation engine's chat monitor setting, so this view
        // follows whatever file that monitor is set to.
        String logPath = this.automation.getLogPath();
        if (logPath == null || logPath.isEmpty()) {
            this.liveChatArea.setText("Nie wskazano pliku latest.log. Ustaw go w Automatyzacja → Monitor Czatu.\n");
            return;
        }
        Path log = Paths.get(logPath);
        if (!Files.isRegularFile(log)) {
            this.liveChatArea.setText("Plik nie istnieje: " + logPath
                    + "\nUruchom Minecrafta lub wybierz właściwą ścieżkę w Monitorze Czatu.\n");
            return;
        }
        String tail = StudioShell.tail(log);
        StringBuilder out = new StringBuilder();
        // Linie czatu zawsze, pozostałe tylko dopóki tekst ma mniej niż 4000 znaków.
        for (String line : tail.split("\\r?\\n")) {
            // Once the collected text reaches 4000 characters, only lines containing "[CHAT]" or
            // "Chat" are added, so the result can grow past 4000 characters. For example, a long
            // tail keeps every line up to the limit and then only chat lines.
            if (line.contains("[CHAT]") || line.contains("Chat") || out.length() < 4000) {
                out.append(line).append('\n');
            }
        }
        this.liveChatArea.setText(out.length() == 0 ? "Brak wpisów w latest.log.\n" : out.toString());
        // Moves the caret to the end so the area scrolls to the newest lines.
        this.liveChatArea.setCaretPosition(this.liveChatArea.getDocument().getLength());
    }

    /**
     * The four tiles show the shared stat labels, so values written by updateStats and the profile
     * methods appear here without further wiring.
     */
    public JPanel buildStatsTab() {
        final JPanel box = StudioShell.card("Statystyki pracy",
                "Rzeczywisty czas działania silnika z tej sesji i łącznie", 4, StudioVisuals.VIOLET,
                new StudioVisuals.StatusPill("Zapis lokalny", StudioVisuals.EMERALD));
        final JPanel tiles = new JPanel(new GridLayout(1, 4, 14, 0));
        tiles.setOpaque(false);
        tiles.setAlignmentX(LEFT_ALIGNMENT);
        tiles.setMaximumSize(new Dimension(Integer.MAX_VALUE, 92));
        tiles.add(statTile("Bieżąca sesja", this.statSessionTime));
        tiles.add(statTile("Łączny czas pracy", this.statTotalTime));
        tiles.add(statTile("Łączne uruchomienia", this.statTotalStarts));
        tiles.add(statTile("Aktywny profil", this.statActiveProfile));
        box.add(tiles);
        box.add(Box.createVerticalStrut(14));
        box.add(StudioShell.note("Statystyki liczą wyłącznie realny czas pracy pomocnika i są zapisywane lokalnie w folderze ustawień."));
        box.setMaximumSize(new Dimension(Integer.MAX_VALUE, 230));
        final JPanel wrap = StudioShell.vertical();
        wrap.add(box);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    /**
     * Wires the shared monitor pill, labels and area into one tab; the area and pill are the same
     * objects updateWindowMonitor writes to.
     */
    public JPanel buildPreviewTab() {
        final JPanel box = StudioShell.card("Monitor okien Minecrafta",
                "Podgląd na żywo stanu gry, kursora LWJGL i wykrytych okien", 1, StudioVisuals.CYAN,
                this.monitorPill);
        final JPanel tiles = new JPanel(new GridLayout(1, 4, 12, 0));
        tiles.setOpaque(false);
        tiles.setAlignmentX(LEFT_ALIGNMENT);
        tiles.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        tiles.add(statTile("Stan okna", this.monStateVal));
        tiles.add(statTile("Ekran i GUI", this.monResVal));
        tiles.add(statTile("Kursor gry", this.monCursorVal));
        tiles.add(statTile("Aktywny moduł", this.monMacroVal));
        box.add(tiles);
        box.add(Box.createVerticalStrut(12));
        final JScrollPane scroll = new JScrollPane(this.monitorArea);
        StudioVisuals.styleScroll(scroll, true);
        scroll.setAlignmentX(LEFT_ALIGNMENT);
        scroll.setPreferredSize(new Dimension(640, 165));
        scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 185));
        box.add(scroll);
        box.add(Box.createVerticalStrut(12));
        final Path miningFile = this.baseDir.resolve("mining-studio-extra.properties");
        final Properties mining = new Properties();
        loadProps(miningFile, mining);
        // The GUI pause stays on unless the mining file holds exactly "false" in some case, so a
        // missing file or key means on.
        final boolean pauseInGui = !"false".equalsIgnoreCase(mining.getProperty("monitor.pauseInGui", "true"));
        final JCheckBox pauseCheck = new JCheckBox("Automatycznie wstrzymuj makra, gdy otwarte jest menu / czat / ekwipunek", pauseInGui);
        pauseCheck.setOpaque(false);
        pauseCheck.setAlignmentX(LEFT_ALIGNMENT);
        pauseCheck.setForeground(StudioVisuals.TEXT);
        pauseCheck.setFont(StudioVisuals.font(12, true));
        pauseCheck.setIcon(StudioTheme.switchIcon());
        pauseCheck.setIconTextGap(10);
        pauseCheck.setFocusPainted(false);
        pauseCheck.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Reloads the mining file at click time and changes only this key, so other keys written
        // to that file since the tab was built are not overwritten with a stale copy.
        pauseCheck.addActionListener(e -> {
            Properties current = new Properties();
            loadProps(miningFile, current);
            current.setProperty("monitor.pauseInGui", Boolean.toString(pauseCheck.isSelected()));
            saveProps(miningFile, current, "Macrozginieszz Studio Mining Extra");
            this.onEvent.accept(pauseCheck.isSelected() ? "Monitor Okien: włączono ochronę GUI/menu"
                    : "Monitor Okien: wyłączono ochronę GUI/menu");
        });
        box.add(pauseCheck);
        box.add(Box.createVerticalStrut(12));
        final JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(LEFT_ALIGNMENT);
        final JButton focus = StudioVisuals.button("Przejdź do okna gry", true);
        final JButton scan = StudioVisuals.button("Skanuj ręcznie", false);
        focus.addActionListener(e -> focusMinecraftWindow());
        // The manual scan writes into the live monitor area; its output stays visible until the
        // next monitor update renders text different from the last one.
        scan.addActionListener(e -> scanMinecraftWindows(this.monitorArea));
        btnRow.add(focus);
        btnRow.add(scan);
        box.add(btnRow);
        box.setMaximumSize(new Dimension(Integer.MAX_VALUE, 460));
        final JPanel wrap = StudioShell.vertical();
        wrap.add(box);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    /** Aktywuje okno gry po PID z monitora, a bez niego pierwsze okno pasujące tytułem. */
    private void focusMinecraftWindow() {
        // The PID is read on the event thread before the worker starts, so the background task
        // uses the value current at click time.
        final long pid = this.lastActivePid;
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() {
                try {
                    // With a known PID the script activates that process's window through
                    // WScript.Shell; otherwise it picks the first process whose window title
                    // matches a client name pattern and activates that, doing nothing when none
                    // matches.
                    String script = pid > 0L
                            ? "$ws = New-Object -ComObject WScript.Shell; $ws.AppActivate(" + pid + ") | Out-Null"
                            : "$p = Get-Process | Where-Object { $_.MainWindowTitle -match 'Minecraft|BlazingPack|Lunar|Badlion|Feather|LabyMod' } | Select-Object -First 1; if($p){ (New-Object -ComObject WScript.Shell).AppActivate($p.Id) | Out-Null }";
                    // The process is started and neither waited for nor read; any start failure is
                    // ignored, so the button gives no feedback.
                    new ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command", script).start();
                } catch (Exception ignored) {}
                return null;
            }
        }.execute();
    }

    /**
     * The stop button simply runs the callback supplied by the caller. The eco checkbox starts
     * checked when the animated background is off and repaints the whole frame after each toggle.
     */
    public JPanel buildEmergencyTab(Runnable stopAll) {
        final JPanel box = StudioShell.card("Awaryjne zatrzymanie i tryb oszczędny",
                "Natychmiastowe wyłączenie wszystkich makr jednym przyciskiem", 7, StudioVisuals.DANGER,
                new StudioVisuals.StatusPill("F10 globalne", StudioVisuals.VIOLET));
        final JButton stop = StudioVisuals.button("Zatrzymaj wszystkie makra teraz", false);
        stop.addActionListener(e -> stopAll.run());
        final JCheckBox ecoCheck = new JCheckBox("Tryb oszczędny (wyłącza animację tła, minimalne użycie CPU)",
                !StudioTheme.isAuroraEnabled());
        ecoCheck.setOpaque(false);
        ecoCheck.setAlignmentX(LEFT_ALIGNMENT);
        ecoCheck.setForeground(StudioVisuals.TEXT);
        ecoCheck.setFont(StudioVisuals.font(12, true));
        ecoCheck.setIcon(StudioTheme.switchIcon());
        ecoCheck.setIconTextGap(10);
        ecoCheck.setFocusPainted(false);
        ecoCheck.addActionListener(e -> {
            StudioTheme.setEcoMode(ecoCheck.isSelected());
            this.frame.repaint();
        });
        box.add(StudioShell.note("Klawisz F10 jest na stałe zarezerwowany jako globalny stop — natychmiast zwalnia LPM, PPM, Spację, SHIFT i wyłącza wszystkie aktywne pętle."));
        box.add(Box.createVerticalStrut(14));
        box.add(ecoCheck);
        box.add(Box.createVerticalStrut(14));
        box.add(stop);
        box.setMaximumSize(new Dimension(680, 240));
        final JPanel wrap = StudioShell.vertical();
        wrap.add(box);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    /**
     * The three buttons act on the active profile. "Save current" snapshots the live files into
     * the active profile's folder without switching, while create and delete report through the
     * status label.
     */
    public JPanel buildProfilesCard() {
        final JPanel box = StudioShell.card("Profile konfiguracji",
                "Zapisuj i przełączaj osobne zestawy ustawień (np. PvP / Kopanie)", 2,
                StudioVisuals.CYAN, null);
        final JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(LEFT_ALIGNMENT);
        final JButton create = StudioVisuals.button("Nowy profil", true);
        final JButton save = StudioVisuals.button("Zapisz bieżący", false);
        final JButton delete = StudioVisuals.button("Usuń profil", false);
        delete.putClientProperty("mz.tone", "danger");
        final JLabel status = StudioShell.label("Aktywny profil: " + this.activeProfileName
                + " (domyślnie 1 profil — kolejne tworzysz sam)", 11, false, StudioVisuals.TEXT_SOFT);
        create.addActionListener(e -> promptCreateProfile(status));
        save.addActionListener(e -> {
            saveProfileSnapshot(this.activeProfileName);
            status.setText("Zapisano bieżące ustawienia do profilu: " + this.activeProfileName);
            status.setForeground(StudioVisuals.EMERALD);
        });
        delete.addActionListener(e -> deleteActiveProfile(status));
        btnRow.add(create);
        btnRow.add(save);
        btnRow.add(delete);
        box.add(btnRow);
        box.add(Box.createVerticalStrut(10));
        box.add(status);
        box.setMaximumSize(new Dimension(640, 175));
        return box;
    }

    // ============================================================
    // AKTUALIZACJE — sprawdzanie wersji i pobieranie nowego instalatora
    // ============================================================

    /** Zainstalowana (lokalnie) wersja. */
    public static final String CURRENT_VERSION = "15.7.4";
    /** Edycja zainstalowana lokalnie. */
    public static final String CURRENT_EDITION = "Studio FullV15";
    /** Główny endpoint z informacją o wydaniu. */
    private static final String RELEASE_API_URL = System.getProperty("studio.releaseUrl", "https://release-api.example/v1/release");
    /** Zapasowy statyczny plik z wersją. */
    private static final String VERSION_JSON_URL = System.getProperty("studio.versionUrl", "https://studio-updates.example/assets/version.json");
    /** Domyślny adres instalatora używany, gdy serwer nie zwróci pola downloadUrl. */
    private static final String DEFAULT_DOWNLOAD_URL =
            System.getProperty("studio.downloadUrl", "https://studio-updates.example/assets/Studio-Setup.exe");

    /** Wynik sprawdzenia aktualizacji. */
    public static final class UpdateInfo {
        /**
         * Each text field holds the value parsed from the server reply or its fallback;
         * updateAvailable is computed once against CURRENT_VERSION when the object is built.
         */
        public final String version;
        public final String edition;
        public final String downloadUrl;
        public final String notes;
        public final boolean updateAvailable;
        public UpdateInfo(String version, String edition, String downloadUrl, String notes, boolean updateAvailable) {
            this.version = version; this.edition = edition; this.downloadUrl = downloadUrl;
            this.notes = notes; this.updateAvailable = updateAvailable;
        }
    }

    /** True tylko wtedy, gdy `candidate` jest ściśle nowsza od `current` (np. "15.7.4" > "15.2.0"). */
    public static boolean isNewerVersion(String candidate, String current) {
        // Compares dot-separated parts numerically from left to right, treating missing parts as 0
        // and stripping non-digits from each part. "2.10" beats "2.9" because 10 > 9, "1.2" equals
        // "1.2.0" and returns false, and "1.3-beta" counts as 1.3. An empty or null candidate is
        // never newer, while current must not be null.
        if (candidate == null || candidate.trim().isEmpty()) return false;
        String[] c = candidate.trim().split("\\.");
        String[] k = current.trim().split("\\.");
        int max = Math.max(c.length, k.length);
        for (int i = 0; i < max; i++) {
            // A part with no digits becomes an empty string, whose parse fails and falls back to
            // 0; the int cast truncates very large parts.
            int ci = i < c.length ? (int) parseLong(c[i].replaceAll("[^0-9]", ""), 0L) : 0;
            int ki = i < k.length ? (int) parseLong(k[i].replaceAll("[^0-9]", ""), 0L) : 0;
            if (ci != ki) return ci > ki;
        }
        return false;
    }

    /** Parser minimalny: wyciąga `"key":"value"` bez potrzeby Jacksona. */
    private static String extractJsonStr(String json, String key, String fallback) {
        // Matches the key only when the colon and opening quote follow it with no whitespace:
        // {"version":"2.1"} gives "2.1", but {"version": "2.1"} gives the fallback. The value ends
        // at the next quote, so escaped quotes cut it short, and an empty value also returns the
        // fallback.
        String marker = "\"" + key + "\":\"";
        int start = json.indexOf(marker);
        if (start < 0) return fallback;
        start += marker.length();
        int end = json.indexOf('"', start);
        return end > start ? json.substring(start, end) : fallback;
    }

    /**
     * Pobiera najnowsze informacje o wersji. Najpierw odpytuje API wydań,
     * a przy błędzie lub kodzie innym niż 200 próbuje statycznego `version.json`.
     */
    public static UpdateInfo fetchLatestUpdateInfo() throws IOException {
        // Tries the release endpoint first and the static file second, both overridable through
        // system properties. A non-200 reply moves on without recording an error, so two non-200
        // replies end in the generic IOException while a network failure rethrows the last
        // IOException.
        IOException lastErr = null;
        for (final String target : new String[] { RELEASE_API_URL, VERSION_JSON_URL }) {
            try {
                final java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL(target + "?t=" + System.currentTimeMillis()).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) MacrozginieszzStudio/" + CURRENT_VERSION);
                if (conn.getResponseCode() != 200) continue;
                try (final InputStream in = conn.getInputStream()) {
                    final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                    final byte[] tmp = new byte[1024];
                    int read;
                    while ((read = in.read(tmp)) != -1) buf.write(tmp, 0, read);
                    final String json = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                    // A reply without a version falls back to CURRENT_VERSION, which compares as
                    // not newer, so a malformed reply reads as "up to date".
                    final String latest = extractJsonStr(json, "version", CURRENT_VERSION);
                    final String edition = extractJsonStr(json, "edition", CURRENT_EDITION);
                    final String download = extractJsonStr(json, "downloadUrl", DEFAULT_DOWNLOAD_URL);
                    final String notes = extractJsonStr(json, "notes", "Nowa wersja Macrozginieszz Studio jest dostępna do pobrania.");
                    return new UpdateInfo(latest, edition, download, notes, isNewerVersion(latest, CURRENT_VERSION));
                }
            } catch (IOException ioe) {
                lastErr = ioe;
            }
        }
        throw lastErr != null ? lastErr : new IOException("Brak odpowiedzi serwera aktualizacji");
    }

    /**
     * Pobiera instalator do katalogu tymczasowego, uruchamia go i zamyka aplikację.
     * Operacje sieciowe działają w SwingWorkerze. Gdy pobieranie się nie powiedzie,
     * link otwierany jest w domyślnej przeglądarce.
     */
    public static void downloadAndRunUpdater(final Component parent,
                                             final String downloadUrl,
                                             final Consumer<String> statusCb) {
        final String target = (downloadUrl == null || !downloadUrl.startsWith("https://"))
                ? DEFAULT_DOWNLOAD_URL : downloadUrl;
        new SwingWorker<Path, Integer>() {
            private String err;
            @Override protected Path doInBackground() {
                try {
                    final java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                            new java.net.URL(target).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(30000);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) MacrozginieszzStudio/" + CURRENT_VERSION);
                    // getContentLength is -1 when the server sends no length; then no progress is
                    // published and only the final messages appear.
                    final int total = c.getContentLength();
                    // Always the same file name in the system temp folder, overwritten on each
                    // download.
                    final Path out = Paths.get(
                            System.getProperty("java.io.tmpdir"),
                            "Macrozginieszz-Studio-Setup.exe");
                    try (final InputStream in = c.getInputStream();
                         final java.io.OutputStream os = Files.newOutputStream(out)) {
                        final byte[] tmp = new byte[16 * 1024];
                        int read; long received = 0;
                        while ((read = in.read(tmp)) != -1) {
                            os.write(tmp, 0, read);
                            received += read;
                            // Progress is received bytes times 100 divided by the total, capped at
                            // 100: 512 KiB of 2048 KiB publishes 25.
                            if (total > 0) publish((int) Math.min(100, received * 100 / total));
                        }
                    }
                    return out;
                } catch (Exception ex) { err = ex.getMessage(); return null; }
            }
            // publish calls can be merged into one chunk list, so only the latest percentage is
            // shown.
            @Override protected void process(List<Integer> chunks) {
                if (statusCb != null && !chunks.isEmpty())
                    statusCb.accept("Pobieranie aktualizacji… " + chunks.get(chunks.size() - 1) + "%");
            }
            @Override protected void done() {
                try {
                    Path p = get();
                    // A null path means the worker caught an error; the status then shows that
                    // error's message and the download link opens in the browser instead.
                    if (p == null || !Files.isRegularFile(p)) {
                        if (statusCb != null)
                            statusCb.accept("Błąd pobierania (" + err + ") — otwieram w przeglądarce…");
                        openDownloadUrl(target);
                        return;
                    }
                    if (statusCb != null)
                        statusCb.accept("Uruchamianie instalatora aktualizacji…");
                    // Starts the downloaded installer, stops the broadcast and HUD helpers, then
                    // exits the JVM 600 ms later through a one-shot Swing timer. Any exception on
                    // this path opens the browser link instead.
                    new ProcessBuilder(p.toAbsolutePath().toString()).start();
                    // Zatrzymuje usługi pomocnicze i po krótkiej chwili zamyka aplikację.
                    StudioBroadcast.stop();
                    StudioHud.stop();
                    javax.swing.Timer t = new javax.swing.Timer(600,
                            e -> System.exit(0));
                    t.setRepeats(false); t.start();
                } catch (Exception ex) {
                    openDownloadUrl(target);
                }
            }
        }.execute();
    }

    /** Otwiera bezpośredni link do pobrania w domyślnej przeglądarce. */
    public static void openDownloadUrl(String url) {
        // A null or empty URL opens the default installer address; without desktop support, or on
        // any error, nothing happens.
        try {
            if (java.awt.Desktop.isDesktopSupported())
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(
                    url != null && !url.isEmpty() ? url : DEFAULT_DOWNLOAD_URL));
        } catch (Exception ignored) {}
    }

    /* Planer na wątku demona — sprawdza co 30 min. */
    private ScheduledExecutorService updateScheduler;

    /** Ostatnio zgłoszona wersja — by nie powtarzać tego samego powiadomienia. */
    private volatile String notifiedVersion = "";

    /**
     * Startuje planer sprawdzający wersję: pierwszy raz po 3 s, potem co 30 minut.
     * Gdy znajdzie nowszą wersję, wywołuje callback na EDT z obiektem `UpdateInfo`.
     */
    public void startAutoUpdateChecker(final Consumer<UpdateInfo> onUpdate) {
        // A second call while the scheduler exists does nothing; stopAutoUpdateChecker clears the
        // field so it can be started again.
        if (updateScheduler != null) return;
        updateScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mz-update-checker");
            // Daemon thread, so the checker never keeps the JVM alive after the window closes.
            t.setDaemon(true);
            return t;
        });
        // The first check runs after 3 s and each following one 1800 s after the previous one
        // finishes. Exceptions are caught inside the task, because one escaping would cancel all
        // later runs.
        updateScheduler.scheduleWithFixedDelay(() -> {
            try {
                UpdateInfo info = fetchLatestUpdateInfo();
                // notifiedVersion makes the callback fire once per new version; the same newer
                // version found again 30 minutes later is not reported twice.
                if (info.updateAvailable && !info.version.equals(notifiedVersion)) {
                    notifiedVersion = info.version;
                    SwingUtilities.invokeLater(() -> onUpdate.accept(info));
                }
            } catch (Exception ignored) {}
        }, 3L, 1800L, TimeUnit.SECONDS);
    }

    /** Zatrzymuje planer sprawdzania aktualizacji. */
    public void stopAutoUpdateChecker() {
        // shutdownNow interrupts a check in progress and drops pending runs.
        if (updateScheduler != null) { updateScheduler.shutdownNow(); updateScheduler = null; }
    }

    // ============================================================
    // ZAKŁADKI
    // ============================================================

    public JPanel buildUpdatesTab() {
        // Manual update check tab. The check button fills the status, the pill and the hidden
        // update button from a background fetch.
        final StudioVisuals.StatusPill verPill = new StudioVisuals.StatusPill(
                CURRENT_EDITION + " (v" + CURRENT_VERSION + ")", StudioVisuals.VIOLET);
        final JPanel box = StudioShell.card("Aktualizacje",
                "Automatyczne sprawdzanie nowych wydań Macrozginieszz Studio",
                6, StudioVisuals.VIOLET, verPill);

        final JLabel status = StudioShell.label(
                "Zainstalowana wersja: Macrozginieszz " + CURRENT_EDITION + " (v" + CURRENT_VERSION + ")", 12, false, StudioVisuals.TEXT_SOFT);
        final JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(LEFT_ALIGNMENT);

        // „Sprawdź aktualizacje" — pyta serwer i aktualizuje UI.
        final JButton check = StudioVisuals.button("Sprawdź aktualizacje", true);
        // „Zaktualizuj teraz" — pojawia się dopiero gdy jest nowa wersja;
        // wykonuje 1-klik download + run.
        final JButton updateNow = StudioVisuals.button("Zaktualizuj teraz (1 klik)", false);
        // Hidden until a check reports a newer version, and hidden again when a later check finds
        // none.
        updateNow.setVisible(false);
        // Najświeższy link do pobrania z ostatniego sprawdzenia.
        final String[] latestUrl = { DEFAULT_DOWNLOAD_URL };
        updateNow.addActionListener(e -> {
            StudioSound.playClick();
            // The button stays disabled after a click; a failed download falls back to the
            // browser, and the button is not re-enabled in this tab.
            updateNow.setEnabled(false);
            downloadAndRunUpdater(frame, latestUrl[0], msg -> {
                status.setText(msg);
                status.setForeground(StudioVisuals.CYAN);
            });
        });
        check.addActionListener(e -> {
            StudioSound.playClick();
            // Disabled for the duration of one request and re-enabled in done, so overlapping
            // checks cannot be started from this button.
            check.setEnabled(false);
            status.setText("Sprawdzanie nowej wersji na studio-updates.example…");
            status.setForeground(StudioVisuals.MUTED);
            new SwingWorker<UpdateInfo, Void>() {
                private String err;
                @Override protected UpdateInfo doInBackground() {
                    try {
                        return fetchLatestUpdateInfo();
                    } catch (Exception ex) { err = ex.getMessage(); return null; }
                }
                @Override protected void done() {
                    check.setEnabled(true);
                    try {
                        UpdateInfo info = get();
                        // A null result means the fetch threw; err carries its message, and get()
                        // in done makes the worker thread's write to it visible here.
                        if (info == null) {
                            status.setText("Nie można sprawdzić aktualizacji: " + err);
                            status.setForeground(StudioVisuals.DANGER);
                        } else if (info.updateAvailable) {
                            latestUrl[0] = info.downloadUrl;
                            verPill.setStatus("Dostępna v" + info.version + "!", StudioVisuals.AMBER);
                            status.setText("Dostępna nowa wersja: " + info.edition + " (v" + info.version
                                    + ") — kliknij przycisk poniżej, aby pobrać.");
                            status.setForeground(StudioVisuals.AMBER);
                            updateNow.setVisible(true);
                        } else {
                            verPill.setStatus("Aktualna ✓", StudioVisuals.EMERALD);
                            status.setText("Masz najnowszą wersję Macrozginieszz Studio (v" + info.version + ") ✓");
                            status.setForeground(StudioVisuals.EMERALD);
                            updateNow.setVisible(false);
                        }
                    } catch (Exception ignored) {}
                }
            }.execute();
        });
        btnRow.add(check);
        btnRow.add(updateNow);

        box.add(status);
        box.add(Box.createVerticalStrut(14));
        box.add(btnRow);
        box.setMaximumSize(new Dimension(680, 195));

        final JPanel history = simpleGuide("Historia zmian (Changelog)", "Co nowego w Macrozginieszz Studio v15.7.4", StudioVisuals.EMERALD, new String[]{
            "v15.4.0 — Keystrokes Overlay (W A S D + LPM/PPM + SPACE) w HUD, wyszukiwarka poleceń Ctrl+K (Command Palette), efekt Hover Spotlight pod kursorem, Tryb Streamera (ukrywanie danych prywatnych) oraz ekskluzywny motyw Obsidian Gold.",
            "v15.3.0 — Animowane powiadomienia Toast, tryb RGB (Chroma), podgląd HUD-a na żywo w Ustawieniach, kompaktowy Mini-Mode okna oraz klikalny hotbar 1–9 także w Auto Koxach.",
            "v15.2.0 — Ekran powitalny Splash Screen, głowa skina gracza i wykres CPS na żywo na Gotowości, 3 style HUD-a + tryb PvP ArrayList + suwak przezroczystości, animowane cząsteczki, własny kolor akcentu i klikalny hotbar 1–9."
        });
        history.setMaximumSize(new Dimension(680, 230));

        final JPanel wrap = StudioShell.vertical();
        wrap.add(box);
        wrap.add(Box.createVerticalStrut(14));
        wrap.add(history);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    /**
     * Each control forwards its change straight to the static HUD settings. The two key buttons
     * are optional: a null one is left out, and a non-null one is moved into this tab as its
     * parent.
     */
    public JPanel buildHudAndChatTab(JButton triggerButton, JButton chatKeyButton) {
        final StudioVisuals.StatusPill pill = new StudioVisuals.StatusPill(
                StudioHud.isEnabled() ? "HUD włączony" : "HUD wyłączony",
                StudioHud.isEnabled() ? StudioVisuals.EMERALD : StudioVisuals.MUTED);
        final JPanel hudCard = StudioShell.card(
                "Nakładka HUD na ekranie Minecrafta",
                "Półprzezroczysty status aktywnego makra i graczy online bez zabierania fokusu",
                2, StudioVisuals.CYAN, pill);
        final JCheckBox enableHud = new JCheckBox("Pokaż nakładkę HUD w rogu ekranu", StudioHud.isEnabled());
        enableHud.setOpaque(false);
        enableHud.setAlignmentX(LEFT_ALIGNMENT);
        enableHud.setForeground(StudioVisuals.TEXT);
        enableHud.setFont(StudioVisuals.font(12, true));
        enableHud.setIcon(StudioTheme.switchIcon());
        enableHud.setIconTextGap(10);
        enableHud.setFocusPainted(false);
        enableHud.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        enableHud.addActionListener(e -> {
            StudioSound.playToggle(enableHud.isSelected());
            StudioHud.setEnabled(enableHud.isSelected());
            pill.setStatus(enableHud.isSelected() ? "HUD włączony" : "HUD wyłączony",
                    enableHud.isSelected() ? StudioVisuals.EMERALD : StudioVisuals.MUTED);
            this.onEvent.accept(enableHud.isSelected()
                    ? "HUD w grze: włączono" : "HUD w grze: wyłączono");
        });
        final JComboBox<String> corner = new JComboBox<String>(StudioHud.CORNERS);
        // The current corner is selected before the listener is added, so building the tab does
        // not fire a change or an event message; the style box does the same.
        corner.setSelectedIndex(StudioHud.getCorner());
        corner.setMaximumSize(new Dimension(220, 34));
        corner.setAlignmentX(LEFT_ALIGNMENT);
        corner.addActionListener(e -> {
            StudioHud.setCorner(corner.getSelectedIndex());
            this.onEvent.accept("HUD: zmieniono pozycję na "
                    + StudioHud.CORNERS[corner.getSelectedIndex()]);
        });
        final JPanel hudPreviewPanel = StudioHud.createPreviewPanel();
        final JComboBox<String> styleBox = new JComboBox<String>(StudioHud.STYLES);
        styleBox.setSelectedIndex(StudioHud.getStyle());
        styleBox.setMaximumSize(new Dimension(220, 34));
        styleBox.setAlignmentX(LEFT_ALIGNMENT);
        styleBox.addActionListener(e -> {
            StudioHud.setStyle(styleBox.getSelectedIndex());
            hudPreviewPanel.repaint();
            this.onEvent.accept("HUD: zmieniono styl na "
                    + StudioHud.STYLES[styleBox.getSelectedIndex()]);
        });
        final JCheckBox arrayListCheck = new JCheckBox("Tryb PvP ArrayList (pionowa lista aktywnych modułów)", StudioHud.isArrayList());
        arrayListCheck.setOpaque(false);
        arrayListCheck.setAlignmentX(LEFT_ALIGNMENT);
        arrayListCheck.setForeground(StudioVisuals.TEXT);
        arrayListCheck.setFont(StudioVisuals.font(12, true));
        arrayListCheck.setIcon(StudioTheme.switchIcon());
        arrayListCheck.setIconTextGap(10);
        arrayListCheck.setFocusPainted(false);
        arrayListCheck.addActionListener(e -> {
            StudioSound.playToggle(arrayListCheck.isSelected());
            StudioHud.setArrayList(arrayListCheck.isSelected());
            hudPreviewPanel.repaint();
        });
        final JLabel alphaLbl = StudioShell.label("Przezroczystość HUD: " + StudioHud.getOpacity() + "%", 11, false, StudioVisuals.MUTED);
        // Opacity runs from 40 to 100 % and repaints the preview; the change listener fires during
        // dragging, so every step is applied to the HUD immediately.
        final JSlider alphaSlider = new JSlider(40, 100, StudioHud.getOpacity());
        StudioVisuals.styleSlider(alphaSlider);
        alphaSlider.setAlignmentX(LEFT_ALIGNMENT);
        alphaSlider.setMaximumSize(new Dimension(260, 28));
        alphaSlider.addChangeListener(e -> {
            int v = alphaSlider.getValue();
            alphaLbl.setText("Przezroczystość HUD: " + v + "%");
            StudioHud.setOpacity(v);
            hudPreviewPanel.repaint();
        });

        final JLabel scaleLbl = StudioShell.label("Rozmiar / Skala HUD: " + StudioHud.getScale() + "%", 11, false, StudioVisuals.MUTED);
        // Scale runs from 70 to 180 % and is applied on every step; unlike the opacity and style
        // controls it does not repaint the preview panel.
        final JSlider scaleSlider = new JSlider(70, 180, StudioHud.getScale());
        StudioVisuals.styleSlider(scaleSlider);
        scaleSlider.setAlignmentX(LEFT_ALIGNMENT);
        scaleSlider.setMaximumSize(new Dimension(260, 28));
        scaleSlider.addChangeListener(e -> {
            int v = scaleSlider.getValue();
            scaleLbl.setText("Rozmiar / Skala HUD: " + v + "%");
            StudioHud.setScale(v);
        });

        // Two equal columns capped at 560 by 52 so the sliders do not stretch across the card.
        final JPanel sliders = new JPanel(new GridLayout(1, 2, 14, 0));
        sliders.setOpaque(false);
        sliders.setAlignmentX(LEFT_ALIGNMENT);
        sliders.setMaximumSize(new Dimension(560, 52));

        final JPanel alphaCol = StudioShell.vertical();
        alphaCol.add(alphaLbl); alphaCol.add(alphaSlider);
        final JPanel scaleCol = StudioShell.vertical();
        scaleCol.add(scaleLbl); scaleCol.add(scaleSlider);
        sliders.add(alphaCol);
        sliders.add(scaleCol);

        final JCheckBox lockHud = new JCheckBox("Zablokuj przenoszenie HUD myszką", StudioHud.isLocked());
        lockHud.setOpaque(false);
        lockHud.setAlignmentX(LEFT_ALIGNMENT);
        lockHud.setForeground(StudioVisuals.TEXT);
        lockHud.setFont(StudioVisuals.font(12, true));
        lockHud.setIcon(StudioTheme.switchIcon());
        lockHud.setIconTextGap(10);
        lockHud.setFocusPainted(false);
        lockHud.addActionListener(e -> StudioHud.setLocked(lockHud.isSelected()));
        final JButton resetHud = StudioVisuals.button("Resetuj pozycję HUD", false);
        resetHud.addActionListener(e -> {
            StudioSound.playClick();
            StudioHud.resetPosition();
            this.onEvent.accept("HUD: przywrócono domyślną pozycję rogu");
        });
        final JPanel hudToggleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        hudToggleRow.setOpaque(false);
        hudToggleRow.setAlignmentX(LEFT_ALIGNMENT);
        hudToggleRow.add(lockHud);
        hudToggleRow.add(resetHud);
        final JPanel pickerGrid = new JPanel(new GridLayout(1, 2, 12, 0));
        pickerGrid.setOpaque(false);
        pickerGrid.setAlignmentX(LEFT_ALIGNMENT);
        pickerGrid.setMaximumSize(new Dimension(480, 56));

        final JPanel cornerCol = StudioShell.vertical();
        cornerCol.add(StudioShell.label("Pozycja nakładki:", 11, false, StudioVisuals.MUTED));
        cornerCol.add(Box.createVerticalStrut(4));
        cornerCol.add(corner);

        final JPanel styleCol = StudioShell.vertical();
        styleCol.add(StudioShell.label("Styl HUD-a (3 skórki):", 11, false, StudioVisuals.MUTED));
        styleCol.add(Box.createVerticalStrut(4));
        styleCol.add(styleBox);

        pickerGrid.add(cornerCol);
        pickerGrid.add(styleCol);

        final JCheckBox keystrokesCheck = new JCheckBox("Pokaż Keystrokes (W A S D + LPM/PPM + SPACE na żywo)",
                StudioHud.isKeystrokes());
        keystrokesCheck.setOpaque(false);
        keystrokesCheck.setAlignmentX(LEFT_ALIGNMENT);
        keystrokesCheck.setForeground(StudioVisuals.TEXT);
        keystrokesCheck.setFont(StudioVisuals.font(12, true));
        keystrokesCheck.setIcon(StudioTheme.switchIcon());
        keystrokesCheck.setIconTextGap(10);
        keystrokesCheck.setFocusPainted(false);
        keystrokesCheck.addActionListener(e -> {
            StudioSound.playToggle(keystrokesCheck.isSelected());
            StudioHud.setKeystrokes(keystrokesCheck.isSelected());
            this.onEvent.accept(keystrokesCheck.isSelected()
                    ? "Keystrokes w HUD: włączono" : "Keystrokes w HUD: wyłączono");
        });

        hudCard.add(enableHud);
        hudCard.add(Box.createVerticalStrut(8));
        hudCard.add(arrayListCheck);
        hudCard.add(Box.createVerticalStrut(8));
        hudCard.add(keystrokesCheck);
        hudCard.add(Box.createVerticalStrut(10));
        hudCard.add(pickerGrid);
        hudCard.add(Box.createVerticalStrut(10));
        hudCard.add(sliders);
        hudCard.add(Box.createVerticalStrut(8));
        hudCard.add(hudToggleRow);
        hudCard.add(Box.createVerticalStrut(6));
        hudCard.add(StudioShell.label("Wskazówka: złap HUD myszką i przeciągnij w dowolne miejsce ekranu. Klawisz F8 szybko ukrywa/pokazuje HUD.",
                11, false, StudioVisuals.MUTED));
        hudCard.add(Box.createVerticalStrut(8));
        hudCard.add(hudPreviewPanel);
        hudCard.setMaximumSize(new Dimension(680, 560));

        // The chat card only hosts the caller's key buttons and explanatory text; it adds no
        // listeners of its own.
        final JPanel chatCard = StudioShell.card("Czat i ochrona zbindowanych klawiszy",
                "Podczas pisania na czacie żaden zbindowany klawisz się nie aktywuje i nie przerywa kopania",
                7, StudioVisuals.EMERALD, new StudioVisuals.StatusPill("Ochrona aktywna", StudioVisuals.EMERALD));
        final JPanel chatKeys = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        chatKeys.setOpaque(false);
        chatKeys.setAlignmentX(LEFT_ALIGNMENT);
        if (triggerButton != null) {
            chatKeys.add(StudioShell.label("Klawisz czatu:", 12, true, StudioVisuals.TEXT_SOFT));
            chatKeys.add(triggerButton);
        }
        if (chatKeyButton != null) {
            chatKeys.add(Box.createHorizontalStrut(8));
            chatKeys.add(StudioShell.label("Klawisz komend (/):", 12, true, StudioVisuals.TEXT_SOFT));
            chatKeys.add(chatKeyButton);
        }
        chatCard.add(chatKeys);
        chatCard.add(Box.createVerticalStrut(10));
        chatCard.add(StudioShell.note("Gdy otworzysz czat w Minecraft, makro automatycznie blokuje wszystkie przypisane klawisze i wstrzymuje ruch podczas kopania. Po wciśnięciu Enter lub ESC kopanie i skróty wznawiają się natychmiast."));
        chatCard.setMaximumSize(new Dimension(680, 195));

        final JPanel wrap = StudioShell.vertical();
        wrap.add(hudCard);
        wrap.add(Box.createVerticalStrut(14));
        wrap.add(chatCard);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    public JPanel buildHelpTab() {
        // Static help text in the numbered guide layout shared with the other tabs.
        JPanel guide = simpleGuide("Pomoc i skróty", "Najważniejsze zasady bezpiecznej pracy", StudioVisuals.CYAN, new String[]{
                "F10 — natychmiast zatrzymuje klikacz, kopanie, walkę, Auto Koxy oraz zwalnia wszystkie klawisze.",
                "Prawy klik myszy na dowolnym nowym polu „Przypisz klawisz” natychmiast usuwa przypisanie.",
                "Wszystkie moduły Walki i Narzędzi obsługują klawiaturę oraz 5 przycisków myszy (w tym boczne M4 i M5).",
                "Kopię swoich ustawień zapiszesz w Ustawienia → Dane i profile (bez klucza licencji ani adresu Discord Webhook)."
        });
        guide.setMaximumSize(new Dimension(720, 420));
        JPanel wrap = StudioShell.vertical();
        wrap.add(guide);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    public JPanel buildAccountTab() {
        // Stan licencji odczytywany przez refleksję z pól klasy `LicenseGate`.
        boolean allowed = false;
        String deviceStr = "Weryfikowany przy starcie";
        try {
            Class<?> gate = Class.forName("LicenseGate");
            java.lang.reflect.Field fAllowed = gate.getDeclaredField("allowed");
            fAllowed.setAccessible(true);
            allowed = fAllowed.getBoolean(null);
            java.lang.reflect.Field fDevice = gate.getDeclaredField("device");
            fDevice.setAccessible(true);
            Object d = fDevice.get(null);
            if (d != null) {
                String raw = d.toString();
                // IDs longer than 16 characters are cut to their first 16 followed by an ellipsis,
                // so a 20-character ID shows 16 characters and "…".
                deviceStr = raw.length() > 16 ? raw.substring(0, 16) + "…" : raw;
            }
        } catch (Exception ignored) {}
        final JPanel box = StudioShell.card("Konto i Licencja",
                "Aktywacja przypisana do tego komputera",
                7, allowed ? StudioVisuals.EMERALD : StudioVisuals.AMBER,
                new StudioVisuals.StatusPill(allowed ? "Aktywna" : "Przy starcie",
                        allowed ? StudioVisuals.EMERALD : StudioVisuals.AMBER));
        box.add(StudioShell.label("Identyfikator urządzenia: " + deviceStr, 12, true, StudioVisuals.TEXT));
        box.add(Box.createVerticalStrut(10));
        box.add(StudioShell.note("Weryfikacja odbywa się przez podpisany serwer licencji. Krótkie odświeżanie potwierdzenia (do 300 s) nie oznacza daty wygaśnięcia zakupionej licencji."));
        box.setMaximumSize(new Dimension(660, 195));
        final JPanel wrap = StudioShell.vertical();
        wrap.add(box);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    public JPanel buildLanguageTab() {
        JPanel box = StudioShell.card("Język interfejsu", "Preferencje językowe Macrozginieszz Studio", 2, StudioVisuals.VIOLET, new StudioVisuals.StatusPill("Polski", StudioVisuals.VIOLET));
        // A single entry with no listener; the selection is neither stored nor applied.
        final JComboBox<String> languageBox = new JComboBox<String>(new String[]{"Polski (domyślny)"});
        StudioTheme.styleCombo(languageBox);
        languageBox.setAlignmentX(LEFT_ALIGNMENT);
        languageBox.setMaximumSize(new Dimension(320, 38));
        box.add(languageBox);
        box.add(Box.createVerticalStrut(12));
        box.add(StudioShell.note("Pełny interfejs oraz opisy funkcji są przygotowane w języku polskim."));
        box.setMaximumSize(new Dimension(620, 185));
        JPanel wrap = StudioShell.vertical();
        wrap.add(box);
        wrap.add(Box.createVerticalGlue());
        return wrap;
    }

    // ============================================================
    // POMOCNICZE ELEMENTY UI
    // ============================================================
    private JPanel pair(JPanel left, JPanel right) {
        // Two equal columns with preferred size 430 by 490 each; placing the grid at NORTH keeps
        // it at preferred height instead of filling the whole tab.
        JPanel grid = new JPanel(new GridLayout(1, 2, 18, 0));
        grid.setOpaque(false);
        left.setPreferredSize(new Dimension(430, 490));
        right.setPreferredSize(new Dimension(430, 490));
        grid.add(left);
        grid.add(right);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(grid, BorderLayout.NORTH);
        return wrap;
    }

    /**
     * Vertical tile with a muted title above the given label; the label is attached directly, so
     * later text changes on it show in the tile.
     */
    private static JPanel statTile(final String title, final JLabel value) {
        JPanel tile = new StudioVisuals.GlassCard(11, true);
        tile.setLayout(new BoxLayout(tile, BoxLayout.Y_AXIS));
        tile.setBorder(new EmptyBorder(13, 15, 13, 15));
        tile.add(StudioShell.label(title, 11, false, StudioVisuals.MUTED));
        tile.add(Box.createVerticalStrut(7));
        tile.add(value);
        return tile;
    }

    /**
     * All text inputs here use the shared rounded input style.
     */
    private static JTextField field(String text) {
        return StudioVisuals.roundedInput(text);
    }

    /**
     * Read-only dark monospace area, the same look buildLiveChatTab gives the chat area by hand.
     */
    private static JTextArea terminalArea(String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setBackground(new Color(12, 10, 22));
        area.setForeground(new Color(204, 198, 230));
        area.setFont(new Font("Consolas", Font.PLAIN, 11));
        area.setMargin(new Insets(12, 12, 12, 12));
        return area;
    }

    /**
     * Each row is numbered with %02d, giving "01", "02" and, from the tenth row on, "10"; every
     * row's text wraps on word boundaries and is neither editable nor focusable.
     */
    private static JPanel simpleGuide(String title, String subtitle, Color accent, String[] rows) {
        JPanel box = StudioShell.card(title, subtitle, 1, accent, null);
        for (int i = 0; i < rows.length; i++) {
            JPanel row = new StudioVisuals.GlassCard(11, true);
            row.setLayout(new BorderLayout(12, 0));
            row.setBorder(new EmptyBorder(12, 14, 12, 14));
            row.setAlignmentX(LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 82));
            JLabel number = StudioShell.label(String.format("%02d", i + 1), 12, true, accent);
            JTextArea text = new JTextArea(rows[i]);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            text.setFocusable(false);
            text.setOpaque(false);
            text.setForeground(StudioVisuals.TEXT_SOFT);
            text.setFont(StudioVisuals.font(12, false));
            row.add(number, BorderLayout.WEST);
            row.add(text, BorderLayout.CENTER);
            box.add(row);
            box.add(Box.createVerticalStrut(10));
        }
        box.add(Box.createVerticalGlue());
        return box;
    }
}
