#!/usr/bin/env python3
"""Stand-in for the SDK's back end, not the real service: the "sophon" host (init, identify) and
the "api" host (check/open, distribute, check/distribute) on one HTTPS port of localhost, with the
self-signed certificate localhost.pem and the apps and campaigns of apps.json beside this file.

    python3 stubs/backend.py [--port 18943] [--idle-exit SECONDS]

Every answer is computed from the request and apps.json. Tokens and customers live in memory.
"""
import argparse
import json
import os
import re
import ssl
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "apps.json"), encoding="utf-8") as data_file:
    DATA = json.load(data_file)

tokens = {}  # token -> (appId, clientId) it was issued to
customers = {}  # (appId, clientId) -> last identify body
last_request = [time.time()]

# The form page that distribute's url points at; it talks back through the SDK's XSDK object.
FORM_PAGE = """<!DOCTYPE html><html><body><p>Campaign %s</p>
<button onclick='XSDK.postMessage(JSON.stringify({name:"Complete",data:{campaignToken:"%s"}}))'>Done</button>
<button onclick='XSDK.postMessage(JSON.stringify({name:"OnClose"}))'>Close</button></body></html>"""


def now_ms():
    return int(time.time() * 1000)


def find_campaign(app, campaign_id):
    return next((c for c in app["campaigns"] if c["id"] == campaign_id), None)


def listens_for(campaign, event_code):
    return any(condition["event"] == "EVENT_RECEIVED"
               and any(e["code"] == event_code for e in condition.get("eventConditions", []))
               for condition in campaign["trigger"]["conditions"])


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, body, content_type="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def form_url(self, campaign):
        return "https://%s/xf/%s" % (self.headers.get("Host"), campaign["id"])

    def do_GET(self):
        last_request[0] = time.time()
        url = urlsplit(self.path)
        match = re.fullmatch(r"/api/sdk/v2/([^/]+)", url.path)
        form = re.fullmatch(r"/xf/([^/]+)", url.path)
        if form:
            for app in DATA["apps"].values():
                campaign = find_campaign(app, form.group(1))
                if campaign:
                    return self.reply(200, FORM_PAGE % (campaign["id"], campaign["token"]), "text/html")
            return self.reply(404, {"error": "no such form"})
        if not match:
            return self.reply(404, {"error": "no such path"})
        app = DATA["apps"].get(match.group(1))
        if app is None:
            off = DATA["unknownApp"]
            return self.reply(403, {"ss": {"e": 0, "t": now_ms() + off["retrySeconds"] * 1000,
                                           "c": off["reason"], "sm": off["message"]}})
        query = parse_qs(url.query)
        client_id = query.get("client_id", [""])[0]
        if not client_id:
            return self.reply(400, {"error": "client_id is required"})
        token = uuid.uuid4().hex
        tokens[token] = (match.group(1), client_id)
        answer = {"token": token, "uc": query.get("cua", [""])[0] == app["cua"], "cua": app["cua"],
                  "nct": now_ms() + app["nctSeconds"] * 1000}
        if not answer["uc"]:
            answer["campaigns"] = app["campaigns"]
        self.reply(200, answer)

    def do_POST(self):
        last_request[0] = time.time()
        match = re.fullmatch(r"/(api/)?sdk/v2/([^/]+)/(identify|check/open|distribute|check/distribute)",
                             urlsplit(self.path).path)
        # identify is on the sophon host's /api/sdk/v2/, the rest on the api host's /sdk/v2/.
        if not match or (match.group(1) is not None) != (match.group(3) == "identify"):
            return self.reply(404, {"error": "no such path"})
        app_id, action = match.group(2), match.group(3)
        issued = tokens.get(self.headers.get("Authorization"))
        if issued is None or issued[0] != app_id:
            return self.reply(401, {"error": "no valid token"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "body is not JSON"})
        app = DATA["apps"][app_id]
        if action == "identify":
            if not body.get("customerUid"):
                return self.reply(400, {"error": "customerUid is required"})
            customers[(app_id, body.get("clientId"))] = body
            return self.reply(200, {"token": "ok"})
        campaign = find_campaign(app, body.get("campaignId"))
        if action == "check/open":
            return self.reply(200, {"success": campaign is not None})
        if campaign is None:
            return self.reply(404, {"error": "unknown campaign"})
        if action == "distribute":
            return self.reply(200, {"url": self.form_url(campaign)})
        if listens_for(campaign, body.get("eventCode")):
            return self.reply(200, {"success": True, "url": self.form_url(campaign)})
        self.reply(200, {"success": False})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18943)
    parser.add_argument("--idle-exit", type=float, default=0,
                        help="stop after this many seconds without a request (0: never)")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "localhost.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    if args.idle_exit > 0:
        def stop_when_idle():
            while time.time() - last_request[0] < args.idle_exit:
                time.sleep(1)
            server.shutdown()
        threading.Thread(target=stop_when_idle, daemon=True).start()
    server.serve_forever()


if __name__ == "__main__":
    main()
