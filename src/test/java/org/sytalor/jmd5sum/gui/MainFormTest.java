package org.sytalor.jmd5sum.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * <p>Drives the JMd5Sum window through its own buttons, one test a job.</p>
 * <p/>
 * <p>Needs a display: run under Xvfb.</p>
 *
 */
public class MainFormTest {

    /**
     * Content of the small test file: 3600 bytes.
     */
    private static final String CONTENT = "JMd5Sum test line\n".repeat(200);

    /**
     * MD5 of {@link #CONTENT}, as md5sum prints it.
     */
    private static final String CONTENT_MD5 = "8b904c85f4b6817fb73574bd8d3d27cc";

    /**
     * SHA-1 of {@link #CONTENT}, as sha1sum prints it.
     */
    private static final String CONTENT_SHA = "b5baf7c969cc2422930b9ef3f71be8d0b30b474d";

    /**
     * Folder for the input files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The program's window.
     */
    private MainFrame frame;

    /**
     * The panel inside the window.
     */
    private MainForm form;

    /**
     * Components repainted from a thread other than the event thread.
     */
    private final List<String> offEventThread = new CopyOnWriteArrayList<>();

    /**
     * Open the program as Main does, noting every repaint off the event thread.
     *
     * @throws Exception if the window cannot be opened
     */
    @Before
    public void open() throws Exception {
        // Installed before the frame is built so its first repaints are watched too; any component
        // dirtied off the event thread is recorded, and close() fails the test if one was.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(final JComponent c, final int x, final int y,
                                       final int w, final int h) {
                if (!SwingUtilities.isEventDispatchThread()) {
                    MainFormTest.this.offEventThread.add(c.getClass().getSimpleName());
                }
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        SwingUtilities.invokeAndWait(() -> this.frame = new MainFrame());
        this.form = find(this.frame, MainForm.class, f -> true);
    }

    /**
     * Close every window left open; the job changed the window on the event thread only.
     *
     * @throws Exception if the event thread fails
     */
    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        // The default manager is restored before the assertion, so a failing test does not leave
        // this recorder in place for the next one.
        RepaintManager.setCurrentManager(null);
        assertEquals(List.of(), this.offEventThread);
    }

    /**
     * Job: open the window.
     */
    @Test
    public void opensTheWindow() {
        assertTrue(this.frame.isShowing());
        // The title carries the same version that the About window is checked for.
        assertEquals("JMd5Sum - 0.6", this.frame.getTitle());
        assertFalse(button("Cancel").isEnabled());
    }

    /**
     * Job: Browse For File; a cancelled dialog changes nothing.
     *
     * @throws Exception if the event thread fails
     */
    @Test
    public void browseForFile() throws Exception {
        File first = write("first.txt");
        File second = write("second.txt");
        choose(first, true);
        assertEquals(first.toString(), field("inputFile", JTextField.class).getText());
        calculate("Calculate MD5 Sum", "md5Sum", CONTENT_MD5);

        // A cancelled chooser must keep both the old path and the old sum.
        choose(second, false);
        assertEquals(first.toString(), field("inputFile", JTextField.class).getText());
        assertEquals(CONTENT_MD5, field("md5Sum", JTextField.class).getText());

        // A stale SHA sum is set first so approving a new file is seen to clear both sums, not
        // only the one calculated.
        SwingUtilities.invokeAndWait(() -> field("shaSum", JTextField.class).setText("old"));
        choose(second, true);
        assertEquals(second.toString(), field("inputFile", JTextField.class).getText());
        assertEquals("", field("md5Sum", JTextField.class).getText());
        assertEquals("", field("shaSum", JTextField.class).getText());
    }

    /**
     * Job: Calculate MD5 Sum.
     *
     * @throws Exception if the event thread fails
     */
    @Test
    public void calculatesMd5() throws Exception {
        choose(write("in.txt"), true);
        calculate("Calculate MD5 Sum", "md5Sum", CONTENT_MD5);
    }

    /**
     * Job: Calculate SHA Sum.
     *
     * @throws Exception if the event thread fails
     */
    @Test
    public void calculatesSha() throws Exception {
        choose(write("in.txt"), true);
        calculate("Calculate SHA Sum", "shaSum", CONTENT_SHA);
    }

    /**
     * Job: Cancel a running digest.
     *
     * @throws Exception if the event thread fails
     */
    @Test
    public void cancelStopsTheDigest() throws Exception {
        File big = this.folder.newFile("big.bin");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 1 << 30 is 1 GiB, big enough that the digest is still running when Cancel is
            // pressed.
            raf.setLength(1L << 30);
        }
        choose(big, true);
        click("Calculate MD5 Sum");
        // Cancel is enabled only while the digest runs, so this proves it started before it is
        // cancelled.
        waitFor("digest running", () -> button("Cancel").isEnabled());
        click("Cancel");
        // A stopped digest must also reset the progress bar to 0 and leave no sum.
        waitFor("digest stopped", () -> button("Calculate MD5 Sum").isEnabled()
                && field("progressBar", JProgressBar.class).getValue() == 0);
        assertEquals("", field("md5Sum", JTextField.class).getText());
        assertTrue(button("Calculate SHA Sum").isEnabled());
        assertFalse(button("Cancel").isEnabled());
    }

    /**
     * Job: About opens its own window; closing it leaves the program open.
     *
     * @throws Exception if the event thread fails
     */
    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        click("About");
        Predicate<JLabel> name = l -> l.getText().contains("JMd5Sum");
        waitFor("About shown", () -> onScreen(JLabel.class, name) != null);
        JLabel label = onScreen(JLabel.class, name);
        assertTrue(label.getText(), label.getText().contains("0.6"));
        Window about = SwingUtilities.getWindowAncestor(label);
        assertTrue(about instanceof About);
        // A real WINDOW_CLOSING runs the window's close operation, so the dispose happens inside
        // this call and isDisplayable is already false afterwards.
        SwingUtilities.invokeAndWait(() -> about.dispatchEvent(
                new WindowEvent(about, WindowEvent.WINDOW_CLOSING)));
        assertFalse(about.isDisplayable());
        assertTrue(this.frame.isShowing());
    }

    /**
     * Job: Exit asks to end the program with status 0.
     *
     * @throws Exception if the event thread fails
     */
    @Test
    @SuppressWarnings("removal")
    public void exitEndsWithStatusZero() throws Exception {
        List<Integer> statuses = new ArrayList<>();
        // checkExit records the status and throws, so the JVM keeps running; checkPermission
        // allows everything else, including removing this manager afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(final Permission perm) {
            }

            @Override
            public void checkExit(final int status) {
                statuses.add(status);
                throw new SecurityException("exit refused in test");
            }
        });
        try {
            // The SecurityException from checkExit comes back out of invokeAndWait wrapped as
            // InvocationTargetException.
            click("Exit");
        } catch (InvocationTargetException e) {
            // the exit was refused above
        } finally {
            // Removed in finally so later tests run with no manager even if the click fails
            // another way.
            System.setSecurityManager(null);
        }
        assertEquals(List.of(0), statuses);
    }

    /**
     * Job: a digest that cannot run shows an error; the buttons come back.
     *
     * @throws Exception if the event thread fails
     */
    @Test
    public void digestWithoutFileShowsError() throws Exception {
        // No file has been chosen, so the digest fails and must report it.
        click("Calculate MD5 Sum");
        Predicate<JOptionPane> error = p -> String.valueOf(p.getMessage())
                .startsWith("Something went wrong:");
        waitFor("error message shown", () -> onScreen(JOptionPane.class, error) != null);
        JOptionPane shown = onScreen(JOptionPane.class, error);
        // Setting the value closes the option pane's dialog as if OK were pressed.
        SwingUtilities.invokeAndWait(() -> shown.setValue(JOptionPane.OK_OPTION));
        waitFor("buttons back", () -> button("Calculate MD5 Sum").isEnabled()
                && button("Calculate SHA Sum").isEnabled());
    }

    /**
     * Write {@link #CONTENT} to a new file in the test folder.
     *
     * @param name the file name
     * @return the file
     * @throws Exception if it cannot be written
     */
    private File write(final String name) throws Exception {
        // CONTENT is ASCII, so the file has 18 bytes per line times 200 lines, which is 3600
        // bytes.
        return Files.writeString(this.folder.newFile(name).toPath(), CONTENT).toFile();
    }

    /**
     * Press Browse For File and, in the shared chooser, select a file and
     * approve or cancel.
     *
     * @param file    the file to select
     * @param approve true to approve, false to cancel
     * @throws Exception if the event thread fails
     */
    private void choose(final File file, final boolean approve) throws Exception {
        // invokeLater, not invokeAndWait: the chooser is modal and holds the click until it
        // closes, so waiting here would block this thread before it could answer the dialog.
        SwingUtilities.invokeLater(() -> button("Browse For File").doClick());
        waitFor("file chooser shown", () -> onScreen(JFileChooser.class, c -> true) != null);
        JFileChooser chooser = onScreen(JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            if (approve) {
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        });
        waitFor("file chooser closed", () -> !chooser.isShowing());
        // let the Browse action finish after its dialog closed
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Press a Calculate button and wait for the sum and the buttons.
     *
     * @param text     the button's text
     * @param sumField the name of the field that shows the sum
     * @param expected the expected sum
     * @throws Exception if the event thread fails
     */
    private void calculate(final String text, final String sumField, final String expected)
            throws Exception {
        click(text);
        waitFor(sumField + " shows " + expected,
                () -> expected.equals(field(sumField, JTextField.class).getText()));
        // Waits for the buttons separately because they may come back after the sum is shown.
        waitFor("buttons back", () -> button("Calculate MD5 Sum").isEnabled()
                && button("Calculate SHA Sum").isEnabled() && !button("Cancel").isEnabled());
    }

    /**
     * Press a button of the form on the event thread.
     *
     * @param text the button's text
     * @throws Exception if the event thread fails
     */
    private void click(final String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(text).doClick());
    }

    /**
     * The form's button with the given text.
     *
     * @param text the button's text
     * @return the button
     */
    private AbstractButton button(final String text) {
        return find(this.form, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * A private field of the form, read by its name.
     *
     * @param name the field's name
     * @param type the field's type
     * @param <T>  the field's type
     * @return the field's value
     */
    private <T> T field(final String name, final Class<T> type) {
        try {
            // getDeclaredField sees only fields declared in MainForm itself; renaming one there
            // breaks these lookups.
            Field f = MainForm.class.getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(this.form));
        } catch (ReflectiveOperationException e) {
            // Wrapped as AssertionError so a missing field fails the test instead of needing a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Find the first component of a type that matches in any showing window.
     *
     * @param type  the component's type
     * @param match what it must match
     * @param <T>   the component's type
     * @return the component, or null
     */
    private static <T extends Component> T onScreen(final Class<T> type, final Predicate<T> match) {
        for (Window window : Window.getWindows()) {
            // Window.getWindows also lists windows already disposed, such as earlier choosers or
            // About windows; only showing ones are searched.
            T found = window.isShowing() ? find(window, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Wait, for at most ten seconds, until a condition holds.
     *
     * @param what      what is awaited, for the failure message
     * @param condition the condition
     * @throws InterruptedException if interrupted
     */
    private static void waitFor(final String what, final BooleanSupplier condition)
            throws InterruptedException {
        // Checked every 20 ms for up to 10000 ms; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Find the first component of a type that matches, depth first.
     *
     * @param root  where to start
     * @param type  the component's type
     * @param match what it must match
     * @param <T>   the component's type
     * @return the component, or null
     */
    private static <T extends Component> T find(final Container root, final Class<T> type,
                                                final Predicate<T> match) {
        // Depth first in component order; a match is returned before its own children are
        // searched. Child windows are not components of their owner, which is why onScreen walks
        // every window.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
