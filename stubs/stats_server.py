#!/usr/bin/env python3
"""Stand-in for the game's stats server (http://stats.example/data.php).

At exit the game (LevelManager.cleanup) posts its play analytics as a form field "data": the
analytics text zipped as data.dat, Base64 encoded, URL encoded. This server accepts that POST on
/data.php, answers 200, and appends what it received to a file: the unzipped analytics text, or
the raw body when it cannot be unpacked.

    python3 stubs/stats_server.py [port] [file]      (defaults: 8000, stats_received.txt)

Point the game at it with the system property stats_url, e.g.
    mvn -q compile exec:java -Dstats_url=http://localhost:8000/data.php
"""
import base64
import io
import sys
import urllib.parse
import zipfile
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
OUT = sys.argv[2] if len(sys.argv) > 2 else "stats_received.txt"


def unpack(body):
    """The analytics text inside the form field "data"."""
    data = urllib.parse.parse_qs(body.decode("utf-8"))["data"][0]
    with zipfile.ZipFile(io.BytesIO(base64.b64decode(data))) as archive:
        return archive.read("data.dat").decode("utf-8")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/data.php":
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            text = unpack(body)
        except Exception:
            text = body.decode("utf-8", "replace")
        with open(OUT, "a", encoding="utf-8") as out:
            out.write(text + "\n")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.end_headers()
        self.wfile.write(b"ok")


if __name__ == "__main__":
    print("stats stand-in on port %d, writing to %s" % (PORT, OUT))
    HTTPServer(("", PORT), Handler).serve_forever()
