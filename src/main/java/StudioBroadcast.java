/*
 * Polls a remote endpoint on one daemon thread and shows each new broadcast as a borderless,
 * always-on-top toast window that slides in at the top of the screen. start creates the scheduler
 * once. Each pollOnce fetches JSON, passes the online count to a listener on the event thread, and
 * skips broadcasts whose id is not newer than the one stored on disk. It then records the id,
 * resolves a head image off the event thread and hands everything to showOverlay through
 * invokeLater. Window state is touched only on the event thread, while fonts and head images are
 * cached in static fields shared between threads. The JSON is read by plain substring scanning.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Publiczny kanał ogłoszeń pobierany cyklicznie z serwera.
 * Nakładka w stylu toasta Minecrafta (rysowana komponentami Swing), przycisk zamknięcia,
 * postęp czasu życia. Głowa skina = skin gracza o nicku z pola "skin" odpowiedzi.
 */
public final class StudioBroadcast {
    /**
     * pollOnce appends the client id and the installed version to this as URL-encoded query
     * parameters.
     */
    private static final String ENDPOINT = System.getProperty("studio.broadcastUrl", "https://broadcast-feed.example/v1/broadcast");
    /**
     * This is the delay between the end of one poll and the start of the next, so a slow request
     * pushes later polls back; the first poll runs after one second.
     */
    private static final int POLL_SECONDS = 12;
    /**
     * This is the whole toast lifetime, including the 280 ms slide-in and the 260 ms slide-out,
     * and also the denominator of the progress bar.
     */
    private static final int DISPLAY_MS = 12500;

    /**
     * A non-null value means polling is running, so start returns early; stop clears it so a later
     * start can build a new scheduler.
     */
    private static volatile ScheduledExecutorService scheduler;
    /**
     * At most one toast exists at a time; this is written only from event-thread code in
     * showOverlay, its close runnable and stop.
     */
    private static volatile JWindow activeToast;
    private static volatile Font mcBaseFont;
    private static volatile BufferedImage bundledHead;
    /**
     * The key is the sanitised, lower-cased name. Only successful downloads are stored, so the
     * bundled fallback is never cached and a failing name is retried on every call.
     */
    private static final Map<String, BufferedImage> headCache = new ConcurrentHashMap<String, BufferedImage>();

    // Ostatnia liczba online z odpowiedzi serwera (-1 dopóki nic nie odczytano).
    private static volatile int lastOnlineCount = -1;
    /**
     * This is replaced on every start call, even when polling is already running, so a second
     * start only swaps the listener.
     */
    private static volatile IntConsumer onlineListener;

    private StudioBroadcast() {}

    public static void start(Path dataDir) {
        start(dataDir, null);
    }

    public static void start(Path dataDir, IntConsumer onlineListener) {
        StudioBroadcast.onlineListener = onlineListener;
        // If polling is already running, dataDir is ignored and the existing seen file and client
        // id stay in use.
        if (scheduler != null) return;
        final Path seenFile = dataDir.resolve("broadcast-seen.txt");
        // The client id is read once per start and reused for every poll.
        final String cid = loadOrCreateClientId(dataDir.resolve("client-id.txt"));
        scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                // A daemon thread keeps the polling thread from holding the JVM open at exit.
                Thread t = new Thread(r, "mz-global-broadcast"); t.setDaemon(true); return t;
            }
        });
        // pollOnce catches every Exception itself; an exception escaping a scheduleWithFixedDelay
        // task would cancel all later runs.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() { pollOnce(seenFile, cid); }
        }, 1, POLL_SECONDS, TimeUnit.SECONDS);
    }

    /** Ostatnio odczytana liczba online, lub -1. */
    public static int getLastOnlineCount() { return lastOnlineCount; }

    // Stałe ID klienta zapisane w pliku; przy braku lub błędnej treści tworzone jest nowe losowe.
    private static String loadOrCreateClientId(Path idFile) {
        try {
            if (Files.isRegularFile(idFile)) {
                String s = new String(Files.readAllBytes(idFile), StandardCharsets.UTF_8).trim();
                // The id must be 8 to 64 letters, digits, underscores or hyphens; anything else,
                // including an empty file, causes a fresh id to be generated.
                if (s.matches("[A-Za-z0-9_-]{8,64}")) return s;
            }
        } catch (Exception ignored) {}
        // A UUID with its hyphens removed is 32 hex characters, so it passes the pattern above
        // when read back later.
        String s = UUID.randomUUID().toString().replace("-", "");
        // If the write fails the id is still returned, but the next start will generate a
        // different one.
        try { Files.createDirectories(idFile.getParent()); Files.write(idFile, s.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception ignored) {}
        return s;
    }

    public static void stop() {
        // shutdownNow interrupts a poll that is in progress.
        ScheduledExecutorService s = scheduler; scheduler = null;
        if (s != null) s.shutdownNow();
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                if (activeToast != null) { activeToast.dispose(); activeToast = null; }
            }
        });
    }

    /**
     * A missing, unreadable or non-numeric file yields 0, so every positive broadcast id counts as
     * new.
     */
    private static long readSeenId(Path file) {
        try {
            if (!Files.isRegularFile(file)) return 0L;
            return Long.parseLong(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim());
        } catch (Exception e) { return 0L; }
    }

    /**
     * If the write fails, the stored id stays older and the same broadcast passes the newness
     * check again on later polls.
     */
    private static void writeSeenId(Path file, long id) {
        try { Files.createDirectories(file.getParent()); Files.write(file, Long.toString(id).getBytes(StandardCharsets.UTF_8)); }
        catch (Exception ignored) {}
    }

    /**
     * Runs on the scheduler thread: reads the count, then applies a chain of early returns, so
     * only a new broadcast with a non-blank message reaches the event thread.
     */
    private static void pollOnce(Path seenFile, String cid) {
        try {
            String url = ENDPOINT
                    + "?cid=" + URLEncoder.encode(cid, "UTF-8")
                    + "&ver=" + URLEncoder.encode(StudioModules.CURRENT_VERSION, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Each phase has its own 4.5 s limit; a timeout throws and is swallowed below.
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(4500);
            connection.setRequestProperty("User-Agent", "PixelforgeStudio/15");
            // Any status other than 200 ends the poll quietly and leaves the online count
            // unchanged.
            if (connection.getResponseCode() != 200) return;
            String json;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048]; int read;
                while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
                json = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            // Liczba online z odpowiedzi serwera.
            long online = jsonLong(json, "online");
            // A missing or non-numeric field makes jsonLong return 0, which passes this check;
            // only an explicit negative number skips the update.
            if (online >= 0) {
                // The value is clamped before the cast, for example 1234567 becomes 999999, so the
                // int cast cannot overflow.
                final int count = (int) Math.min(999999, online);
                lastOnlineCount = count;
                // The listener is read into a local once, so a start running at the same time
                // cannot change which listener receives this value.
                final IntConsumer listener = onlineListener;
                if (listener != null) SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run() { listener.accept(count); }
                });
            }
            // This is an exact text match with no space after the colon; any other spelling falls
            // through to the id check.
            if (json.contains("\"broadcast\":null")) return;
            // jsonLong finds the first "id": anywhere in the body, without regard to nesting.
            long id = jsonLong(json, "id");
            if (id <= 0) return;
            // Only ids strictly greater than the stored one pass: with 7 stored, id 7 is skipped
            // and id 8 is shown.
            if (id <= readSeenId(seenFile)) return; // już wyświetlone na TYM komputerze
            String title = jsonString(json, "title");
            String message = jsonString(json, "message");
            String skin = jsonString(json, "skin");
            // This return comes before writeSeenId, so a broadcast with a blank message is not
            // marked as seen and is checked again on each poll.
            if (message == null || message.trim().isEmpty()) return;
            if (title == null || title.trim().isEmpty()) title = "OGŁOSZENIE";
            if (skin == null || skin.trim().isEmpty()) skin = "pixelsmith";
            // Oznacz jako widziane JUŻ teraz, przed wyświetleniem.
            writeSeenId(seenFile, id);
            // This can make up to two requests with 3.5 s timeouts each.
            BufferedImage head = fetchSkinHead(skin); // pobieranie idzie na tle (nie EDT)
            final String fTitle = title;
            final String fSkin = skin;
            // Swing components are created only on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() { showOverlay(fTitle, message, fSkin, head); }
            });
        } catch (Exception ignored) {}
    }

    // --- Czcionka Minecrafta --------------------------------------------------

    public static Font mcFont(float size) {
        // The font is loaded lazily. If the resource is absent or cannot be parsed, a Consolas
        // bold font is used instead, and every call derives a bold font at the requested size.
        if (mcBaseFont == null) {
            try (InputStream in = StudioBroadcast.class.getResourceAsStream("/minecraft-font.ttf")) {
                if (in != null) mcBaseFont = Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception ignored) {}
            if (mcBaseFont == null) mcBaseFont = new Font("Consolas", Font.BOLD, 14);
        }
        return mcBaseFont.deriveFont(Font.BOLD, size);
    }

    // --- Skin Minecrafta (głowa wbudowana w zasoby lub pobrana) --------------

    private static BufferedImage loadBundledHead() {
        // If the resource is missing the field stays null, so the load is attempted again on the
        // next call.
        if (bundledHead == null) {
            try (InputStream in = StudioBroadcast.class.getResourceAsStream("/pixelsmith-head.png")) {
                if (in != null) bundledHead = ImageIO.read(in);
            } catch (Exception ignored) {}
        }
        return bundledHead;
    }

    /** Głowa skina po nicku; gdy nie da się jej pobrać — głowa wbudowana. */
    public static BufferedImage loadSkinHead(String skinName) {
        // fetchSkinHead already returns the bundled head on failure; this adds one more fallback
        // for a null result.
        BufferedImage fetched = fetchSkinHead(skinName);
        return (fetched != null) ? fetched : loadBundledHead();
    }

    // Głowa skina po nicku (mc-heads.net, fallback minotar.net); gdy żadne źródło nie zwróci
    // obrazu — wraca do wbudowanej głowy.
    private static BufferedImage fetchSkinHead(String skinName) {
        // Only letters, digits and underscores remain, for example "Ab-c d!" becomes "Abcd", so
        // the name can be put into the URL path without encoding.
        String name = skinName.replaceAll("[^A-Za-z0-9_]", "");
        if (name.isEmpty()) name = "pixelsmith";
        // Names that differ only in case share one cache entry, but the URL keeps the original
        // casing.
        BufferedImage cached = headCache.get(name.toLowerCase(Locale.ROOT));
        if (cached != null) return cached;
        String[] urls = {
                "https://mc-heads.net/avatar/" + name + "/64",
                "https://minotar.net/helm/" + name + "/64.png"
        };
        // The sources are tried in order; a non-200 status, an unreadable image or any exception
        // moves on to the next one.
        for (String url : urls) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(3500);
                con.setReadTimeout(3500);
                con.setRequestProperty("User-Agent", "PixelforgeStudio/15");
                if (con.getResponseCode() != 200) continue;
                try (InputStream in = con.getInputStream()) {
                    BufferedImage img = ImageIO.read(in);
                    // continue inside try-with-resources still closes the stream before the next
                    // source is tried.
                    if (img == null) continue;
                    headCache.put(name.toLowerCase(Locale.ROOT), img);
                    return img;
                }
            } catch (Exception ignored) {}
        }
        // This can be null when the bundled resource is missing.
        return loadBundledHead();
    }

    // --- Rysowanie nakładki Swing --------------------------------------------

    private static List<String> wrapText(FontMetrics fm, String text, int maxWidth) {
        // Greedy word wrap: each newline starts a paragraph, and words are added while the joined
        // line fits maxWidth. A single word wider than maxWidth gets its own line and is not
        // broken, and blank paragraphs produce no line.
        List<String> lines = new ArrayList<String>();
        String[] paragraphs = text.replace("\r", "").split("\n");
        for (String paragraph : paragraphs) {
            String[] words = paragraph.split("\\s+");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                if (word.isEmpty()) continue;
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (fm.stringWidth(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    if (line.length() > 0) lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            if (line.length() > 0) lines.add(line.toString());
        }
        // Text made only of whitespace produces no words, so the raw text is kept as the single
        // line.
        if (lines.isEmpty()) lines.add(text);
        // For example, 7 lines become the first 5, with an ellipsis appended to the fifth without
        // measuring it again.
        if (lines.size() > 5) { // najwyżej 5 linii, ostatnia z wielokropkiem
            lines = new ArrayList<String>(lines.subList(0, 5));
            lines.set(4, lines.get(4) + "…");
        }
        return lines;
    }

    /**
     * The translucent shadow is drawn first, 2 px down and right, so the fill colour lands on top.
     */
    private static void drawMcShadowText(Graphics2D g, String text, int x, int y, Color fill) {
        g.setColor(new Color(0, 0, 0, 225));
        g.drawString(text, x + 2, y + 2);
        g.setColor(fill);
        g.drawString(text, x, y);
    }

    /**
     * Lines are wrapped once up front because the panel height depends on their count. progress is
     * a one-element array shared with the caller's timer, and the painter reads the current value
     * on every repaint.
     */
    private static JPanel createBannerPanel(final String title, final String message, final String skinName,
                                            final BufferedImage head, final float[] progress, Runnable onClose) {
        final Font titleFont = mcFont(17f);
        final Font bodyFont = mcFont(14f);
        final Font tagFont = mcFont(11f);
        final int w = 580;
        final int headSize = 60;
        final int textW = 446;
        // A 1×1 scratch image supplies font metrics before any window exists; it uses the same
        // bodyFont as painting.
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        probe.setFont(bodyFont);
        final List<String> lines = wrapText(probe.getFontMetrics(), message, textW);
        probe.dispose();
        // The height is 74 px plus 21 px per line, with a minimum of 122: 2 lines give 116, raised
        // to 122, and 5 lines, the most wrapText returns, give 179.
        final int h = Math.max(122, 74 + lines.size() * 21);
        // A null layout lets the close button be placed with setBounds.
        JPanel panel = new JPanel(null) {
            @Override protected void paintComponent(Graphics gr) {
                // A copy is painted on, so hints, clip and stroke changes do not leak into Swing's
                // graphics; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) gr.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                int pw = getWidth(), ph = getHeight();
                // Tło: ciemny gradient + złota poświata + złota obwódka
                g.setPaint(new GradientPaint(0, 0, new Color(20, 14, 38, 246), pw, ph, new Color(11, 9, 22, 248)));
                // The 2 px inset and the 5 px shrink leave room for the 2 px border stroke inside
                // the panel.
                g.fillRoundRect(2, 2, pw - 5, ph - 5, 14, 14);
                g.setPaint(new RadialGradientPaint(new Point(pw / 2, 0), 260f,
                        new float[]{0f, 1f}, new Color[]{new Color(245, 186, 82, 58), new Color(245, 186, 82, 0)}));
                g.fillRoundRect(2, 2, pw - 5, ph - 5, 14, 14);
                g.setStroke(new BasicStroke(2f));
                g.setColor(new Color(245, 186, 82, 210));
                g.drawRoundRect(2, 2, pw - 5, ph - 5, 14, 14);
                g.setStroke(new BasicStroke(1f));
                g.setColor(new Color(167, 139, 250, 95));
                g.drawRoundRect(5, 5, pw - 11, ph - 11, 11, 11);

                // Glowa skina Minecrafta
                int hx = 18, hy = 18, hs = headSize;
                g.setColor(new Color(245, 186, 82, 42));
                g.fillRoundRect(hx - 3, hy - 3, hs + 6, hs + 6, 10, 10);
                if (head != null) {
                    Shape oldClip = g.getClip();
                    // Clipping to a rounded rectangle trims the image corners; the previous clip
                    // is restored before anything else is drawn.
                    g.clip(new RoundRectangle2D.Float(hx, hy, hs, hs, 8, 8));
                    // Nearest-neighbour scaling keeps hard pixel edges when the image is drawn at
                    // 60 px.
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    g.drawImage(head, hx, hy, hs, hs, null);
                    g.setClip(oldClip);
                } else {
                    g.setColor(new Color(44, 34, 78));
                    g.fillRoundRect(hx, hy, hs, hs, 8, 8);
                }
                g.setColor(new Color(245, 186, 82, 220));
                g.setStroke(new BasicStroke(1.6f));
                g.drawRoundRect(hx, hy, hs, hs, 8, 8);
                // Nick pod glową
                g.setFont(tagFont);
                FontMetrics fm = g.getFontMetrics();
                // Names over 12 characters are cut to 11 plus an ellipsis.
                String nick = skinName.length() > 12 ? skinName.substring(0, 11) + "…" : skinName;
                // The nick is centred under the head but never starts left of x = 10.
                drawMcShadowText(g, nick, Math.max(10, hx + (hs - fm.stringWidth(nick)) / 2), hy + hs + 17, new Color(167, 139, 250));

                // Tytuł i treść — czcionka Minecrafta z cieniem
                int tx = 18 + headSize + 18;
                g.setFont(titleFont);
                drawMcShadowText(g, title.toUpperCase(Locale.ROOT), tx, 34, new Color(255, 196, 61));
                g.setFont(bodyFont);
                // The first baseline is 58 and each line adds 21, which matches the 74 + 21·n
                // height formula.
                int ty = 58;
                for (String line : lines) {
                    drawMcShadowText(g, line, tx, ty, new Color(246, 244, 255));
                    ty += 21;
                }

                // Złoty pasek postępu czasu życia
                int by = ph - 10, bw = pw - 28;
                g.setColor(new Color(255, 255, 255, 26));
                g.fillRoundRect(14, by, bw, 4, 4, 4);
                // progress is clamped to [0, 1]; at width 580, bw is 552, and progress 0.76 fills
                // 552 × 0.76 ≈ 420 px.
                int fill = Math.max(0, Math.round(bw * Math.max(0f, Math.min(1f, progress[0]))));
                g.setPaint(new GradientPaint(14, by, new Color(245, 186, 82), 14 + bw, by, new Color(155, 123, 255)));
                g.fillRoundRect(14, by, fill, 4, 4, 4);
                g.dispose();
            }
        };
        // A non-opaque panel lets the transparent window background show around the rounded
        // corners.
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(w, h));
        // A null onClose, as in renderSamplePng, means no close button is added.
        if (onClose != null) {
            JButton close = new JButton("×");
            close.setBounds(w - 34, 10, 24, 24);
            close.setFont(StudioVisuals.font(15, true));
            close.setForeground(new Color(180, 174, 204));
            close.setOpaque(false);
            close.setContentAreaFilled(false);
            close.setBorderPainted(false);
            close.setFocusPainted(false);
            close.setMargin(new java.awt.Insets(0, 0, 0, 0));
            close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The button runs the same close runnable as the timed auto-dismiss, which also stops
            // the timer.
            close.addActionListener(e -> onClose.run());
            panel.add(close);
        }
        return panel;
    }

    /**
     * Must run on the event thread; it disposes any toast still showing before building a new one.
     */
    public static void showOverlay(String title, String message, String skinName, BufferedImage head) {
        if (activeToast != null) { activeToast.dispose(); activeToast = null; }
        StudioSound.playToggle(true);
        final JWindow overlay = new JWindow();
        overlay.setAlwaysOnTop(true);
        // Nie kradnij fokusa — ogłoszenie nie ma przesłaniać pisania w Studio.
        overlay.setFocusableWindowState(false);
        overlay.setBackground(new Color(0, 0, 0, 0));
        // These are one-element arrays so the anonymous classes can change them; holder lets close
        // stop a timer that is created after it.
        final float[] progress = {1f};
        final Timer[] holder = new Timer[1];
        Runnable close = new Runnable() {
            @Override public void run() {
                if (holder[0] != null) holder[0].stop();
                overlay.dispose();
                // activeToast is cleared only if it still points to this window, so closing an old
                // toast cannot clear a newer one.
                if (activeToast == overlay) activeToast = null;
            }
        };
        final JPanel panel = createBannerPanel(title, message, skinName, head != null ? head : loadBundledHead(), progress, close);
        overlay.setContentPane(panel);
        overlay.pack();
        // The maximum window bounds leave out areas such as a taskbar. The toast is centred
        // horizontally, shown 24 px below the top and hidden above the top edge by its own height
        // plus 10 px.
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        final int x = bounds.x + (bounds.width - overlay.getWidth()) / 2;
        final int shownY = bounds.y + 24;
        final int hiddenY = bounds.y - overlay.getHeight() - 10;
        overlay.setLocation(x, hiddenY);
        overlay.setVisible(true);
        activeToast = overlay;
        final long begin = System.currentTimeMillis();
        // Animacja wjazdu/wyjazdu, postęp pasku i auto-zamknięcie po DISPLAY_MS.
        Timer timer = new Timer(16, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // If the window was disposed elsewhere, by a replacement or by stop, the timer
                // stops itself.
                if (!overlay.isDisplayable()) { ((Timer) e.getSource()).stop(); return; }
                long elapsed = System.currentTimeMillis() - begin;
                if (elapsed < 280) {
                    // Ease-out cubic slide-in: at 140 ms k is 0.5 and eased is 1 − 0.125 = 0.875
                    // of the distance.
                    float k = elapsed / 280f;
                    float eased = 1f - (1f - k) * (1f - k) * (1f - k);
                    overlay.setLocation(x, Math.round(hiddenY + (shownY - hiddenY) * eased));
                } else if (elapsed > DISPLAY_MS - 260) {
                    // The slide-out over the final 260 ms accelerates with k², reaching the hidden
                    // position at DISPLAY_MS.
                    float k = Math.min(1f, (elapsed - (DISPLAY_MS - 260f)) / 260f);
                    overlay.setLocation(x, Math.round(shownY + (hiddenY - shownY) * k * k));
                } else {
                    overlay.setLocation(x, shownY);
                }
                // The bar shrinks linearly, for example to 0.5 at 6250 ms.
                progress[0] = Math.max(0f, 1f - elapsed / (float) DISPLAY_MS);
                panel.repaint();
                if (elapsed >= DISPLAY_MS) close.run();
            }
        });
        holder[0] = timer;
        timer.start();
    }

    /** Renderuje przykładowy banner ogłoszenia do PNG poza ekranem. */
    public static void renderSamplePng(Path out) throws IOException {
        // The sample is rendered with a fixed, part-drained progress bar.
        float[] progress = {0.76f};
        JPanel panel = createBannerPanel(
                "OGŁOSZENIE OD WŁAŚCICIELA",
                "Nowa aktualizacja Pixelforge Studio FullV15 jest już dostępna! Zapraszamy na Discorda po nowe paczki.",
                "pixelsmith", loadBundledHead(), progress, null);
        Dimension size = panel.getPreferredSize();
        panel.setSize(size);
        BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        panel.paint(g); // komponent poza drzewem kontenerów — rysowanie bez auto-doublebuffera
        g.dispose();
        Files.createDirectories(out.getParent());
        ImageIO.write(img, "png", out.toFile());
    }

    // --- Minimalny parser JSON bez zależności ---------------------------------

    private static long jsonLong(String json, String key) {
        // Matches the key with the colon directly after it, skips whitespace, then takes digits
        // and minus signs only: "id": 42 gives 42, 3.5 gives 3, and a quoted "12" or a missing key
        // gives 0.
        String needle = "\"" + key + "\":";
        int i = json.indexOf(needle);
        if (i < 0) return 0L;
        int a = i + needle.length();
        while (a < json.length() && Character.isWhitespace(json.charAt(a))) a++;
        int b = a;
        while (b < json.length() && (Character.isDigit(json.charAt(b)) || json.charAt(b) == '-')) b++;
        // An empty or malformed run such as "--" fails to parse and yields 0.
        try { return Long.parseLong(json.substring(a, b)); } catch (Exception e) { return 0L; }
    }

    private static String jsonString(String json, String key) {
        // Requires a quote directly after the colon, so a null value or a space before the quote
        // returns null. Reading stops at the first unescaped quote, or at the end of the text if
        // there is none.
        String needle = "\"" + key + "\":\"";
        int i = json.indexOf(needle);
        if (i < 0) return null;
        StringBuilder out = new StringBuilder();
        int a = i + needle.length();
        while (a < json.length()) {
            char c = json.charAt(a++);
            if (c == '"') break;
            if (c == '\\' && a < json.length()) {
                char e = json.charAt(a++);
                if (e == 'n') out.append('\n');
                else if (e == 'r') out.append('\r');
                else if (e == 't') out.append('\t');
                else if (e == 'u' && a + 4 <= json.length()) {
                    try { out.append((char) Integer.parseInt(json.substring(a, a + 4), 16)); a += 4; }
                    catch (Exception ignored) {}
                } else out.append(e); // \" \\ \/
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
