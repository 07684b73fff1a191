import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Zakładka USTAWIENIA.
 *
 * Sekcje:
 *   • DANE I PROFILE — eksport/import configu (.mzconfig), profile, przywracanie ustawień domyślnych.
 *   • HUD I CZAT — budowana przez {@code StudioModules}.
 *   • MOTYWY — siatka kafelków motywów, przezroczystość paneli, jasność tła i przycisków,
 *     ruch tła, własny kolor akcentu, tryb RGB (Chroma) oraz dźwięki programu.
 *   • AKTUALIZACJE — sprawdzanie nowych wersji i pobranie instalatora.
 *   • POMOC — opis funkcji, diagnostyka i zgłaszanie problemów.
 *   • KONTO / LICENCJA — status licencji, klucz (z maskowaniem), wylogowanie, ID urządzenia.
 *   • JĘZYK — wybór PL/EN.
 *
 * Preferencje zakładek (język, sprawdzanie aktualizacji) zapisywane do {@code settings-studio.properties}.
 */
public final class StudioSettings {

    public static final String APP_VERSION = "15.7.4 (Studio FullV15)";

    /**
     * Czas wygaśnięcia licencji (epoch s z X-License-Expires).
     * >0  → znany termin; 0 → bezterminowa; -1 → nieustalone (pobieranie/błąd).
     */
    private volatile long licenseExpiresEpoch = -1L;

    /** Duża etykieta pozostałego czasu ("X dni" / "X godz."). */
    private final JLabel  licBigLabel       = StudioShell.label("Weryfikacja…",
                                                     26, true, StudioVisuals.EMERALD);
    /** Licznik pozostałego czasu (HH:mm:ss, z dniami). */
    private final JLabel  licCountdownLabel = StudioShell.label("Sprawdzanie terminu…",
                                                     13, true, StudioVisuals.CYAN);
    /** Data ważności ("dd.MM.yyyy, HH:mm") w mini-rzędzie. */
    private final JLabel  licDateLabel      = StudioShell.label("—",
                                                     12, true, StudioVisuals.TEXT_SOFT);
    /** Pill statusu licencji ("Aktywne" / "Kończy się wkrótce" / "Wygasła"). */
    private final StudioVisuals.StatusPill licStatusPill =
            new StudioVisuals.StatusPill("Sprawdzanie", StudioVisuals.AMBER);

    /** Timer odliczający na żywo czas do końca licencji. */
    private javax.swing.Timer licCountdownTimer;

    private final JFrame    frame;
    private final Path      baseDir;
    private final Path      ownLog;
    private final Path      settingsExtraFile;   // settings-studio.properties
    private final StudioModules modules;
    private final Runnable      onExport;
    private final Runnable      onImport;
    private final Runnable      onStopEngine;
    private final java.util.function.Supplier<String> journalSupplier;
    private final java.util.function.Consumer<String> onEvent;

    private final Properties prefs = new Properties();

    // UI handle'y (do repaint po zmianie motywu).
    private final StudioVisuals.StatusPill activeThemePill = new StudioVisuals.StatusPill(StudioTheme.themeName(), StudioVisuals.EMERALD);
    private final StudioVisuals.StatusPill bgBrightPill    = new StudioVisuals.StatusPill(StudioTheme.bgBrightness()+"%", StudioVisuals.MUTED);
    private final StudioVisuals.StatusPill updatePill      = new StudioVisuals.StatusPill("Nie sprawdzano", StudioVisuals.MUTED);
    private final StudioVisuals.StatusPill langPill        = new StudioVisuals.StatusPill("Polski", StudioVisuals.EMERALD);

    // Tile-buttons motywów do repaintu.
    private final JButton[] themeTiles = new JButton[StudioTheme.THEME_NAMES.length];

    public StudioSettings(JFrame frame, Path base, Path ownLog,
                          StudioModules modules, Runnable onExport, Runnable onImport,
                          Runnable onStopEngine, java.util.function.Supplier<String> journalSupplier,
                          java.util.function.Consumer<String> onEvent) {
        this.frame   = frame;
        this.baseDir = base.getParent();
        this.ownLog  = ownLog;
        this.settingsExtraFile = this.baseDir.resolve("settings-studio.properties");
        this.modules = modules;
        this.onExport = onExport;
        this.onImport = onImport;
        this.onStopEngine = onStopEngine;
        this.journalSupplier = journalSupplier;
        this.onEvent = onEvent;
        loadPrefs();
        // Pobierz termin licencji z activate (X-License-Expires).
        fetchRealLicenseExpiryAsync();
    }

    /** Podsumowanie licencji — pozostały czas lub status. */
    public String getLicenseSummary() {
        long exp = licenseExpiresEpoch;
        if (exp == 0) return "Aktywna · Bezterminowa";
        if (exp > 0) {
            long left = exp - (System.currentTimeMillis() / 1000L);
            if (left <= 0) return "Licencja wygasła";
            return "Pozostało: " + formatCountdown(left);
        }
        return null; // nieustalone
    }

    /**
     * Pobiera datę wygaśnięcia licencji z serwera licencji
     * (POST /v1/activate → nagłówek X-License-Expires). Wykonywane asynchronicznie
     * (nie blokuje startu). Wymaga pól 'key'/'device' w LicenseGate.
     */
    private void fetchRealLicenseExpiryAsync() {
        new javax.swing.SwingWorker<Long, Void>() {
            @Override protected Long doInBackground() {
                try {
                    Class<?> lg = Class.forName("LicenseGate");
                    java.lang.reflect.Field kf = lg.getDeclaredField("key");
                    java.lang.reflect.Field df = lg.getDeclaredField("device");
                    kf.setAccessible(true); df.setAccessible(true);
                    Object k = kf.get(null), d = df.get(null);
                    if (k == null || d == null) return -1L; // brak sesji
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                            new java.net.URL("https://license-server.example"
                                    + "/v1/activate").openConnection();
                    c.setConnectTimeout(6000); c.setReadTimeout(6000); c.setRequestMethod("POST");
                    c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("User-Agent", "Macrozginieszz/7.0");
                    try (java.io.OutputStream os = c.getOutputStream()) {
                        String body = "{\"key\":\"" + jsonEscape(k.toString())
                                + "\",\"device\":\"" + jsonEscape(d.toString()) + "\"}";
                        os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                    int code = c.getResponseCode();
                    String exp = c.getHeaderField("X-License-Expires");
                    c.disconnect();
                    if (code == 200 && exp != null && !exp.trim().isEmpty())
                        return Long.parseLong(exp.trim());
                } catch (Exception ignored) {}
                return -1L;
            }
            @Override protected void done() {
                try {
                    long exp = get();
                    if (exp >= 0) licenseExpiresEpoch = exp;
                    refreshLicenseCountdownUI();
                } catch (Exception ignored) {}
            }
        }.execute();
    }

    /** Ucieka backslashe i cudzysłowy w wartości wstawianej do JSON. */
    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Formatowanie pozostałego czasu do wyświetlenia. */
    private static String formatCountdown(long secs) {
        if (secs <= 0) return "Czas minął";
        long d = secs / 86400;
        long h = (secs % 86400) / 3600;
        long m = (secs % 3600) / 60;
        long s = secs % 60;
        return (d > 0 ? d + "d " : "") + String.format("%02d:%02d:%02d", h, m, s);
    }

    /** Odświeża etykiety bannera licencji z aktualnej wartości {@code licenseExpiresEpoch}. */
    private void refreshLicenseCountdownUI() {
        long exp = licenseExpiresEpoch;
        if (exp == 0) {
            licBigLabel.setText("Bezterminowa");
            licBigLabel.setForeground(StudioVisuals.EMERALD);
            licCountdownLabel.setText("Nigdy nie wygasa");
            licDateLabel.setText("Bez daty końcowej");
            licStatusPill.setStatus("Aktywne", StudioVisuals.EMERALD);
        } else if (exp > 0) {
            long secs = exp - (System.currentTimeMillis() / 1000L);
            if (secs <= 0) {
                licBigLabel.setText("Wygasła");
                licBigLabel.setForeground(StudioVisuals.DANGER);
                licCountdownLabel.setText("00:00:00");
                licStatusPill.setStatus("Wygasła", StudioVisuals.DANGER);
            } else {
                long days = secs / 86400;
                licBigLabel.setText(days > 0
                        ? (days == 1 ? "1 dzień" : days + " dni")
                        : (secs / 3600) + " godz.");
                licBigLabel.setForeground(days < 7 ? StudioVisuals.AMBER : StudioVisuals.EMERALD);
                licCountdownLabel.setText(formatCountdown(secs));
                licStatusPill.setStatus(days < 7 ? "Kończy się wkrótce" : "Aktywne",
                        days < 7 ? StudioVisuals.AMBER : StudioVisuals.EMERALD);
            }
            java.time.ZonedDateTime z = java.time.Instant.ofEpochSecond(exp)
                    .atZone(java.time.ZoneId.systemDefault());
            licDateLabel.setText(z.format(java.time.format.DateTimeFormatter
                    .ofPattern("dd.MM.yyyy, HH:mm")));
        }
    }

    private void loadPrefs() {
        if (Files.isRegularFile(settingsExtraFile)) {
            try (InputStream in = Files.newInputStream(settingsExtraFile)) {
                prefs.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException ignored) {}
        }
    }

    private void savePrefs() {
        try {
            Files.createDirectories(settingsExtraFile.getParent());
            Path tmp = Files.createTempFile(settingsExtraFile.getParent(), "set-", ".tmp");
            try {
                try (Writer w = new OutputStreamWriter(Files.newOutputStream(tmp), StandardCharsets.UTF_8)) {
                    prefs.store(w, "Macrozginieszz Studio Settings");
                }
                Files.move(tmp, settingsExtraFile, StandardCopyOption.REPLACE_EXISTING);
            } finally { Files.deleteIfExists(tmp); }
        } catch (IOException ignored) {}
    }

    /** Panel ustawień bez dodatkowych przycisków. */
    public JPanel buildPanel() {
        return buildPanel(null, null);
    }

    /** Wariant z przyciskami przekazywanymi do zakładki HUD i Czat. */
    public JPanel buildPanel(JButton triggerButton, JButton chatKeyButton) {
        JPanel root = new JPanel(new BorderLayout());
        root.setOpaque(false);
        JTabbedPane tabs = StudioShell.tabs();
        tabs.addTab("Dane i Profile", buildDataProfilesTab());
        tabs.addTab("HUD i Czat", modules.buildHudAndChatTab(triggerButton, chatKeyButton));
        tabs.addTab("Motywy", buildThemesTab());
        tabs.addTab("Aktualizacje", buildUpdatesTab());
        tabs.addTab("Pomoc", buildHelpTab());
        tabs.addTab("Konto / Licencja", buildAccountTab());
        tabs.addTab("Język", buildLanguageTab());
        root.add(tabs, BorderLayout.CENTER);
        return root;
    }

    // ──────────── Tab: Dane i Profile ────────────
    private JPanel buildDataProfilesTab() {
        JPanel col = StudioShell.vertical();

        // Eksport / import configu.
        JPanel pkgCard = StudioShell.card("Kopia ustawień",
                "Przeniesienie configu na inny komputer", 6, StudioVisuals.VIOLET,
                new StudioVisuals.StatusPill("Gotowe", StudioVisuals.MUTED));
        pkgCard.add(helperArea("Zapisuje wszystkie profile i ustawienia do jednego pliku ZIP (bez klucza licencji i webhooka). Na drugim komputerze wczytaj ten sam plik."));
        pkgCard.add(Box.createVerticalStrut(10));
        JButton exportBtn = StudioVisuals.button("Eksportuj config (.mzconfig)", true);
        JButton importBtn = StudioVisuals.button("Importuj z pliku", true);
        importBtn.putClientProperty("mz.tone", "import");
        exportBtn.setAlignmentX(0f);
        importBtn.setAlignmentX(0f);
        exportBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        importBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        exportBtn.addActionListener(e -> onExport.run());
        importBtn.addActionListener(e -> onImport.run());
        pkgCard.add(exportBtn);
        pkgCard.add(Box.createVerticalStrut(8));
        pkgCard.add(importBtn);
        pkgCard.add(Box.createVerticalStrut(10));
        pkgCard.add(helperArea("Import zachowuje poprzednie pliki jako .studio-backup i bezpiecznie zatrzymuje silnik przed przebudową."));
        col.add(pkgCard);

        col.add(Box.createVerticalStrut(14));
        // Karta profili.
        col.add(modules.buildProfilesCard());

        col.add(Box.createVerticalGlue());
        // Reset ustawień modułów i motywu (profile i licencja zostają).
        JPanel resetCard = StudioShell.card("Ustawienia domyślne",
                "Stan z pierwszego uruchomienia", 2, StudioVisuals.AMBER, null);
        resetCard.add(helperArea("Zeruje ustawienia dodatkowych modułów Studio (Walka, Narzędzia, Motywy) do bezpiecznych wartości początkowych."));
        resetCard.add(Box.createVerticalStrut(14));
        JButton resetBtn = StudioVisuals.button("Przywróć ustawienia domyślne", true);
        resetBtn.putClientProperty("mz.tone", "reset");
        resetBtn.setAlignmentX(0f);
        resetBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        resetBtn.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(frame,
                    "Przywrócić domyślne ustawienia modułów Studio i motywu? Zapisane profile oraz klucz licencji pozostaną bez zmian.",
                    "Ustawienia domyślne", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            // Zatrzymaj silnik przed zmianami.
            onStopEngine.run();
            // Bezpieczne wartości startowe motywu i efektów.
            StudioTheme.setThemeIndex(1);
            StudioTheme.setPanelTransparency(80);
            StudioTheme.setBgBrightness(100);
            StudioTheme.setMotionMode(2);
            StudioTheme.setAuroraEnabled(true);
            StudioTheme.setBtnBrightness(80);
            // Usuń pliki ustawień modułów.
            for (String f : new String[]{"combat-studio.properties", "tools-studio.properties",
                    "mining-studio-extra.properties"}) {
                try { Files.deleteIfExists(baseDir.resolve(f)); } catch (IOException ignored) {}
            }
            activeThemePill.setStatus(StudioTheme.themeName(), StudioVisuals.EMERALD);
            bgBrightPill.setStatus("100%", StudioVisuals.MUTED);
            repaintWindow();
            onEvent.accept("Przywrócono ustawienia domyślne Studio");
            JOptionPane.showMessageDialog(frame,
                    "Przywrócono ustawienia domyślne. Profile i licencja pozostały bez zmian.");
        });
        resetCard.add(resetBtn);
        resetCard.add(Box.createVerticalStrut(12));
        resetCard.add(helperArea("Profile i makra pozostają bez zmian. Twój Klikacz oraz licencja nie są usuwane."));
        resetCard.add(Box.createVerticalGlue());
        return scrollablePair(col, resetCard);
    }

    // ──────────── Tab: Motywy (siatka kafelków + suwaki + przełączniki) ────────────
    private JPanel buildThemesTab() {
        // Lewa kolumna — siatka motywów.
        JPanel gridCard = StudioShell.card("Kolorystyka programu",
                "Tło, akcenty, ikony i paski", 2, StudioVisuals.VIOLET, activeThemePill);
        JPanel grid = new JPanel(new GridLayout(3, 3, 10, 10));
        grid.setOpaque(false);
        grid.setAlignmentX(0f);
        grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, 260));
        for (int i = 0; i < StudioTheme.THEME_NAMES.length; i++) {
            JButton tile = createThemeTile(i);
            themeTiles[i] = tile;
            grid.add(tile);
        }
        // Pusty panel dopełniający siatkę.
        JPanel padding = new JPanel(); padding.setOpaque(false); grid.add(padding);
        gridCard.add(grid);
        gridCard.add(Box.createVerticalStrut(16));
        // Suwak przezroczystości paneli.
        JLabel trLabel = StudioShell.label(StudioTheme.panelTransparency() + "%", 12, true, StudioVisuals.TEXT_SOFT);
        gridCard.add(StudioShell.rowHeader("Przezroczystość paneli", trLabel));
        gridCard.add(Box.createVerticalStrut(6));
        JSlider tr = new JSlider(0, 80, StudioTheme.panelTransparency());
        StudioVisuals.styleSlider(tr); tr.setAlignmentX(0f); tr.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        tr.addChangeListener(e -> {
            int v = tr.getValue();
            trLabel.setText(v + "%");
            StudioTheme.setPanelTransparency(v);
            repaintWindow();
        });
        gridCard.add(tr);
        gridCard.add(Box.createVerticalStrut(10));
        gridCard.add(helperArea("Halloween: klimatyczny motyw sezonowy. Kolory stanów (zielony, czerwony, bursztynowy) pozostają bez zmian."));
        gridCard.add(Box.createVerticalGlue());

        // Prawa kolumna — tło, ruch, przyciski, akcent, RGB i dźwięki.
        JPanel bgCard = StudioShell.card("Tło i przyciski",
                "Jasność, ruch i moc kolorów", 4, StudioVisuals.CYAN, bgBrightPill);

        bgCard.add(StudioShell.rowHeader("Jasność tła",
                StudioShell.label("w procentach", 11, false, StudioVisuals.MUTED)));
        bgCard.add(Box.createVerticalStrut(6));
        bgCard.add(stepControl(StudioTheme.bgBrightness(), 40, 160, 5,
                v -> { StudioTheme.setBgBrightness(v);
                       bgBrightPill.setStatus(v + "%", StudioVisuals.MUTED);
                       repaintWindow(); }));

        bgCard.add(Box.createVerticalStrut(14));
        // Ruch tła (tryb animacji) + pauza.
        JLabel motionModeLbl = StudioShell.label(
                StudioTheme.isAnimationRunning() ? "animacja aktywna" : "zatrzymane (0% CPU)",
                11, true, StudioTheme.isAnimationRunning() ? StudioVisuals.EMERALD : StudioVisuals.AMBER);
        bgCard.add(StudioShell.rowHeader("Ruch tła", motionModeLbl));
        bgCard.add(Box.createVerticalStrut(6));
        JPanel[] segAnimation = new JPanel[1];
        JPanel[] segMotion   = new JPanel[1];
        Runnable refreshSeg  = () -> {
            boolean on = StudioTheme.isAnimationRunning();
            motionModeLbl.setText(on ? "animacja aktywna" : "zatrzymane (0% CPU)");
            motionModeLbl.setForeground(on ? StudioVisuals.EMERALD : StudioVisuals.AMBER);
            if (segMotion[0] != null) segMotion[0].repaint();
            if (segAnimation[0] != null) segAnimation[0].repaint();
            repaintWindow();
        };
        segMotion[0] = liveSegmentedControl(
                new String[]{"Zatrzymane", "Spokojne", "Zwykłe", "Żywe"},
                () -> StudioTheme.isAnimationRunning() ? StudioTheme.motionMode() : 0,
                idx -> {
                    if (idx == 0) {
                        StudioTheme.setMotionMode(0);
                        StudioTheme.setAuroraEnabled(false);
                    } else {
                        StudioTheme.setMotionMode(idx);
                        StudioTheme.setAuroraEnabled(true);
                    }
                    refreshSeg.run();
                });
        bgCard.add(segMotion[0]);

        bgCard.add(Box.createVerticalStrut(14));
        bgCard.add(StudioShell.rowHeader("Animacje motywu",
                StudioShell.label("zatrzymaj lub wznów fale", 11, false, StudioVisuals.MUTED)));
        bgCard.add(Box.createVerticalStrut(6));
        segAnimation[0] = liveSegmentedControl(
                new String[]{"Włączone", "Wyłączone"},
                () -> StudioTheme.isAnimationRunning() ? 0 : 1,
                idx -> {
                    StudioTheme.setAuroraEnabled(idx == 0);
                    refreshSeg.run();
                });
        bgCard.add(segAnimation[0]);

        bgCard.add(Box.createVerticalStrut(14));
        bgCard.add(StudioShell.rowHeader("Jasność przycisków",
                StudioShell.label("przyciski startu i akcji", 11, false, StudioVisuals.MUTED)));
        bgCard.add(Box.createVerticalStrut(6));
        bgCard.add(stepControl(StudioTheme.btnBrightness(), 50, 100, 2,
                v -> { StudioTheme.setBtnBrightness(v); repaintWindow(); }));

        bgCard.add(Box.createVerticalStrut(14));
        bgCard.add(StudioShell.rowHeader("Własny kolor akcentu",
                StudioShell.label("dowolny kolor zamiast gotowego motywu", 11, false, StudioVisuals.MUTED)));
        bgCard.add(Box.createVerticalStrut(6));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(false);
        row.setAlignmentX(0f);
        JButton pick = StudioVisuals.button("Wybierz własny kolor…", true);
        JButton reset = StudioVisuals.button("Resetuj kolor", false);
        pick.addActionListener(e -> {
            Color selected = JColorChooser.showDialog(
                    frame, "Wybierz kolor akcentu Macrozginieszz Studio", StudioTheme.accent());
            if (selected != null) {
                StudioTheme.setCustomAccent(selected);
                activeThemePill.setStatus("Własny kolor", selected);
                StudioSound.playSuccess();
                repaintWindow();
            }
        });
        reset.addActionListener(e -> {
            StudioTheme.setCustomAccent(null);
            activeThemePill.setStatus(StudioTheme.themeName(), StudioVisuals.EMERALD);
            repaintWindow();
        });
        row.add(pick);
        row.add(reset);
        bgCard.add(row);

        bgCard.add(Box.createVerticalStrut(10));
        JCheckBox chromaBox = switchBox("Tryb RGB (Chroma) — płynna tęcza w obwódkach i HUD", StudioTheme.isChroma());
        chromaBox.addActionListener(e -> { StudioTheme.setChroma(chromaBox.isSelected());
            activeThemePill.setStatus(StudioTheme.themeName(), StudioTheme.accent()); StudioSound.playToggle(chromaBox.isSelected()); repaintWindow(); });
        bgCard.add(chromaBox);

        bgCard.add(Box.createVerticalStrut(8));
        JLabel sndLbl = StudioShell.label(StudioTheme.isSoundsEnabled() ? "kryształowe akordy UI" : "wyciszone",
                11, false, StudioVisuals.MUTED);
        bgCard.add(StudioShell.rowHeader("Dźwięki programu", sndLbl));
        bgCard.add(Box.createVerticalStrut(6));
        JPanel soundControls = new JPanel(new BorderLayout(8, 0));
        soundControls.setOpaque(false);
        soundControls.setAlignmentX(0f);
        soundControls.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        soundControls.add(liveSegmentedControl(
                new String[]{"Włączone", "Wyłączone"},
                () -> StudioTheme.isSoundsEnabled() ? 0 : 1,
                idx -> {
                    boolean on = idx == 0;
                    StudioTheme.setSoundsEnabled(on);
                    sndLbl.setText(on ? "kryształowe akordy UI" : "wyciszone");
                    if (on) StudioSound.playSuccess();
                }), BorderLayout.CENTER);
        JButton testSound = StudioVisuals.button("Test startu", false);
        testSound.setPreferredSize(new Dimension(108, 38));
        testSound.addActionListener(e -> StudioSound.playStartup());
        soundControls.add(testSound, BorderLayout.EAST);
        bgCard.add(soundControls);
        bgCard.add(Box.createVerticalStrut(12));
        bgCard.add(helperArea("Ustawienia zostają na tym komputerze. Wyłączenie animacji zachowuje pełny wygląd motywu i zatrzymuje jego ruch."));
        bgCard.add(Box.createVerticalGlue());

        return scrollablePair(gridCard, bgCard);
    }

    /** Jeden kafelek motywu — preview gradientu + nazwa. */
    private JButton createThemeTile(int idx) {
        String name = StudioTheme.THEME_NAMES[idx];
        Color from  = StudioTheme.SWATCH_FROM[idx];
        Color to    = StudioTheme.SWATCH_TO[idx];
        JButton btn = new JButton(name) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                StudioVisuals.quality(g2);
                int w = getWidth(), h = getHeight();
                boolean sel = StudioTheme.themeIndex() == idx;
                boolean hov = getModel().isRollover();
                // Tło kafelka — odcień motywu gdy wybrany, ciemne indygo w spoczynku i na hover.
                g2.setColor(sel ? StudioVisuals.alpha(from, 36)
                        : (hov ? new Color(30, 24, 52, 195) : new Color(16, 13, 29, 175)));
                g2.fillRoundRect(0, 0, w - 1, h - 1, 12, 12);
                // Obrys: aktywny = rozjaśniony kolor motywu, hover = jaśniejszy, nieaktywny = subtelny.
                g2.setStroke(new BasicStroke(sel ? 1.8f : 1f));
                g2.setColor(sel ? StudioVisuals.mix(from, Color.WHITE, 0.20f)
                        : (hov ? new Color(255, 255, 255, 58) : new Color(255, 255, 255, 22)));
                g2.drawRoundRect(0, 0, w - 1, h - 1, 12, 12);
                // Gradient preview (główna powierzchnia kafelka).
                int pad = 10, cardH = Math.max(24, h - 42);
                GradientPaint gp = new GradientPaint(pad, pad, from, w - pad, pad + cardH, to);
                g2.setPaint(gp);
                g2.fillRoundRect(pad, pad, w - pad * 2, cardH, 8, 8);
                g2.setColor(new Color(255, 255, 255, 52));
                g2.setStroke(new BasicStroke(1f));
                g2.drawRoundRect(pad, pad, w - pad * 2, cardH, 8, 8);
                // Nazwa motywu pod preview'em.
                g2.setFont(StudioVisuals.font(12, sel));
                g2.setColor(sel ? StudioVisuals.TEXT : StudioVisuals.TEXT_SOFT);
                FontMetrics fm = g2.getFontMetrics();
                int nx = (w - fm.stringWidth(name)) / 2;
                g2.drawString(name, nx, pad + cardH + 18);
                g2.dispose();
            }
        };
        btn.setPreferredSize(new Dimension(115, 78));
        btn.setContentAreaFilled(false); btn.setBorderPainted(false);
        btn.setFocusPainted(false); btn.setOpaque(false);
        btn.setRolloverEnabled(true); btn.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        btn.addActionListener(e -> {
            StudioTheme.setThemeIndex(idx);
            activeThemePill.setStatus(StudioTheme.themeName(), StudioVisuals.EMERALD);
            StudioSound.playSuccess();
            onEvent.accept("Zmieniono motyw programu na: " + name);
            repaintWindow();
        });
        return btn;
    }

    // ──────────── Tab: Aktualizacje ────────────
    private JPanel buildUpdatesTab() {
        JPanel left = StudioShell.card("Wersja programu",
                "Co masz i co jest na serwerze", 5, StudioVisuals.CYAN, updatePill);
        String dataPathShort = baseDir.toAbsolutePath().toString();
        if (dataPathShort.length() > 36) dataPathShort = "…" + dataPathShort.substring(dataPathShort.length() - 35);
        left.add(kvRow("Zainstalowana wersja", APP_VERSION, StudioVisuals.TEXT));
        left.add(Box.createVerticalStrut(8));
        left.add(kvRow("Katalog danych", dataPathShort, StudioVisuals.TEXT_SOFT));
        left.add(Box.createVerticalStrut(14));
        JButton check = StudioVisuals.button("Sprawdź teraz", false);
        check.setAlignmentX(0f);
        check.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        JCheckBox autoCheck = switchBox("Sprawdzaj przy starcie",
                Boolean.parseBoolean(prefs.getProperty("updates.onStart", "false")));
        autoCheck.addActionListener(e -> {
            prefs.setProperty("updates.onStart", Boolean.toString(autoCheck.isSelected()));
            savePrefs();
        });
        left.add(check);
        left.add(Box.createVerticalStrut(12));
        left.add(autoCheck);
        left.add(Box.createVerticalStrut(14));
        left.add(helperArea("Sprawdzenie wysyła wyłącznie zapytanie o metadane wersji. Program nie pobiera niczego sam z siebie — o pobraniu decydujesz przyciskiem obok."));
        left.add(Box.createVerticalGlue());

        JPanel right = StudioShell.card("Nowe wydanie",
                "Co się zmieniło i pobranie paczki", 6, StudioVisuals.EMERALD, null);
        JTextArea info = helperArea("Zainstalowana wersja: " + APP_VERSION + "\n"
                + "• v15.7.4: Diagnostyka (1 klik kopiuj raport do ticketu), live ostrzeżenie o pustych bindach klikacza, uniwersalne bindowanie myszy/klawiatury, Auto Perła, Auto Refill, HUD i pełna zgodność z launcherami.\n"
                + "Kliknij „Sprawdź teraz”, żeby sprawdzić nowsze wydania na serwerze.");
        info.setForeground(StudioVisuals.TEXT_SOFT);
        info.setMaximumSize(new Dimension(Integer.MAX_VALUE, 145));

        // Mutable link do pobrania (aktualizowany po sprawdzeniu wersji).
        final String[] latestDownload = { System.getProperty("studio.downloadUrl", "https://studio-site.example/assets/Studio-Setup.exe") };

        JButton updateNow = StudioVisuals.button("Zaktualizuj teraz (1 klik)", true);
        updateNow.setAlignmentX(0f);
        updateNow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        updateNow.addActionListener(e -> {
            updateNow.setEnabled(false);
            StudioModules.downloadAndRunUpdater(frame, latestDownload[0], msg -> {
                info.setText(msg);
                updatePill.setStatus("Pobieranie…", StudioVisuals.CYAN);
            });
        });

        check.addActionListener(e -> {
            check.setEnabled(false);
            updatePill.setStatus("Sprawdzanie…", StudioVisuals.AMBER);
            info.setText("Łączenie z serwerem aktualizacji Macrozginieszz…");
            new SwingWorker<StudioModules.UpdateInfo, Void>() {
                String err = null;
                @Override protected StudioModules.UpdateInfo doInBackground() {
                    try { return StudioModules.fetchLatestUpdateInfo(); } catch (Exception ex) { err = ex.getMessage(); return null; }
                }
                @Override protected void done() {
                    check.setEnabled(true);
                    try {
                        StudioModules.UpdateInfo u = get();
                        if (u == null) {
                            info.setText("Nie udało się połączyć z serwerem aktualizacji: " + err);
                            updatePill.setStatus("Błąd sieci", StudioVisuals.DANGER);
                        } else if (u.updateAvailable) {
                            latestDownload[0] = u.downloadUrl;
                            info.setText("Dostępna nowa wersja: " + u.edition + " (v" + u.version + ")!\n" +
                                    "Zmiany: " + u.notes + "\n" +
                                    "Kliknij „Zaktualizuj teraz (1 klik)”, aby pobrać i uruchomić instalator.");
                            updatePill.setStatus("Dostępna v" + u.version, StudioVisuals.AMBER);
                        } else {
                            latestDownload[0] = u.downloadUrl;
                            info.setText("Masz najnowszą wersję Macrozginieszz Studio (v" + u.version + ") ✓\n" +
                                    "Ostatnie zmiany: " + u.notes);
                            updatePill.setStatus("Aktualna ✓", StudioVisuals.EMERALD);
                        }
                    } catch (Exception ignored) {}
                }
            }.execute();
        });

        right.add(info);
        right.add(Box.createVerticalStrut(14));
        right.add(updateNow);
        right.add(Box.createVerticalStrut(14));
        right.add(helperArea("Paczka jest weryfikowana sumą kontrolną SHA-256 na oficjalnej stronie studio-site.example. Rozpakuj ją do nowego folderu i uruchom URUCHOM.exe."));
        right.add(Box.createVerticalGlue());
        return scrollablePair(left, right);
    }

    // ──────────── Tab: Pomoc ────────────
    private JPanel buildHelpTab() {
        JPanel card = StudioShell.card("Opis funkcji",
                "Krótki przegląd możliwości", 1, StudioVisuals.VIOLET, null);
        JTextArea help = new JTextArea(
                "GOTOWOŚĆ\n"
              + "• Na ekranie startowym od razu sprawdzisz stan silnika, licencję, log czatu latest.log, Discorda oraz statystyki bieżącej sesji.\n"
              + "• Menu jest podzielone na sześć czytelnych działów: Gotowość, Walka, Kopanie, Narzędzia, Automatyzacja i Ustawienia.\n\n"
              + "WALKA\n"
              + "• Klikacz LPM i PPM ma osobne tempo MIN–MAX CPS, tryby aktywacji oraz skróty (klawiatura i 5 przycisków myszy).\n"
              + "• Auto Garda wykonuje krótkie pyknięcia PPM podczas bicia lewym klikaczem (z poszanowaniem własnego PPM).\n"
              + "• AutoŚnieżka i AutoWędka wykonują szybkie sekwencje rzutu i powrotu na miecz jednym klawiszem.\n"
              + "• Auto Perła błyskawicznie rzuca Ender Perłę i wraca na slot miecza jednym klawiszem.\n"
              + "• Matthew (kop, skocz, postaw) pomaga wydostać się spod ziemi, a Auto Quit błyskawicznie otwiera Esc i klika Disconnect.\n\n"
              + "KOPANIE\n"
              + "• Kopanie 6/3/3 prowadzi postać po prostokątnej trasie, automatycznie je i wysyła komendy cykliczne (np. /repair).\n"
              + "• Kopanie 5/3/3 obsługuje także tryb 0 × 0 (kopanie w miejscu bez chodzenia) oraz własne sloty i komendy.\n"
              + "• Wyrzucanie opróżnia zaznaczone sloty w wirtualnym ekwipunku 9×4 lub rozpoznaje przedmioty z paczki tekstur.\n"
              + "• Bezpieczeństwo reaguje na hasło z pliku latest.log (z listą zaufanych graczy) i zatrzymuje silnik makra.\n\n"
              + "NARZĘDZIA I AUTOMATYZACJA\n"
              + "• Jabłka wykonują cykl liści, nożyc i /repair, a Auto Koxy jedzą koxy w pętli z opcjonalnym /schowek.\n"
              + "• Zmiana Seta podmienia 4 części pancerza jednym klawiszem, a Altowanie wstrzymuje wątek okna gry (limit 2,0 s).\n"
              + "• Bindy przypisują komendy do klawiatury i bocznych przycisków M4/M5, a Dziennik filtruje lokalne zdarzenia.\n"
              + "• F10 działa zawsze jako globalny stop awaryjny — zwalnia wszystkie przyciski i zatrzymuje makra.");
        help.setLineWrap(true); help.setWrapStyleWord(true);
        help.setEditable(false); help.setBackground(new Color(12, 10, 22));
        help.setForeground(new Color(218, 212, 238));
        help.setFont(StudioVisuals.font(12, false));
        help.setMargin(new Insets(12, 14, 12, 14));
        help.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(help);
        StudioVisuals.styleScroll(sp, true); sp.setAlignmentX(0f); sp.setPreferredSize(new Dimension(410, 390));
        card.add(sp);

        // Zgłoszenie problemu: opis + dziennik zapisywane do pliku obok własnego logu.
        StudioVisuals.StatusPill reportPill = new StudioVisuals.StatusPill("Gotowe", StudioVisuals.MUTED);
        JPanel reportCard = StudioShell.card("Zgłoszenie problemu",
                "Opisz i zapisz razem z dziennikiem", 8, StudioVisuals.CYAN, reportPill);
        reportCard.add(StudioShell.rowHeader("Co się stało",
                StudioShell.label("im konkretniej, tym lepiej", 11, false, StudioVisuals.MUTED)));
        reportCard.add(Box.createVerticalStrut(6));
        JTextArea desc = new JTextArea(6, 28);
        desc.setLineWrap(true); desc.setWrapStyleWord(true);
        desc.setBackground(new Color(14, 11, 26)); desc.setForeground(StudioVisuals.TEXT);
        desc.setCaretColor(StudioVisuals.TEXT); desc.setFont(StudioVisuals.font(12, false));
        desc.setMargin(new Insets(10, 12, 10, 12));
        desc.setText("np. po 20 minutach kopania postać stanęła w rogu i nie ruszyła dalej");
        desc.addFocusListener(new java.awt.event.FocusAdapter() {
            boolean cleared = false;
            @Override public void focusGained(java.awt.event.FocusEvent e) {
                if (!cleared && desc.getText().startsWith("np. po 20 minutach")) { desc.setText(""); cleared = true; }
            }
        });
        JScrollPane descScroll = new JScrollPane(desc);
        StudioVisuals.styleScroll(descScroll, true);
        descScroll.setAlignmentX(0f); descScroll.setPreferredSize(new Dimension(380, 135));
        descScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        reportCard.add(descScroll);
        reportCard.add(Box.createVerticalStrut(12));

        // Diagnostyka: 1 klik = raport techniczny do schowka.
        JButton diagBtn = StudioVisuals.button("Diagnostyka · Kopiuj raport do ticketu", true);
        diagBtn.setAlignmentX(0f); diagBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        diagBtn.addActionListener(e -> {
            diagBtn.setEnabled(false);
            reportPill.setStatus("Sprawdzanie…", StudioVisuals.CYAN);
            new SwingWorker<String, Void>() {
                @Override protected String doInBackground() {
                    StringBuilder r = new StringBuilder();
                    r.append("=== DIAGNOSTYKA MACROZGINIESZZ STUDIO ===\n");
                    r.append("Wersja: ").append(APP_VERSION).append('\n');
                    r.append("Java: ").append(System.getProperty("java.version"))
                     .append(" (").append(System.getProperty("os.name")).append(' ')
                     .append(System.getProperty("os.arch")).append(")\n");
                    Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
                    r.append("Ekran: ").append(dim.width).append('x').append(dim.height).append('\n');
                    // options.txt z bindami slotów
                    Path ap = Paths.get(System.getenv("APPDATA") != null ? System.getenv("APPDATA")
                            : System.getProperty("user.home"));
                    boolean opt = Files.exists(ap.resolve(".minecraft").resolve("options.txt"))
                               || Files.exists(ap.resolve("BlazingPack").resolve("options.txt"));
                    r.append("Plik options.txt (bindy slotów): ").append(opt ? "ZNALEZIONO" : "NIE ZNALEZIONO").append('\n');
                    // Pierwsze linie pliku monitora okna
                    try {
                        Path mon = ownLog.resolveSibling("window-monitor.txt");
                        if (Files.exists(mon)) {
                            String[] mlines = new String(Files.readAllBytes(mon), StandardCharsets.UTF_8).trim().split("\\r?\\n");
                            for (int i = 0; i < Math.min(4, mlines.length); i++) r.append("Monitor: ").append(mlines[i]).append('\n');
                        } else r.append("Monitor: brak pliku window-monitor.txt\n");
                    } catch (Exception ignored) { r.append("Monitor: błąd odczytu\n"); }
                    // Serwer licencji — test połączenia
                    try {
                        long t0 = System.currentTimeMillis();
                        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                                "https://license-server.example/health").openConnection();
                        c.setConnectTimeout(4000); c.setReadTimeout(4000);
                        c.setRequestProperty("User-Agent", "MacrozginieszzStudio/15.7");
                        int code = c.getResponseCode();
                        c.disconnect();
                        r.append("Serwer licencji: HTTP ").append(code)
                         .append(" (").append(System.currentTimeMillis() - t0).append(" ms)\n");
                    } catch (Exception ex) {
                        r.append("Serwer licencji: BŁĄD POŁĄCZENIA (")
                         .append(ex.getClass().getSimpleName()).append(")\n");
                    }
                    r.append("========================================");
                    return r.toString();
                }
                @Override protected void done() {
                    diagBtn.setEnabled(true);
                    try {
                        String report = get();
                        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new java.awt.datatransfer.StringSelection(report), null);
                        reportPill.setStatus("Skopiowano raport", StudioVisuals.EMERALD);
                        onEvent.accept("Skopiowano raport diagnostyczny do schowka (wklej go na tickecie Discord)");
                        StudioToast.show(frame, "Skopiowano raport diagnostyczny do schowka!", StudioVisuals.EMERALD);
                    } catch (Exception ex) { reportPill.setStatus("Błąd", StudioVisuals.DANGER); }
                }
            }.execute();
        });
        reportCard.add(diagBtn);
        reportCard.add(Box.createVerticalStrut(8));

        JButton send = StudioVisuals.button("Zapisz zgłoszenie z dziennikiem", false);
        send.setAlignmentX(0f); send.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        send.addActionListener(e -> {
            try {
                Path out = ownLog.resolveSibling("zgloszenie-"
                        + java.time.LocalDate.now() + "-" + (System.currentTimeMillis() % 10000) + ".txt");
                Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
                StringBuilder sb = new StringBuilder();
                sb.append("Macrozginieszz Studio — Zgłoszenie problemu\n");
                sb.append("Wersja: ").append(APP_VERSION).append('\n');
                sb.append("Data: ").append(java.time.LocalDateTime.now()).append('\n');
                sb.append("Ekran: ").append(dim.width).append('x').append(dim.height).append('\n');
                sb.append("Motyw: ").append(StudioTheme.themeName()).append('\n');
                sb.append("\n--- OPIS UŻYTKOWNIKA ---\n").append(desc.getText().trim()).append('\n');
                sb.append("\n--- DZIENNIK ---\n").append(journalSupplier.get());
                Files.createDirectories(out.getParent());
                Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8));
                reportPill.setStatus("Zapisano", StudioVisuals.EMERALD);
                onEvent.accept("Zapisano zgłoszenie diagnostyczne: " + out.getFileName());
                // Pokaż plik w Eksploratorze.
                try {
                    new ProcessBuilder("explorer.exe", "/select," + out.toAbsolutePath()).start();
                } catch (Exception ignored) {}
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame,
                    "Nie można zapisać zgłoszenia: " + ex.getMessage());
            }
        });
        reportCard.add(send);
        reportCard.add(Box.createVerticalStrut(12));
        reportCard.add(helperArea("Zgłoszenie zabiera dziennik, numer wersji i dane o ekranie — to są rzeczy, o które i tak trzeba by dopytywać."));
        reportCard.add(Box.createVerticalStrut(8));
        reportCard.add(helperArea("Wersja programu: " + APP_VERSION
                + ". Kopia zgłoszenia zapisuje się lokalnie na dysku, więc możesz przesłać ją nawet bez internetu."));
        reportCard.add(Box.createVerticalGlue());
        return scrollablePair(card, reportCard);
    }

    // ──────────── Tab: Konto / Licencja ────────────
    private JPanel buildAccountTab() {
        // Odczyt stanu licencji przez refleksję.
        boolean allowed = false;
        String deviceStr = "Weryfikowany przy starcie";
        String keyMasked = "Aktywacja przy starcie";
        try {
            Class<?> lg = Class.forName("LicenseGate");
            java.lang.reflect.Field af = lg.getDeclaredField("allowed");
            af.setAccessible(true); allowed = af.getBoolean(null);
            java.lang.reflect.Field df = lg.getDeclaredField("device");
            df.setAccessible(true); Object dv = df.get(null);
            if (dv != null && !dv.toString().isEmpty()) deviceStr = dv.toString();
            java.lang.reflect.Field kf = lg.getDeclaredField("key");
            kf.setAccessible(true); Object kv = kf.get(null);
            if (kv != null && kv.toString().length() >= 19) {
                String k = kv.toString();
                keyMasked = k.substring(0, 11) + "-••••-••••-" + k.substring(k.length() - 8);
            }
        } catch (Exception ignored) {}
        final String deviceFinal = deviceStr;
        String devicePart = deviceStr.length() > 18 ? deviceStr.substring(0, 18) + "…" : deviceStr;
        String pcName = System.getenv("COMPUTERNAME");
        if (pcName == null || pcName.trim().isEmpty()) pcName = "KOMPUTER-WINDOWS";

        // Status licencji: termin nieustalony → stan z LicenseGate, inaczej z terminu.
        if (licenseExpiresEpoch < 0) {
            licStatusPill.setStatus(allowed ? "Aktywne" : "Przy starcie",
                    allowed ? StudioVisuals.EMERALD : StudioVisuals.AMBER);
            licBigLabel.setText(allowed ? "Aktywna" : "Weryfikacja RSA");
            licBigLabel.setForeground(allowed ? StudioVisuals.EMERALD : StudioVisuals.AMBER);
            licCountdownLabel.setText(allowed ? "Pobieranie terminu…" : "Oczekiwanie na aktywację");
        } else {
            refreshLicenseCountdownUI();
        }
        // Licznik przeliczający co sekundę czas do końca licencji.
        if (licCountdownTimer != null) licCountdownTimer.stop();
        licCountdownTimer = new javax.swing.Timer(1000, e -> {
            if (!frame.isDisplayable()) { ((javax.swing.Timer) e.getSource()).stop(); return; }
            if (licenseExpiresEpoch >= 0) refreshLicenseCountdownUI();
        });
        licCountdownTimer.start();

        JPanel left = StudioShell.card("Twoja licencja",
                "Dostęp do programu na tym koncie", 7, StudioVisuals.EMERALD, licStatusPill);

        // Panel dużego licznika: czas + odliczanie + podpis.
        JPanel bigPanel = new StudioVisuals.GlassCard(12, true);
        bigPanel.setLayout(new BoxLayout(bigPanel, BoxLayout.Y_AXIS));
        bigPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
        bigPanel.setAlignmentX(0f);
        bigPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));
        JLabel bigLabelHdr = StudioShell.label("POZOSTAŁO DO KOŃCA LICENCJI", 10, true, StudioVisuals.MUTED);
        bigPanel.add(licBigLabel);
        bigPanel.add(Box.createVerticalStrut(4));
        bigPanel.add(licCountdownLabel);
        bigPanel.add(Box.createVerticalStrut(4));
        bigPanel.add(bigLabelHdr);
        left.add(bigPanel);
        left.add(Box.createVerticalStrut(14));

        // Mini-rzędy info pod licznikiem (data ważności + klucz + device).
        left.add(kvRow("Ważna do", licDateLabel));
        left.add(Box.createVerticalStrut(8));
        left.add(kvRow("Klucz licencji", keyMasked, StudioVisuals.TEXT));
        left.add(Box.createVerticalStrut(8));
        left.add(kvRow("ID urządzenia", devicePart, StudioVisuals.TEXT_SOFT));
        left.add(Box.createVerticalStrut(8));
        left.add(kvRow("Weryfikacja", "Podpis RSA-256 w tle", StudioVisuals.EMERALD));
        left.add(Box.createVerticalStrut(12));
        left.add(helperArea("Dostęp przedłuża administrator w Centrum Licencji — nowa data obowiązuje od następnego sprawdzenia. Odliczanie aktualizuje się co sekundę."));
        left.add(Box.createVerticalGlue());

        JPanel logoutCol = StudioShell.vertical();
        JPanel logoutCard = StudioShell.card("Sesja",
                "Zapamiętane logowanie na tym komputerze", 7, StudioVisuals.ROSE, null);
        logoutCard.add(helperArea("Wylogowanie zatrzymuje wszystkie makra i usuwa zapamiętany klucz na tym komputerze — przy kolejnym starcie program znów poprosi o klucz licencji."));
        logoutCard.add(Box.createVerticalStrut(12));
        JButton logout = StudioVisuals.button("Wyloguj się", true);
        logout.putClientProperty("mz.tone", "danger");
        logout.setAlignmentX(0f); logout.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        logout.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(frame,
                    "Wylogować sesję i usunąć zapisany klucz z tego komputera? Profile i ustawienia pozostaną na dysku.",
                    "Wyloguj się", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
            onStopEngine.run();
            // Skasuj zapamiętany klucz i lease.
            try {
                String la = System.getenv("LOCALAPPDATA");
                if (la != null && !la.isEmpty()) {
                    Path dir = Paths.get(la, "Macrozginieszz", "License");
                    Files.deleteIfExists(dir.resolve("key.txt"));
                    Files.deleteIfExists(dir.resolve("lease.dat"));
                }
            } catch (IOException ignored) {}
            onEvent.accept("Wylogowano sesję licencji na tym komputerze");
            JOptionPane.showMessageDialog(frame,
                "Sesja została wylogowana. Przy następnym uruchomieniu program poprosi o klucz licencji.");
        });
        logoutCard.add(logout);
        logoutCard.add(Box.createVerticalStrut(10));
        logoutCard.add(helperArea("Profile, makra i ustawienia zostają na dysku — są wspólne dla tego komputera."));
        logoutCol.add(logoutCard);

        logoutCol.add(Box.createVerticalStrut(14));
        JPanel deviceCard = StudioShell.card("To urządzenie",
                "Licencja jest przypięta do komputera", 1, StudioVisuals.CYAN, new StudioVisuals.StatusPill("Przypisane", StudioVisuals.MUTED));
        deviceCard.add(kvRow("Komputer", pcName, StudioVisuals.TEXT));
        deviceCard.add(Box.createVerticalStrut(10));
        deviceCard.add(helperArea("Przed zmianą komputera lub reinstalacją Windows użyj opcji „Zmień komputer” w Centrum Licencji, aby zwolnić stanowisko."));
        deviceCard.add(Box.createVerticalStrut(12));
        JButton copyDevice = StudioVisuals.button("Kopiuj ID urządzenia", true);
        copyDevice.putClientProperty("mz.tone", "reset");
        copyDevice.setAlignmentX(0f); copyDevice.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        copyDevice.addActionListener(e -> {
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new java.awt.datatransfer.StringSelection(deviceFinal), null);
            copyDevice.setText("Skopiowano ID urządzenia ✓");
            javax.swing.Timer tt = new javax.swing.Timer(1800, ev2 -> copyDevice.setText("Kopiuj ID urządzenia"));
            tt.setRepeats(false); tt.start();
        });
        deviceCard.add(copyDevice);
        logoutCol.add(deviceCard);
        logoutCol.add(Box.createVerticalGlue());
        return scrollablePair(left, logoutCol);
    }

    // ──────────── Tab: Język ────────────
    private JPanel buildLanguageTab() {
        String curLang = prefs.getProperty("lang", "PL");
        langPill.setStatus("EN".equals(curLang) ? "English" : "Polski",
                StudioVisuals.EMERALD);

        JPanel card = StudioShell.card("Język programu",
                "Cały interfejs, powiadomienia i alerty",
                2, StudioVisuals.VIOLET, langPill);

        JPanel tiles = new JPanel(new GridLayout(1, 2, 14, 0));
        tiles.setOpaque(false);
        tiles.setAlignmentX(0f);
        tiles.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));

        final String[] selected = { curLang };
        JButton plBtn = makeLangTile("PL", "Polski", "Polish", () -> "PL".equals(selected[0]));
        JButton enBtn = makeLangTile("EN", "English", "angielski", () -> "EN".equals(selected[0]));

        JLabel hint = StudioShell.label("Twoje wpisy — profile, makra, komendy — zostają bez zmian.",
                12, false, StudioVisuals.MUTED);

        plBtn.addActionListener(e -> {
            selected[0] = "PL"; prefs.setProperty("lang", "PL"); savePrefs();
            langPill.setStatus("Polski", StudioVisuals.EMERALD);
            hint.setText("Aktywny język: Polski. Twoje profile, makra i komendy pozostają bez zmian.");
            plBtn.repaint(); enBtn.repaint();
        });
        enBtn.addActionListener(e -> {
            selected[0] = "EN"; prefs.setProperty("lang", "EN"); savePrefs();
            langPill.setStatus("English", StudioVisuals.EMERALD);
            hint.setText("Zapisano preferencję EN (interfejs główny jest przygotowany w języku polskim).");
            plBtn.repaint(); enBtn.repaint();
        });

        tiles.add(plBtn); tiles.add(enBtn);
        card.add(tiles);
        card.add(Box.createVerticalStrut(16));
        card.add(hint);
        card.setMaximumSize(new Dimension(620, 235));

        JPanel col = StudioShell.vertical();
        col.add(card); col.add(Box.createVerticalGlue());
        return col;
    }

    private static JButton makeLangTile(String code, String title, String sub, java.util.function.Supplier<Boolean> isSel) {
        JButton b = new JButton() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                StudioVisuals.quality(g2);
                int w = getWidth(), h = getHeight();
                boolean sel = isSel.get();
                Color ac = StudioTheme.accent();
                g2.setColor(sel ? StudioVisuals.alpha(ac, 40) : new Color(16, 13, 29, 175));
                g2.fillRoundRect(0, 0, w - 1, h - 1, 12, 12);
                g2.setStroke(new BasicStroke(sel ? 1.6f : 1f));
                g2.setColor(sel ? StudioVisuals.mix(ac, Color.WHITE, 0.20f) : StudioVisuals.LINE);
                g2.drawRoundRect(0, 0, w - 1, h - 1, 12, 12);
                g2.setFont(StudioVisuals.font(14, true));
                g2.setColor(StudioVisuals.mix(ac, Color.WHITE, 0.30f));
                g2.drawString(code, 18, 30);
                g2.setFont(StudioVisuals.font(15, true));
                g2.setColor(StudioVisuals.TEXT);
                g2.drawString(title, 18, 52);
                g2.setFont(StudioVisuals.font(11, false));
                g2.setColor(StudioVisuals.MUTED);
                g2.drawString(sub, 18, 70);
                g2.dispose();
            }
        };
        b.setPreferredSize(new Dimension(240, 84));
        b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false);
        b.setOpaque(false); b.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        return b;
    }

    private void repaintWindow() {
        for (JButton tile : themeTiles) if (tile != null) tile.repaint();
        if (frame != null) { frame.revalidate(); frame.repaint(); }
    }

    // ──────────── UI helpers ────────────
    /** Stepper liczbowy z zakresem i krokiem. */
    private static JPanel stepControl(int value, int min, int max, int step,
                                      java.util.function.Consumer<Integer> onChange) {
        return new StudioVisuals.EditableStepper(value, min, max, step, onChange::accept);
    }

    /** Segmented control — rząd wyboru 1-z-N. */
    private static JPanel segmentedControl(String[] labels, int selectedIdx,
                                           java.util.function.Consumer<Integer> onPick) {
        final int[] sel = new int[]{ selectedIdx };
        JPanel row = new JPanel(new GridLayout(1, labels.length, 6, 0));
        row.setOpaque(false); row.setAlignmentX(0f); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));

        JButton[] refs = new JButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int idx = i;
            JButton seg = new JButton(labels[i]) {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    StudioVisuals.quality(g2);
                    int w = getWidth(), h = getHeight();
                    boolean active = sel[0] == idx;
                    Color ac = StudioTheme.accent();
                    g2.setColor(active ? StudioVisuals.alpha(ac, 56) : new Color(14, 11, 26, 195));
                    g2.fillRoundRect(0, 0, w - 1, h - 1, 9, 9);
                    g2.setColor(active ? StudioVisuals.mix(ac, Color.WHITE, 0.20f) : StudioVisuals.LINE);
                    g2.drawRoundRect(0, 0, w - 1, h - 1, 9, 9);
                    g2.setFont(StudioVisuals.font(12, active));
                    g2.setColor(active ? Color.WHITE : StudioVisuals.TEXT_SOFT);
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(getText(), (w - fm.stringWidth(getText())) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
                    g2.dispose();
                }
            };
            seg.setContentAreaFilled(false); seg.setBorderPainted(false); seg.setFocusPainted(false);
            seg.setOpaque(false); seg.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            seg.addActionListener(e -> { sel[0] = idx; for (JButton r : refs) r.repaint(); onPick.accept(idx); });
            refs[i] = seg; row.add(seg);
        }
        return row;
    }

    private static JPanel liveSegmentedControl(String[] labels, IntSupplier selected,
                                               IntConsumer onPick) {
        JPanel row = new JPanel(new GridLayout(1, labels.length, 6, 0));
        row.setOpaque(false); row.setAlignmentX(0f);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        JButton[] refs = new JButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int idx = i;
            JButton seg = new JButton(labels[i]) {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    StudioVisuals.quality(g2);
                    int w = getWidth(), h = getHeight();
                    boolean active = selected.getAsInt() == idx, hover = getModel().isRollover();
                    Color ac = StudioTheme.accent();
                    if (active) g2.setPaint(new GradientPaint(0, 0, StudioVisuals.alpha(ac, 95), w, h, StudioVisuals.alpha(StudioTheme.accentDeep(), 78)));
                    else g2.setColor(hover ? new Color(26, 20, 48, 220) : new Color(14, 11, 26, 205));
                    g2.fillRoundRect(0, 0, w - 1, h - 1, 9, 9);
                    g2.setColor(active ? StudioVisuals.mix(ac, Color.WHITE, 0.28f)
                            : hover ? StudioVisuals.alpha(ac, 105) : StudioVisuals.alpha(ac, 52));
                    g2.drawRoundRect(0, 0, w - 1, h - 1, 9, 9);
                    g2.setFont(StudioVisuals.font(11, active));
                    g2.setColor(active ? Color.WHITE : (hover ? StudioVisuals.TEXT : StudioVisuals.TEXT_SOFT));
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(getText(), (w - fm.stringWidth(getText())) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
                    g2.dispose();
                }
            };
            seg.setContentAreaFilled(false); seg.setBorderPainted(false);
            seg.setFocusPainted(false); seg.setOpaque(false); seg.setRolloverEnabled(true);
            seg.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            seg.addActionListener(e -> { onPick.accept(idx); for (JButton r : refs) r.repaint(); });
            refs[i] = seg; row.add(seg);
        }
        return row;
    }

    private static JPanel kvRow(String key, String value, Color valueColor) {
        JPanel p = new StudioVisuals.GlassCard(10, true);
        p.setLayout(new BorderLayout(10, 0));
        p.setBorder(new EmptyBorder(10, 14, 10, 14));
        p.setAlignmentX(0f);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        p.add(StudioShell.label(key, 12, false, StudioVisuals.MUTED), BorderLayout.WEST);
        p.add(StudioShell.label(value, 12, true, valueColor), BorderLayout.EAST);
        return p;
    }

    private static JPanel kvRow(String key, JLabel valueLabel) {
        JPanel p = new StudioVisuals.GlassCard(10, true);
        p.setLayout(new BorderLayout(10, 0));
        p.setBorder(new EmptyBorder(10, 14, 10, 14));
        p.setAlignmentX(0f);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        p.add(StudioShell.label(key, 12, false, StudioVisuals.MUTED), BorderLayout.WEST);
        p.add(valueLabel, BorderLayout.EAST);
        return p;
    }

    private static JCheckBox switchBox(String text, boolean selected) {
        JCheckBox box = new JCheckBox(text, selected);
        box.setOpaque(false);
        box.setAlignmentX(0f);
        box.setForeground(StudioVisuals.TEXT);
        box.setFont(StudioVisuals.font(12, true));
        box.setIcon(StudioTheme.switchIcon());
        box.setIconTextGap(10);
        box.setFocusPainted(false);
        box.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        return box;
    }

    private static JTextArea helperArea(String text) {
        JTextArea a = new JTextArea(text);
        a.setLineWrap(true); a.setWrapStyleWord(true);
        a.setEditable(false); a.setFocusable(false);
        a.setOpaque(false);
        a.setForeground(StudioVisuals.MUTED);
        a.setFont(StudioVisuals.font(11, false));
        a.setAlignmentX(0f);
        a.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        return a;
    }

    /** Pakuje dwie karty obok siebie w przewijalnym panelu. */
    private static JPanel scrollablePair(JPanel left, JPanel right) {
        JPanel grid = new JPanel(new GridLayout(1, 2, 18, 0));
        grid.setOpaque(false);
        grid.add(left);
        grid.add(right);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(grid, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(wrap);
        StudioVisuals.styleScroll(sp, false);
        JPanel out = new JPanel(new BorderLayout());
        out.setOpaque(false); out.add(sp, BorderLayout.CENTER);
        return out;
    }

    private static String extractJson(String json, String key) {
        String needle = "\"" + key + "\":\"";
        int i = json.indexOf(needle); if (i < 0) return "";
        int s = i + needle.length(); int e = json.indexOf('"', s);
        return e > s ? json.substring(s, e) : "";
    }
    private static String extractJsonNum(String json, String key) {
        String needle = "\"" + key + "\":";
        int i = json.indexOf(needle); if (i < 0) return "?";
        int s = i + needle.length(); int e = s;
        while (e < json.length() && Character.isDigit(json.charAt(e))) e++;
        return json.substring(s, e);
    }
}
