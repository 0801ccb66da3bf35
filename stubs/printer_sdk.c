/*
 * Stand-in for the maker's printer library (printer.sdk.x64.dll / printer.sdk.x86.dll), which
 * can't be had here: each call of PrinterDemo.JnaCallBackDll becomes ESC/POS bytes on the port.
 * A port is the path of a device or file: a serial or USB printer, a pseudo-terminal, or a
 * plain file that collects the bytes. Calls return 0 when done, non-zero otherwise (PortOpen
 * the errno).
 * ListComPorts and ListPrinters fill the buffer with the device paths present now, separated
 * by ',' and ended by NUL; rest is the number of bytes of the buffer left over, negative by as
 * many as the list lacked room for.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <glob.h>
#include <locale.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <wchar.h>
#include <stb/stb_image.h>

typedef struct { int fd; } Printer;

static int put(Printer *p, const void *b, size_t n) {
    return write(p->fd, b, n) == (ssize_t) n ? 0 : -1;
}

static void list(const char *pattern, char *ret, int size, int *rest) {
    glob_t g;
    int used = 1;
    if (size > 0) ret[0] = 0;
    if (glob(pattern, GLOB_BRACE, NULL, &g) == 0) {
        for (size_t i = 0; i < g.gl_pathc; i++) {
            int n = strlen(g.gl_pathv[i]) + (used > 1);
            if (used + n <= size) strcat(strcat(ret, used > 1 ? "," : ""), g.gl_pathv[i]);
            used += n;
        }
        globfree(&g);
    }
    *rest = size - used;
}

void PrinterCreator(Printer **p, const char *model) { *p = calloc(1, sizeof(Printer)); (*p)->fd = -1; }
void ReleasePrinter(Printer *p) { free(p); }
void ListComPorts(char *ret, int size, int *rest) { list("/dev/tty{S,USB,ACM}*", ret, size, rest); }
void ListPrinters(char *ret, int size, int *rest) { list("/dev/usb/lp*", ret, size, rest); }

int PortOpen(Printer *p, const char *port) {
    p->fd = open(port, O_RDWR | O_CREAT | O_APPEND | O_NOCTTY, 0644);
    return p->fd < 0 ? errno : 0;
}

void ClosePort(Printer *p) { close(p->fd); }
int PrinterInitialize(Printer *p) { return put(p, "\x1b@", 2); }
int PrintTextS(Printer *p, const char *text) { return put(p, text, strlen(text)); }
int PrintAndFeedLine(Printer *p) { return put(p, "\n", 1); }
int SetAlign(Printer *p, int n) { unsigned char c[] = {27, 'a', n}; return put(p, c, 3); }
int SetRelativeHorizontal(Printer *p, int n) { unsigned char c[] = {27, '\\', n, n >> 8}; return put(p, c, 4); }
int CutPaperWithDistance(Printer *p, int n) { unsigned char c[] = {29, 'V', 66, n}; return put(p, c, 4); }
int OpenCashDrawer(Printer *p, int pin, int on, int off) { unsigned char c[] = {27, 'p', pin, on / 2, off / 2}; return put(p, c, 5); }

int PrintBarCode(Printer *p, int type, const char *data, int width, int height, int font, int hri) {
    const char *set = type == 73 ? "{B" : "";
    int n = strlen(set) + strlen(data);
    unsigned char c[] = {29, 'w', width, 29, 'h', height, 29, 'f', font, 29, 'H', hri, 29, 'k', type, n};
    return put(p, c, sizeof c) || put(p, set, strlen(set)) || put(p, data, strlen(data));
}

int PrintSymbol(Printer *p, int type, const char *data, int level, int module, int rowHeight, int align) {
    int n = strlen(data) + 3;
    unsigned char size[] = {27, 'a', align, 29, '(', 'k', 3, 0, type, 67, module};
    unsigned char qr[] = {29, '(', 'k', 3, 0, 49, 69, level};
    unsigned char pdf[] = {29, '(', 'k', 3, 0, 48, 68, rowHeight, 29, '(', 'k', 4, 0, 48, 69, 48, level};
    unsigned char store[] = {29, '(', 'k', n, n >> 8, type, 80, 48};
    unsigned char print[] = {29, '(', 'k', 3, 0, type, 81, 48};
    return put(p, size, sizeof size) || (type == 49 ? put(p, qr, sizeof qr) : put(p, pdf, sizeof pdf))
        || put(p, store, sizeof store) || put(p, data, n - 3) || put(p, print, sizeof print);
}

int GetPrinterState(Printer *p, int *status) {
    unsigned char b;
    struct pollfd in = {p->fd, POLLIN};
    tcflush(p->fd, TCIFLUSH);
    if (put(p, "\x10\x04\x02", 3) || poll(&in, 1, 1000) <= 0 || read(p->fd, &b, 1) != 1) return -1;
    *status = b;
    return 0;
}

int PrintImageW(Printer *p, const wchar_t *path, int type) {
    char name[4096];
    int w, h, ch;
    locale_t utf8 = newlocale(LC_CTYPE_MASK, "C.UTF-8", 0), old = uselocale(utf8);
    size_t len = wcstombs(name, path, sizeof name);
    uselocale(old);
    freelocale(utf8);
    unsigned char *img = len < sizeof name ? stbi_load(name, &w, &h, &ch, 1) : NULL;
    if (!img) return -1;
    int row = (w + 7) / 8;
    unsigned char head[] = {29, 'v', '0', 0, row, row >> 8, h, h >> 8}, *bits = calloc(row, h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (img[y * w + x] < 128) bits[y * row + x / 8] |= 0x80 >> x % 8;
    int ret = put(p, head, sizeof head) || put(p, bits, (size_t) row * h);
    free(bits);
    stbi_image_free(img);
    return ret;
}
