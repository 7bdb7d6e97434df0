# Stand-in for the app's web API (service.example, api.example, api.service.example,
# sample-dev.example, images.service.example, app.example): stores the posted battery rows,
# users and profile images in memory and answers the app's queries from them.
# Start: python3 stubs/server.py [port]  (default 80, on 127.0.0.1); the JVM reaches it
# through -Djdk.net.hosts.file=stubs/hosts.
import json, random, re, struct, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl, quote

SEP = "092opirwel303987"  # BatteryInfoDao.getNameValueMultiPair
NUM = {"gender", "age", "date", "status", "level", "health", "icon_small", "plugged", "voltage",
       "temperature", "stand_app", "stand_service", "free_memory", "use_wifi", "use_bluetooth", "use_3g",
       "use_gps", "backlight", "is_screen_on", "cpu"}
USER_COLS = ("user_id", "user_name", "gender", "age", "memo", "watch_user_id", "status",
             "model", "locale_lang", "locale_country", "model_nickname")
SWITCHES = {"filter_wifi": "use_wifi", "filter_3g": "use_3g",
            "filter_bluetooth": "use_bluetooth", "filter_gps": "use_gps"}

rows = {}      # user_id -> {date: row}
users = {}     # user_id -> user columns
images = {}    # user_id -> (file name, content type, bytes)
passcodes = {}
views = {}     # user_id -> view count


def num(k, v):
    if k not in NUM:
        return v
    for t in (int, float):
        try:
            return t(v)
        except ValueError:
            pass
    return v


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


DEFAULT_ICON = png(48, 48, (150, 160, 175))


def store_row(row):
    row = {k: num(k, v) for k, v in row.items()}
    rows.setdefault(row.get("user_id", ""), {})[row.get("date")] = row


def post_rows(form):
    multi = [(k, v) for k, v in form if ":" in k]
    if not multi:  # PostBatteryInfo.post(BatteryInfoDao, user): one row, one field per column
        store_row(dict(form))
    for k, v in multi:
        store_row(dict(zip(k.split(":", 1)[1].split(SEP), v.split(SEP))))


def row_ok(r, q, now):
    ids = q.get("filter_user_ids", "")
    if ids and r.get("user_id") not in ids.split(","):
        return False
    if q.get("filter_locale") and r.get("locale_country") != q["filter_locale"]:
        return False
    if q.get("filter_model") and r.get("model") != q["filter_model"]:
        return False
    if q.get("filter_load_day", "").isdigit():  # hours back from now
        if not isinstance(r.get("date"), int) or r["date"] < now - int(q["filter_load_day"]) * 3600000:
            return False
    st = {"4": (3, 4), "2": (2, 5)}.get(q.get("filter_battery_status"))  # discharging / charging
    if st and r.get("status") not in st:
        return False
    return all(str(r.get(col, "")) == q[f] for f, col in SWITCHES.items() if q.get(f))


def with_user(r):
    uid = r.get("user_id", "")
    return dict(r, user_name=users.get(uid, {}).get("user_name") or uid)


def matching(q):
    now = int(time.time() * 1000)
    found = [r for rs in rows.values() for r in rs.values() if row_ok(r, q, now)]
    return sorted(found, key=lambda r: r.get("date") if isinstance(r.get("date"), int) else 0,
                  reverse=True)


def longest_on_battery(uid):
    best, start, last = 0, None, None
    for d, r in sorted((d, r) for d, r in rows.get(uid, {}).items() if isinstance(d, int)):
        if r.get("status") in (3, 4):
            start = d if start is None else start
            best = max(best, (d - start) // 1000)
        else:
            start = None
    return best


def user_group(q):
    groups = {}
    for r in matching(q):  # newest first, so the first row seen is the user's latest
        groups.setdefault(r.get("user_id", ""), []).append(r)
    need = int(q["filter_count"]) if q.get("filter_count", "").isdigit() else 0
    out = []
    for uid, rs in groups.items():
        if len(rs) < need:
            continue
        u = users.get(uid, {})
        row = dict(with_user(rs[0]), count=len(rs), view_cnt=views.get(uid, 0),
                   long_running_time_sec=longest_on_battery(uid),
                   user_comment=u.get("memo", ""), model_nickname=u.get("model_nickname", ""))
        if uid in images:
            row.update(image_path=images[uid][0], image_path_id=uid)
        out.append(row)
    return out


def find_users(q):
    keys = ("user_id", "user_name", "model", "locale_lang", "locale_country")
    want = {k: q[k] for k in keys if q.get(k)}
    return [u for u in users.values() if all(u.get(k) == v for k, v in want.items())]


def passcode(uid):
    if uid not in passcodes:
        passcodes[uid] = "%06d" % random.randrange(1000000)
    return {"User": {"user_id": uid, "passcode": passcodes[uid]}}


def distinct(keys):
    seen = []
    for rs in rows.values():
        for r in rs.values():
            v = {k: r.get(k) for k in keys}
            if all(v.values()) and v not in seen:
                seen.append(v)
    return seen


def multipart(ctype, body):
    """Returns {name: (file name or None, content type, bytes)}."""
    boundary = re.search(r'boundary="?([^";]+)"?', ctype).group(1).encode()
    parts = {}
    for part in body.split(b"--" + boundary)[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part[2:].partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', head)
        fname = re.search(r'filename="([^"]*)"', head)
        ct = re.search(r"(?i)content-type:\s*(\S+)", head)
        if name:
            parts[name.group(1)] = (fname and fname.group(1), ct and ct.group(1), data[:-2])
    return parts


class Handler(BaseHTTPRequestHandler):
    def send(self, body, ctype="application/json; charset=utf-8", code=200):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        q = dict(parse_qsl(url.query, keep_blank_values=True))
        p = url.path
        if p.endswith("/get_user_group.php"):
            return self.send({"data": user_group(q)})
        if p.endswith("/get_bat.php"):
            return self.send({"data": [with_user(r) for r in matching(q)]})
        if p.endswith("/get_bat_detail.php"):
            uid = q.get("filter_user_ids", "")
            if uid and uid != q.get("self_id"):
                views[uid] = views.get(uid, 0) + 1
            return self.send({"data": [with_user(r) for r in matching(q)]})
        if p.endswith("/get_models.php"):
            return self.send({"data": distinct(("model",))})
        if p.endswith("/get_locale.php"):
            return self.send({"data": distinct(("locale_lang", "locale_country"))})
        if p.endswith("/get_user.php"):
            return self.send({"data": find_users(q)})
        if p.rstrip("/").endswith("/api/getpass"):
            return self.send(passcode(q.get("user_id", "")))
        if p == "/img/default-user-icon-thumnail.png":
            return self.send(DEFAULT_ICON, "image/png")
        m = re.match(r"/attach/user/([^/]+)/attach_user_icon(_thumnail)?/", p)
        if m and m.group(1) in images:
            _, ctype, data = images[m.group(1)]
            return self.send(data, ctype)
        self.send({"error": "not found"}, code=404)

    def do_POST(self):
        p = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if p.endswith("/post.php"):
            post_rows(parse_qsl(body.decode(), keep_blank_values=True))
        elif p.endswith("/post_user.php"):
            form = dict(parse_qsl(body.decode(), keep_blank_values=True))
            uid = form.get("user_id", "")
            users.setdefault(uid, {}).update({k: num(k, form[k]) for k in USER_COLS if k in form})
        elif p.rstrip("/").endswith("/api/post_image"):
            parts = multipart(self.headers.get("Content-Type", ""), body)
            uid = parts.get("user_id", (None, None, b""))[2].decode()
            fname, ctype, data = parts.get("ProfileImage", (None, None, b""))
            if fname and data:
                images[uid] = (quote(fname.replace("\\", "/").split("/")[-1]),
                               ctype or "application/octet-stream", data)
            else:  # empty part: the user has no image
                images.pop(uid, None)
        else:
            return self.send({"error": "not found"}, code=404)
        self.send({"result": "ok"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
