#!/usr/bin/env python3
"""Stand-in for the management server and the smart-home hub that the agent talks to.

Not the real server: a small standard-library HTTP server for running and testing the agent on
this machine. It listens on 127.0.0.1 only.

  python3 stubs/mdm_server.py serve --port 8765 --token DEMO-TOKEN [--data stubs/data]
  python3 stubs/mdm_server.py command --data stubs/data TYPE '{"payload": "json"}'

serve: accepts the enrollment token it was started with (others get 403) and issues a device key;
the heartbeat returns data/policy.json (created from stubs/policy.json, edit it while the server
runs; "{server}" in it becomes the server's own address) and the queued commands of
data/commands.jsonl, each delivered once. Command results and uploads (diagnostics, display
reports, screenshots) are kept under data/uploads and printed. Assets are plain one-colour PNG
placeholders. The smart-home part keeps lights, a switch and a light group in memory; entity and
group commands change them and status reads return them. Its one workflow tile, "Morgenroutine",
turns on the coffee machine and the kitchen light when run, records the run and shows it as the
tile's last run.
"""
import argparse
import base64
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()


def png(rgb, size=32):
    raw = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


ASSET_COLOURS = {
    "wallpaper.png": (30, 64, 110), "setup-wallpaper.png": (70, 70, 90),
    "maintenance-wallpaper.png": (15, 23, 42), "maintenance-logo.png": (245, 158, 11),
    "icon-browser.png": (37, 99, 235),
}


def light(name, on, brightness=200, kelvin=3000):
    return {"name": name, "available": True, "state": "on" if on else "off", "brightness": brightness,
            "color_mode": "color_temp", "color_temp_kelvin": kelvin, "rgb_color": None}


class Hub:
    """In-memory smart-home entities and light groups."""

    def __init__(self):
        self.entities = {
            "light.kitchen": light("Küche", False),
            "light.living_room": light("Wohnzimmer", True, 128, 2700),
            "switch.coffee": {"name": "Kaffeemaschine", "available": True, "state": "off"},
            "light.garden": dict(light("Garten", False), available=False),
        }
        self.groups = {"downstairs": {"name": "Erdgeschoss", "members": ["light.kitchen", "light.living_room"]}}
        # Workflow tile ids are 32 lowercase hex characters; the agent wires taps only for those.
        self.workflows = {"5d2c7a0e9f3b4c1a8e6d0b7f2a9c4e11": {
            "name": "Morgenroutine", "turns_on": ["switch.coffee", "light.kitchen"], "runs": []}}

    def board(self):
        tiles = []
        for entity_id, entity in self.entities.items():
            kind = entity_id.split(".", 1)[0]
            tiles.append({"id": entity_id.replace(".", "_"), "name": entity["name"], "kind": kind, "source": "ha",
                          "source_ref": entity_id, "icon": "lightbulb" if kind == "light" else "power"})
        for workflow_id, flow in self.workflows.items():
            last = {f"n8n_last_{k}": v for k, v in (flow["runs"][-1] if flow["runs"] else {}).items()}
            tiles.append({"id": workflow_id, "name": flow["name"], "source": "mdm", "icon": "activity",
                          "value": f"Läufe: {len(flow['runs'])}", "value_stale": False, "n8n_monitor": True,
                          "n8n_active": True, "n8n_action_enabled": True, **last})
        groups = [{"id": gid, "name": g["name"], "controls_enabled": True,
                   "tile_ids": [m.replace(".", "_") for m in g["members"]]} for gid, g in self.groups.items()]
        return {"tiles": tiles, "groups": groups}

    def status(self, entity_id):
        entity = self.entities.get(entity_id)
        return None if entity is None else {k: v for k, v in entity.items() if k != "name"}

    def command(self, entity_id, body):
        entity = self.entities.get(entity_id)
        if entity is None:
            return 404, f"Unbekanntes Gerät {entity_id}"
        if not entity["available"]:
            return 409, f"{entity['name']} ist nicht erreichbar"
        action = body.get("action")
        if action not in ("on", "off", "toggle"):
            return 400, f"Unbekannte Aktion {action}"
        on = entity["state"] != "on" if action == "toggle" else action == "on"
        entity["state"] = "on" if on else "off"
        if on and entity_id.startswith("light."):
            if body.get("brightness_pct") is not None:
                entity["brightness"] = round(max(1, min(100, int(body["brightness_pct"]))) * 255 / 100)
            if body.get("color_temp_kelvin") is not None:
                entity.update(color_mode="color_temp", rgb_color=None,
                              color_temp_kelvin=max(2000, min(6500, int(body["color_temp_kelvin"]))))
            if body.get("rgb_color") is not None:
                rgb = [max(0, min(255, int(c))) for c in body["rgb_color"]][:3]
                entity.update(color_mode="rgb", rgb_color=rgb)
        return 200, self.status(entity_id)

    def run_workflow(self, workflow_id):
        flow = self.workflows.get(workflow_id)
        if flow is None:
            return 404, f"Unbekannter Workflow {workflow_id}"
        results = [self.command(entity_id, {"action": "on"}) for entity_id in flow["turns_on"]]
        failed = [answer for code, answer in results if code != 200]
        names = ", ".join(self.entities[entity_id]["name"] for entity_id in flow["turns_on"])
        run = {"message": "; ".join(failed) or f"{names} eingeschaltet", "value": time.strftime("%H:%M:%S"), "ok": not failed}
        flow["runs"].append(run)
        return 200, run


class State:
    def __init__(self, data, token):
        self.data = data
        self.token = token
        self.devices = {}
        self.hub = Hub()
        self.delivered = set()
        os.makedirs(os.path.join(data, "uploads"), exist_ok=True)
        os.makedirs(os.path.join(data, "files"), exist_ok=True)
        policy = os.path.join(data, "policy.json")
        if not os.path.exists(policy):
            with open(os.path.join(HERE, "policy.json"), encoding="utf-8") as src, open(policy, "w", encoding="utf-8") as dst:
                dst.write(src.read())

    def policy(self, base):
        with open(os.path.join(self.data, "policy.json"), encoding="utf-8") as f:
            text = f.read()
        return json.loads(text.replace("{server}", base))

    def pending_commands(self):
        path = os.path.join(self.data, "commands.jsonl")
        if not os.path.exists(path):
            return []
        with open(path, encoding="utf-8") as f:
            commands = [json.loads(line) for line in f if line.strip()]
        fresh = [c for c in commands if c["id"] not in self.delivered]
        self.delivered.update(c["id"] for c in fresh)
        return fresh

    def keep(self, name, data):
        path = os.path.join(self.data, "uploads", name)
        with open(path, "wb") as f:
            f.write(data)
        print(f"[upload] {name} ({len(data)} Bytes)", flush=True)
        return path


def add_command(data, kind, payload):
    os.makedirs(data, exist_ok=True)
    path = os.path.join(data, "commands.jsonl")
    with LOCK:
        existing = 0
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                existing = sum(1 for line in f if line.strip())
        command = {"id": existing + 1, "type": kind, "payload": payload}
        with open(path, "a", encoding="utf-8") as f:
            f.write(json.dumps(command) + "\n")
    return command


class Handler(BaseHTTPRequestHandler):
    state: State = None

    def log_message(self, fmt, *args):
        sys.stdout.write("[http] " + fmt % args + "\n")
        sys.stdout.flush()

    def reply(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw or b"{}")

    def device(self):
        key = self.headers.get("X-Device-Key", "")
        return next((d for d in self.state.devices.values() if d["key"] == key), None)

    def base(self):
        return f"http://{self.headers.get('Host')}"

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path.startswith("/assets/"):
            name = path[len("/assets/"):]
            if name in ASSET_COLOURS:
                return self.reply(200, png(ASSET_COLOURS[name]), "image/png")
            return self.reply(404, {"detail": "Unbekannte Datei"})
        if path == "/api/v1/enrollment/ca.cer":
            return self.reply(404, {"detail": "Dieser Server läuft ohne HTTPS und hat kein CA-Zertifikat"})
        if path == "/api/v1/secure-discovery/probe":
            nonce = self.path.split("nonce=", 1)[1] if "nonce=" in self.path else ""
            return self.reply(200, {"nonce": nonce, "status": "plain-http"})
        if self.device() is None:
            return self.reply(401, {"detail": "Unbekanntes Gerät"})
        if path == "/api/v1/smart/board":
            with LOCK:
                return self.reply(200, self.state.hub.board())
        if path.startswith("/api/v1/files/"):
            name = os.path.basename(path[len("/api/v1/files/"):].replace("%2F", "/"))
            file = os.path.join(self.state.data, "files", name)
            if os.path.isfile(file):
                with open(file, "rb") as f:
                    return self.reply(200, f.read(), "application/octet-stream")
            return self.reply(404, {"detail": "Datei fehlt"})
        return self.reply(404, {"detail": "Unbekannter Pfad"})

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        try:
            body = self.body()
        except ValueError:
            return self.reply(400, {"detail": "Kein JSON"})
        if path == "/api/v1/enroll":
            if body.get("enrollment_token") != self.state.token:
                print("[enroll] Token abgelehnt", flush=True)
                return self.reply(403, {"detail": "Enrollment-Token ungültig"})
            uid = "DEV-" + secrets.token_hex(4).upper()
            self.state.devices[uid] = {"key": secrets.token_hex(24), "name": body.get("device_name", "")}
            print(f"[enroll] {uid} registriert ({body.get('device_name', '')})", flush=True)
            return self.reply(200, {"device_uid": uid, "device_key": self.state.devices[uid]["key"]})
        if path in ("/api/v1/recovery/claim", "/api/v1/recovery/complete"):
            return self.reply(403, {"detail": "Recovery ist auf diesem Server nicht freigegeben"})
        device = self.device()
        if device is None:
            return self.reply(401, {"detail": "Unbekanntes Gerät"})
        uid = self.headers.get("X-Device-Uid", "")
        if path == "/api/v1/secure-discovery/device-check":
            return self.reply(200, {"status": "known", "waltrone_instance_id": "", "device_uid": uid})
        if path == "/api/v1/heartbeat":
            with LOCK:
                commands = self.state.pending_commands()
            print(f"[heartbeat] {uid}: {len(commands)} Befehl(e)", flush=True)
            return self.reply(200, {"policy": self.state.policy(self.base()), "commands": commands})
        m = re.fullmatch(r"/api/v1/commands/(\d+)/result", path)
        if m:
            self.state.keep(f"command-{m.group(1)}-result.json", json.dumps(body, ensure_ascii=False).encode())
            print(f"[command {m.group(1)}] {'OK' if body.get('success') else 'FEHLER'}: {body.get('message')}", flush=True)
            return self.reply(200, {})
        if path == "/api/v1/diagnostics":
            self.state.keep(f"diagnostics-{uid}.txt", body.get("report", "").encode())
            return self.reply(200, {})
        if path == "/api/v1/display-report":
            self.state.keep(f"display-{uid}.json", json.dumps(body).encode())
            return self.reply(200, {})
        m = re.fullmatch(r"/api/v1/screenshots/(\d+)", path)
        if m:
            self.state.keep(f"screenshot-{m.group(1)}.png", base64.b64decode(body.get("image_png_base64", "")))
            return self.reply(200, {})
        if path == "/api/v1/smart/status":
            with LOCK:
                ids = body.get("entity_ids", [])
                return self.reply(200, {i: self.state.hub.status(i) for i in ids if self.state.hub.status(i) is not None})
        m = re.fullmatch(r"/api/v1/smart/entities/([^/]+)/command", path)
        if m:
            with LOCK:
                code, answer = self.state.hub.command(m.group(1).replace("%2E", "."), body)
            print(f"[hub] {m.group(1)} {body.get('action')}: {code}", flush=True)
            return self.reply(code, answer if code == 200 else {"detail": answer})
        m = re.fullmatch(r"/api/v1/smart/workflows/([^/]+)/run", path)
        if m:
            with LOCK:
                code, answer = self.state.hub.run_workflow(m.group(1))
            print(f"[hub] Workflow {m.group(1)}: {code} {answer}", flush=True)
            return self.reply(code, answer if code == 200 else {"detail": answer})
        m = re.fullmatch(r"/api/v1/smart/groups/([^/]+)/command", path)
        if m:
            with LOCK:
                group = self.state.hub.groups.get(m.group(1))
                if group is None:
                    return self.reply(404, {"detail": "Unbekannte Gruppe"})
                results = [self.state.hub.command(member, body) for member in group["members"]]
            failed = [answer for code, answer in results if code != 200]
            print(f"[hub] Gruppe {m.group(1)} {body.get('action')}: {'FEHLER' if failed else 'OK'}", flush=True)
            if failed:
                return self.reply(409, {"detail": "; ".join(failed)})
            return self.reply(200, {"group": m.group(1), "members": {mid: a for mid, (c, a) in zip(group["members"], results)}})
        return self.reply(404, {"detail": "Unbekannter Pfad"})


def main(argv=None):
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    sub = parser.add_subparsers(dest="mode", required=True)
    serve = sub.add_parser("serve")
    serve.add_argument("--port", type=int, default=int(os.environ.get("MDM_STUB_PORT", "8765")))
    serve.add_argument("--token", default=os.environ.get("MDM_STUB_TOKEN", "DEMO-TOKEN"))
    serve.add_argument("--data", default=os.path.join(HERE, "data"))
    command = sub.add_parser("command")
    command.add_argument("--data", default=os.path.join(HERE, "data"))
    command.add_argument("type")
    command.add_argument("payload", nargs="?", default="{}")
    args = parser.parse_args(argv)
    if args.mode == "command":
        print(json.dumps(add_command(args.data, args.type, json.loads(args.payload))))
        return
    Handler.state = State(args.data, args.token)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Stand-in-Server auf http://127.0.0.1:{server.server_port} (Token {args.token})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
