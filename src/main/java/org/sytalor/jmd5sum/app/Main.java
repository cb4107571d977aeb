package org.sytalor.jmd5sum.app;

import org.sytalor.jmd5sum.gui.MainFrame;

/**
 * Application entry point.
 * <p/>
 * <p>Okay, it's not much, I know. But I like to move the
 * main method out of the GUI.</p>
 *
 */
public class Main {

    /**
     * Main application entry point.
     *
     * @param args run-time arguments, unused
     */
    public static void main(final String args[]) {
        // The frame's constructor builds and shows the window, so nothing else is needed here.
        new MainFrame();
    }
}
