/*
 * Builds the six settings tabs for the combat helpers and keeps their values in a properties file
 * beside the given base path. Each builder reads its values once through the clamped getters,
 * shows them in steppers, hotbar pickers, toggles and key-bind buttons, and writes every change
 * back at once through setProp, which rewrites the whole file. Key binding goes through one static
 * capture session shared by the whole app. The session listens to every key, mouse and wheel
 * event, turns the first usable input into a Windows-style virtual-key number, and hands it to the
 * caller's callback on the event thread. The same numbers are turned back into labels by vkName.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.IntConsumer;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public final class StudioCombat {

    /**
     * Parent window for the error dialog that the calibration countdown shows when it fails.
     */
    private final JFrame frame;

    /**
     * Fixed at construction as a sibling of the base path. Every save replaces this one file.
     */
    private final Path configFile;
    /**
     * Holds every setting as a string, filled by load and written by setProp. Builders read from
     * it only while they build, so a later outside edit to the file is not picked up.
     */
    private final Properties props = new Properties();

    /**
     * Loads the settings before any tab is built, so the builders' getters already see saved
     * values rather than only the defaults.
     */
    public StudioCombat(JFrame frame, Path base) {
        this.frame = frame;
        this.configFile = base.resolveSibling("combat-studio.properties");
        load();
    }
    public Path getConfigFile() { return configFile; }
    /**
     * A missing file leaves props empty, so every getter returns its fallback. Read errors are
     * ignored in the same way.
     */
    private void load() {
        if (!Files.isRegularFile(configFile)) return;
        try (InputStream is = Files.newInputStream(configFile)) {
            props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * Stores into memory first, so a failure while formatting never touches the file on disk. The
     * bytes then go to a temp file in the same folder and replace the real file with a move. If
     * the move fails, the same bytes are written straight over the target. All IO errors are
     * ignored, so a failed save only loses the change on disk; the value stays in props.
     */
    private void save() {
        try {
            Files.createDirectories(configFile.getParent());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (Writer writer = new OutputStreamWriter(buf, StandardCharsets.UTF_8)) {
                props.store(writer, "Macrozginieszz Studio Combat");
            }
            byte[] bytes = buf.toByteArray();
            // Creating the temp file next to the target keeps the move inside one directory.
            Path tmp = Files.createTempFile(configFile.getParent(), "combat-", ".tmp");
            try {
                Files.write(tmp, bytes);
                try {
                    Files.move(tmp, configFile,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException moveFallback) {
                    Files.write(configFile, bytes);
                }
            } finally {
                // After a successful move the temp path no longer exists and this does nothing. It
                // only cleans up when the write or the fallback path was taken.
                Files.deleteIfExists(tmp);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * A missing key parses the fallback's own text. A parsed value is clamped into min..max, so
     * "100" for garda.interval (200..1500) gives 200. Text that is not a number returns the
     * fallback as is, without clamping, so "abc" gives 300.
     */
    private int getInt(String key, int fallback, int min, int max) {
        try {
            int v = Integer.parseInt(props.getProperty(key, Integer.toString(fallback)).trim());
            return Math.max(min, Math.min(max, v));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case. Any other text, such
     * as "yes" or "1", reads as false, and only a missing key gives the fallback.
     */
    private boolean getBool(String key, boolean fallback) {
        String raw = props.getProperty(key);
        return raw == null ? fallback : Boolean.parseBoolean(raw.trim());
    }
    /**
     * Blank or whitespace-only values count as missing. A present value is returned trimmed.
     */
    private String getStr(String key, String fallback) {
        String raw = props.getProperty(key);
        return raw == null || raw.trim().isEmpty() ? fallback : raw.trim();
    }

    /**
     * Every call triggers a full save, so code that sets two keys in a row writes the file twice.
     */
    private void setProp(String key, Object value) {
        props.setProperty(key, String.valueOf(value));
        save();
    }

    /**
     * Each builder reads its settings while it runs, so these tabs must be attached after the
     * constructor's load.
     */
    public void attachTabs(JTabbedPane tabs) {
        tabs.addTab("Auto Garda", buildAutoGarda());
        tabs.addTab("AutoŚnieżka", buildAutoSnowball());
        tabs.addTab("Auto Perła", buildAutoPearl());
        tabs.addTab("AutoWędka", buildAutoRod());
        tabs.addTab("Matthew", buildMatthew());
        tabs.addTab("Auto Quit", buildAutoQuit());
    }

    /**
     * The summary is recomputed from the three shared IntRefs whenever a stepper changes. Each
     * stepper updates its IntRef before its callback runs, which is why updateSummary sees the new
     * value.
     */
    private JPanel buildAutoGarda() {
        StudioVisuals.StatusPill keyPill = keyPill(getInt("garda.vk", 0, 0, 255), StudioVisuals.CYAN);
        JPanel card = StudioShell.card("Auto Garda", "Pyknięcia PPM w walce", 7, StudioVisuals.CYAN, keyPill);

        JLabel summary = StudioShell.label("", 11, false, StudioVisuals.MUTED);
        IntRef interval = new IntRef(getInt("garda.interval", 300, 200, 1500));
        IntRef hold = new IntRef(getInt("garda.hold", 120, 50, 600));
        IntRef jitter = new IntRef(getInt("garda.jitter", 15, 0, 50));

        Runnable updateSummary = () -> {
            // Adds the jitter as a percentage of the interval, in integer maths. For interval 300
            // and jitter 15, the result is 300 + 4500/100 = 345, shown as "co 300–345 ms".
            int maxWindow = interval.v + (interval.v * jitter.v / 100);
            // The share of each interval spent holding, capped at 95. Hold 120 over interval 300
            // gives 12000/300 = 40%. The max(1, …) keeps a zero interval from dividing by zero,
            // although the stepper's minimum of 200 already prevents one.
            int approxUptime = Math.min(95, hold.v * 100 / Math.max(1, interval.v));
            summary.setText("co " + interval.v + "–" + maxWindow + " ms · ~" + approxUptime + "% walki");
        };
        // Run once so the label shows the loaded values before any stepper is touched.
        updateSummary.run();

        card.add(StudioShell.rowHeader("Co ile", StudioShell.label("ms, min. 200", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(intStepper(interval, 200, 1500, 25, v -> { setProp("garda.interval", v); updateSummary.run(); }));

        card.add(Box.createVerticalStrut(14));
        card.add(StudioShell.rowHeader("Trzymanie", StudioShell.label("ms, min. 50", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(intStepper(hold, 50, 600, 10, v -> { setProp("garda.hold", v); updateSummary.run(); }));

        card.add(Box.createVerticalStrut(14));
        card.add(StudioShell.rowHeader("Rozrzut (%)", summary));
        card.add(Box.createVerticalStrut(6));
        card.add(intStepper(jitter, 0, 50, 5, v -> { setProp("garda.jitter", v); updateSummary.run(); }));

        card.add(Box.createVerticalStrut(14));
        card.add(StudioShell.rowHeader("Klawisz aktywacji",
                StudioShell.label("włącza i wyłącza", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        // The bind row writes garda.vk and updates the same keyPill that sits in the card header.
        card.add(bindControl("garda.vk", keyPill, StudioVisuals.CYAN));

        card.add(Box.createVerticalStrut(12));
        card.add(helperArea("Działa wyłącznie wtedy, gdy bije lewy klikacz. Gdy sam przytrzymasz PPM (jabłko, perła, łuk), garda milczy do puszczenia."));

        return pairLayout(card, guideCard("Co to robi w grze", "Mechanika 1.8.8", StudioVisuals.CYAN, new String[] {
                "Klikacz lewego bije, a garda wykonuje krótkie pyknięcia PPM w przerwach.",
                "Blokowanie mieczem zdejmuje 50% obrażeń i zmniejsza odrzut w locie.",
                "Przerwa między gardami oddaje sprint, dzięki czemu dalej odrzucasz przeciwnika.",
                "Gra sprawdza PPM raz na tick — stąd bezpieczne minima 200 ms odstępu i 50 ms trzymania."
        }));
    }

    /**
     * Stores two hotbar slots, each clamped to 1..9 with defaults 1 and 2, plus the activation
     * key. A picker callback writes the slot to its IntRef and to disk in the same step.
     */
    private JPanel buildAutoSnowball() {
        StudioVisuals.StatusPill keyPill = keyPill(getInt("snow.vk", 0, 0, 255), StudioVisuals.VIOLET);
        JPanel card = StudioShell.card("AutoŚnieżka", "Rzut i powrót na miecz", 4, StudioVisuals.VIOLET, keyPill);

        IntRef swordSlot = new IntRef(getInt("snow.swordSlot", 1, 1, 9));
        IntRef snowSlot = new IntRef(getInt("snow.snowSlot", 2, 1, 9));

        card.add(StudioShell.rowHeader("Slot miecza", StudioShell.label("kliknij slot 1–9", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(new StudioVisuals.HotbarPicker(swordSlot.v, 2, StudioVisuals.VIOLET, v -> { swordSlot.v = v; setProp("snow.swordSlot", v); }));

        card.add(Box.createVerticalStrut(15));
        card.add(StudioShell.rowHeader("Slot śnieżki", StudioShell.label("kliknij slot 1–9", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(new StudioVisuals.HotbarPicker(snowSlot.v, 3, StudioVisuals.CYAN, v -> { snowSlot.v = v; setProp("snow.snowSlot", v); }));

        card.add(Box.createVerticalStrut(15));
        card.add(StudioShell.rowHeader("Klawisz aktywacji",
                StudioShell.label("1 naciśnięcie = cała sekwencja", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(bindControl("snow.vk", keyPill, StudioVisuals.VIOLET));

        card.add(Box.createVerticalStrut(14));
        card.add(helperArea("Celujesz sam — program nie rusza myszką, tylko błyskawicznie przełącza slot, rzuca i wraca na miecz. Wymaga okna gry na wierzchu."));

        return pairLayout(card, guideCard("Jak to działa", "Po naciśnięciu klawisza, po kolei", StudioVisuals.VIOLET, new String[] {
                "Przełącza hotbar na ustawiony slot ze śnieżkami lub jajkami.",
                "Wykonuje szybki rzut prawym przyciskiem myszy.",
                "Natychmiast wraca na slot miecza — walczysz bez utraty rytmu."
        }));
    }

    /**
     * Same layout as the snowball tab but with its own pearl.* keys. The pearl slot defaults to 4.
     */
    private JPanel buildAutoPearl() {
        StudioVisuals.StatusPill keyPill = keyPill(getInt("pearl.vk", 0, 0, 255), StudioVisuals.CYAN);
        JPanel card = StudioShell.card("Auto Perła", "Błyskawiczny rzut perłą i powrót na miecz", 4, StudioVisuals.CYAN, keyPill);

        IntRef swordSlot = new IntRef(getInt("pearl.swordSlot", 1, 1, 9));
        IntRef pearlSlot = new IntRef(getInt("pearl.pearlSlot", 4, 1, 9));

        card.add(StudioShell.rowHeader("Slot miecza", StudioShell.label("kliknij slot 1–9", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(new StudioVisuals.HotbarPicker(swordSlot.v, 2, StudioVisuals.VIOLET, v -> { swordSlot.v = v; setProp("pearl.swordSlot", v); }));

        card.add(Box.createVerticalStrut(15));
        card.add(StudioShell.rowHeader("Slot perły (Ender Pearl)", StudioShell.label("kliknij slot 1–9", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(new StudioVisuals.HotbarPicker(pearlSlot.v, 3, StudioVisuals.CYAN, v -> { pearlSlot.v = v; setProp("pearl.pearlSlot", v); }));

        card.add(Box.createVerticalStrut(15));
        card.add(StudioShell.rowHeader("Klawisz rzutu perłą",
                StudioShell.label("1 naciśnięcie = rzut i powrót", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(bindControl("pearl.vk", keyPill, StudioVisuals.CYAN));

        card.add(Box.createVerticalStrut(14));
        card.add(helperArea("Działa na dowolnych slotach 1–9 (obsługuje własne bindy paska z options.txt). Wysyła sprzętowy PPM i bezpiecznie wraca na miecz."));

        return pairLayout(card, guideCard("Jak to działa", "Szybka ucieczka lub dobicie", StudioVisuals.CYAN, new String[] {
                "Przełącza pasek na wybrany slot z perłą (również przemapowane klawisze z Minecrafta).",
                "Czeka 45 ms i wysyła sprzętowe kliknięcie PPM (pewny wyrzut perły).",
                "Po 75 ms natychmiast wraca na slot miecza — bez gubienia tempa walki."
        }));
    }

    /**
     * Adds a flight delay stepper to the two slot pickers. It is clamped to 150..1000 ms with a
     * default of 400, and each change is saved straight to rod.delay.
     */
    private JPanel buildAutoRod() {
        StudioVisuals.StatusPill keyPill = keyPill(getInt("rod.vk", 0, 0, 255), StudioVisuals.CYAN);
        JPanel card = StudioShell.card("AutoWędka", "Zarzucenie i powrót na miecz", 4, StudioVisuals.CYAN, keyPill);

        IntRef swordSlot = new IntRef(getInt("rod.swordSlot", 1, 1, 9));
        IntRef rodSlot = new IntRef(getInt("rod.rodSlot", 3, 1, 9));
        IntRef flightMs = new IntRef(getInt("rod.delay", 400, 150, 1000));

        card.add(StudioShell.rowHeader("Slot miecza", StudioShell.label("kliknij slot 1–9", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(new StudioVisuals.HotbarPicker(swordSlot.v, 2, StudioVisuals.CYAN, v -> { swordSlot.v = v; setProp("rod.swordSlot", v); }));

        card.add(Box.createVerticalStrut(14));
        card.add(StudioShell.rowHeader("Slot wędki", StudioShell.label("kliknij slot 1–9", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(new StudioVisuals.HotbarPicker(rodSlot.v, 4, StudioVisuals.AMBER, v -> { rodSlot.v = v; setProp("rod.rodSlot", v); }));

        card.add(Box.createVerticalStrut(14));
        card.add(StudioShell.rowHeader("Czas dolotu spławika", StudioShell.label("ms, domyślnie 400", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(intStepper(flightMs, 150, 1000, 25, v -> setProp("rod.delay", v)));

        card.add(Box.createVerticalStrut(14));
        card.add(StudioShell.rowHeader("Klawisz aktywacji",
                StudioShell.label("1 naciśnięcie = cała sekwencja", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(bindControl("rod.vk", keyPill, StudioVisuals.CYAN));

        card.add(Box.createVerticalStrut(12));
        card.add(helperArea("Domyślne 400 ms pozwala spławikowi dolecieć do przeciwnika przed powrotem na miecz."));

        return pairLayout(card, guideCard("Jak to działa", "Po naciśnięciu klawisza, po kolei", StudioVisuals.CYAN, new String[] {
                "Wybiera ustawiony slot z wędką.",
                "Zarzuca spławik prawym przyciskiem myszy.",
                "Czeka 400 ms (lub ustawiony czas) na dolot spławika.",
                "Automatycznie wraca na slot miecza."
        }));
    }

    /**
     * Stores two slots, a dig duration of 60..2000 ms in steps of 20, a sneak flag, a hold/toggle
     * mode and the activation key. Each control saves its own key at once.
     */
    private JPanel buildMatthew() {
        StudioVisuals.StatusPill keyPill = keyPill(getInt("matthew.vk", 0, 0, 255), StudioVisuals.AMBER);
        JPanel card = StudioShell.card("Matthew", "Kop, skocz, postaw — w kółko", 2, StudioVisuals.AMBER, keyPill);

        IntRef pickSlot = new IntRef(getInt("matthew.pickSlot", 1, 1, 9));
        IntRef blockSlot = new IntRef(getInt("matthew.blockSlot", 2, 1, 9));
        IntRef digMs = new IntRef(getInt("matthew.digMs", 280, 60, 2000));

        card.add(StudioShell.rowHeader("Slot kilofa", StudioShell.label("kliknij slot 1–9", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(new StudioVisuals.HotbarPicker(pickSlot.v, 0, StudioVisuals.CYAN, v -> { pickSlot.v = v; setProp("matthew.pickSlot", v); }));

        card.add(Box.createVerticalStrut(10));
        card.add(StudioShell.rowHeader("Slot bloków", StudioShell.label("kliknij slot 1–9", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(new StudioVisuals.HotbarPicker(blockSlot.v, 1, StudioVisuals.AMBER, v -> { blockSlot.v = v; setProp("matthew.blockSlot", v); }));

        card.add(Box.createVerticalStrut(12));
        card.add(StudioShell.rowHeader("Czas kopania", StudioShell.label("ms trzymania LPM (kilof Eff V)", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(intStepper(digMs, 60, 2000, 20, v -> setProp("matthew.digMs", v)));

        card.add(Box.createVerticalStrut(12));
        // A row capped at 36 px high with the sneak switch on the left and the mode buttons on the
        // right.
        JPanel toggleRow = new JPanel(new BorderLayout(10, 0));
        toggleRow.setOpaque(false);
        toggleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        toggleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        JCheckBox shift = new JCheckBox("Trzymaj SHIFT (skradanie)", getBool("matthew.shift", false));
        shift.setOpaque(false);
        shift.setForeground(StudioVisuals.TEXT);
        shift.setFont(StudioVisuals.font(12, true));
        // The switch icon takes the place of the standard check box square. Its on or off look
        // follows the selection state.
        shift.setIcon(StudioTheme.switchIcon());
        shift.setIconTextGap(10);
        shift.setFocusPainted(false);
        shift.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        shift.addActionListener(e -> setProp("matthew.shift", shift.isSelected()));
        // The stored flag picks which of the two buttons starts selected. A missing or non-"true"
        // value gives "Przełącznik".
        boolean holdMode = getBool("matthew.holdMode", false);
        JToggleButton toggleModeButton = new JToggleButton("Przełącznik", !holdMode);
        JToggleButton holdModeButton = new JToggleButton("Przytrzymaj", holdMode);
        // The ButtonGroup keeps exactly one mode selected. Each button writes only its own fixed
        // value, so the saved flag always matches the last button pressed.
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(toggleModeButton);
        modeGroup.add(holdModeButton);
        StudioVisuals.toggleButton(toggleModeButton);
        StudioVisuals.toggleButton(holdModeButton);
        toggleModeButton.setPreferredSize(new Dimension(96, 32));
        holdModeButton.setPreferredSize(new Dimension(96, 32));
        toggleModeButton.addActionListener(e -> setProp("matthew.holdMode", false));
        holdModeButton.addActionListener(e -> setProp("matthew.holdMode", true));
        JPanel modeWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        modeWrap.setOpaque(false);
        modeWrap.add(toggleModeButton);
        modeWrap.add(holdModeButton);
        toggleRow.add(shift, BorderLayout.WEST);
        toggleRow.add(modeWrap, BorderLayout.EAST);
        card.add(toggleRow);

        card.add(Box.createVerticalStrut(14));
        card.add(StudioShell.rowHeader("Klawisz aktywacji", StudioShell.label("start / zatrzymanie", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(bindControl("matthew.vk", keyPill, StudioVisuals.AMBER));

        card.add(Box.createVerticalStrut(10));
        card.add(helperArea("Kopanie jest odmierzane czasem — dobierz czas pod swój kilof i pilnuj zapasu bloków. F10 natychmiast kończy cykl."));

        return pairLayout(card, guideCard("Jak to działa", "W kółko, aż do zatrzymania", StudioVisuals.AMBER, new String[] {
                "Patrzy w górę i kopie blok nad sobą (trzyma LPM przez ustawiony czas).",
                "Wykonuje skok (Spacja).",
                "W locie patrzy w dół, przełącza się na slot bloków i stawia blok pod sobą.",
                "Wraca na slot kilofa i rozpoczyna kolejny cykl."
        }));
    }

    /**
     * Stores the activation key, a vertical pixel offset in -400..400, and an optional calibrated
     * point kept in calX/calY. The point is held in hundredths of a percent of the screen, from 0
     * to 10000, and -1 means no calibration.
     */
    private JPanel buildAutoQuit() {
        StudioVisuals.StatusPill keyPill = keyPill(getInt("quit.vk", 0, 0, 255), StudioVisuals.DANGER);
        JPanel card = StudioShell.card("Auto Quit", "Esc i Disconnect — natychmiast", 7, StudioVisuals.DANGER, keyPill);

        IntRef offset = new IntRef(getInt("quit.offsetY", 0, -400, 400));
        int calX = getInt("quit.calX", -1, -1, 10000);
        int calY = getInt("quit.calY", -1, -1, 10000);

        // A stored 5000 shows as 50.0%. The colour looks only at calX, while the text needs both
        // values to be 0 or more.
        JLabel calibLabel = StudioShell.label(calX >= 0 && calY >= 0
                        ? String.format("Kalibracja własna aktywna (%.1f%%, %.1f%%)", calX / 100.0, calY / 100.0)
                        : "Tryb automatyczny (układ menu pauzy 1.8.8)",
                11, false, calX >= 0 ? StudioVisuals.EMERALD : StudioVisuals.MUTED);

        card.add(StudioShell.rowHeader("Klawisz aktywacji", StudioShell.label("1 naciśnięcie = Esc + Disconnect", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(bindControl("quit.vk", keyPill, StudioVisuals.DANGER));

        card.add(Box.createVerticalStrut(15));
        card.add(StudioShell.rowHeader("Korekta pionowa", StudioShell.label("piksele (+/-)", 11, false, StudioVisuals.MUTED)));
        card.add(Box.createVerticalStrut(6));
        card.add(intStepper(offset, -400, 400, 10, v -> setProp("quit.offsetY", v)));

        card.add(Box.createVerticalStrut(15));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        
        JButton calibrateButton = StudioVisuals.button("Kalibruj z kursora (5 s)", false);
        JButton autoButton = StudioVisuals.button("Tryb auto", false);
        
        // The countdown runs on a Swing timer and later writes calX/calY and updates this same
        // label.
        calibrateButton.addActionListener(e -> calibrateQuitCountdown(calibrateButton, calibLabel));
        // Writing -1 to both keys turns off the saved point. Each setProp saves on its own, so the
        // file is written twice.
        autoButton.addActionListener(e -> {
            setProp("quit.calX", -1);
            setProp("quit.calY", -1);
            calibLabel.setText("Tryb automatyczny (układ menu pauzy 1.8.8)");
            calibLabel.setForeground(StudioVisuals.MUTED);
        });
        
        actions.add(calibrateButton);
        actions.add(autoButton);
        card.add(actions);
        card.add(Box.createVerticalStrut(10));
        card.add(calibLabel);

        card.add(Box.createVerticalStrut(12));
        card.add(helperArea("Domyślnie pozycja „Disconnect” wyliczana jest z rozmiaru i skali okna gry 1.8.8. Jeśli używasz nietypowego GUI, najedź na przycisk Disconnect podczas 5-sekundowej kalibracji."));

        return pairLayout(card, guideCard("Jak to działa", "Po naciśnięciu klawisza, po kolei", StudioVisuals.DANGER, new String[] {
                "Otwiera menu pauzy (klawisz Esc).",
                "Przesuwa kursor na pozycję „Disconnect” (automatyczną lub skalibrowaną).",
                "Klika natychmiast bez czekania na potwierdzenie — wychodzisz z serwera od razu."
        }));
    }

    /**
     * Sets both cards to the same 430×520 preferred size, and GridLayout gives each half of the
     * row's width with an 18 px gap.
     */
    private JPanel pairLayout(JPanel control, JPanel guide) {
        JPanel row = new JPanel(new GridLayout(1, 2, 18, 0));
        row.setOpaque(false);
        control.setPreferredSize(new Dimension(430, 520));
        guide.setPreferredSize(new Dimension(430, 520));
        row.add(control);
        row.add(guide);
        
        // Pin the row to the top so it keeps its preferred height
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(row, BorderLayout.NORTH);
        return wrapper;
    }

    /**
     * Builds a card with one numbered row per step, so an empty array gives only the header and
     * the glue. Numbers start at 01 through %02d, and a tenth step reads 10.
     */
    private JPanel guideCard(String eyebrow, String title, Color accent, String[] steps) {
        JPanel card = StudioShell.card(eyebrow, title, 1, accent, null);
        for (int i = 0; i < steps.length; i++) {
            JPanel step = new StudioVisuals.GlassCard(11, true);
            step.setLayout(new BorderLayout(12, 0));
            step.setBorder(new EmptyBorder(12, 14, 12, 14));
            step.setAlignmentX(Component.LEFT_ALIGNMENT);
            step.setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));

            // The anonymous subclass paints a tinted rounded box behind the number. It calls super
            // afterwards so the text is drawn on top of that box.
            JLabel number = new JLabel(String.format("%02d", i + 1), JLabel.CENTER) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    StudioVisuals.quality(g2);
                    g2.setColor(StudioVisuals.alpha(accent, 36));
                    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
                    g2.setColor(StudioVisuals.alpha(accent, 90));
                    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
                    g2.dispose();
                    super.paintComponent(g);
                }
            };
            number.setFont(new Font("Consolas", Font.BOLD, 12));
            number.setForeground(StudioVisuals.mix(accent, Color.WHITE, 0.35f));
            number.setPreferredSize(new Dimension(30, 28));
            // GridBagLayout with no constraints centres the 30×28 badge at its preferred size
            // instead of stretching it to the row height.
            JPanel numWrap = new JPanel(new GridBagLayout());
            numWrap.setOpaque(false);
            numWrap.add(number);

            // Read-only, non-focusable and transparent, with word wrapping, so long step texts
            // wrap inside the card rather than widening it.
            JTextArea text = new JTextArea(steps[i]);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            text.setFocusable(false);
            text.setOpaque(false);
            text.setForeground(StudioVisuals.TEXT_SOFT);
            text.setFont(StudioVisuals.font(12, false));

            step.add(numWrap, BorderLayout.WEST);
            step.add(text, BorderLayout.CENTER);
            card.add(step);
            card.add(Box.createVerticalStrut(10));
        }
        card.add(Box.createVerticalGlue());
        return card;
    }

    /**
     * Same text-area set-up as the guide steps, but muted, 11 pt, and capped at 54 px high so a
     * vertical layout does not stretch it.
     */
    private static JTextArea helperArea(String text) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setForeground(StudioVisuals.MUTED);
        area.setFont(StudioVisuals.font(11, false));
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        area.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
        return area;
    }

    /**
     * Zero and negative codes both give the grey unassigned pill. Any positive code is labelled
     * through vkName.
     */
    private static StudioVisuals.StatusPill keyPill(int vk, Color tone) {
        return vk > 0
                ? new StudioVisuals.StatusPill("Klawisz: " + vkName(vk), tone)
                : new StudioVisuals.StatusPill("Nieprzypisany", StudioVisuals.MUTED);
    }

    /**
     * The button and the clear control both start from the saved value. Clearing is done in three
     * ways: the × button, a right click on the bind button, or a captured value of 0. All three
     * save 0 and reset the text, the clear state and the pill together.
     */
    private JComponent bindControl(String key, StudioVisuals.StatusPill keyPill, Color tone) {
        int current = getInt(key, 0, 0, 255);
        JButton bind = new JButton(current > 0 ? vkName(current) : "Przypisz");
        bind.setAlignmentX(Component.LEFT_ALIGNMENT);
        bind.setPreferredSize(new Dimension(260, 40));
        bind.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        StudioVisuals.keyButton(bind);

        JButton clear = StudioVisuals.button("×", false);
        clear.setToolTipText("Usuń przypisanie klawisza (odbinduj)");
        clear.putClientProperty("mz.tone", "danger");
        clear.setPreferredSize(new Dimension(40, 40));
        clear.setMaximumSize(new Dimension(40, 40));
        clear.setEnabled(current > 0);

        // Shared by the × button and the right-click shortcut so both reset the same set of
        // controls.
        Runnable applyClear = () -> {
            if (universalCaptureBtn == bind) cancelUniversalCapture("Przypisz");
            setProp(key, 0);
            bind.setText("Przypisz");
            clear.setEnabled(false);
            keyPill.setStatus("Nieprzypisany", StudioVisuals.MUTED);
        };

        // The callback runs on the event thread after the capture has ended. It saves the new code
        // before updating the button and pill, so what is shown matches what is stored.
        bind.addActionListener(e -> startCapture(bind, vk -> {
            setProp(key, vk);
            bind.setText(vk > 0 ? vkName(vk) : "Przypisz");
            clear.setEnabled(vk > 0);
            if (vk > 0) keyPill.setStatus("Klawisz: " + vkName(vk), tone);
            else keyPill.setStatus("Nieprzypisany", StudioVisuals.MUTED);
        }));
        // Prawy klik na przypisanym przycisku = odbinduj (szybka ścieżka).
        bind.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the right button clears, and only while no capture runs or has just ended, so
                // a right click taken by a capture does not also clear it.
                if (SwingUtilities.isRightMouseButton(e) && universalCaptureBtn == null
                        && !isUniversalCaptureCoolingDown()) applyClear.run();
            }
        });
        // Only the × path plays the click sound. A right-click clear does not.
        clear.addActionListener(e -> { StudioSound.playClick(); applyClear.run(); });
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        row.add(bind, BorderLayout.CENTER);
        row.add(clear, BorderLayout.EAST);
        return row;
    }

    /**
     * Instance capture state reset by cancelCapture. startCapture, applyClear and the right-click
     * guard go through the static session, not these fields.
     */
    private JButton capturingButton;
    private Runnable captureFinish;
    private AWTEventListener captureListener;
    /**
     * Removes the listener if present and resets both fields. Passing null for restoreText leaves
     * the button's current text in place.
     */
    private void cancelCapture(String restoreText) {
        if (captureListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(captureListener);
            captureListener = null;
        }
        if (capturingButton != null && restoreText != null) {
            capturingButton.setText(restoreText);
        }
        capturingButton = null;
        captureFinish = null;
    }

    /**
     * Static, so only one capture session exists across every panel. Starting a new one first
     * cancels the old one and restores that button's text.
     */
    private static AWTEventListener universalCaptureListener;
    private static JButton universalCaptureBtn;
    private static Runnable universalCaptureCancel;
    /**
     * Start time used by the 90 ms mouse guard. The finish time feeds the 220 ms cooldown.
     */
    private static long universalCaptureStartedAt;
    private static long universalCaptureFinishedAt;

    /**
     * The button's focus-traversal setting from before the capture, restored on cancel.
     */
    private static boolean universalPrevFocusTraversal = true;

    /**
     * True for 220 ms after any capture ends, whether by a key, a mouse button, the wheel or
     * Escape. During that window startUniversalCapture does nothing.
     */
    public static boolean isUniversalCaptureCoolingDown() { 
        return System.currentTimeMillis() - universalCaptureFinishedAt < 220; 
    }

    /**
     * Safe to call when no capture is running, since each step checks for null. The button's
     * focus-traversal setting is restored before the reference is dropped.
     */
    public static void cancelUniversalCapture(String restoreText) {
        if (universalCaptureListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(universalCaptureListener);
            universalCaptureListener = null;
        }
        if (universalCaptureBtn != null) {
            universalCaptureBtn.setFocusTraversalKeysEnabled(universalPrevFocusTraversal);
            if (restoreText != null) universalCaptureBtn.setText(restoreText);
        }
        universalCaptureBtn = null;
        universalCaptureCancel = null;
    }

    /**
     * Order matters here. The cooldown check comes first. Then any running capture is cancelled
     * while its own text is restored. Then the original text of this button is saved before it is
     * replaced with "Naciśnij…". Finally the listener is registered on the Toolkit, so it sees
     * input sent to any component.
     */
    public static void startUniversalCapture(JButton bound, IntConsumer assign) {
        // Ignoruj bindowanie, jeśli ktoś szybko kliknie następny przycisk tuż po puszczeniu poprzedniego
        if (isUniversalCaptureCoolingDown()) return;

        if (universalCaptureBtn != null && universalCaptureCancel != null) universalCaptureCancel.run();
        final String text = bound.getText();
        universalCaptureBtn = bound;
        // Turning off focus traversal keys lets Tab reach the listener as a normal KEY_PRESSED
        // instead of moving focus. The old setting is saved so cancel can restore it.
        universalPrevFocusTraversal = bound.getFocusTraversalKeysEnabled();
        bound.setFocusTraversalKeysEnabled(false);
        bound.requestFocusInWindow();
        universalCaptureStartedAt = System.currentTimeMillis();
        // Kept so a later start can cancel this session and put the original text back.
        universalCaptureCancel = () -> cancelUniversalCapture(text);
        bound.setText("Naciśnij...");

        // Every path that ends the capture defers its work with invokeLater. The listener is then
        // removed and the callback run after the current event has finished dispatching. The
        // finish time is stamped right away so the cooldown starts at once.
        universalCaptureListener = event -> {
            if (event instanceof KeyEvent) {
                KeyEvent ke = (KeyEvent) event;
                // Only presses count. Releases and typed events are dropped, so one key gives one
                // binding.
                if (ke.getID() != KeyEvent.KEY_PRESSED) return;
                ke.consume();
                int kc = ke.getKeyCode();
                // Escape ends the capture without calling assign, restoring the saved text.
                if (kc == KeyEvent.VK_ESCAPE) {
                    universalCaptureFinishedAt = System.currentTimeMillis();
                    SwingUtilities.invokeLater(() -> cancelUniversalCapture(text));
                    return;
                }
                // F10 is ignored and the capture keeps waiting.
                if (kc == KeyEvent.VK_F10) return;
                int vk = toWindowsVk(ke);
                // A code that maps to 0 is ignored and the capture stays open for another key.
                if (vk > 0 && vk != KeyEvent.VK_F10) {
                    universalCaptureFinishedAt = System.currentTimeMillis();
                    SwingUtilities.invokeLater(() -> { cancelUniversalCapture(null); assign.accept(vk); });
                }
            } else if (event instanceof MouseWheelEvent) {
                // Ignoruj zdarzenia tuż po rozpoczęciu przechwytywania
                if (System.currentTimeMillis() - universalCaptureStartedAt < 90) return;
                MouseWheelEvent me = (MouseWheelEvent) event;
                int rotation = me.getWheelRotation();
                if (rotation == 0) return;
                
                // Wheel up gives 7 and wheel down gives 10, the two codes vkName shows as "Scroll
                // ↑" and "Scroll ↓".
                int vk = rotation < 0 ? 7 : 10;
                me.consume();
                universalCaptureFinishedAt = System.currentTimeMillis();
                SwingUtilities.invokeLater(() -> { cancelUniversalCapture(null); assign.accept(vk); });
            } else if (event instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) event;
                // Only presses bind, so a release that trails a press does not bind a second time.
                if (me.getID() != MouseEvent.MOUSE_PRESSED) return;
                
                // Ignoruj zdarzenia tuż po rozpoczęciu przechwytywania
                if (System.currentTimeMillis() - universalCaptureStartedAt < 90) return;
                
                // Buttons that map to 0 are neither consumed nor bound, and the capture keeps
                // waiting.
                int vk = mouseButtonToVk(me.getButton());
                if (vk > 0) {
                    me.consume();
                    universalCaptureFinishedAt = System.currentTimeMillis();
                    SwingUtilities.invokeLater(() -> { cancelUniversalCapture(null); assign.accept(vk); });
                }
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(universalCaptureListener,
                AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    /**
     * Java numbers the middle button 2 and the right button 3, so the returned codes swap places:
     * BUTTON2 gives 4 and BUTTON3 gives 2.
     */
    public static int mouseButtonToVk(int button) {
        switch (button) {
            case MouseEvent.BUTTON1: return 1;   // VK_LBUTTON
            case MouseEvent.BUTTON2: return 4;   // VK_MBUTTON (klawisz środkowy)
            case MouseEvent.BUTTON3: return 2;   // VK_RBUTTON
            case 4:                  return 5;   // VK_XBUTTON1
            case 5:                  return 6;   // VK_XBUTTON2
            default:                 return 0;   // pozostałe przyciski ignorowane
        }
    }

    /**
     * Goes straight to the static session, so a bind in this panel cancels any capture running
     * elsewhere in the app.
     */
    private void startCapture(JButton bound, IntConsumer assign) {
        startUniversalCapture(bound, assign);
    }

    /**
     * Turns a Java key code into the Windows-style numbering that vkName understands. The left and
     * right versions of a modifier are told apart by key location, and an unknown location counts
     * as left. AltGr maps to the same code as right Alt. A result of 0 means the key has no
     * mapping.
     */
    public static int toWindowsVk(KeyEvent ke) {
        int kc = ke.getKeyCode();
        int loc = ke.getKeyLocation();
        switch (kc) {
            case KeyEvent.VK_SHIFT: return loc == KeyEvent.KEY_LOCATION_RIGHT ? 0xA1 : 0xA0;
            case KeyEvent.VK_CONTROL: return loc == KeyEvent.KEY_LOCATION_RIGHT ? 0xA3 : 0xA2;
            case KeyEvent.VK_ALT: return loc == KeyEvent.KEY_LOCATION_RIGHT ? 0xA5 : 0xA4;
            case KeyEvent.VK_ALT_GRAPH: return 0xA5;
            case KeyEvent.VK_BACK_SPACE: return 0x08;
            case KeyEvent.VK_TAB: return 0x09;
            case KeyEvent.VK_ENTER: return 0x0D;
            case KeyEvent.VK_PAUSE: return 0x13;
            case KeyEvent.VK_CAPS_LOCK: return 0x14;
            case KeyEvent.VK_ESCAPE: return 0x1B;
            case KeyEvent.VK_SPACE: return 0x20;
            case KeyEvent.VK_PAGE_UP: return 0x21;
            case KeyEvent.VK_PAGE_DOWN: return 0x22;
            case KeyEvent.VK_END: return 0x23;
            case KeyEvent.VK_HOME: return 0x24;
            case KeyEvent.VK_LEFT: return 0x25;
            case KeyEvent.VK_UP: return 0x26;
            case KeyEvent.VK_RIGHT: return 0x27;
            case KeyEvent.VK_DOWN: return 0x28;
            case KeyEvent.VK_PRINTSCREEN: return 0x2C;
            case KeyEvent.VK_INSERT: return 0x2D;
            case KeyEvent.VK_DELETE: return 0x2E;
            case KeyEvent.VK_SEMICOLON: return 0xBA;
            case KeyEvent.VK_EQUALS: return 0xBB;
            case KeyEvent.VK_COMMA: return 0xBC;
            case KeyEvent.VK_MINUS: return 0xBD;
            case KeyEvent.VK_PERIOD: return 0xBE;
            case KeyEvent.VK_SLASH: return 0xBF;
            case KeyEvent.VK_BACK_QUOTE: return 0xC0;
            case KeyEvent.VK_OPEN_BRACKET: return 0xDB;
            case KeyEvent.VK_BACK_SLASH: return 0xDC;
            case KeyEvent.VK_CLOSE_BRACKET: return 0xDD;
            case KeyEvent.VK_QUOTE: return 0xDE;
            case KeyEvent.VK_NUM_LOCK: return 0x90;
            case KeyEvent.VK_SCROLL_LOCK: return 0x91;
            case KeyEvent.VK_NUMPAD0: return 0x60;
            case KeyEvent.VK_NUMPAD1: return 0x61;
            case KeyEvent.VK_NUMPAD2: return 0x62;
            case KeyEvent.VK_NUMPAD3: return 0x63;
            case KeyEvent.VK_NUMPAD4: return 0x64;
            case KeyEvent.VK_NUMPAD5: return 0x65;
            case KeyEvent.VK_NUMPAD6: return 0x66;
            case KeyEvent.VK_NUMPAD7: return 0x67;
            case KeyEvent.VK_NUMPAD8: return 0x68;
            case KeyEvent.VK_NUMPAD9: return 0x69;
            case KeyEvent.VK_MULTIPLY: return 0x6A;
            case KeyEvent.VK_ADD: return 0x6B;
            case KeyEvent.VK_SUBTRACT: return 0x6D;
            case KeyEvent.VK_DECIMAL: return 0x6E;
            case KeyEvent.VK_DIVIDE: return 0x6F;
            // Java's F1 to F12 codes run in a row, so F5 gives 0x70 + 4 = 0x74.
            case KeyEvent.VK_F1: case KeyEvent.VK_F2: case KeyEvent.VK_F3: case KeyEvent.VK_F4:
            case KeyEvent.VK_F5: case KeyEvent.VK_F6: case KeyEvent.VK_F7: case KeyEvent.VK_F8:
            case KeyEvent.VK_F9: case KeyEvent.VK_F10: case KeyEvent.VK_F11: case KeyEvent.VK_F12:
                return 0x70 + (kc - KeyEvent.VK_F1);
            // F13 to F24 sit on a separate Java range and are rebased to start at 0x7C. F13 gives
            // 0x7C and F24 gives 0x87.
            case KeyEvent.VK_F13: case KeyEvent.VK_F14: case KeyEvent.VK_F15: case KeyEvent.VK_F16:
            case KeyEvent.VK_F17: case KeyEvent.VK_F18: case KeyEvent.VK_F19: case KeyEvent.VK_F20:
            case KeyEvent.VK_F21: case KeyEvent.VK_F22: case KeyEvent.VK_F23: case KeyEvent.VK_F24:
                return 0x7C + (kc - KeyEvent.VK_F13);
            default:
                break;
        }
        // Java's codes for 0–9 and A–Z equal their ASCII values, which are the numbers the target
        // scheme uses, so they pass through unchanged.
        if (kc >= KeyEvent.VK_0 && kc <= KeyEvent.VK_9) return kc;
        if (kc >= KeyEvent.VK_A && kc <= KeyEvent.VK_Z) return kc;
        if (kc >= KeyEvent.VK_F1 && kc <= KeyEvent.VK_F12) return kc;
        // Any other code in 1..255 passes through unchanged. Anything outside that range gives 0,
        // which the capture treats as no key.
        return kc >= 1 && kc <= 255 ? kc : 0;
    }

    /**
     * The reverse of toWindowsVk and mouseButtonToVk, used for button text and pills. Codes with
     * no entry fall through to "VK n".
     */
    public static String vkName(int vk) {
        switch (vk) {
            case 0: return "Brak";
            case 1: return "LPM";
            case 2: return "PPM";
            case 4: return "Środkowy";
            case 5: return "M4";
            case 6: return "M5";
            case 7: return "Scroll ↑";
            case 10: return "Scroll ↓";
            case 8: return "Backspace";
            case 9: return "Tab";
            case 13: return "Enter";
            case 19: return "Pause";
            case 20: return "CapsLock";
            case 32: return "Spacja";
            case 33: return "PgUp";
            case 34: return "PgDn";
            case 35: return "End";
            case 36: return "Home";
            case 37: return "←";
            case 38: return "↑";
            case 39: return "→";
            case 40: return "↓";
            case 44: return "PrtSc";
            case 45: return "Insert";
            case 46: return "Delete";
            case 0xBA: return ";";
            case 0xBB: return "=";
            case 0xBC: return ",";
            case 0xBD: return "-";
            case 0xBE: return ".";
            case 0xBF: return "/";
            case 0xC0: return "~";
            case 0xDB: return "[";
            case 0xDC: return "\\";
            case 0xDD: return "]";
            case 0xDE: return "'";
            case 0xA0: return "LShift";
            case 0xA1: return "RShift";
            case 0xA2: return "LCtrl";
            case 0xA3: return "RCtrl";
            case 0xA4: return "LAlt";
            case 0xA5: return "RAlt";
            case 0x90: return "NumLock";
            case 0x91: return "ScrollLock";
            case 106: return "Num *";
            case 107: return "Num +";
            case 109: return "Num -";
            case 110: return "Num .";
            case 111: return "Num /";
            default:
                // 0x60..0x69 — Numpad 0..9
                if (vk >= 96 && vk <= 105) return "Num " + (vk - 96);
                // 0x70..0x87 — F1..F24
                if (vk >= 112 && vk <= 135) return "F" + (vk - 112 + 1);
                // 65 gives "A" and 55 gives "7".
                if ((vk >= 48 && vk <= 57) || (vk >= 65 && vk <= 90)) return Character.toString((char) vk);
                return "VK " + vk;
        }
    }

    /**
     * Disables the button, then ticks once a second on the Swing event thread. Ticks one to four
     * count 4..1 on the button. The fifth tick, about 5 s after start, stops the timer and samples
     * the pointer.
     */
    private void calibrateQuitCountdown(JButton button, JLabel label) {
        button.setEnabled(false);
        // A one-element array, because the lambda can change a value inside it but cannot reassign
        // a local variable.
        final int[] seconds = {5};
        button.setText("Najedź na Disconnect: " + seconds[0] + " s");
        Timer timer = new Timer(1000, null);
        timer.addActionListener(tick -> {
            seconds[0]--;
            if (seconds[0] > 0) {
                button.setText("Najedź na Disconnect: " + seconds[0] + " s");
                return;
            }
            timer.stop();
            try {
                Point mouse = MouseInfo.getPointerInfo().getLocation();
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                // Scales the pointer to 0..10000 of the screen size from Toolkit. x = 960 on a
                // 1920-wide screen gives 5000, shown as 50.0%. A pointer beyond that size is
                // clamped to 10000, and max(1, …) guards a zero size.
                int calX = Math.max(0, Math.min(10000, (int) Math.round(mouse.x * 10000.0 / Math.max(1, screen.width))));
                int calY = Math.max(0, Math.min(10000, (int) Math.round(mouse.y * 10000.0 / Math.max(1, screen.height))));
                setProp("quit.calX", calX);
                setProp("quit.calY", calY);
                label.setText(String.format("Zapisano pozycję kursora (%.1f%%, %.1f%%)", calX / 100.0, calY / 100.0));
                label.setForeground(StudioVisuals.EMERALD);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(frame, "Błąd kalibracji: " + ex.getMessage());
            } finally {
                button.setText("Kalibruj z kursora (5 s)");
                button.setEnabled(true);
            }
        });
        timer.start();
    }

    /**
     * Only exactly six hex digits, with or without a leading '#', are parsed. Null, the wrong
     * length or bad digits all give the same fixed fallback colour.
     */
    private static Color parseHex(String hex) {
        try {
            String clean = hex == null ? "" : hex.trim().replace("#", "");
            if (clean.length() == 6) return new Color(Integer.parseInt(clean, 16));
        } catch (NumberFormatException ignored) {
        }
        return new Color(0x23F1B5);
    }

    /**
     * Uppercase #RRGGBB with alpha dropped, so (255, 0, 16) gives "#FF0010". Passing that to
     * parseHex gives back the same colour.
     */
    private static String formatHex(Color color) {
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * A mutable int box. Lambdas can only capture effectively final locals, and this lets the
     * stepper callbacks and summaries share and update one value.
     */
    static final class IntRef { int v; IntRef(int v) { this.v = v; } }

    /**
     * Writes the new value into the IntRef before calling onChange. Callbacks such as
     * updateSummary that read other IntRefs therefore see a consistent state.
     */
    private static JPanel intStepper(IntRef ref, int min, int max, int step, IntConsumer onChange) {
        return new StudioVisuals.EditableStepper(ref.v, min, max, step, v -> { ref.v = v; onChange.accept(v); });
    }
}
