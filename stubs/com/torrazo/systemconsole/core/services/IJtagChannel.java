/*
 * Stand-in for the vendor system console's JTAG channel service, which can't be had here. It
 * holds only the members that this program calls.
 */
package com.torrazo.systemconsole.core.services;

import java.nio.ByteBuffer;

public interface IJtagChannel {

    /**
     * Takes the channel for one user, waiting at most timeout milliseconds.
     */
    public void lock(int timeout) throws Exception;

    public void unlock() throws Exception;

    public void close();

    /**
     * Selects the virtual JTAG instruction (overlay) for the scans that follow.
     */
    public void accessOverlay(int overlay, boolean capture) throws Exception;

    /**
     * Scans bits through the data register: shifts them in from write, when not null, and the
     * captured bits out into read, when not null.
     */
    public void accessDr(int bits, ByteBuffer write, ByteBuffer read) throws Exception;
}
