package com.torrazo.fppOvj;

import java.io.IOException;

/**
 * Byte run-length encoder. Output is groups of a literal count n, n literal bytes, then a repeat
 * count r telling how many more times the last literal byte follows.
 */
public class SRL_Encoder {
    byte[] buff;
    public int buff_length;
    long file_size;
    
    public SRL_Encoder(long fsize) {
        
        file_size = fsize;
        // A group adds two count bytes to its literals, and all groups but the first and last
        // hold at least two input bytes, so twice the input plus a few bytes holds any output.
        if( buff == null ) buff = new byte[(int)file_size*2 + 3];
    }
    
    public byte[] start_encode(byte[] r_data) throws IOException {
        int before = r_data[0] & 0xFF;
        // Input starting with byte 1 is taken as already encoded and returned unchanged. Encoded
        // output always starts with the count 1.
        if(before == 1) {
            buff_length = (int)file_size;
            return r_data;
        }

        int i, current=0, cont=1, mode = 0;
        int[] uncont = new int[256];

        buff_length = 0;
        buff[buff_length++] = 1;
        buff[buff_length++] = (byte)before;

        
        for( i = 1; i < file_size; i++ ) {
            
            current = r_data[i] & 0xFF;

            int next = -1;
            if(i < file_size - 1) next = r_data[i+1] & 0xFF;
            
            // A run begins only when the previous, current and next bytes are equal, so a pair of
            // equal bytes stays literal. On the last byte next is -1, which never matches.
            if( (current == before) && (next == before) ) {
                if( mode == 1 ) {
                    buff[buff_length++] = (byte)cont;
                    for( int l = 1; l < cont; l++ ) {
                        buff[buff_length++] = (byte)uncont[l];
                    }
                    buff[buff_length++] = (byte)before;
                    cont = 1;
                    before = current;
                    mode = 0;
                }
                before = current;
                // Repeat counts stop at 127. Setting before to -1 forces the next byte into the
                // branch below, which writes 127 and starts a new literal group.
                if( ++cont == 128 ) {
                    before = -1;
                }
            }
            else if( mode == 0 ) {
                if( cont == 0 ) {
                    buff[buff_length++] = 1;
                }
                else {
                    buff[buff_length++] = (byte)(--cont);
                }
                cont = 1;
                before = current;
                mode = 1;
            }
            else {
                uncont[cont] = before;
                // A literal group holds at most 255 bytes. A full group is written with count 255
                // and repeat count 0, and collecting continues.
                if( ++cont == 256 ) {
                    buff[buff_length++] = (byte)(cont - 1);
                    for( int l = 1; l < cont; l++ ) {
                        buff[buff_length++] = (byte)uncont[l];
                    }
                    buff[buff_length++] = 0;
                    cont = 1;
                }
                before = current;
            }
        }
        // Writes the literal group in progress whole, with repeat count 0. A 1-byte input never
        // leaves the first group, whose repeat count is 0.
        if( mode == 1 ) {
            buff[buff_length++] = (byte)cont;
            for( int l = 1; l < cont; l++ ) {
                buff[buff_length++] = (byte)uncont[l];
            }
            buff[buff_length++] = (byte)before;
            cont = 1;
        }
        buff[buff_length++] = (byte)(--cont);
        
        r_data = null;
        return buff;
    }
    
}
