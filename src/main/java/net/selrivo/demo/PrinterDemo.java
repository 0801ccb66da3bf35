/*
 * Command-line demo that loads a native printer SDK through JNA and drives a receipt printer with
 * it. With fewer than two arguments, main lists serial ports and printers. Otherwise it creates a
 * native printer handle, opens the named port, runs one command (status, sample receipt, 2D
 * symbols, barcodes or image), closes the port and releases the handle. The library proxy sits in
 * ins and the handle in printer, and every helper reads both, so main must set them before any
 * helper runs.
 */
package net.selrivo.demo;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class PrinterDemo {

    private static JnaCallBackDll ins;
    /**
     * Native handle produced by PrinterCreator in main; it is the first argument of every SDK call
     * that acts on a printer.
     */
    public static Pointer printer;

    /**
     * JNA binds each method to the exported native symbol of the same name, passing String
     * arguments as NUL-terminated native strings and byte[] as a pointer to native memory holding
     * the array.
     */
    interface JnaCallBackDll extends StdCallLibrary {
        /**
         * Loading happens when the interface is first initialized. On Windows an empty option map
         * leaves StdCallLibrary's stdcall convention in place; elsewhere the option switches calls
         * to the C convention.
         */
        JnaCallBackDll instance = Native.load(getDllPath(), JnaCallBackDll.class, Platform.isWindows()
                ? Map.of() : Map.of(Library.OPTION_CALLING_CONVENTION, Function.C_CONVENTION));

        /**
         * Writes a new native handle into the reference; main reads it with getValue and later
         * frees it with ReleasePrinter.
         */
        void PrinterCreator(PointerByReference printer, String sep);

        void ReleasePrinter(Pointer printer);

        /**
         * restSize is an out value that main supplies but never reads.
         */
        void ListComPorts(byte[] ret, int size, IntByReference restSize);

        void ListPrinters(byte[] ret, int size, IntByReference restSize);

        int PortOpen(Pointer printer, String port);

        void ClosePort(Pointer printer);

        int PrinterInitialize(Pointer printer);

        int PrintTextS(Pointer printer, byte[] text);

        int PrintAndFeedLine(Pointer printer);

        int SetAlign(Pointer printer, int iAlign);

        int PrintBarCode(Pointer printer, int iType, String data, int iWidth, int iHeight, int iFont, int iHriPosition);

        int PrintSymbol(Pointer printer, int iType, String data, int iErrorLevel, int iModuleSize, int iRowHeight, int iAlign);

        int CutPaperWithDistance(Pointer printer, int iDistance);

        int OpenCashDrawer(Pointer printer, int iPin, int iTOnMs, int iToff);

        /**
         * A return of 0 is the only case in which getStatus reads the status value.
         */
        int GetPrinterState(Pointer printer, IntByReference status);

        int SetRelativeHorizontal(Pointer printer, int ioffset);

        int PrintImageW(Pointer printer, WString imagePath, int type);
    }

    /**
     * The first call reads JnaCallBackDll.instance, which forces the interface to initialize and
     * the DLL to load.
     */
    public static JnaCallBackDll getIns() {
        if (null == ins) {
            ins = JnaCallBackDll.instance;
        }
        return ins;
    }

    public static void main(String[] args) {
        getIns();
        if (args.length < 2) {
            byte[] list = new byte[4096];
            IntByReference rest = new IntByReference();
            // Native.toString reads the buffer up to its first zero byte; the same 4096-byte
            // buffer is reused for the printer list.
            ins.ListComPorts(list, list.length, rest);
            System.out.println("Serial ports: " + Native.toString(list));
            ins.ListPrinters(list, list.length, rest);
            System.out.println("Printers: " + Native.toString(list));
            System.out.println("Usage: PrinterDemo <port> status|sample|qrcode|barcode|image <path>");
            return;
        }
        PointerByReference ref = new PointerByReference();
        ins.PrinterCreator(ref, "");
        printer = ref.getValue();
        // A nonzero code skips the command and ClosePort, but the handle is still released below.
        int rValue = ins.PortOpen(printer, args[0]);
        if (rValue != 0) {
            System.out.println(String.format("Open port failed, Code is: %d", rValue));
        } else {
            // A command matching none of these cases prints nothing, and the port is just closed.
            // The image case takes the file path from a third argument.
            switch (args[1]) {
                case "status" -> System.out.println(getStatus());
                case "sample" -> printSample();
                case "qrcode" -> printQRCode();
                case "barcode" -> printBarcode();
                case "image" -> testImage(args[2]);
            }
            ins.ClosePort(printer);
        }
        // Runs on both branches, so the handle is freed whether or not the port opened.
        ins.ReleasePrinter(printer);
    }

    /**
     * Chooses the DLL by the JVM's data model, not the OS: "64" selects the x64 build. JNA
     * extracts the resource to a file, and its absolute path is what Native.load receives. An
     * IOException is rethrown unchecked during interface initialization.
     */
    private static String getDllPath() {
        try {
            if (System.getProperty("sun.arch.data.model").contains("64")) {//64 bit...
                return Native.extractFromResourcePath("printer.sdk.x64.dll").getAbsolutePath();
            }
            return Native.extractFromResourcePath("printer.sdk.x86.dll").getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the exact value 18 gives Ready. Otherwise bits 4, 8, 0x20 and 0x40 are tested in that
     * order and the first set one wins, so 0x24 reports Cover opened although 0x20 is also set.
     * With none of those bits set, as for 0, the result is Error, so the initial OK is always
     * replaced.
     */
    private static String parseStatus(int status) {
        String strPrinterStatus = "OK";
        if (18 == status)
        {
            strPrinterStatus = "Ready";
        } else {
            if ((status & 4) > 0) {
                strPrinterStatus = "Cover opened";
            } else {
                if ((status & 8) > 0) {
                    strPrinterStatus = "Feed button has been pressed";
                } else {
                    if ((status & 0x20) > 0) {
                        strPrinterStatus = "Printer is out of paper";
                    } else {
                        if ((status & 0x40) > 0) {
                            strPrinterStatus = "Error condition";
                        } else {
                            strPrinterStatus = "Error";
                        }
                    }
                }
            }
        }

        return strPrinterStatus;
    }

    public static String getStatus() {

        String err = "";
        // The SDK writes the state into this reference; the starting value is read back only if
        // the call succeeds without writing.
        IntByReference status = new IntByReference(2);
        int rValue = ins.GetPrinterState(printer, status);
        if (rValue == 0) {
            err = String.format("The printer status is %s", parseStatus(status.getValue()));
        } else {
            err = String.format("Get Error, Code is: %d", rValue);
        }

        return err;
    }

    public static void printSample() {
        // After initializing, the helper passes offset 180 to SetRelativeHorizontal, prints fixed
        // lines, a barcode, cuts and pulses the cash drawer; every return code is ignored.
        ins.PrinterInitialize(printer);//init the printer

        ins.SetRelativeHorizontal(printer, 180);
        ins.PrintTextS(printer, getString("Las vegas,NV5208\r\n"));
        ins.PrintAndFeedLine(printer);
        ins.PrintAndFeedLine(printer);
        ins.PrintTextS(printer, getString("Ticket #30-57320             User:HAPPY\r\n"));
        ins.PrintTextS(printer, getString("Station:52-102          Sales Rep HAPPY\r\n"));
        ins.PrintTextS(printer, getString("10/10/2019 3:55:01PM\r\n"));
        ins.PrintTextS(printer, getString("---------------------------------------\r\n"));
        ins.PrintTextS(printer, getString("Item         QTY         Price    Total\r\n"));
        ins.PrintTextS(printer, getString("Description\r\n"));
        ins.PrintTextS(printer, getString("---------------------------------------\r\n"));
        ins.PrintTextS(printer, getString("100328       1           7.99      7.99\r\n"));
        ins.PrintTextS(printer, getString("MAGARITA MIX 7           7.99      3.96\r\n"));
        ins.PrintTextS(printer, getString("680015       1          43.99     43.99\r\n"));
        ins.PrintTextS(printer, getString("LIME\r\n"));
        ins.PrintTextS(printer, getString("102501       1          43.99     43.99\r\n"));
        ins.PrintTextS(printer, getString("V0DKA\r\n"));
        ins.PrintTextS(printer, getString("021048       1           3.99      3.99\r\n"));
        ins.PrintTextS(printer, getString("ORANGE 3200Z\r\n"));
        ins.PrintTextS(printer, getString("---------------------------------------\r\n"));
        ins.PrintTextS(printer, getString("Subtobal                          60.93\r\n"));
        ins.PrintTextS(printer, getString("8.1% Sales Tax                     3.21\r\n"));
        ins.PrintTextS(printer, getString("2% Concession Recov                1.04\r\n"));
        ins.PrintTextS(printer, getString("---------------------------------------\r\n"));
        ins.PrintTextS(printer, getString("Total                             66.18\r\n"));
        // Same type, data and sizes as the final barcode in printBarcode.
        ins.PrintBarCode(printer, 73, "1234567890", 3, 150, 0, 2);
        ins.CutPaperWithDistance(printer, 10);
        ins.OpenCashDrawer(printer, 0, 30, 255);
    }

    public static void printQRCode() {
        ins.PrinterInitialize(printer);//init the printer
        ins.PrintTextS(printer, getString("Example qrcode.\r\n"));
        // Both symbols pass align 1 and are followed by SetAlign 0 before the next text line.
        ins.PrintSymbol(printer, 49, "123456789", 48, 10, 10, 1);
        ins.SetAlign(printer, 0);
        ins.PrintTextS(printer, getString("Example PDF417.\r\n"));
        ins.PrintSymbol(printer, 48, "123456789", 48, 10, 8, 1);
        ins.SetAlign(printer, 0);
        ins.CutPaperWithDistance(printer, 10);
    }

    /**
     * Encodes with code page IBM437 and appends one zero byte, because PrintTextS takes no length
     * and the zero marks where the text ends; "Ab" becomes three bytes, the last one 0. If the
     * charset is missing, the trace is printed and a single zero byte, which is empty text, is
     * returned.
     */
    public static byte[] getString(String text) {
        try {
            byte[] org = text.getBytes("IBM437");
            byte[] ret = new byte[org.length + 1];
            System.arraycopy(org, 0, ret, 0, org.length);
            ret[org.length] = 0x00;
            return ret;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new byte[1];
    }

    public static void printBarcode() {
        ins.PrinterInitialize(printer);//init the printer
        ins.PrintTextS(printer, getString("Example UPC_A.\r\n"));
        // Every barcode here uses width 3, height 150, font 0 and HRI position 2, with only type
        // and data changing; one cut follows the last.
        ins.PrintBarCode(printer, 65, "614141999996", 3, 150, 0, 2);

        ins.PrintTextS(printer, getString("Example UPC_E.\r\n"));
        ins.PrintBarCode(printer, 66, "040100002931", 3, 150, 0, 2);

        ins.PrintTextS(printer, getString("Example JAN13(EAN13).\r\n"));
        ins.PrintBarCode(printer, 67, "2112345678917", 3, 150, 0, 2);


        ins.PrintTextS(printer, getString("Example JAN8(EAN8).\r\n"));
        ins.PrintBarCode(printer, 68, "21234569", 3, 150, 0, 2);

        ins.PrintTextS(printer, getString("Example CODE39.\r\n"));
        ins.PrintBarCode(printer, 69, "12345678", 3, 150, 0, 2);

        ins.PrintTextS(printer, getString("Example ITF.\r\n"));
        ins.PrintBarCode(printer, 70, "10614141999993", 3, 150, 0, 2);

        ins.PrintTextS(printer, getString("Example CODABAR.\r\n"));
        ins.PrintBarCode(printer, 71, "B1234567890B", 3, 150, 0, 2);

        ins.PrintTextS(printer, getString("Example CODE93.\r\n"));
        ins.PrintBarCode(printer, 72, "12345678", 3, 150, 0, 2);

        ins.PrintTextS(printer, getString("Example barcode 128.\r\n"));
        ins.PrintBarCode(printer, 73, "1234567890", 3, 150, 0, 2);

        ins.CutPaperWithDistance(printer, 10);
    }

    public static void testImage(String path) {
        // Wrapping the path in WString makes JNA pass a wide-character string. Unlike the other
        // print commands, this one sends no PrinterInitialize first.
        ins.PrintImageW(printer, new WString(path), 0);
        ins.CutPaperWithDistance(printer, 10);
    }
}
