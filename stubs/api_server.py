#!/usr/bin/env python3
# Stand-in for the VoIP provider's HTTP API server (http://<serveraddress>/api/?apientry=...), which is
# outside this project. It keeps the users and files it is sent, in memory, and answers from them:
#   newuser       user=name,password,display name     -> OK, or 409 when the name is taken
#   contactsexist list=a,b,c                          -> "a:1,c:1", the listed names that are users
#   keepalive     authid=name                         -> OK for a user, else 404
#   savefile      authid=name&filename=f, body = text -> OK
#   loadfile      authid=name&filename=f              -> the text saved, else 404
# Usage: api_server.py [port]   (0 or none: a free port); prints the port it listens on, then serves
# on 127.0.0.1 until stopped.
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

users = {}   # name -> (password, display name)
files = {}   # (user, file name) -> text
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve(b"")

    def do_POST(self):
        self.serve(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def serve(self, body):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path.rstrip("/") != "/api":
            return self.answer(404, "ERROR: no such path")
        entry = q.get("apientry", "")
        with lock:
            if entry == "newuser":
                fields = q.get("user", "").split(",")
                name = fields[0].strip()
                if not name:
                    return self.answer(400, "ERROR: no user name")
                if name in users:
                    return self.answer(409, "ERROR: user exists")
                users[name] = (fields[1] if len(fields) > 1 else "", ",".join(fields[2:]))
                return self.answer(200, "OK")
            if entry == "contactsexist":
                found = [c.strip() for c in q.get("list", "").split(",") if c.strip() in users]
                return self.answer(200, ",".join(c + ":1" for c in found))
            if entry == "keepalive":
                if q.get("authid", "") in users:
                    return self.answer(200, "OK")
                return self.answer(404, "ERROR: no such user")
            key = (q.get("authid", ""), q.get("filename", ""))
            if entry == "savefile" and key[1]:
                files[key] = body.decode("utf-8")
                return self.answer(200, "OK")
            if entry == "loadfile" and key[1]:
                if key in files:
                    return self.answer(200, files[key])
                return self.answer(404, "ERROR: no such file")
        self.answer(400, "ERROR: unknown request")

    def answer(self, code, text):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
