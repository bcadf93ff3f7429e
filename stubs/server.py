#!/usr/bin/env python3
"""Stand-in for the vendor's servers (terms, offers feed and images, conversion tracker).

Python 3 standard library only, so response header names keep their case. Start it with a
port (`python3 stubs/server.py 8080`); clients reach it through the JVM settings
http.proxyHost/http.proxyPort, so requests arrive with absolute URIs such as
`GET http://terms.example/getLatest/...`. Answers are computed from the request and the files in
stubs/data/.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
STORE_TYPES = ("googleplay", "amazon", "samsung")

# (trackingId, targetBundleId) -> the store event recorded for it
store_events = {}


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def terms_config(segments):
    """getLatest/{country}/{version}/{sdk}/{appId}/{platform}/{preCOPPA}/{age}/{level}"""
    if len(segments) != 9:
        return None
    country, version, level = segments[1], segments[2], segments[8]
    terms = load("terms.json")
    accepted = int(version)
    config = dict(terms)
    config["requiresReaccept"] = accepted != 0 and accepted < terms["version"]
    if level == "fullyCompliant":
        config["ageRequired"] = 0
    if country != "unknown":
        config["countryCode"] = country
    return config


def offers_feed(segments):
    """offers/offersfeed/{api}/{uname}/{sdk}/{bundleId}/{bundleVersion}/{screen}/{lang}/{store}/{country}/{userId}"""
    if len(segments) != 12 or segments[9] not in STORE_TYPES:
        return None
    bundle_id, store = segments[5], segments[9]
    feed = load("offers.json")
    offers = [offer for offer in feed["offers"]
              if offer["type"] in (store, "weblink") and offer.get("targetBundleId") != bundle_id]
    return {"data": {"offers": offers, "config": feed["config"]}}, feed["maxAgeSeconds"]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        url = urlsplit(self.path)
        segments = [unquote(s) for s in url.path.split("/") if s]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}

        if segments[:1] == ["getLatest"]:
            config = terms_config(segments)
            if config is not None:
                return self.send_json(config)
        elif segments[:2] == ["offers", "offersfeed"]:
            feed = offers_feed(segments)
            if feed is not None:
                return self.send_json(feed[0], {"Cache-Control": "max-age=%d" % feed[1]})
        elif segments[:1] == ["images"] and len(segments) == 2:
            path = os.path.join(DATA, "images", os.path.basename(segments[1]))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send_body(200, f.read(), "image/png")
        elif segments[-3:-1] == ["conversionTracker", "api-2_0"]:
            key = (query.get("trackingId"), query.get("targetBundleId"))
            if segments[-1] == "storeEvent" and None not in key and "sourceBundleId" in query:
                store_events[key] = {"sourceBundleId": query["sourceBundleId"],
                                     "imageName": query.get("imageName"),
                                     "splitGroup": query.get("splitGroup")}
                return self.send_body(200, b"OK", "text/plain")
            if segments[-1] == "startEvent" and key in store_events:
                return self.send_json(store_events[key])
        self.send_body(404, b"Not found", "text/plain")

    def send_json(self, value, headers=None):
        self.send_body(200, json.dumps(value).encode("utf-8"), "application/json", headers)

    def send_body(self, status, body, content_type, headers=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stdout.write("[server] %s\n" % (fmt % args))
        sys.stdout.flush()


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: server.py PORT")
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
