/*
 * Stand-in for the JTAG channel selector library, which can't be had here. There is no cable: the
 * one board that it sees is named by the system property jtag.board=DEVICE:INSTANCE, and the
 * channel it hands out leads to the stand-in board, BoardChannel.
 */
package com.torrazo.jtagselect;

import com.torrazo.systemconsole.core.services.IJtagChannel;

public class JtagSelect {

    /**
     * The index of the chosen cable. There is one board here, so it picks nothing.
     */
    public int selected;

    /**
     * Where the selector window would open. The stand-in opens none.
     */
    public void setPosition(int x, int y) {
    }

    /**
     * Returns the virtual JTAG channel of the given device and instance, or throws when the board
     * isn't there.
     */
    public IJtagChannel serachVJ_direct(String device, String instance) throws Exception {
        String board = System.getProperty("jtag.board");
        if( !(device + ":" + instance).equals(board) ) {
            throw new Exception("Device " + device + ", instance " + instance + " not found");
        }
        return new BoardChannel(System.getProperty("jtag.received"));
    }
}
