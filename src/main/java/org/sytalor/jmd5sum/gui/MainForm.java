/*
 * Lets the user pick a file and computes its MD5 or SHA digest, showing the hex result, a progress
 * bar and a cancel control. Listeners wired in initComponents call small handler methods, and both
 * calculate handlers go to performDigest, which reads the file on a new worker thread and posts
 * every window change back to the event thread with SwingUtilities.invokeLater. The worker and the
 * event thread share three pieces of state: file, set by the browse handler; cancel, set by the
 * cancel handler and cleared when a run ends; and progressModel, which the worker advances and
 * finally resets to 0. A run disables both calculate buttons at its start and enables them again
 * at its end.
 */
package org.sytalor.jmd5sum.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import javax.swing.BorderFactory;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Hex;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * <p>The Main panel of the GUI application.</p>
 *
 */
@SuppressWarnings({"JavaDoc"})
public class MainForm extends JPanel {

    /**
     * Algorithm: MD5 (constant).
     */
    private static final String MD5 = "MD5";

    /**
     * Algorithm: SHA (constant).
     */
    private static final String SHA = "SHA";


    /**
     * Flag for receiving a cancel request.
     * <p/>
     * <p>TODO: should be moved into own objects.</p>
     */
    private volatile boolean cancel = false;

    /**
     * The selected file.
     * <p/>
     * <p>TODO: should be moved into own objects.</p>
     */
    private File file;

    /**
     * Progress model.
     * <p/>
     * <p>TODO: should be moved into own objects.</p>
     */
    private DefaultBoundedRangeModel progressModel;


    /*
    The Form Variables.
    TODO: all the listener code should be moved out to
    their respective objects so that this code can be generated
    by the IDE.
    */
    private JButton calcMd5;
    // Built and laid out by initComponents; the handlers and the worker thread in performDigest
    // reach them through MainForm.this.
    private JButton calcSha;
    private JButton cancelButton;
    private JTextField inputFile;
    private JButton browseButton;
    private JButton aboutButton;
    private JButton exitButton;
    private JLabel fileLabel;
    private JLabel progressLabel;
    private JLabel md5Label;
    private JLabel shaLabel;
    private JPanel panel;
    // md5Sum and shaSum are set read-only in initComponents; performDigest writes results into
    // them and the browse handler clears both when a new file is chosen.
    private JTextField md5Sum;
    private JProgressBar progressBar;
    private JTextField shaSum;


    /**
     * Default constructor.
     */
    public MainForm() {
        // initComponents must run first, because it creates the progressBar that the next lines
        // attach a model to.
        initComponents();
        // Value 0, extent 1, minimum 0, maximum 100, so the worker can set the value directly as a
        // percentage.
        this.progressModel = new DefaultBoundedRangeModel(0, 1, 0, 100);
        this.progressBar.setModel(progressModel);
    }

    /**
     * Do the hard work of performing the digest.
     * <p/>
     * <p>TODO: need to pull some of this code into
     * its own object.</p>
     *
     * @param type the algorithm to use
     */
    @SuppressWarnings({"CallToPrintStackTrace"})
    private void performDigest(final String type) {

        // A separate thread keeps the GUI responsive, so the
        // progress bar updates and the cancel button works.
        Thread digestThread = new Thread() {
            @Override
            public void run() {
                // the window is only changed on the event thread
                SwingUtilities.invokeLater(new Runnable() {
                    // Disables both calculate buttons and enables Cancel for this run; the
                    // Runnable queued at the end of run() undoes all three.
                    public void run() {
                        MainForm.this.calcMd5.setEnabled(false);
                        MainForm.this.calcSha.setEnabled(false);
                        MainForm.this.cancelButton.setEnabled(true);
                    }
                });

                // Every failure in this block falls to the catch below, and the reset step after
                // it still runs. Such failures include a missing file, an unknown algorithm name,
                // or a null file when nothing has been chosen yet.
                try {
                    long size = MainForm.this.file.length();
                    // Standard Java providers know "MD5" and accept "SHA" as SHA-1, giving 16-byte
                    // and 20-byte digests.
                    MessageDigest md = MessageDigest.getInstance(type);
                    FileInputStream fis = new FileInputStream(MainForm.this.file);

                    // Each read through this wrapper also feeds the bytes to md, so the loop needs
                    // no explicit update call and md covers the whole file once the stream ends.
                    DigestInputStream dis = new DigestInputStream(fis, md);

                    // count grows by the buffer size on each pass; percent is the last value sent
                    // to the progress bar.
                    long count = 0;
                    int percent = 0;
                    byte[] b = new byte[1024];

                    // The read happens before the cancel test, so a cancel stops the loop after at
                    // most one more block. An empty file returns -1 on the first read, so the body
                    // never runs and a size of zero is never divided by.
                    while (dis.read(b, 0, 1024) != -1 && !MainForm.this.cancel) {
                        count += 1024;
                        // percent rises by at most one per block. For a 102400-byte file (100
                        // blocks), block 1 gives 1, not above 1; block 2 gives 2 > 1, so percent
                        // becomes 1. Each block k after that sets percent to k-1, ending at 99.
                        if (((count * 100) / size) > (percent + 1)) {
                            percent++;
                            // The anonymous Runnable can only capture a final local, and percent
                            // keeps changing on this thread, so each update gets its own copy.
                            final int done = percent;
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // Runs on the event thread; invokeLater calls run in the order
                                    // queued, so the bar only moves forward.
                                    MainForm.this.progressModel.setValue(done);
                                }
                            });
                        }
                    }
                    // ok, if we were canceled, we don't
                    // want to set the value in the
                    // text area, that'd just be confusing.
                    if (!MainForm.this.cancel) {

                        // digest() completes the hash of every byte that passed through dis and
                        // resets md. It is reached only when the run was not cancelled, so a
                        // cancelled run never shows a partial digest.
                        byte[] digest = md.digest();

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // type is one of the two constants passed by the calculate
                                // handlers, so any value other than MD5 goes to the SHA field.
                                // encodeHex gives two lowercase hex characters per byte: 32 for
                                // MD5 and 40 for SHA-1.
                                if (type.equals(MD5)) {
                                    MainForm.this.md5Sum.setText(new String(Hex.encodeHex(digest)));
                                } else {
                                    MainForm.this.shaSum.setText(new String(Hex.encodeHex(digest)));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // The dialog is shown on the event thread, while the stack trace is printed to
                    // standard error from this worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(MainForm.this, "Something went wrong: " + e);
                        }
                    });
                    e.printStackTrace();
                }

                // Queued after any result or error Runnable from this thread, so it runs last. It
                // restores the buttons, clears cancel and returns the bar to 0.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainForm.this.calcMd5.setEnabled(true);
                        MainForm.this.calcSha.setEnabled(true);
                        MainForm.this.cancelButton.setEnabled(false);
                        // Without this reset, the next run would stop after its first block and
                        // show no result.
                        MainForm.this.cancel = false;
                        MainForm.this.progressModel.setValue(0);
                    }
                });
            }
        };
        // start returns at once, so the click handler ends and the window keeps repainting while
        // the file is read.
        digestThread.start();
    }

    // TODO: Remove this method, it'll be regenerated by the IDE
    private void initComponents() {
        // Every component is created before any property, listener or layout is set, since the
        // layout code below refers to all of them.
        this.panel = new JPanel();
        this.fileLabel = new JLabel();
        this.inputFile = new JTextField();
        this.browseButton = new JButton();
        this.progressLabel = new JLabel();
        this.progressBar = new JProgressBar();
        this.cancelButton = new JButton();
        this.md5Label = new JLabel();
        this.md5Sum = new JTextField();
        this.calcMd5 = new JButton();
        this.shaLabel = new JLabel();
        this.shaSum = new JTextField();
        this.calcSha = new JButton();
        this.aboutButton = new JButton();
        this.exitButton = new JButton();

        this.panel.setBorder(BorderFactory.createTitledBorder("JMd5Sum"));
        this.fileLabel.setText("File:");
        this.browseButton.setText("Browse For File");
        // Each listener only forwards to a private handler method further down, keeping the
        // behaviour out of the layout code.
        this.browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainForm.this.browseButtonActionPerformed(evt);
            }
        });

        this.progressLabel.setText("Progress:");
        this.cancelButton.setText("Cancel");
        // Cancel starts disabled; performDigest enables it only while a run is going.
        this.cancelButton.setEnabled(false);
        this.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainForm.this.cancelButtonActionPerformed(evt);
            }
        });


        this.md5Label.setText("MD5:");
        this.md5Sum.setEditable(false);
        this.calcMd5.setText("Calculate MD5 Sum");
        this.calcMd5.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainForm.this.calcMd5ActionPerformed(evt);
            }
        });

        this.shaLabel.setText("SHA:");
        this.shaSum.setEditable(false);
        this.calcSha.setText("Calculate SHA Sum");
        this.calcSha.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainForm.this.calcShaActionPerformed(evt);
            }
        });

        this.aboutButton.setText("About");
        this.aboutButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainForm.this.aboutButtonActionPerformed(evt);
            }
        });


        this.exitButton.setText("Exit");
        this.exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainForm.this.exitButtonActionPerformed(evt);
            }
        });

        // The inner panel holds five rows, each a label with a field, or the About and Exit pair,
        // and places a right-aligned button under each field row.
        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        // Horizontally, all rows share one leading-aligned column. Fields start at their given
        // widths and may grow up to Short.MAX_VALUE, and the 294 gap between About and Exit can
        // also grow, which keeps Exit at the right edge.
        panelLayout.setHorizontalGroup(
                panelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(panelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(panelLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(panelLayout.createSequentialGroup()
                                                .add(fileLabel)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(inputFile, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE))
                                        .add(GroupLayout.TRAILING, browseButton)
                                        .add(panelLayout.createSequentialGroup()
                                                .add(progressLabel)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(progressBar, GroupLayout.DEFAULT_SIZE, 354, Short.MAX_VALUE))
                                        .add(GroupLayout.TRAILING, cancelButton)
                                        .add(panelLayout.createSequentialGroup()
                                                .add(md5Label)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(md5Sum, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE))
                                        .add(GroupLayout.TRAILING, calcMd5)
                                        .add(panelLayout.createSequentialGroup()
                                                .add(shaLabel)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(shaSum, GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE))
                                        .add(GroupLayout.TRAILING, calcSha)
                                        .add(panelLayout.createSequentialGroup()
                                                .add(aboutButton)
                                                .addPreferredGap(LayoutStyle.RELATED, 294, Short.MAX_VALUE)
                                                .add(exitButton)))
                                .addContainerGap())
        );
        // Vertically, the rows stack in the same order. Label and field pairs align on their text
        // baselines, while the progress row aligns on trailing edges. The stretchable 14 gap
        // before About and Exit takes any extra height.
        panelLayout.setVerticalGroup(
                panelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(panelLayout.createSequentialGroup()
                                .add(panelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(fileLabel)
                                        .add(inputFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(browseButton)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(panelLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(progressLabel)
                                        .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(cancelButton)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(panelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(md5Label)
                                        .add(md5Sum, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(calcMd5)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(panelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(shaLabel)
                                        .add(shaSum, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(calcSha)
                                .addPreferredGap(LayoutStyle.RELATED, 14, Short.MAX_VALUE)
                                .add(panelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(aboutButton)
                                        .add(exitButton))
                                .addContainerGap())
        );

        // The form itself holds only the titled panel, surrounded by container gaps and stretching
        // in both directions.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

    /**
     * Display an about panel.
     *
     * @param evt what happened when about button pressed.
     */
    private void aboutButtonActionPerformed(final ActionEvent evt) {
        // Only constructs the About object; the form keeps no reference to it.
        new About();
    }

    /**
     * Action: calculate the sha digest.
     *
     * @param evt what happened on the GUI
     */
    private void calcShaActionPerformed(final ActionEvent evt) {
        // The "SHA" name reaches MessageDigest.getInstance unchanged, and the result lands in the
        // SHA field.
        performDigest(SHA);
    }

    /**
     * Action: calculate the md5 digest.
     *
     * @param evt what happened on the GUI
     */
    private void calcMd5ActionPerformed(final ActionEvent evt) {
        performDigest(MD5);
    }

    /**
     * Action: cancel pressed
     *
     * @param evt what happened on the GUI
     */
    private void cancelButtonActionPerformed(final ActionEvent evt) {
        // Written on the event thread and read by the worker loop through the volatile field. The
        // worker stops after its current block, and the end-of-run step clears the flag again.
        cancel = true;
    }

    /**
     * Action: display the file chooser dialog.
     *
     * @param evt what happened on the GUI
     */
    private void browseButtonActionPerformed(final ActionEvent evt) {
        // The same chooser object comes back each time, so it reopens in the directory of the
        // previous choice.
        JFileChooser jfc = MyFileChooser.getInstance();
        int answer = jfc.showOpenDialog(this);
        // Read before the answer is checked, but used only on APPROVE_OPTION.
        File selected = jfc.getSelectedFile();
        // nothing chosen (dialog cancelled)
        if (answer != JFileChooser.APPROVE_OPTION) {
            return;
        }
        this.file = selected;
        this.inputFile.setText(this.file.toString());
        // Clearing both sum fields removes digests that belonged to the previously chosen file.
        this.md5Sum.setText("");
        this.shaSum.setText("");
    }

    /**
     * Action: Exit application.
     *
     * @param evt what happened on the GUI
     */
    private void exitButtonActionPerformed(final ActionEvent evt) {
        // Ends the whole JVM with status 0, which also stops any digest thread still running.
        System.exit(0);
    }
}
