/*
 * Sends a configuration image to a device over a JTAG channel. The image is run-length encoded
 * with SRL_Encoder, then, while holding the channel lock, a fixed series of overlay selections and
 * status reads checks nStatus before the data is streamed in 50 chunks, with a status check after
 * each chunk. Progress, messages and the outcome (complete set to 1 or -1) are written into
 * FPPoverVJ fields, and terminate lets another thread stop the stream between chunks.
 */
package com.torrazo.fppOvj;

import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VJ_Downloader {
    
    public IJtagChannel vj_inf;
    /**
     * Volatile so that a 1 written by another thread is seen by the chunk loop, which checks it
     * before each chunk; reset to 0 at each start.
     */
    public volatile int terminate;
    public FPPoverVJ vjdv;
    private ByteBuffer readBuff;
    private ByteBuffer writeBuff;
    private int sel;

    public VJ_Downloader(FPPoverVJ fppovj, IJtagChannel vj) {        
        vj_inf = vj;
        vjdv = fppovj;

        // Status reads examine only byte 0; writeBuff is replaced once the chunk size is known.
        readBuff = ByteBuffer.allocate(2);
        writeBuff = ByteBuffer.allocate(1);
        
        sel = 1;
    }

    /**
     * Runs on downloadThread. Every failure path shows its message, unlocks the channel if it
     * holds it, sets complete to -1 and returns.
     */
    public void start_encode_download(byte[] rbf_data, long rbf_size) {
        terminate = 0;

        byte[] r_data = null;
        // The encoder returns the input itself when its first byte is 1, and otherwise its own
        // oversized buffer; either way buff_length holds the count of valid bytes, which is why
        // file_size is taken from it and not from the array length.
        SRL_Encoder srle = new SRL_Encoder(rbf_size);
        try {
            r_data = srle.start_encode(rbf_data);
        } catch (Exception ex) {
            Logger.getLogger(VJ_Downloader.class.getName()).log(Level.SEVERE, null, ex);
            vjdv.jTextArea1.setText(""+ex);
            vjdv.complete = -1;
            return;
        }
        
        int file_size = srle.buff_length;

        boolean locked = false;
        try {
            // locked is set only after the lock succeeds, so the catch block unlocks only a
            // channel this call holds.
            vj_inf.lock(100);
            locked = true;
            
            vj_inf.accessOverlay(6, false);
            vj_inf.accessOverlay(6, false);
            vj_inf.accessOverlay(7, false);
            vj_inf.accessOverlay(7, false);
            
            readBuff.rewind();
            vj_inf.accessDr(1, null, readBuff);
            readBuff.rewind();
            // After the overlay 6 and 7 sequence, byte 0 must read 0, or the download stops here.
            if( readBuff.get(0) == 1) {
                vjdv.jTextArea1.setText("nStatus did not go Lo");
                vj_inf.unlock();
                vjdv.complete = -1;
                return;
            }

            Thread.sleep(500);
            vj_inf.accessOverlay(5, false);

            Thread.sleep(200);
            vj_inf.accessOverlay(5, false);

            Thread.sleep(200);
            readBuff.rewind();
            vj_inf.accessDr(1, null, readBuff);
            readBuff.rewind();
            // A 0 is read a second time before giving up, which gives nStatus one extra read to
            // return high.
            if( readBuff.get(0) == 0) {
                vj_inf.accessDr(1, null, readBuff);
                if( readBuff.get(0) == 0 ) {
                    vjdv.jTextArea1.setText("nStatus did not come back to high");
                    vj_inf.unlock();
                    vjdv.complete = -1;
                    return;
                }
            }

            // Chunk size is a fiftieth of the data, rounded down to a multiple of 3; for 10000
            // bytes, 200 becomes 198, so 50 chunks carry 9900 bytes and 100 remain, and the buffer
            // below gets max(198, 105) = 198 bytes.
            int div_by = 50;
            int rem = file_size/div_by;
            int remOf3 = rem%3;
            if( remOf3 != 0 ) rem = rem-remOf3;
            
            writeBuff.rewind();
            // The buffer also holds the remainder and the 5-byte trailer sent after it.
            writeBuff = ByteBuffer.allocate(Math.max(rem, file_size - rem*div_by + 5));

            int l=0;

            long start = System.currentTimeMillis();
            for( l = 0; (l < div_by) && (terminate != 1); l++ ) {
                writeBuff.rewind();
                for( int i = rem*l; i < rem*(l+1); i++ ) {
                    writeBuff.put(r_data[i]);
                }

                vj_inf.accessOverlay(4, false);
                writeBuff.rewind();
                vj_inf.accessDr((rem)*8, writeBuff, null);

                Thread.sleep(2);

                vj_inf.accessOverlay(5, false);
                readBuff.rewind();
                vj_inf.accessDr(1, null, readBuff);
                readBuff.rewind();
                // A 0 read after any chunk ends the download, and the message reports the
                // zero-based chunk index.
                if( readBuff.get(0) == 0) {
                    vjdv.jTextArea1.setText("Config failed on "+l+" times of iteration");
                    vj_inf.unlock();
                    vjdv.complete = -1;
                    return;
                }

                // Each chunk adds 2 percent; the label stops at 98 and shows 100 only after a
                // successful finish, while the bar reaches 100 on the last chunk.
                double d = (double)(l+1)/div_by;
                d *= 100;

                if( d < 100 ) vjdv.jLabel1.setText(""+(int)d+"%");
                vjdv.jProgressBar1.setValue((int)d);

                
                if( (l == div_by-1) ) {
                    int remainder = file_size - (rem*(l+1));
                    // The leftover bytes, followed by the 40-bit trailer, are sent only when the
                    // 50 chunks do not cover the data exactly.
                    if( remainder != 0 ) {
                        int rest_length = 0;
                        writeBuff.rewind();
                        for( int i = rem*(l+1); i < file_size; i++ ) {
                            writeBuff.put(r_data[i]);
                            rest_length++;
                        }
                        vj_inf.accessOverlay(4, false);
                        writeBuff.rewind();
                        vj_inf.accessDr(rest_length*8, writeBuff, null);
                        writeBuff.rewind();
                        writeBuff.put((byte)0x03);
                        writeBuff.put((byte)0xff);
                        writeBuff.put((byte)0xff);
                        writeBuff.put((byte)0xff);
                        writeBuff.put((byte)0x00);
                        writeBuff.rewind();
                        vj_inf.accessDr(40, writeBuff, null);
                    }
                }
            }
            
            // Overlay 6 is selected twice after the loop, whether it finished or was stopped.
            vj_inf.accessOverlay(6, false);
            vj_inf.accessOverlay(6, false);
            long stop = System.currentTimeMillis();
            if( terminate == 1 ) {
                vjdv.jTextArea1.setText("Configuration Stopped");
                vjdv.complete = -1;
            }
            else {
                vjdv.jTextArea1.setText("Configuration : "+(stop-start)+" msec" );
                vjdv.complete = 1;

            }
            vj_inf.unlock();
            
            // Clears both references to the image data.
            vjdv.r_data = null;
            r_data = null;
            if( vjdv.complete == 1) vjdv.jLabel1.setText("100%");
        }
        catch(Exception ex)
        {
            vjdv.jTextArea1.setText(""+ex);
            vjdv.complete = -1;
            if( locked ) {
                try {
                    vj_inf.unlock();
                } catch(Exception ex2) {}
            }
        }
    }
}
