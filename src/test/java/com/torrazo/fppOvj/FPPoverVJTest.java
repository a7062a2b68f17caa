/*
 * Drives the FPPoverVJ dialog and VJ_Downloader against a board channel whose device and instance
 * come from the jtag.board system property. Connecting starts with timer2, and the tests poll
 * until vj_inf is set and jButton1 is enabled before they press buttons. Downloader failures run
 * on the test thread over ScriptedChannel, whose status reads follow a script. Each failure must
 * leave an error message, complete at -1 and the channel unlocked.
 */
package com.torrazo.fppOvj;

import com.torrazo.jtagselect.BoardChannel;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.awt.Component;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The dialog's jobs, with the stand-in board of stubs/ behind the channel. The dialogs are never
 * shown, but need a display (xvfb-run).
 */
class FPPoverVJTest {

    @TempDir
    Path dir;

    @BeforeEach
    void board() {
        // The dialog connects only when this value equals the device and instance it asks for,
        // which is instance 123, as the first test's message shows.
        System.setProperty("jtag.board", "0x020A40DD:123");
        // Only the configure test sets jtag.received, so clearing it keeps later channels from
        // writing a received file.
        System.clearProperty("jtag.received");
    }

    @Test
    void connectsToTheBoardOrShowsWhichDeviceIsMissing() throws Exception {
        FPPoverVJ d = connected(new FPPoverVJ());
        assertEquals("Connected to the board!", d.jTextArea1.getText());
        assertTrue(button(d, "jButton2").isEnabled() && button(d, "jButton3").isEnabled());

        // With the board at instance 124, the lookup for instance 123 fails: the dialog reports
        // the device and instance, re-enables jButton1 and leaves vj_inf null.
        System.setProperty("jtag.board", "0x020A40DD:124");
        FPPoverVJ other = new FPPoverVJ();
        other.timer2.start();
        waitFor(() -> other.jTextArea1.getText().contains("0x020A40DD") && other.jButton1.isEnabled());
        assertTrue(other.jTextArea1.getText().contains("instance 123"));
        assertNull(other.vj_inf);
    }

    @Test
    void readFileLoadsTheImageAndKeepsItWhenTheFileIsMissing() throws Exception {
        byte[] image = image(1000);
        FPPoverVJ d = new FPPoverVJ();
        d.readFile(write(image).getPath());
        assertArrayEquals(image, d.r_data);
        assertEquals(1000, d.file_size);

        d.readFile(dir.resolve("missing.rbf").toString());
        assertArrayEquals(image, d.r_data);
        assertEquals(1000, d.file_size);
    }

    @Test
    void configureSendsTheEncodedImageToTheBoard() throws Exception {
        File received = dir.resolve("received.bin").toFile();
        System.setProperty("jtag.received", received.getPath());
        FPPoverVJ d = connected(new FPPoverVJ());
        byte[] image = image(70000);
        d.readFile(write(image).getPath());

        d.jButton1.doClick(0);
        // The download runs on thread dt; the join waits up to 20 s for it to finish before
        // complete is checked.
        d.dt.join(20000);
        assertEquals(1, d.complete);
        assertEquals("100%", d.jLabel1.getText());
        assertTrue(d.jTextArea1.getText().matches("Configuration : \\d+ msec"));

        SRL_Encoder srle = new SRL_Encoder(image.length);
        byte[] expected = Arrays.copyOf(srle.start_encode(image), srle.buff_length);
        // rem is the number of whole 50-byte blocks, rounded down to a multiple of 3. For a
        // 5000-byte stream: 5000/50 = 100, 100%3 = 1, so rem = 99 and 99*50 = 4950, which is not
        // 5000, so the 5-byte trailer below is expected after the data.
        int rem = expected.length/50 - (expected.length/50)%3;
        assertTrue(expected.length > 8192);
        if( expected.length != rem*50 ) {
            expected = Arrays.copyOf(expected, expected.length + 5);
            System.arraycopy(new byte[] { 3, -1, -1, -1, 0 }, 0, expected, expected.length - 5, 5);
        }
        assertArrayEquals(expected, Files.readAllBytes(received.toPath()));
    }

    @Test
    void stopEndsTheDownload() throws Exception {
        FPPoverVJ d = connected(new FPPoverVJ());
        d.readFile(write(image(70000)).getPath());

        d.jButton1.doClick(0);
        // Waits for progress so that the stop hits a download that is running.
        waitFor(() -> d.jProgressBar1.getValue() > 0);
        button(d, "jButton3").doClick(0);
        assertEquals("Configuration Stopped", d.jTextArea1.getText());
        assertEquals(-1, d.complete);
    }

    @Test
    void downloaderFailuresReportUnlockAndFail() throws Exception {
        byte[] image = image(70000);
        String[] messages = { "nStatus did not go Lo", "nStatus did not come back to high",
            "Config failed on 0 times of iteration" };
        // Each script gives the status bits in turn and repeats the last one: {1} never goes low,
        // {0,0} never comes back high, and {0,1,0} goes low, comes back high and then fails the
        // final check.
        int[][] answers = { { 1 }, { 0, 0 }, { 0, 1, 0 } };
        for( int k = 0; k < messages.length; k++ ) {
            FPPoverVJ d = new FPPoverVJ(null, false);
            ScriptedChannel channel = new ScriptedChannel(answers[k]);
            new VJ_Downloader(d, channel).start_encode_download(image, image.length);
            assertEquals(messages[k], d.jTextArea1.getText());
            assertEquals(-1, d.complete);
            assertFalse(channel.locked);
        }

        // A failing scan, an image that can't be encoded, and a channel held by another download.
        FPPoverVJ d = new FPPoverVJ(null, false);
        // Status goes low and then high, so the download reaches the data scans, which throw; the
        // message shown is the exception's toString.
        ScriptedChannel channel = new ScriptedChannel(new int[] { 0, 1 });
        channel.failure = "Scan failed";
        new VJ_Downloader(d, channel).start_encode_download(image, image.length);
        assertEquals("java.lang.Exception: Scan failed", d.jTextArea1.getText());
        assertEquals(-1, d.complete);
        assertFalse(channel.locked);

        // complete is reset first so that the -1 checked below comes from this call, here with an
        // empty image.
        d.complete = 0;
        new VJ_Downloader(d, channel).start_encode_download(new byte[0], 0);
        assertEquals(-1, d.complete);

        // The channel is held before the download starts, so the downloader's lock fails; the last
        // assert shows it is still held, since the failed download released nothing.
        BoardChannel board = new BoardChannel(null);
        board.lock(0);
        d.complete = 0;
        new VJ_Downloader(d, board).start_encode_download(image, image.length);
        assertEquals(-1, d.complete);
        assertThrows(Exception.class, () -> board.lock(0));
    }

    @Test
    void anotherProgramsDialogHoldsItsFileAndClosesTheChannel() throws Exception {
        byte[] image = image(1000);
        // Passing a file path loads the image at construction and hides jButton2.
        FPPoverVJ d = new FPPoverVJ(null, false, write(image).getPath());
        assertArrayEquals(image, d.r_data);
        assertFalse(button(d, "jButton2").isVisible());

        ScriptedChannel channel = new ScriptedChannel(new int[] { 1 });
        d.vj_inf = channel;
        d.closethis();
        assertTrue(channel.closed);
    }

    private static FPPoverVJ connected(FPPoverVJ d) throws Exception {
        d.timer2.start();
        waitFor(() -> (d.vj_inf != null) && d.jButton1.isEnabled());
        return d;
    }

    /**
     * Polls every millisecond and fails after 10 s.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while( !condition.getAsBoolean() ) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(1);
        }
    }

    /**
     * Searches only the direct children of the content pane by component name, and throws naming
     * the button if none matches.
     */
    private static JButton button(FPPoverVJ d, String name) {
        for( Component c : d.getContentPane().getComponents() ) {
            if( name.equals(c.getName()) ) return (JButton)c;
        }
        throw new AssertionError(name);
    }

    /**
     * An image of runs and random bytes, as a configuration image has, starting with 0.
     */
    static byte[] image(int size) {
        // Seeding with the size gives the same bytes for a given size on every run.
        Random random = new Random(size);
        byte[] image = new byte[size];
        random.nextBytes(image);
        // Makes 200-byte runs every 500 bytes from offset 300. For size 1000 only 300..499 is
        // filled, since 800+200 is not below 1000.
        for( int i = 300; i + 200 < size; i += 500 ) {
            Arrays.fill(image, i, i + 200, image[i]);
        }
        image[0] = 0;
        return image;
    }

    private File write(byte[] image) throws Exception {
        File file = Files.createTempFile(dir, "image", ".rbf").toFile();
        Files.write(file.toPath(), image);
        return file;
    }

    /**
     * A channel whose status reads answer the given bits in turn, the last one from then on. Data
     * scans throw when failure is set.
     */
    static class ScriptedChannel implements IJtagChannel {
        /**
         * reads counts the status reads so far and picks the next entry of status.
         */
        final int[] status;
        int reads;
        boolean locked, closed;
        String failure;

        ScriptedChannel(int[] status) {
            this.status = status;
        }

        public void lock(int timeout) { locked = true; }
        public void unlock() { locked = false; }
        public void close() { closed = true; }
        public void accessOverlay(int overlay, boolean capture) { }

        public void accessDr(int bits, ByteBuffer write, ByteBuffer read) throws Exception {
            // Only scans that carry write data throw, so status reads keep answering.
            if( (write != null) && (failure != null) ) throw new Exception(failure);
            if( read != null ) {
                // Math.min holds the last entry once the script is used up, so {0,1} reads 0, 1,
                // 1, 1, and so on.
                read.put(0, (byte)status[Math.min(reads++, status.length - 1)]);
            }
        }
    }
}
