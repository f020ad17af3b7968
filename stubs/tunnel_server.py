#!/usr/bin/env python3
# Stand-in for the provider's tunnel server (transport modes 5 to 7: TunnelChannel, TunnelSender),
# which cannot be had. It speaks the framing the client writes and reads:
#   SIP:  the message, then "Da6A";   RTP: "g", the packet, then "." x x x x x (marker masks 0)
#   a frame opening 02 1F 43 51 46 is the sender's random filler and is dropped;
#   scrambled modes: the client first sends a key packet (key, "KEY", "KEY" xor key); the server
#   answers with its own, then each side xors what it sends with its own key.
# The SIP inside goes as UDP to the SIP server (kamailio) and its answers come back framed; RTP goes
# to the media address the last SDP from the SIP server named, and what comes back is framed.
# Usage: tunnel_server.py [port [sip_host:sip_port]]  (port 0 or none: a free one; default SIP
# server 127.0.0.1:5060). Prints the port it listens on, then a line per relayed SIP message, the
# media address it learns, and when the client goes, how many RTP packets it relayed each way.
import os, re, select, socket, sys, threading

SIP_END = b"Da6A"
FILLER = bytes([0x02, 0x1F, 0x43, 0x51, 0x46])


def is_key(d):
    return len(d) >= 7 and d[1:4] == b"KEY" and d[4:7] == bytes([d[0] ^ 75, d[0] ^ 69, d[0] ^ 89])


def frames(buf):
    """Cuts the complete frames out of buf: gives (list of (is_rtp, bytes), rest)."""
    out, start, i = [], 0, 0
    while i + 3 < len(buf):
        if buf[i:i + 4] == SIP_END:
            out.append((False, buf[start:i]))
            i += 4
            start = i
        elif (buf[i] == 46 and start < len(buf) and buf[start] == 103 and i + 5 < len(buf)
              and buf[i + 2] == buf[i + 3] == buf[i + 4] == buf[i + 5] == buf[i + 1]):
            out.append((True, buf[start + 1:i]))
            i += 6
            start = i
        else:
            i += 1
    return out, buf[start:]


def point_sdp_here(msg, addr):
    """Points the client's SDP at the stub's RTP socket, so the far end's RTP comes through the tunnel."""
    head, sep, body = msg.partition(b"\r\n\r\n")
    if b"m=audio " not in body:
        return msg
    body = re.sub(rb"c=IN IP4 \S+", b"c=IN IP4 " + addr[0].encode(), body)
    body = re.sub(rb"m=audio \d+", b"m=audio %d" % addr[1], body)
    head = re.sub(rb"(?im)^(Content-Length|l):[ \t]*\d+", lambda m: m.group(1) + b": %d" % len(body), head)
    return head + sep + body


def serve(conn, sip):
    out_key = os.urandom(1)[0] % 120 + 1
    in_key = 0
    sipsock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sipsock.bind(("127.0.0.1", 0))
    media = None
    rtpsock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    rtpsock.bind(("127.0.0.1", 0))
    buf, first = b"", True
    rtp_in = rtp_out = 0
    lock = threading.Lock()

    def send(data, rtp):
        frame = (b"g" + data + b".\x07\x07\x07\x07\x07") if rtp else data + SIP_END
        if in_key:
            frame = bytes(b ^ out_key for b in frame)
        with lock:
            conn.sendall(frame)

    try:
        while True:
            ready, _, _ = select.select([conn, sipsock, rtpsock], [], [], 1.0)
            if sipsock in ready:
                msg = sipsock.recv(65535)
                m = re.search(rb"c=IN IP4 (\S+)\r\n(?:.*\r\n)*?m=audio (\d+)", msg)
                if m:
                    media = (m.group(1).decode(), int(m.group(2)))
                    print("MEDIA %s:%d" % media, flush=True)
                send(msg, False)
            if rtpsock in ready:
                send(rtpsock.recv(65535), True)
                rtp_in += 1
            if conn not in ready:
                continue
            data = conn.recv(65536)
            if not data:
                break
            if first and is_key(data):
                in_key = data[0]
                conn.sendall(bytes([out_key, 75, 69, 89, out_key ^ 75, out_key ^ 69, out_key ^ 89]))
                data = data[7:]
            first = False
            if in_key:
                data = bytes(b ^ in_key for b in data)
            got, buf = frames(buf + data)
            for rtp, payload in got:
                if rtp:
                    if media:
                        rtpsock.sendto(payload, media)
                        rtp_out += 1
                elif payload and not payload.startswith(FILLER):
                    print("SIP " + payload.split(b"\r\n", 1)[0].decode("utf-8", "replace"), flush=True)
                    sipsock.sendto(point_sdp_here(payload, rtpsock.getsockname()), sip)
    except OSError:
        pass
    finally:
        print("RTP %d out %d in" % (rtp_out, rtp_in), flush=True)
        conn.close()
        sipsock.close()
        rtpsock.close()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    host, _, sport = (sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1:5060").partition(":")
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", port))
    srv.listen(8)
    print(srv.getsockname()[1], flush=True)
    while True:
        conn, _ = srv.accept()
        threading.Thread(target=serve, args=(conn, (host, int(sport))), daemon=True).start()


if __name__ == "__main__":
    main()
