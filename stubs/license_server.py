#!/usr/bin/env python3
# Stand-in for the provider's licence server (the engine's licence check, SipEngine.checkLicense),
# which is outside this project. It refuses every key: it answers a LICKEY status, never a grant:
#   GET /license?key=K   -> "7" (rejected) for any key, "3" (key input must be shown) for no key
# Usage: license_server.py [port]   (0 or none: a free port); prints the port it listens on, then
# serves on 127.0.0.1 until stopped.
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip("/") != "/license":
            return self.answer(404, "ERROR: no such path")
        key = parse_qs(url.query, keep_blank_values=True).get("key", [""])[0].strip()
        self.answer(200, "7" if key else "3")

    def answer(self, code, text):
        body = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
