/*
 * Stand-in for the board behind a virtual JTAG channel, which can't be had here. Overlay 7 holds
 * nCONFIG low and overlay 5 releases it; a one-bit scan reads nSTATUS, low while nCONFIG is low.
 * Scans written after overlay 4 are configuration data, and overlay 6 ends the download by
 * writing the data received to the file named at construction, if any.
 */
package com.torrazo.jtagselect;

import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BoardChannel implements IJtagChannel {

    private final String received;
    private final Semaphore owner = new Semaphore(1);
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int overlay;
    private int nStatus = 1;
    private boolean closed;

    public BoardChannel(String received) {
        this.received = received;
    }

    public void lock(int timeout) throws Exception {
        check();
        if( !owner.tryAcquire(timeout, TimeUnit.MILLISECONDS) ) {
            throw new Exception("Channel is locked");
        }
    }

    public void unlock() {
        owner.release();
    }

    public void close() {
        closed = true;
    }

    public void accessOverlay(int overlay, boolean capture) throws Exception {
        check();
        this.overlay = overlay;
        if( overlay == 7 ) {
            nStatus = 0;
            data.reset();
        }
        else if( overlay == 5 ) {
            nStatus = 1;
        }
        else if( (overlay == 6) && (data.size() > 0) ) {
            if( received != null ) {
                FileOutputStream out = new FileOutputStream(received);
                data.writeTo(out);
                out.close();
            }
            data.reset();
        }
    }

    public void accessDr(int bits, ByteBuffer write, ByteBuffer read) throws Exception {
        check();
        if( (write != null) && (overlay == 4) ) {
            byte[] bytes = new byte[bits/8];
            write.get(bytes);
            data.write(bytes);
        }
        if( read != null ) {
            read.put(0, (byte)nStatus);
        }
    }

    private void check() throws Exception {
        if( closed ) {
            throw new Exception("Channel is closed");
        }
    }
}
