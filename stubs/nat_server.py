#!/usr/bin/env python3
# Stand-in for the provider's NAT server that NatCheckThread asks (its own text request, "GG2",
# not RFC 5389 STUN), which cannot be had. It answers each UDP request with the address and port
# it came from, in the form the client reads:  "GG2 your address is IP:PORT;"  and adds no key
# (no ";k1= ...;k2=" field). Usage: nat_server.py [port]  (0 or none: a free port). Prints the
# port it listens on, then one line "REQ <text> FROM IP:PORT" per request.
import socket, sys


def main():
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("0.0.0.0", int(sys.argv[1]) if len(sys.argv) > 1 else 0))
    print(sock.getsockname()[1], flush=True)
    while True:
        data, (ip, port) = sock.recvfrom(2048)
        text = data.decode("utf-8", "replace")
        print("REQ %s FROM %s:%d" % (text, ip, port), flush=True)
        sock.sendto(("%s your address is %s:%d;" % (text, ip, port)).encode(), (ip, port))


if __name__ == "__main__":
    main()
