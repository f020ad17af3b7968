#!/usr/bin/env python3
# The tests' HTTPS proxy for transport mode 7: TLS with start-peers.sh's certificate, CONNECT only.
# A request without the right Proxy-Authorization (user alice, password proxy-pw) gets 407 with a
# Digest challenge (or, given "basic", a Basic one); an authorized one gets 200 and its stream is
# relayed to the host:port it names.
# Usage: https_proxy.py [digest|basic]; prints the port it listens on, then each request line and its code.
import base64, hashlib, os, re, select, socket, ssl, sys, threading

USER, PASSWORD, REALM = "alice", "proxy-pw", "jvoip"
scheme = sys.argv[1] if len(sys.argv) > 1 else "digest"
nonces = set()


def md5(s):
    return hashlib.md5(s.encode()).hexdigest()


def authorized(target, header):
    if scheme == "basic":
        return header == "Basic " + base64.b64encode(f"{USER}:{PASSWORD}".encode()).decode()
    p = dict(re.findall(r'(\w+)="?([^",]*)"?', header[7:])) if header.startswith("Digest ") else {}
    if p.get("username") != USER or p.get("nonce") not in nonces or p.get("uri") != target:
        return False
    ha1, ha2 = md5(f"{USER}:{REALM}:{PASSWORD}"), md5(f"CONNECT:{target}")
    if p.get("qop") == "auth":
        return p.get("response") == md5(f"{ha1}:{p['nonce']}:{p.get('nc')}:{p.get('cnonce')}:auth:{ha2}")
    return p.get("response") == md5(f"{ha1}:{p['nonce']}:{ha2}")


def relay(a, b):
    while True:
        ready = [a] if a.pending() else select.select([a, b], [], [])[0]
        for s in ready:
            data = s.recv(65536)
            if not data:
                return
            (b if s is a else a).sendall(data)


def serve(conn):
    try:
        head = b""
        while b"\r\n\r\n" not in head:
            data = conn.recv(4096)
            if not data:
                return
            head += data
        lines = head.split(b"\r\n\r\n")[0].decode().split("\r\n")
        method, target = lines[0].split()[:2]
        auth = next((l.split(":", 1)[1].strip() for l in lines[1:] if l.lower().startswith("proxy-authorization:")), "")
        if method != "CONNECT" or not authorized(target, auth):
            nonce = os.urandom(8).hex()
            nonces.add(nonce)
            challenge = (f'Basic realm="{REALM}"' if scheme == "basic"
                         else f'Digest realm="{REALM}", nonce="{nonce}", qop="auth"')
            print(lines[0], 407, flush=True)
            conn.sendall(f"HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: {challenge}\r\n"
                         "Connection: close\r\n\r\n".encode())
            return
        host, port = target.rsplit(":", 1)
        upstream = socket.create_connection((host, int(port)), 5)
        upstream.settimeout(None)
        print(lines[0], 200, flush=True)
        conn.sendall(b"HTTP/1.0 200 Connection established\r\n\r\n")
        relay(conn, upstream)
        upstream.close()
    except (OSError, ValueError):
        pass
    finally:
        conn.close()


ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
ctx.load_cert_chain("/tmp/jvoip-tls/cert.pem", "/tmp/jvoip-tls/key.pem")
listener = socket.socket()
listener.bind(("127.0.0.1", 0))
listener.listen(8)
print(listener.getsockname()[1], flush=True)
while True:
    raw, _ = listener.accept()
    raw.settimeout(5)
    try:
        conn = ctx.wrap_socket(raw, server_side=True)
        conn.settimeout(None)
    except (OSError, ssl.SSLError):
        raw.close()
        continue
    threading.Thread(target=serve, args=(conn,), daemon=True).start()
