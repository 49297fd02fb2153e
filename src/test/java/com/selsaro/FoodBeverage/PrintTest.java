/*
 * Checks receipt printing end to end against a simulated paired printer. Each test pairs one
 * bonded device, connects through BTPrinterCommunication and collects every byte written to the
 * socket on a background reader thread. The reader only stops when a disconnect closes the stream,
 * so the order is always: connect, start the reader, trigger printing, then call printed().
 * Expected output is built from byte fragments and GBK-encoded text. For bridge calls, the
 * callback URL loaded into the page shows whether printing was reported as done. The socket sits
 * in a static field shared across tests, so @After disconnects after every test.
 */
package com.selsaro.FoodBeverage;

import static com.selsaro.FoodBeverage.AppRule.bridge;
import static com.selsaro.FoodBeverage.AppRule.idleUntil;
import static com.selsaro.FoodBeverage.AppRule.lastLoadedUrl;
import static com.selsaro.FoodBeverage.AppRule.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selsaro.btprint.BTPrinterActivity;
import com.selsaro.btprint.BTPrinterCommunication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

/** The printer is a device: Robolectric's Bluetooth adapter, device and socket stand for it. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Address of the single bonded device; it is also what connect() is given, part of the
     * chooser's list text and the value saved under "address".
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * Bytes every captured receipt in these tests begins with, sent before the first tag's own
     * bytes.
     */
    private static final byte[] INIT = {0x1b, 0x40, 0x1c, 0x26};
    /**
     * Closes every parsed receipt in these tests, even one with no <br/>, as the last test shows.
     */
    private static final byte[] FEED = {0x0d, 0x0a, 0x0d, 0x0a, 0x0d, 0x0a};

    @Rule
    public AppRule app = new AppRule();
    /**
     * Filled by the reader thread and read only after printed() has joined that thread.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Started anew by readPrinter() in each test that captures output.
     */
    private Thread reader;

    @Before
    public void pairPrinter() {
        // Only one bonded device is reported, so the chooser list in the first test has exactly
        // one item to click, at position 0.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("58mm");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    @After
    public void disconnect() {
        // Clears the static connection so the next test begins unconnected.
        new BTPrinterCommunication().disconnect();
    }

    /** Reads what reaches the printer's socket, as the printer would, on a thread of its own. */
    private static InputStream printerSide() {
        // The socket is only reachable through the private static field, so call this only after
        // connect() has succeeded and set it.
        BluetoothSocket socket = ReflectionHelpers.getStaticField(BTPrinterCommunication.class, "mBTSocket");
        // The sink is the far end of the socket's output stream, so bytes the app writes can be
        // read back here.
        return shadowOf(socket).getOutputStreamSink();
    }

    private void readPrinter() {
        final InputStream in = printerSide();
        // Reads until end of stream, which comes only when a disconnect closes the socket; any
        // exception just ends the loop, so a closed stream stops the thread quietly.
        reader = new Thread(() -> {
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    printed.write(buffer, 0, n);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the test JVM alive if the stream is never closed.
        reader.setDaemon(true);
        reader.start();
    }

    /** Every byte sent: the app disconnects, so the printer reads to the end of the stream. */
    private byte[] printed() throws InterruptedException {
        // Closing the connection ends the reader's loop. The join gives up after 5 seconds, so a
        // stuck reader yields whatever bytes had arrived by then.
        new BTPrinterCommunication().disconnect();
        reader.join(5000);
        return printed.toByteArray();
    }

    /**
     * Shared path for the tag tests; readPrinter() needs the socket that connect() creates, so the
     * two must run in this order.
     */
    private byte[] parse(String text) throws Exception {
        app.openMain();
        assertTrue(new BTPrinterCommunication().connect(PRINTER));
        readPrinter();
        new BTPrinterCommunication().parseText(text);
        return printed();
    }

    /**
     * Strings are encoded as GBK, so the expected text matches the printer bytes. Every other part
     * must be a byte[], or the cast throws ClassCastException.
     */
    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            out.write(part instanceof String ? ((String) part).getBytes("GBK") : (byte[]) part);
        }
        return out.toByteArray();
    }

    /**
     * Keeps the low 8 bits of each int, so 240 becomes -16 in the array; tests can write values
     * above 0x7f without casts.
     */
    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void choosingAPairedPrinterConnectsAndIsRememberedForTheNextStart() {
        MainActivity main = app.openMain();
        // The bridge call makes MainActivity start the printer chooser; started() returns that
        // intent, so the screen can be built from it.
        bridge().startBa();
        shadowOf(Looper.getMainLooper()).idle();
        BTPrinterActivity screen = Robolectric.buildActivity(BTPrinterActivity.class,
                started(main, BTPrinterActivity.class.getName())).setup().get();
        ListView devices = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The list item text is the device name, a newline, then the address.
        assertEquals("58mm\n" + PRINTER, devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);
        // Choosing a device saves it in preferences and closes the chooser, so waiting for
        // finishing means the save is done.
        idleUntil(screen::isFinishing);
        assertEquals(PRINTER, screen.getSharedPreferences("btprint", Context.MODE_PRIVATE).getString("address", ""));

        // A new process starts with no connection.
        ReflectionHelpers.setStaticField(BTPrinterCommunication.class, "mBTSocket", null);
        // Opening the main screen again reconnects on its own to the saved address, which shows up
        // as the static socket becoming non-null.
        app.openMain();
        idleUntil(() -> ReflectionHelpers.getStaticField(BTPrinterCommunication.class, "mBTSocket") != null);
    }

    @Test
    public void printTextSendsTheReceiptAndTellsThePageWhetherItPrinted() throws Exception {
        app.openMain();
        // With no connection yet, the page is told 'false' for o1.
        bridge().printText("<bold>已接单", "o1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:appback.getPrintInfo('o1','false')", lastLoadedUrl());

        assertTrue(new BTPrinterCommunication().connect(PRINTER));
        readPrinter();
        // Here the closing <br/> yields a line end before the trailing feed.
        bridge().printText("<bold>已接单<br/>", "o2");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(bytes(INIT, b(0x1b, 0x45, 0x01), "已接单", b(0x0d, 0x0a), FEED), printed());
        assertEquals("javascript:appback.getPrintInfo('o2','true')", lastLoadedUrl());
    }

    @Test
    public void aReceiptThatCannotBeParsedOrSentTellsThePageItDidNotPrint() throws Exception {
        app.openMain();
        assertTrue(new BTPrinterCommunication().connect(PRINTER));
        bridge().printText("<tr><td5>AB</tr>", "o4"); // a column narrower than one character
        shadowOf(Looper.getMainLooper()).idle();
        // A parse failure is reported to the page the same way as a send failure.
        assertEquals("javascript:appback.getPrintInfo('o4','false')", lastLoadedUrl());

        printerSide().close(); // the printer goes away
        bridge().printText("<bold>已接单", "o5");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:appback.getPrintInfo('o5','false')", lastLoadedUrl());
    }

    @Test
    public void qrReceiptPrintsTheTitleTheRasterImageAndTheOrderText() throws Exception {
        app.openMain();
        assertTrue(new BTPrinterCommunication().connect(PRINTER));
        readPrinter();
        bridge().printQRcord("http://shop.example/o/88", "o3", "1号桌 合计 20元");
        shadowOf(Looper.getMainLooper()).idle();
        // Starts with the same bytes the <middle> tag produces, then the title and the link
        // without its scheme. Last comes a raster header whose 30 and 240 set the image size.
        byte[] head = bytes(INIT, b(0x1b, 0x61, 0x01), "快跑者配送单\nshop.example/o/88\r\n", b(0x1d, 0x76, 0x30, 0, 30, 0, 240, 0));
        // The tail begins with the <left> tag's bytes, then the order text and its line ends.
        byte[] tail = bytes(b(0x1b, 0x61, 0x00), "1号桌 合计 20元\r\n\r\n\r\n");
        byte[] sent = printed();
        // The image body is checked only by size: 30 × 240 = 7200 bytes between head and tail.
        assertEquals(head.length + 30 * 240 + tail.length, sent.length);
        assertArrayEquals(head, Arrays.copyOf(sent, head.length));
        assertArrayEquals(tail, Arrays.copyOfRange(sent, sent.length - tail.length, sent.length));
        assertEquals("javascript:appback.getPrintInfo('o3','true')", lastLoadedUrl());
    }

    @Test
    public void sizeAlignmentAndBoldTags() throws Exception {
        // </dwh> resets the size bytes to 0x00 before <left>; </bold> sends the bold bytes with
        // 0x00, and the final <br/> adds the line end before FEED.
        assertArrayEquals(bytes(INIT, b(0x1d, 0x21, 0x01), "A", b(0x1d, 0x21, 0x10), "B", b(0x1d, 0x21, 0x11), "C",
                b(0x1d, 0x21, 0x00), b(0x1b, 0x61, 0x00), "L", b(0x1b, 0x61, 0x02), "R", b(0x1b, 0x61, 0x01), "M",
                b(0x1b, 0x45, 0x01), "X", b(0x1b, 0x45, 0x00), b(0x0d, 0x0a), FEED),
                parse("<dh>A<dw>B<dwh>C</dwh><left>L<right>R<middle>M<bold>X</bold><br/>"));
    }

    @Test
    public void dividerAndJointLines() throws Exception {
        // Six dividers print more bytes than the text is long.
        String dividers = String.join("", Collections.nCopies(6, "--------------------------------"));
        // The joint text is centred between two runs of ten asterisks. It ends with a line end and
        // the <left> alignment bytes, then the <br/> line end.
        assertArrayEquals(bytes(INIT, dividers, b(0x1b, 0x61, 0x01), "**********", "J",
                "**********", b(0x0d, 0x0a, 0x1b, 0x61, 0x00), b(0x0d, 0x0a), FEED),
                parse(String.join("", Collections.nCopies(6, "<dividing/>")) + "<joint>J</joint><br/>"));
    }

    @Test
    public void tableColumnsArePlacedAndALongCellWraps() throws Exception {
        // Width 50 holds 8 characters: of a 20-character cell's three lines the first prints
        // at once, the second beside the next column (placed at 276 dots) and the third after the row.
        assertArrayEquals(bytes(INIT, b(0x1b, 0x61, 0x00), "ABCDEFGH", b(0x0d, 0x0a), "IJKLMNOP",
                b(0x1b, 0x24, 20, 1), "12", b(0x0d, 0x0a), "QRST", b(0x0d, 0x0a), FEED),
                parse("<tr><td50>ABCDEFGHIJKLMNOPQRST<td50>12</tr>"));
    }

    @Test
    public void barcodeAndSpace() throws Exception {
        // <barcode> wraps its digits with a fixed prefix; <space> adds the two bytes 0 and 0x20
        // before the <br/> line end.
        assertArrayEquals(bytes(INIT, b(0x1d, 0x68, 0x3c, 0x1d, 0x6b, 0x02), "6901234", b(0, 0x20), b(0x0d, 0x0a), FEED),
                parse("<barcode>6901234</barcode><space><br/>"));
    }

    @Test
    public void onlyTrimmedTextBetweenKnownTagsPrints() throws Exception {
        // Text outside known tags ("head", "tail") is dropped and " body " is trimmed; with no
        // <br/> only FEED follows the closing bold bytes.
        assertArrayEquals(bytes(INIT, b(0x1b, 0x45, 0x01), "body", b(0x1b, 0x45, 0x00), FEED),
                parse("head<bold> body </bold><unknown>tail"));
    }
}
