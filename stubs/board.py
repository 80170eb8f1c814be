#!/usr/bin/env python3
"""Stand-in for the cabinet's protocol-3 boards (a device), one 1-cell board per board number,
on one end of a socat pty pair whose other end the library opens as its serial port.

It answers SimpleBoardProtocol's 8-byte frames [board, function, 0, port, 0, value, CRC-16 low,
high] (the Modbus CRC of SerialBoardController.crc16) for the boards it serves; other boards
stay silent, as absent boards do. Every frame received is printed as a line
"board B read|write port P value V".
  function 0x03, read:  port 0 board check, port 1 door (0x00 while the door is open, else 0x01),
                        port 2 goods (0x01, empty); the reply is [board, 0x03, 0x02, 0x00, value,
                        CRC low, CRC high], so its byte 4 is the value.
  function 0x06, write: ports 1 to 5 (light, disinfect light, indicator light, heating, door) are
                        remembered and the frame is echoed; writing 1 to port 5 opens the door,
                        which reads closed again CLOSE_AFTER seconds later (a person shutting it),
                        writing 0 closes it.

usage: board.py PTY_PATH BOARD[,BOARD...] [CLOSE_AFTER]
"""
import os
import sys
import time


def crc16(data):
    crc = 0xFFFF
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def main():
    path, boards = sys.argv[1], {int(b) for b in sys.argv[2].split(",")}
    close_after = float(sys.argv[3]) if len(sys.argv) > 3 else 5.0
    state = {}       # (board, port) -> last value written
    opened_at = {}   # board -> time its door was opened
    fd = os.open(path, os.O_RDWR | os.O_NOCTTY)
    buffer = b""
    while True:
        chunk = os.read(fd, 256)
        if not chunk:
            time.sleep(0.01)
            continue
        buffer += chunk
        while len(buffer) >= 8:
            frame, rest = buffer[:8], buffer[8:]
            if crc16(frame[:6]) != frame[6:]:
                buffer = buffer[1:]
                continue
            buffer = rest
            board, function, port, value = frame[0], frame[1], frame[3], frame[5]
            print("board %d %s port %d value %d" % (board, "write" if function == 0x06 else "read",
                                                    port, value), flush=True)
            if board not in boards:
                continue
            if function == 0x06 and 1 <= port <= 5:
                state[(board, port)] = value
                if port == 5 and value == 1:
                    opened_at[board] = time.time()
                os.write(fd, frame)
            elif function == 0x03:
                if port == 1:
                    is_open = (state.get((board, 5)) == 1
                               and time.time() - opened_at[board] < close_after)
                    reading = 0x00 if is_open else 0x01
                else:
                    reading = 0x01
                reply = bytes([board, 0x03, 0x02, 0x00, reading])
                os.write(fd, reply + crc16(reply))


if __name__ == "__main__":
    main()
