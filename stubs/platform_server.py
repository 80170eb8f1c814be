#!/usr/bin/env python3
"""Stand-in for the IoT platform's HTTP server (device registration and upgrade check), which
cannot be had here. The library keeps its fixed http://open.platform.example URLs; the JVM's
http.proxyHost / http.proxyPort point them at this server, so request lines carry full URLs.

  POST .../device/register            {"ProductKey", "DeviceName"} -> {"Data": {"ProductKey",
                                      "DeviceName", "DeviceSecret"}}; a device's secret is made
                                      when it first registers and returned again afterwards; no
                                      DeviceName -> 400.
  POST .../api/device/upgrade/check   {"DeviceName", "PackageName", "VersionCode", "VersionName"}
                                      -> {"Data": TextRecord}: value1 the device, value2 "1" when
                                      the newest version given for the package is newer than the
                                      device's, else "0", value3 the package, value4 / value5 the
                                      newest version code / name (the device's own when none given).

usage: platform_server.py PORT [PACKAGE=VERSION_CODE:VERSION_NAME ...]
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

SECRETS = {}
NEWEST = {}


def register(body):
    name = body.get("DeviceName")
    if not name:
        return 400, {"Message": "DeviceName is required"}
    secret = SECRETS.setdefault(name, secrets.token_hex(16))
    return 200, {"Data": {"ProductKey": body.get("ProductKey"), "DeviceName": name,
                          "DeviceSecret": secret}}


def check_upgrade(body):
    package = body.get("PackageName")
    code, name = NEWEST.get(package, (str(body.get("VersionCode") or 0), body.get("VersionName")))
    newer = int(code) > int(body.get("VersionCode") or 0)
    return 200, {"Data": {"value1": body.get("DeviceName"), "value2": "1" if newer else "0",
                          "value3": package, "value4": code, "value5": name}}


ROUTES = {"/device/register": register, "/api/device/upgrade/check": check_upgrade}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(urlsplit(self.path).path)
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = None
        if route is None:
            status, reply = 404, {"Message": "no such path"}
        elif not isinstance(body, dict):
            status, reply = 400, {"Message": "a JSON object is required"}
        else:
            status, reply = route(body)
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    for item in sys.argv[2:]:
        package, version = item.split("=", 1)
        NEWEST[package] = tuple(version.split(":", 1))
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler)
    print("platform stand-in on port %d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
