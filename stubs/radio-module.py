#!/usr/bin/env python3
"""Stand-in for the local radio module (a device, not rebuilt).

It opens a pseudo-terminal, links it at the given path and plays the module in the frame format of
ShareableHomeMaticIPTRXCommAdapter (length, command, payload): it answers "get SGTIN" with the SGTIN
given on the command line and acknowledges every setting. A line on stdin makes it send a frame:
    rssi B12345 -60     an RSSI report of device B12345 with -60 dBm
    route B12345        a route check for destination B12345 (the answer is printed)

Usage: radio-module.py LINK SGTIN, e.g. radio-module.py /tmp/ttyUSB-standin 3014F711A0001F5A4993A0B2
"""
import os
import pty
import select
import sys
import tty

IDENTIFY, ACKNOWLEDGE, ROUTE_CHECK, RSSI_REPORT = 0x81, 0x80, 0x82, 0x83
GET_SGTIN, ROUTE_STATE = 0x01, 0x06


def frame(command, payload):
    return bytes([len(payload) + 1, command]) + payload


def main():
    link, sgtin = sys.argv[1], bytes.fromhex(sys.argv[2])
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print("module on", link, flush=True)
    received, inputs = b"", [master, sys.stdin]
    try:
        while True:
            readable, _, _ = select.select(inputs, [], [])
            if sys.stdin in readable:
                line = sys.stdin.readline()
                words = line.split()
                if not line:
                    inputs.remove(sys.stdin)
                elif words[:1] == ["rssi"]:
                    os.write(master, frame(RSSI_REPORT, bytes.fromhex(words[1]) + int(words[2]).to_bytes(1, "big", signed=True)))
                elif words[:1] == ["route"]:
                    os.write(master, frame(ROUTE_CHECK, bytes.fromhex(words[1])))
            if master in readable:
                received += os.read(master, 1024)
                while received and len(received) > received[0]:
                    command, payload, received = received[1], received[2:received[0] + 1], received[received[0] + 1:]
                    if command == GET_SGTIN:
                        os.write(master, frame(IDENTIFY, sgtin))
                    elif command == ROUTE_STATE:
                        print("route", payload[:3].hex().upper(), "state", payload[3], flush=True)
                    else:
                        print("command", hex(command), payload.hex().upper(), flush=True)
                        os.write(master, frame(ACKNOWLEDGE, bytes([command])))
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
