#!/usr/bin/env python3
"""Stand-in for the game's update server.

At the title the game (Engine.checkUpdates) asks <update_url>/version for the newest version and
compares the answer with its own (FileUtil.buildInfo, "1.0"). When the player accepts the update it
downloads <update_url>/file into its u_path as update_<version>. This server answers both with what
it is started with: the version, and the file it serves.

    python3 stubs/update_server.py <version> <file> [port]      (default port 8001)

Point the game at it with the system property update_url, e.g.
    mvn -q compile exec:java -Dupdate_url=http://localhost:8001/update
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

VERSION = sys.argv[1]
FILE = sys.argv[2]
PORT = int(sys.argv[3]) if len(sys.argv) > 3 else 8001


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/update/version":
            body = VERSION.encode("utf-8")
        elif self.path == "/update/file":
            with open(FILE, "rb") as served:
                body = served.read()
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print("update stand-in on port %d: version %s, file %s" % (PORT, VERSION, FILE))
    HTTPServer(("", PORT), Handler).serve_forever()
