/*
 * Layout helpers shared by every tab (labels, cards, row headers, notes, tabs, log tail) and the
 * start. main picks the data folder, loads the look and the HUD, opens one window whose
 * background StudioTheme paints, and joins the modules, combat, settings and the chat monitor with
 * real callbacks: the journal, one stop-all, config export and import. The content is built again
 * after an import or a profile change, so every tab shows the values that are on disk.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public final class StudioShell {
    /**
     * Order must match pages in rebuild: index i names the CardLayout card and the sidebar button
     * for pages[i].
     */
    private static final String[] SECTIONS = {"Gotowość", "Walka", "Kopanie", "Narzędzia", "Automatyzacja", "Ustawienia"};
    /** Statystyki tego komputera: nie wchodzą do eksportu ani importu. */
    private static final String STATS = "stats-studio.properties";

    /**
     * Reference point for session time; the one-second timer passes the nanoseconds elapsed since
     * this moment to updateStats.
     */
    private static final long LAUNCHED = System.nanoTime();
    /**
     * In-memory copy of every journal line this run, guarded by its own lock because event is
     * called from the chat monitor thread as well as the Swing thread.
     */
    private static final StringBuilder journal = new StringBuilder();
    /**
     * The statistics file as read by the first loadAll, before this session changed anything.
     */
    private static final Properties launchStats = new Properties();
    private static Path dataDir;
    private static Path ownLog;
    private static JFrame frame;
    private static StudioAutomation automation;
    private static StudioModules modules;
    /**
     * Index of the selected section, kept across rebuilds so that a rebuild reopens the same page.
     */
    private static int section;
    /**
     * Set while a rebuild is queued, so several matching events before it runs cause only one
     * rebuild.
     */
    private static boolean rebuildQueued;

    private StudioShell() {}

    // ============================================================
    // POMOCNICZE ELEMENTY UKŁADU
    // ============================================================

    public static JLabel label(String text, int size, boolean bold, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(StudioVisuals.font(size, bold));
        l.setForeground(color);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /** Karta: nagłówek (nadtytuł, tytuł, ikona, pill), potem wiersze dodawane przez wywołującego. */
    public static JPanel card(String eyebrow, String title, int icon, Color accent, JComponent pill) {
        // Rows added by the caller go below the header and a 14-pixel gap; the 44-pixel maximum
        // height keeps BoxLayout from stretching the header.
        JPanel card = new StudioVisuals.GlassCard(16, true);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(16, 18, 18, 18));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        JComponent glyph = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                StudioVisuals.quality(g2);
                g2.setColor(StudioVisuals.alpha(accent, 40));
                // The 33-pixel tile is drawn inside a 34×34 preferred size, so the right and
                // bottom edges of its outline are not clipped.
                g2.fillRoundRect(0, 0, 33, 33, 10, 10);
                g2.setColor(StudioVisuals.alpha(accent, 110));
                g2.drawRoundRect(0, 0, 33, 33, 10, 10);
                g2.setColor(StudioVisuals.mix(accent, Color.WHITE, 0.3f));
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Stroke and colour are set before drawGlyph, so it only needs shape calls.
                drawGlyph(g2, icon);
                g2.dispose();
            }
        };
        glyph.setPreferredSize(new Dimension(34, 34));
        JPanel titles = vertical();
        titles.add(label(eyebrow.toUpperCase(), 10, true, StudioVisuals.mix(accent, Color.WHITE, 0.2f)));
        titles.add(Box.createVerticalStrut(3));
        titles.add(label(title, 15, true, StudioVisuals.TEXT));
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        header.add(glyph, BorderLayout.WEST);
        header.add(titles, BorderLayout.CENTER);
        if (pill != null) {
            // A GridBagLayout with one child centres the pill vertically in the header instead of
            // stretching it.
            JPanel right = new JPanel(new java.awt.GridBagLayout());
            right.setOpaque(false);
            right.add(pill);
            header.add(right, BorderLayout.EAST);
        }
        card.add(header);
        card.add(Box.createVerticalStrut(14));
        return card;
    }

    /** Ikony kart 1–8: oko, kilof, kalendarz, fala, ścieżka, paczka, tarcza, błyskawica. */
    private static void drawGlyph(Graphics2D g, int icon) {
        // Any number outside 1–7 draws the lightning bolt, so 8 and unknown values look the same.
        switch (icon) {
            case 1: g.drawOval(9, 12, 16, 10); g.fillOval(14, 14, 6, 6); break;
            case 2: g.drawLine(10, 25, 22, 13); g.drawArc(9, 7, 18, 12, 20, 140); break;
            case 3: g.drawRoundRect(9, 10, 16, 15, 4, 4); g.drawLine(9, 15, 25, 15); break;
            case 4: g.drawPolyline(new int[]{8, 12, 16, 20, 24, 27}, new int[]{20, 13, 21, 12, 20, 15}, 6); break;
            case 5: g.drawArc(9, 9, 16, 16, 60, 280); g.drawLine(23, 9, 25, 14); break;
            case 6: g.drawRect(10, 12, 14, 12); g.drawLine(10, 12, 17, 8); g.drawLine(24, 12, 17, 8); break;
            case 7: g.drawPolygon(new int[]{17, 25, 24, 17, 10, 9}, new int[]{8, 11, 19, 26, 19, 11}, 6); break;
            default: g.drawPolyline(new int[]{19, 12, 18, 15, 23}, new int[]{7, 18, 18, 27, 15}, 5);
        }
    }

    public static JPanel rowHeader(String title, JComponent right) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The fixed 24-pixel maximum height keeps the row from stretching in a vertical BoxLayout.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        row.add(label(title, 12, true, StudioVisuals.TEXT_SOFT), BorderLayout.WEST);
        if (right != null) row.add(right, BorderLayout.EAST);
        return row;
    }

    public static JPanel vertical() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    /** Zawijany tekst tylko do odczytu w miękkiej ramce. */
    public static JComponent note(String text) {
        JPanel box = new StudioVisuals.GlassCard(10, true);
        box.setLayout(new BorderLayout());
        box.setBorder(new EmptyBorder(10, 12, 10, 12));
        box.setAlignmentX(Component.LEFT_ALIGNMENT);
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setForeground(StudioVisuals.TEXT_SOFT);
        area.setFont(StudioVisuals.font(11, false));
        box.add(area, BorderLayout.CENTER);
        // Capped at 86 pixels so that a vertical BoxLayout does not stretch the box.
        box.setMaximumSize(new Dimension(Integer.MAX_VALUE, 86));
        return box;
    }

    public static JTabbedPane tabs() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setOpaque(false);
        tabs.setFont(StudioVisuals.font(12, true));
        tabs.setForeground(StudioVisuals.TEXT_SOFT);
        tabs.setUI(new BasicTabbedPaneUI() {
            @Override protected void installDefaults() {
                super.installDefaults();
                // Removes the default side and bottom content border, leaving 12 pixels between
                // the tab row and the page; paintContentBorder is emptied below for the same look.
                contentBorderInsets = new java.awt.Insets(12, 0, 0, 0);
                tabInsets = new java.awt.Insets(7, 14, 7, 14);
            }
            @Override protected void paintTabBackground(Graphics g, int placement, int index, int x, int y, int w, int h, boolean sel) {
                Graphics2D g2 = (Graphics2D) g.create();
                StudioVisuals.quality(g2);
                // The accent is read on every paint, so a theme change shows on the next repaint
                // without rebuilding the tabs.
                g2.setColor(sel ? StudioVisuals.alpha(StudioTheme.accent(), 60) : new Color(18, 14, 32, 170));
                g2.fillRoundRect(x + 2, y + 2, w - 4, h - 2, 10, 10);
                g2.dispose();
            }
            @Override protected void paintTabBorder(Graphics g, int placement, int index, int x, int y, int w, int h, boolean sel) {
                if (!sel) return;
                g.setColor(StudioTheme.accent());
                // The selected tab gets a 2-pixel accent underline inset 10 pixels from each side.
                g.fillRect(x + 10, y + h - 2, w - 20, 2);
            }
            @Override protected void paintFocusIndicator(Graphics g, int placement, Rectangle[] rects, int index,
                                                         Rectangle icon, Rectangle text, boolean sel) {}
            @Override protected void paintContentBorder(Graphics g, int placement, int index) {}
            @Override protected void paintText(Graphics g, int placement, java.awt.Font font, FontMetrics metrics, int index,
                                               String title, Rectangle textRect, boolean sel) {
                g.setFont(font);
                g.setColor(sel ? Color.WHITE : StudioVisuals.TEXT_SOFT);
                g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
            }
        });
        return tabs;
    }

    /** Ostatnie 64 KB pliku tekstowego UTF-8 (bez uciętej pierwszej linii); pusto, gdy nieczytelny. */
    public static String tail(Path file) {
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            // Example: a 100 KB file gives from = 102400 − 65536 = 36864 and reads 65536 bytes; a
            // file under 64 KB is read whole from 0. The int cast stays in range because at most
            // 64 KB is read.
            long from = Math.max(0L, raf.length() - 64 * 1024);
            byte[] buf = new byte[(int) (raf.length() - from)];
            raf.seek(from);
            raf.readFully(buf);
            String text = new String(buf, StandardCharsets.UTF_8);
            int nl = text.indexOf('\n');
            // Text before the first newline is dropped only when reading started mid-file, since
            // it can be a partial line or begin inside a multi-byte character; a chunk with no
            // newline is returned whole.
            return from > 0 && nl >= 0 ? text.substring(nl + 1) : text;
        } catch (IOException e) {
            return "";
        }
    }

    // ============================================================
    // START
    // ============================================================

    public static void main(String[] args) {
        String home = System.getenv("APPDATA") != null ? System.getenv("APPDATA") : System.getProperty("user.home");
        // The studio.dataDir system property overrides the default folder under APPDATA or the
        // home directory; the path is made absolute so that the startsWith check in importConfig
        // compares absolute paths.
        dataDir = Paths.get(System.getProperty("studio.dataDir", Paths.get(home, "Macrozginieszz").toString())).toAbsolutePath();
        ownLog = dataDir.resolve("studio.log");
        // Startup continues even if the folder cannot be created.
        try { Files.createDirectories(dataDir); } catch (IOException ignored) {}
        // Theme and HUD settings are read on the main thread before open builds the window on the
        // Swing thread.
        StudioTheme.load(dataDir);
        StudioHud.load(dataDir);
        SwingUtilities.invokeLater(StudioShell::open);
    }

    private static void open() {
        frame = new JFrame("Macrozginieszz Studio " + StudioSettings.APP_VERSION);
        frame.setContentPane(StudioTheme.createBackground());
        // Closing goes through the handler below, so the broadcast, HUD, update checker and chat
        // monitor are stopped before System.exit.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                StudioBroadcast.stop();
                StudioHud.stop();
                modules.stopAutoUpdateChecker();
                automation.stop();
                System.exit(0);
            }
        });
        // loadAll must run before the timers below, which use modules.
        loadAll();
        frame.setSize(1320, 900);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Every 400 ms, the window monitor snapshot updates the monitor view and passes its active
        // macro text to the HUD.
        new Timer(400, e -> {
            StudioModules.WindowSnapshot snapshot = modules.readWindowMonitor();
            modules.updateWindowMonitor(snapshot);
            StudioHud.setActiveModule(snapshot.activeMacro);
        }).start();
        // Every second, updateStats receives the nanoseconds elapsed since LAUNCHED.
        new Timer(1000, e -> modules.updateStats(System.nanoTime() - LAUNCHED, 1)).start();
        // The callback refreshes the HUD, whose online row reads StudioBroadcast's last count.
        StudioBroadcast.start(dataDir, count -> StudioHud.refresh());
        StudioSound.playStartup();
        event("Uruchomiono Studio " + StudioSettings.APP_VERSION + " (dane: " + dataDir + ")");
    }

    /** Tworzy monitor czatu i moduły z plików w folderze danych, potem buduje zawartość okna. */
    private static void loadAll() {
        // Also reached after an import: the old monitor thread is stopped before a new one reads
        // the possibly replaced properties files.
        if (automation != null) automation.stop();
        automation = new StudioAutomation(dataDir, StudioShell::stopAll, StudioShell::event);
        automation.start();
        Path statsFile = dataDir.resolve(STATS);
        Properties stats = new Properties();
        StudioModules.loadProps(statsFile, stats);
        // launchStats is filled only on the first call; on later calls, the old modules' update
        // checker is stopped before the replacement modules exist.
        if (modules == null) launchStats.putAll(stats);
        else modules.stopAutoUpdateChecker();
        // Moduły dodają do wczytanych sum całą sesję, więc dostają sumy sprzed startu; plik wraca potem do ostatniego zapisu.
        boolean sessionSaved = !stats.equals(launchStats);
        // Example: totals at launch were 100 and the session has since saved 130; the file is set
        // to 100 while the constructor reads it, then back to 130. If nothing has been saved yet,
        // the two match and the file is left alone.
        if (sessionSaved) StudioModules.saveProps(statsFile, launchStats, "Macrozginieszz Studio Stats");
        modules = new StudioModules(frame, dataDir.resolve("studio.properties"), automation, StudioShell::event);
        if (sessionSaved) StudioModules.saveProps(statsFile, stats, "Macrozginieszz Studio Stats");
        Properties prefs = new Properties();
        StudioModules.loadProps(dataDir.resolve("settings-studio.properties"), prefs);
        // The check at start is opt-in: updates.onStart must be "true" in
        // settings-studio.properties.
        if (Boolean.parseBoolean(prefs.getProperty("updates.onStart", "false"))) {
            modules.startAutoUpdateChecker(info -> StudioToast.show(frame,
                    "Dostępna nowa wersja: " + info.edition + " (v" + info.version + ")", StudioVisuals.AMBER));
        }
        // Reapplies the enabled flag, which an import may have just reloaded, so the overlay is
        // shown or disposed to match.
        StudioHud.setEnabled(StudioHud.isEnabled());
        rebuild();
    }

    /** Buduje od nowa panel boczny i sześć działów; zakładki czytają swoje pliki przy budowie. */
    private static void rebuild() {
        // Cleared first so that an event raised while building can queue another rebuild.
        rebuildQueued = false;
        Path base = dataDir.resolve("studio.properties");
        StudioCombat combat = new StudioCombat(frame, base);
        StudioSettings settings = new StudioSettings(frame, base, ownLog, modules, StudioShell::exportConfig,
                StudioShell::importConfig, StudioShell::stopAll, StudioShell::journalText, StudioShell::event);
        JTabbedPane ready = tabs(), fight = tabs(), mining = tabs(), tools = tabs(), auto = tabs();
        ready.addTab("Statystyki", modules.buildStatsTab());
        ready.addTab("Monitor okien", modules.buildPreviewTab());
        combat.attachTabs(fight);
        mining.addTab("Bezpieczeństwo", modules.buildMiningSafetyTab());
        mining.addTab("Auto-Powrót", modules.buildAutoReturnTab());
        mining.addTab("Kilka okien", modules.buildMultiWindowTab());
        tools.addTab("Makra", modules.buildMacrosTab());
        auto.addTab("Podgląd czatu", modules.buildLiveChatTab());
        auto.addTab("Awaryjne zatrzymanie", modules.buildEmergencyTab(StudioShell::stopAll));
        // Only the settings page is left as built; every tab of the other five panes is wrapped in
        // a styled scroll pane below.
        JComponent[] pages = {ready, fight, mining, tools, auto, settings.buildPanel()};
        for (JTabbedPane pane : new JTabbedPane[]{ready, fight, mining, tools, auto}) {
            for (int i = 0; i < pane.getTabCount(); i++) {
                JScrollPane sp = new JScrollPane();
                Component page = pane.getComponentAt(i);
                // Replacing the tab's component first detaches the page; adding it to the viewport
                // while it was still in the pane would remove the whole tab.
                pane.setComponentAt(i, sp);
                sp.setViewportView(page);
                // JTabbedPane hides the components of unselected tabs, so without this the page
                // could stay invisible inside its scroll pane.
                page.setVisible(true);
                StudioVisuals.styleScroll(sp, false);
            }
        }

        CardLayout cards = new CardLayout();
        JPanel center = new JPanel(cards);
        center.setOpaque(false);
        center.setBorder(new EmptyBorder(16, 8, 16, 16));
        JPanel sidebar = vertical();
        sidebar.setBorder(new EmptyBorder(18, 16, 16, 8));
        sidebar.setPreferredSize(new Dimension(214, 10));
        sidebar.add(label("Macrozginieszz", 18, true, StudioVisuals.TEXT));
        sidebar.add(label("Studio " + StudioSettings.APP_VERSION, 10, false, StudioVisuals.MUTED));
        sidebar.add(Box.createVerticalStrut(16));
        sidebar.add(modules.buildSidebarProfileCard());
        sidebar.add(Box.createVerticalStrut(16));
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < SECTIONS.length; i++) {
            final int idx = i;
            center.add(pages[i], SECTIONS[i]);
            // The button for the remembered section starts selected, and the ButtonGroup keeps one
            // selected at a time.
            JToggleButton nav = new JToggleButton(SECTIONS[i], i == section);
            StudioVisuals.toggleButton(nav);
            nav.setFont(StudioVisuals.font(13, true));
            nav.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            nav.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Clicking records the section, so the next rebuild reopens it.
            nav.addActionListener(e -> { section = idx; cards.show(center, SECTIONS[idx]); });
            group.add(nav);
            sidebar.add(nav);
            sidebar.add(Box.createVerticalStrut(6));
        }
        cards.show(center, SECTIONS[section]);

        // Only the children are replaced; the content pane is the background StudioTheme created,
        // so it stays.
        frame.getContentPane().removeAll();
        frame.getContentPane().add(sidebar, BorderLayout.WEST);
        frame.getContentPane().add(center, BorderLayout.CENTER);
        frame.getContentPane().revalidate();
        frame.getContentPane().repaint();
    }

    // ============================================================
    // DZIENNIK, STOP, EKSPORT I IMPORT
    // ============================================================

    static void event(String message) {
        // Lines carry a yyyy-MM-dd HH:mm:ss timestamp.
        String line = "[" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "] " + message;
        // The lock keeps memory and file in the same order when the monitor thread and the Swing
        // thread log at once; a failed file write still leaves the line in the journal.
        synchronized (journal) {
            journal.append(line).append('\n');
            try {
                Files.write(ownLog, (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {}
        }
        // Po zmianie profilu lub przywróceniu domyślnych pliki ustawień na dysku są inne niż w zbudowanych zakładkach.
        if (message.matches("(Przełączono|Utworzono|Usunięto) profil.*|Przywrócono ustawienia domyślne.*") && !rebuildQueued) {
            // Several matching events before the queued rebuild runs are coalesced, and
            // invokeLater also moves the rebuild onto the Swing thread when the caller is
            // elsewhere.
            rebuildQueued = true;
            SwingUtilities.invokeLater(StudioShell::rebuild);
        }
    }

    private static String journalText() {
        synchronized (journal) { return journal.toString(); }
    }

    /** Zwalnia to, co makro mogło trzymać: LPM, PPM, Spację i SHIFT (silnik makr jest poza programem). */
    static void stopAll() {
        try {
            // Creating a Robot can fail, for example in a headless environment; the error is
            // ignored and the journal line is still written.
            Robot robot = new Robot();
            // Releases are sent whether or not these buttons and keys are actually held.
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
            robot.keyRelease(KeyEvent.VK_SPACE);
            robot.keyRelease(KeyEvent.VK_SHIFT);
        } catch (Exception ignored) {}
        event("Zatrzymano wszystkie makra (zwolniono LPM, PPM, Spację i SHIFT)");
    }

    private static Path chooseFile(boolean save) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Config Studio (.mzconfig)", "mzconfig"));
        if (save) chooser.setSelectedFile(new java.io.File("studio-config.mzconfig"));
        int result = save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
        // Returns null when the dialog is cancelled or closed, and both callers then do nothing.
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().toPath() : null;
    }

    /** Pliki *.properties folderu danych (bez statystyk) i katalog profiles/ w jednym ZIP-ie (.mzconfig). */
    static void exportConfig() {
        Path out = chooseFile(true);
        if (out != null) exportConfig(out);
    }

    static void exportConfig(Path out) {
        // Example: a chosen "backup" becomes "backup.mzconfig" in the same folder.
        if (!out.getFileName().toString().endsWith(".mzconfig")) out = out.resolveSibling(out.getFileName() + ".mzconfig");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dataDir)) {
            // Names are made relative with forward slashes. At the top level, only regular
            // *.properties files count and the stats file is excluded; under profiles/, every
            // subfolder and every *.properties file at any depth is kept. The data folder itself
            // and the bare name profiles match neither rule.
            files = walk.filter(p -> {
                String name = dataDir.relativize(p).toString().replace('\\', '/');
                return name.startsWith("profiles/") ? Files.isDirectory(p) || name.endsWith(".properties")
                        : Files.isRegularFile(p) && name.endsWith(".properties") && !name.contains("/") && !name.equals(STATS);
            }).collect(Collectors.toList());
        } catch (IOException ex) {
            // If the folder cannot be walked, the archive is still written, with no entries.
            files = List.of();
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (Path p : files) {
                String name = dataDir.relativize(p).toString().replace('\\', '/');
                // Folders become data-less entries ending in '/', the ZIP convention for
                // directories.
                zip.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
                if (!Files.isDirectory(p)) Files.copy(p, zip);
                zip.closeEntry();
            }
            event("Wyeksportowano config: " + out);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(frame, "Nie można zapisać configu: " + ex.getMessage());
        }
    }

    /** Zatrzymuje makra, zachowuje zastępowane pliki jako .studio-backup, wypakowuje i przebudowuje okno. */
    static void importConfig() {
        Path in = chooseFile(false);
        if (in != null) importConfig(in);
    }

    static void importConfig(Path in) {
        // Macros are stopped first, so nothing keeps running while its settings are replaced.
        stopAll();
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(in))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = dataDir.resolve(entry.getName()).normalize();
                // Names that normalise outside the data folder, such as "../x.properties", are
                // skipped, as is a stats file at the top level, so an import never touches this
                // computer's statistics.
                if (!target.startsWith(dataDir) || entry.getName().equals(STATS)) continue;
                if (entry.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                if (Files.exists(target)) {
                    // The previous file is kept as name.studio-backup; an older backup with that
                    // name is overwritten, so only one generation survives.
                    Files.move(target, target.resolveSibling(target.getFileName() + ".studio-backup"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                // transferTo copies only the current entry's bytes, because the stream reports end
                // of data at the entry boundary.
                try (OutputStream os = Files.newOutputStream(target)) { zip.transferTo(os); }
                count++;
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(frame, "Nie można wczytać configu: " + ex.getMessage());
            // On a read error nothing is reloaded, and files already extracted stay on disk.
            return;
        }
        // Theme and HUD are reloaded first, so that the setEnabled call in loadAll and the rebuilt
        // tabs use the imported values.
        StudioTheme.load(dataDir);
        StudioHud.load(dataDir);
        loadAll();
        event("Zaimportowano config (" + count + " plików): " + in.getFileName());
    }
}
