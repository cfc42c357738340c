#!/usr/bin/env python3
"""Stub catalog server (stand-in for the app's watch-face API), on loopback.

GET /faces          the faces of faces.json beside this file, as the app's JSON list, filtered and
                    sorted by the query the app sends: sort (newest, downloads, views, likes), lang,
                    compatible (codes, comma-separated), search (text in name, description or tags),
                    tags (comma-separated: a face keeps only with all of them), ids (comma-separated).
GET /files/<name>   a face file: bytes made from its name, the same on every request.
GET /thumbs/<id>.png a solid-colour PNG thumbnail for the face.
Usage: server.py [port]   (default 8765, the app's CATALOG_URL)
"""
import json, os, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
BASE = f"http://127.0.0.1:{PORT}"
SORT_KEYS = {"newest": "updatedAt", "downloads": "downloads", "views": "views", "likes": "favourites"}


def face_file(name):
    return (f"watch face file {name}\n" * 4000).encode()


def png(seed):
    rgb = bytes((seed * k) % 200 + 40 for k in (37, 91, 53))
    row = b"\0" + rgb * 64
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 64)) + chunk(b"IEND", b""))


def select(query):
    arg = lambda key: query.get(key, [""])[0]
    split = lambda key: [v for v in arg(key).split(",") if v]
    with open(os.path.join(HERE, "faces.json")) as f:
        faces = json.load(f)
    if "ids" in query:
        faces = [face for face in faces if face["id"] in split("ids")]
    text = arg("search").lower()
    faces = [face for face in faces
             if (not arg("lang") or face["lang"] == arg("lang"))
             and all(code in face["compatible"].split(", ") for code in split("compatible"))
             and all(tag in face["tags"] for tag in split("tags"))
             and (not text or text in " ".join([face["name"], face["description"]] + face["tags"]).lower())]
    key = SORT_KEYS.get(arg("sort"))
    if key:
        faces.sort(key=lambda face: float(face[key]), reverse=True)
    return [{"id": f["id"], "name": f["name"], "description": f["description"], "tags": f["tags"],
             "compatible": f["compatible"], "downloads": str(f["downloads"]), "views": str(f["views"]),
             "favourites": f["favourites"], "updatedAt": f["updatedAt"], "isPremiumFace": f["isPremiumFace"],
             "thumb_normal": f"{BASE}/thumbs/{f['id']}.png",
             "downloadUrls": [f"{BASE}/files/{name}" for name in f["files"]]} for f in faces]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/faces":
            body, kind = json.dumps(select(parse_qs(url.query, keep_blank_values=True))).encode(), "application/json"
        elif url.path.startswith("/files/"):
            body, kind = face_file(url.path[len("/files/"):]), "application/octet-stream"
        elif url.path.startswith("/thumbs/") and url.path.endswith(".png"):
            body, kind = png(int(url.path[len("/thumbs/"):-4])), "image/png"
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print(f"catalog server on {BASE}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
