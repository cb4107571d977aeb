package org.sytalor.jmd5sum.gui;

import javax.swing.JFrame;

/**
 * <p>Main GUI frame for the application.</p>
 *
 */
public class MainFrame extends JFrame {

    /**
     * JMd5Sum version string.
     */
    static final String VERSION = "0.6";

    /**
     * Default constructor.
     * <p/>
     * <p>Sets up the GUI and displays it.</p>
     * <p/>
     * <p>TODO: move frame setup into
     * its own object.</p>
     * <p/>
     * <p/>
     * TODO: set 'location' of this frame to a center of the screen.
     */
    public MainFrame() {
        super();
        // TODO: externalize version string
        this.setTitle("JMd5Sum - " + VERSION);
        // Closing the window ends the JVM, including a digest still in progress.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        MainForm mainForm = new MainForm();
        getContentPane().add(mainForm);
        // Packing before showing sizes the frame to the form's preferred size.
        pack();
        setVisible(true);
    }
}
