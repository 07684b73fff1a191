import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Wspólne narzędzia testów: szukanie komponentów, wątek zdarzeń, odpowiedzi na dialogi. */
final class TestUi {
    private TestUi() {}

    static <T> List<T> find(Component root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof Container) for (Component c : ((Container) root).getComponents()) out.addAll(find(c, type));
        return out;
    }

    static AbstractButton button(Component root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class)) if (text.equals(b.getText())) return b;
        throw new AssertionError("Brak przycisku: " + text);
    }

    static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(task.call()); } catch (Exception e) { error.set(e); }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static void edt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            if (edt(condition::getAsBoolean)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Nie doczekano się: " + what);
    }

    /** Odpowiada na każde okno JOptionPane podaną wartością (np. YES_OPTION albo tekstem). */
    static Timer answerDialogs(Object value) {
        Timer t = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                for (JOptionPane pane : find(w, JOptionPane.class)) {
                    if (pane.getWantsInput()) pane.setInputValue(value);
                    pane.setValue(pane.getWantsInput() ? JOptionPane.OK_OPTION : value);
                }
            }
        });
        t.start();
        return t;
    }

    static Properties props(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) { p.load(new InputStreamReader(in, StandardCharsets.UTF_8)); }
        return p;
    }
}
