#!/usr/bin/env python3
"""Stand-in for the update server that the library asks (UpdateManager.Builder.updateNext names its
URLs), which can't be had here.

    python3 stubs/update-server/server.py [port]        (default 8765, on 127.0.0.1 only)

POST any path: the JSON body that HttpRequestor.postJSON sends (params plus packageName, versionName,
versionCode) is answered from releases.json, in the shape of BaseResponse<UpdateEntity>:
showDialog is true only when the caller's versionCode is below the release's; updateUrl is this
server's address of the release's apk (or the release's "link"); encryptedPackage is the MD5 of
that file. An unknown package gets an error_code reply.
GET /<apk>: the file, with Range: bytes=N- answered by 206 and the rest of the file.
Each request is logged to stdout.
"""
import hashlib
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CONTENT_KEYS = ("force", "updateTitle", "updateContent", "updateButton", "ignoreUpdateTips",
                "cancelUpdateButton", "googlePlayUpdate", "updateInterval", "criteriaResult")


def load_releases():
    with open(os.path.join(HERE, "releases.json"), encoding="utf-8") as f:
        return json.load(f)


def md5_of(path):
    digest = hashlib.md5()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            digest.update(chunk)
    return digest.hexdigest()


class Handler(BaseHTTPRequestHandler):
    def base_url(self):
        host, port = self.server.server_address[:2]
        return "http://%s:%d" % (host, port)

    def send(self, status, body, content_type="application/json; charset=utf-8", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        print("POST %s\n  headers: %s\n  body: %s" % (self.path, dict(self.headers), raw.decode("utf-8", "replace")), flush=True)
        try:
            request = json.loads(raw or b"{}")
        except ValueError:
            request = {}
        release = load_releases().get(request.get("packageName"))
        if release is None:
            reply = {"error_code": 404, "message": "unknown package %s" % request.get("packageName")}
        else:
            content = {key: release[key] for key in CONTENT_KEYS if key in release}
            content["showDialog"] = int(request.get("versionCode") or 0) < release["versionCode"]
            content["updateVersion"] = release["versionName"]
            if release.get("apk"):
                content["updateUrl"] = "%s/%s" % (self.base_url(), release["apk"])
                content["encryptedPackage"] = md5_of(os.path.join(HERE, release["apk"]))
            else:
                content["updateUrl"] = release.get("link")
            data = {"updateContent": content}
            if "appScoreContent" in release:
                data["appScoreContent"] = release["appScoreContent"]
            reply = {"code": 0, "message": "success", "data": data}
        self.send(200, json.dumps(reply).encode("utf-8"))

    def do_GET(self):
        print("GET %s\n  headers: %s" % (self.path, dict(self.headers)), flush=True)
        name = self.path.lstrip("/")
        served = {r.get("apk") for r in load_releases().values()}
        if name not in served:
            self.send(404, b"not found", "text/plain")
            return
        with open(os.path.join(HERE, name), "rb") as f:
            data = f.read()
        match = re.match(r"bytes=(\d+)-$", self.headers.get("Range") or "")
        if match and int(match.group(1)) < len(data):
            start = int(match.group(1))
            self.send(206, data[start:], "application/vnd.android.package-archive",
                      [("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))])
        else:
            self.send(200, data, "application/vnd.android.package-archive")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("update server stand-in on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
