package com.torrazo.fppOvj;

import java.awt.event.WindowEvent;

public class Main {
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws java.lang.InterruptedException {
        
        FPPoverVJ nd = new FPPoverVJ();
        
        // Starting the timer begins channel detection about 10 ms later, independent of when the
        // dialog appears.
        nd.timer2.start();

        nd.setVisible(true);

        nd.addWindowListener(new java.awt.event.WindowAdapter() {
            // Exiting the JVM also ends any search or download thread still running.
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }
    
    
}
