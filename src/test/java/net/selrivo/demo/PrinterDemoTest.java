/*
 * Runs PrinterDemo.main end to end under JUnit and checks what reaches its console and its port.
 * Each job test passes a plain file in a temporary directory as the port, then compares the bytes
 * written there with expected literals. The helpers chain: sent puts the port path first, calls
 * run, requires that nothing was printed, and reads the file back. The status test needs python3
 * and stubs/printer.py to answer as the printer, and the listing test reads the host's /dev.
 */
package net.selrivo.demo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

class PrinterDemoTest {

    /**
     * JUnit gives each test a fresh directory, so port.bin never holds bytes from an earlier job.
     */
    @TempDir
    Path dir;

    /** Runs the program as a user would and returns what it printed. */
    private static String run(String... args) {
        // Saved so the finally block can restore it even when main throws; otherwise later tests
        // would print into this test's buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PrinterDemo.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Runs a job with a plain file as the port and returns the bytes that reached it, a char a byte. */
    private String sent(String... job) throws IOException {
        Path port = dir.resolve("port.bin");
        // The port path goes before the job words, and an empty printout is what marks the job as
        // successful.
        assertEquals("", run(Stream.concat(Stream.of(port.toString()), Stream.of(job)).toArray(String[]::new)));
        // ISO_8859_1 maps every byte 0 to 255 to the char of the same value, so the octal escapes
        // in the expected literals match byte for byte.
        return Files.readString(port, ISO_8859_1);
    }

    private static String barcode(char type, String data) {
        // The type letter and a one-char length come before the data, e.g. barcode('I',
        // "{B1234567890") appends 'I', (char) 12, then the twelve chars.
        return "\035w\003\035h\226\035f\000\035H\002\035k" + type + (char) data.length() + data;
    }

    @Test
    void listsTheSerialPortsWithNoArguments() throws IOException {
        List<String> ports;
        try (Stream<Path> dev = Files.list(Path.of("/dev"))) {
            ports = dev.map(Path::toString).filter(p -> p.matches("/dev/tty(S|USB|ACM).*")).sorted().toList();
        }
        String[] lines = run().split("\n");
        // Splitting "Serial ports: a,b" on the prefix or a comma gives "", "a", "b"; skip(1) drops
        // the empty head, and both sides are sorted so the order of ports does not matter.
        assertEquals(ports, Stream.of(lines[0].split("Serial ports: |,")).skip(1).sorted().toList());
        assertTrue(lines[1].startsWith("Printers: "));
        assertTrue(lines[2].startsWith("Usage: "));
    }

    @ParameterizedTest
    @CsvSource({"0x12, Ready", "0x04, Cover opened", "0x08, Feed button has been pressed",
            "0x20, Printer is out of paper", "0x40, Error condition", "0x01, Error"})
    void readsTheStatusThatThePrinterAnswers(String status, String meaning) throws IOException {
        // The stub gets a file path and the status byte to answer; the first line it prints is
        // taken as the port to open.
        Process printer = new ProcessBuilder("python3", "stubs/printer.py", dir.resolve("got.bin").toString(), status)
                .start();
        try {
            String port = new BufferedReader(new InputStreamReader(printer.getInputStream())).readLine();
            assertEquals("The printer status is " + meaning + "\n", run(port, "status"));
        } finally {
            // Destroyed in finally so a failed assertion does not leave the stub running.
            printer.destroy();
        }
    }

    @Test
    void reportsAPortThatDoesNotAnswerOrCannotBeOpened() {
        assertTrue(run(dir.resolve("file.bin").toString(), "status").startsWith("Get Error, Code is: "));
        // The directory "none" is never created, so this path cannot be opened.
        assertEquals("Open port failed, Code is: 2\n", run(dir.resolve("none/port").toString(), "sample"));
    }

    @Test
    void printsTheSampleReceipt() throws IOException {
        String sent = sent("sample");
        // Only the head, one item line and the tail are checked; the tail holds the same barcode
        // as the ninth entry of the barcode test, then fixed bytes.
        assertTrue(sent.startsWith("\033@\033\\\264\000Las vegas,NV5208\r\n\n\nTicket #30-57320             User:HAPPY\r\n"));
        assertTrue(sent.contains("\r\nMAGARITA MIX 7           7.99      3.96\r\n"));
        assertTrue(sent.endsWith("Total                             66.18\r\n" + barcode('I', "{B1234567890")
                + "\035VB\012\033p\000\017\177"));
    }

    @Test
    void printsQRCodeAndPDF417() throws IOException {
        assertEquals("\033@Example qrcode.\r\n\033a\001\035(k\003\0001C\012\035(k\003\0001E0"
                + "\035(k\014\0001P0123456789\035(k\003\0001Q0\033a\000Example PDF417.\r\n"
                + "\033a\001\035(k\003\0000C\012\035(k\003\0000D\010\035(k\004\0000E00"
                + "\035(k\014\0000P0123456789\035(k\003\0000Q0\033a\000\035VB\012", sent("qrcode"));
    }

    @Test
    void printsTheNineBarcodesUnderTheirCaptions() throws IOException {
        String[][] codes = {{"UPC_A", "614141999996"}, {"UPC_E", "040100002931"},
                {"JAN13(EAN13)", "2112345678917"}, {"JAN8(EAN8)", "21234569"}, {"CODE39", "12345678"},
                {"ITF", "10614141999993"}, {"CODABAR", "B1234567890B"}, {"CODE93", "12345678"},
                {"barcode 128", "{B1234567890"}};
        StringBuilder expected = new StringBuilder("\033@");
        for (int i = 0; i < codes.length; i++) {
            // The index picks the type letter, so UPC_A gets 'A' and barcode 128 gets 'I'.
            expected.append("Example ").append(codes[i][0]).append(".\r\n").append(barcode((char) ('A' + i), codes[i][1]));
        }
        assertEquals(expected + "\035VB\012", sent("barcode"));
    }

    @Test
    void printsAnImageAsARaster() throws IOException {
        BufferedImage image = new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 20; i++) {
            // i walks the twenty pixels row by row, so only (0,0) and (9,1) are black.
            image.setRGB(i % 10, i / 10, i == 0 || i == 19 ? 0 : 0xffffff);
        }
        Path file = dir.resolve("image.png");
        ImageIO.write(image, "png", file.toFile());
        // Ten pixels pad to two bytes per row, so row 0 is 0x80 0x00 for its leftmost pixel, and
        // row 1 is 0x00 0x40 for pixel 9, the second bit of its second byte.
        assertEquals("\035v0\000\002\000\002\000\200\000\000\100\035VB\012", sent("image", file.toString()));
    }

    @Test
    void encodesTextInCodePage437EndedByNul() {
        // é maps to 0x82 in code page 437, € has no mapping there and becomes '?', and a NUL
        // follows the line end.
        assertArrayEquals(new byte[]{'A', (byte) 0x82, '?', '\r', '\n', 0}, PrinterDemo.getString("Aé€\r\n"));
    }
}
