package org.sytalor.jmd5sum.gui;

import javax.swing.JFileChooser;

/**
 * <p>This is a singleton JFileChooser.</p>
 * <p/>
 * <p>There's no point in recreated the JFileChooser for
 * every instance when it's useful to be able to remember
 * the state of the JFileChooser from call to call.</p>
 *
 */
public class MyFileChooser {

    /**
     * The file chooser.
     */
    private static JFileChooser jfc = null;

    /**
     * This guy can only be called by subclasses.
     */
    protected MyFileChooser() {
    }

    /**
     * Return an instance of the file chooser.
     *
     * @return the file chooser
     */
    public static JFileChooser getInstance() {

        // Created on the first call; every later call returns this same chooser and its remembered
        // state.
        if (jfc == null) {
            jfc = new JFileChooser();
        }

        return jfc;
    }

}
