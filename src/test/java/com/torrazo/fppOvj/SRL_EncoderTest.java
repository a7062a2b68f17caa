/*
 * Checks that SRL_Encoder's output decodes back to the input for a long run, literals, pairs,
 * random bytes and a single byte. It also checks that the input {1,5,3} comes back as the same
 * array, with buff_length 3.
 */
package com.torrazo.fppOvj;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SRL_EncoderTest {

    @Test
    void encodedStreamDecodesToTheInput() throws Exception {
        // 300 equal bytes exceed a count byte's limit of 255, so the run needs more than one
        // group.
        byte[] run = new byte[300];
        Arrays.fill(run, (byte)7);
        byte[] literals = new byte[600];
        for( int i = 0; i < literals.length; i++ ) literals[i] = (byte)(i % 251);
        byte[] pairs = new byte[400];
        for( int i = 0; i < pairs.length; i++ ) pairs[i] = (byte)(i/2);
        byte[] random = new byte[50001];
        new Random(3).nextBytes(random);
        random[0] = 0;
        byte[] one = { 9 };

        for( byte[] input : new byte[][] { run, literals, pairs, random, one } ) {
            SRL_Encoder srle = new SRL_Encoder(input.length);
            byte[] stream = srle.start_encode(input);
            // Only the first buff_length bytes of the stream are decoded.
            assertArrayEquals(input, decode(stream, srle.buff_length));
        }

        byte[] encoded = { 1, 5, 3 };
        SRL_Encoder srle = new SRL_Encoder(encoded.length);
        assertSame(encoded, srle.start_encode(encoded));
        assertEquals(3, srle.buff_length);
    }

    /**
     * Groups of a literal count n, n literal bytes, and a repeat count of the last literal.
     */
    private static byte[] decode(byte[] stream, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0, last = 0;
        while( p < length ) {
            // Counts are unsigned, so each is masked. For example, {2,4,5,3} writes the literals 4
            // and 5 and then repeats 5 three times, giving 4,5,5,5,5.
            for( int n = stream[p++] & 0xFF; n > 0; n-- ) out.write(last = stream[p++]);
            for( int r = stream[p++] & 0xFF; r > 0; r-- ) out.write(last);
        }
        // The last group must end exactly at length, not run past it.
        assertEquals(length, p);
        return out.toByteArray();
    }
}
