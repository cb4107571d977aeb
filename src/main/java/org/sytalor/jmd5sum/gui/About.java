package org.sytalor.jmd5sum.gui;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * <p>About window for the application.</p>
 *
 */
public class About extends JFrame {

    /**
     * Default constructor.
     * <p/>
     * <p>Sets up the about window and displays it.
     * Closing it leaves the application running.</p>
     */
    public About() {
        super();
        this.setTitle("About JMd5Sum");
        // DISPOSE_ON_CLOSE frees only this window, so closing About leaves the main window and the
        // program running.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JLabel label = new JLabel("JMd5Sum " + MainFrame.VERSION);
        label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        getContentPane().add(label);
        pack();
        setVisible(true);
    }
}
