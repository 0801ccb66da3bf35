#!/usr/bin/env python3
# Stand-in for the receipt printer: a pseudo-terminal in raw mode whose path it prints. Every
# byte sent to it is appended to the file named first on the command line, and each
# DLE EOT n is answered with one status byte: 0x12 (ready), or the second argument (e.g. 0x20).
import os, pty, sys, tty

master, slave = pty.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
status = bytes([int(sys.argv[2], 0) if len(sys.argv) > 2 else 0x12])
tail = b''
with open(sys.argv[1], 'ab') as out:
    while True:
        data = os.read(master, 4096)
        out.write(data)
        out.flush()
        buf = tail + data
        asked = sum(buf[i - 2:i] == b'\x10\x04' for i in range(max(2, len(tail)), len(buf)))
        os.write(master, status * asked)
        tail = buf[-2:]
