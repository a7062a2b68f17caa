/*
 * Starts the application: creates the FPPoverVJ window, starts its timer2, shows it, and ends the
 * whole process with System.exit when the window is closed.
 */
package com.torrazo.fppOvj;

import java.awt.event.WindowEvent;

public class Main {
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws java.lang.InterruptedException {
        
        FPPoverVJ dialog = new FPPoverVJ();
        
        dialog.timer2.start();

        dialog.setVisible(true);

        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }
    
    
}
