#!/usr/bin/env python3
"""Stand-in for the app's REST server: the API that VoxyApi (Retrofit) calls under "api/".

Python 3 standard library only. Its data is data.json beside this file; changes made through the
API (tokens, active tracks, appointments, credits) live in memory until the server stops.
Usage: api_server.py [PORT]   (or the PORT environment variable; default 8080). Binds 127.0.0.1.
Sign in with demo@example.com / demo1234 (premium) or expired@example.com / demo1234 (trial over).
"""
import io
import json
import math
import os
import re
import secrets
import struct
import sys
import threading
import wave
from datetime import date, datetime, time, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from zoneinfo import ZoneInfo

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

USERS = {u["email"]: u for u in DATA["users"]}
TRACKS = {t["id"]: t for t in DATA["tracks"]}
LESSONS = {l["id"]: l for l in DATA["lessons"]}
TUTORS = {t["tutor_id"]: t for t in DATA["tutors"]}
DAYS = ["mon", "tue", "wed", "thu", "fri", "sat", "sun"]
SKILLS = ["reading", "writing", "listening", "speaking", "vocabulary", "grammar"]
FOCUS = ["general_conversation", "grammar", "pronunciation", "vocabulary", "business_english", "test_preparation"]
CATEGORIES = ["all", "popular", "read", "view", "converse", "watch", "listen"]
SESSIONS = {}  # session token -> user
LOCK = threading.Lock()


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def now():
    return datetime.now(timezone.utc)


def log(line):
    print(line, flush=True)


def user_tz(user):
    return ZoneInfo(user.get("timezone") or "UTC")


def iso(dt):
    return dt.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S")


def hhmm(s):
    try:
        return datetime.strptime(s.strip(), "%H:%M").time()
    except ValueError:
        raise ApiError(400, "bad time: " + s)


def csv(value):
    return [x.strip() for x in (value or "").split(",") if x.strip()]


def is_expired(day):
    """A yyyy-MM-dd date counts as expired from that day on, as the app reckons it."""
    try:
        return date.fromisoformat(day) <= date.today()
    except (TypeError, ValueError):
        return True


def has_access(user):
    return not (is_expired(user["premium_expiration"]) and is_expired(user["premium_trial_expiration"])
                and is_expired(user["trial_expiration"]))


# ---- account -------------------------------------------------------------------------------

def prefs(user):
    return {"user_id": user["id"], "email": user["email"], "proficiency_level": user["proficiency_level"],
            "lang": user["lang"], "groups": [DATA["groups"][str(user["group"])]],
            "disabled_features": user["disabled_features"], "premium_expiration": user["premium_expiration"],
            "premium_trial_expiration": user["premium_trial_expiration"],
            "trial_expiration": user["trial_expiration"]}


def unit(user, track, ordering):
    lessons = track["lessons"]
    done = sum(1 for l in lessons if l)
    pct = round(100 * done / len(lessons)) if lessons else 0
    status = "complete" if lessons and done == len(lessons) else "started" if done else "not_started"
    return {"achievement_tests_count": track["achievement_tests"], "background_image": "", "description": track["description"],
            "display_name": track["name"], "id": track["unit_id"], "image": "", "lessons_count": len(lessons),
            "name": track["name"], "objectives": [], "ordering": ordering, "organization": None, "thumbnail_image": "",
            "type": track["type"],
            "unit_progresses": [{"achievement_tests_count": track["achievement_tests"], "active": True,
                                 "completed_achievement_tests_count": 0, "completed_lessons_count": done,
                                 "id": user["id"] * 1000 + track["unit_id"], "lessons_count": len(lessons),
                                 "lessons_percent_complete": pct, "percent_complete": pct, "status": status,
                                 "track_id": track["id"], "unit_id": track["unit_id"],
                                 "url": "/api/tracks/" + track["id"], "user": user["id"]}]}


def user_info(user):
    group, org = DATA["groups"][str(user["group"])], DATA["organizations"][str(user["organization"])]
    na = user["needs_analysis"]
    return {"accept_terms_and_conditions": True,
            "active_units": [unit(user, TRACKS[t], i) for i, t in enumerate(user["active_tracks"])],
            "country_code": None, "days_till_next_assessment": 30, "email": user["email"], "external_user_id": None,
            "first_name": user["first_name"], "google_auth": False,
            "group": {"id": group["id"], "image_url": "", "membership_purchase_url": None, "name": group["name"],
                      "needs_analysis_welcome_message": ""},
            "has_needs_analysis_profile_enabled": na is not None, "has_password_update_enabled": True,
            "has_voxy_auth_enabled": True, "has_vpa_enabled": True, "id": user["id"], "is_active": True,
            "language": user["lang"].get("target", "en"), "last_login": user.get("last_login", ""),
            "last_name": user["last_name"], "level_id": int(user["proficiency_level"]),
            "level_name": user["level_name"], "localization_is_disabled": False,
            "membership_end_date": user["premium_expiration"] or user["trial_expiration"] or "",
            "membership_start_date": user["membership_start_date"], "must_set_password": False,
            "must_take_fue": user["fue"] is not None, "must_take_needs_analysis": na is not None,
            "native_language": user["lang"].get("native", ""), "needs_analysis_progress_id": na["id"][0] if na else None,
            "organization": {"custom_favico_url": "", "custom_live_chat_id": "", "custom_support_url": "", "id": org["id"],
                             "image_url": "", "is_whitelabeled": False, "membership_purchase_url": None,
                             "needs_analysis_welcome_message": "", "powered_by_voxy_url": "",
                             "terms_and_conditions_url": "", "theme_id": 1},
            "partner_user_expiration_date": None, "phone_number": "", "quantum": 0.0, "scale_levels": [],
            "timezone": user["timezone"], "translate_to_my_native_language": True,
            "tutoring_credits_available": user["tutoring_credits"], "vpa_status": "complete"}


def login(user, p, h):
    email, how, found = p.get("email", "").strip().lower(), None, None
    if email and p.get("password"):
        found, how = USERS.get(email), "password"
        if found and found["password"] != p["password"]:
            found = None
    elif p.get("auth_token"):
        found, how = next((u for u in DATA["users"] if p["auth_token"] in u["auth_tokens"]), None), "auth token"
    elif p.get("facebook_token"):
        found, how = next((u for u in DATA["users"] if p["facebook_token"] in u["facebook_tokens"]), None), "facebook"
    if not found:
        raise ApiError(401, "invalid credentials")
    token = secrets.token_hex(20)
    SESSIONS[token] = found
    found["last_login"] = iso(now())
    log(f"login: {found['email']} by {how} (locale {p.get('locale', '')}, version {p.get('version', '')})")
    na = found["needs_analysis"]
    return 200, {"prefs": prefs(found), "token": token, "fue": found["fue"],
                 "needs_analysis": {"is_na_enabled": True, "id": na["id"]} if na else None}


def passwordless(user, p, h):
    found = USERS.get(p.get("email", "").strip().lower())
    if not found:
        raise ApiError(404, "email not found")
    link_token = secrets.token_hex(12)
    found["auth_tokens"].append(link_token)
    log(f"passwordless sign-in link for {found['email']}: fennotra://news/login?auth_token={link_token}")
    return 200, {}


def needs_analysis_progress(user, p, h):
    na = user["needs_analysis"]
    if not na:
        raise ApiError(404, "no needs analysis")
    return 200, {"module_progresses": [{"is_complete": m in na["complete"], "module": {"id": m}} for m in na["modules"]]}


def reminder(user, p, h):
    if not p.get("kind"):
        raise ApiError(400, "kind required")
    log(f"reminder email: {p['kind']} to {user['email']}")
    return 200, {}


def event(user, p, h):
    log(f"page view: user {p.get('user_id')} ({user['email']}) screen '{p.get('screen_name')}' "
        f"at {p.get('time')} on {p.get('platform')} {p.get('model')} app {p.get('app_version')}")
    return 200, {}


# ---- tracks, scores, progress --------------------------------------------------------------

def active_tracks(user, p, h):
    return 200, {"tracks": [{"id": t["id"], "name": t["name"], "lessons": [
        {"activities": [{"correct_answers": c, "total_answers": n} for c, n in lesson]} for lesson in t["lessons"]]}
        for t in (TRACKS[i] for i in user["active_tracks"])]}


def delete_track(user, p, h, track_id):
    track = TRACKS.get(track_id)
    if not track or track_id not in user["active_tracks"] or str(track["unit_id"]) != p.get("unit_id", ""):
        raise ApiError(404, "no such active unit")
    user["active_tracks"].remove(track_id)
    log(f"track {track_id} deactivated for {user['email']}")
    return 200, {"active_tracks": user["active_tracks"]}


def add_track(user, p, h):
    track_id = p.get("track_id", "")
    if track_id not in TRACKS:
        raise ApiError(404, "no such track")
    if track_id not in user["active_tracks"]:
        if len(user["active_tracks"]) >= 3:
            raise ApiError(409, "three units are already active")
        user["active_tracks"].append(track_id)
        log(f"track {track_id} activated for {user['email']}")
    return 200, {"active_tracks": user["active_tracks"]}


def skill_days(user):
    """(date, {skill: [activities, correct, total]}) per recorded day, newest first."""
    today = now().astimezone(user_tz(user)).date()
    return [(today - timedelta(days=int(ago)), day) for ago, day in sorted(user["progress"].items(), key=lambda i: int(i[0]))]


def progress(user, p, h):
    days = {}
    for day, skills in skill_days(user):
        entry = {}
        for s in SKILLS:
            a, c, n = skills.get(s, [0, 0, 0])
            entry[s] = {"activities_completed": a, "last_modified": day.isoformat(), "correct_answers": c, "total_answers": n}
        entry["total"] = {k: sum(entry[s][k] for s in SKILLS) for k in ("activities_completed", "correct_answers", "total_answers")}
        entry["total"]["last_modified"] = day.isoformat()
        days[day.isoformat()] = entry
    return 200, {"days": days}


def scores(user, p, h):
    sums = {s: [0, 0] for s in SKILLS}
    for _, skills in skill_days(user):
        for s, (_, c, n) in skills.items():
            sums[s][0] += c
            sums[s][1] += n
    pct = {s: round(100 * c / n) if n else 0 for s, (c, n) in sums.items()}
    c, n = sum(v[0] for v in sums.values()), sum(v[1] for v in sums.values())
    pct["total"] = round(100 * c / n) if n else 0
    return 200, {"scores": pct}


# ---- explore, lessons, audio, translation --------------------------------------------------

def explore(user, p, h):
    category, search = p.get("category", "all") or "all", p.get("search", "").strip().lower()
    if category not in CATEGORIES:
        raise ApiError(400, "unknown category")
    rows = [l for l in DATA["lessons"]
            if (category == "all" or (category == "popular" and l["popular"]) or l["category"] == category)
            and (not search or search in l["title"].lower() or any(search in s["text"] for s in l["strings"]))]
    return 200, {"results": [{"id": l["id"], "title": l["title"], "type": l["type"], "category": l["category"]} for l in rows]}


def lesson(user, p, h, lesson_id):
    l = LESSONS.get(lesson_id)
    if not l:
        raise ApiError(404, "no such lesson")
    if not has_access(user):
        raise ApiError(403, "no lesson access")
    base = "http://" + (h.headers.get("Host") or "127.0.0.1")
    strings = [{"id": f"{l['id']}-{i + 1}", "key": s["text"], "text": s["text"], "definition": s["definition"],
                "context": s["context"], "audio": f"{base}/audio/{l['id']}-{i + 1}.wav",
                "distractors": {"synonym": [{"text": x} for x in s["synonyms"]]}} for i, s in enumerate(l["strings"])]
    return 200, {"id": l["id"], "title": l["title"], "type": l["type"], "category": l["category"], "strings": strings}


def audio(string_id):
    """A short tone, its pitch taken from the string, as a 16-bit mono WAV."""
    lesson_id, _, n = string_id.rpartition("-")
    if lesson_id not in LESSONS or not n.isdigit() or not 0 < int(n) <= len(LESSONS[lesson_id]["strings"]):
        raise ApiError(404, "no such audio")
    rate, freq = 8000, 330 + 40 * (sum(map(ord, string_id)) % 12)
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                               for i in range(rate // 2)))
    return buf.getvalue()


def translate(user, p, h):
    text, target = p.get("text", ""), p.get("target", "")
    if not text or not target:
        raise ApiError(400, "text and target required")
    if target == "en":
        return 200, {"translation": text}
    words = DATA["dictionary"].get(target)
    if words is None:
        raise ApiError(404, "no dictionary for " + target)
    phrase = text.strip().strip(".,!?").lower()
    if phrase in words:
        return 200, {"translation": words[phrase]}
    return 200, {"translation": re.sub(r"[A-Za-z']+", lambda m: words.get(m.group(0).lower(), m.group(0)), text)}


# ---- tutoring ------------------------------------------------------------------------------

def appointment_json(a):
    t = TUTORS[a["tutor_id"]]
    tutor = {k: t[k] for k in ("tutor_id", "name", "bio", "image_url", "country")}
    return {"id": a["id"], "status": a["status"], "time": iso(a["start"]), "duration": a["duration"],
            "topics": a["topics"], "focus": a["focus"], "tutor": tutor}


def overlaps(a, start, minutes):
    return a["status"] not in ("cancelled", "declined") and \
        a["start"] < start + timedelta(minutes=minutes) and start < a["start"] + timedelta(minutes=a["duration"])


def in_hours(tutor, start, minutes):
    """Whether [start, start + minutes) lies inside the tutor's working hours (UTC) of that day."""
    start = start.astimezone(timezone.utc)
    day_start = datetime.combine(start.date(), time(0), timezone.utc)
    opens, closes = (day_start + timedelta(hours=x.hour, minutes=x.minute) for x in map(hhmm, (tutor["from"], tutor["to"])))
    return DAYS[start.weekday()] in tutor["days"] and opens <= start and start + timedelta(minutes=minutes) <= closes


def tutor_free(tutor, start, minutes):
    return start > now() and in_hours(tutor, start, minutes) and \
        not any(a["tutor_id"] == tutor["tutor_id"] and overlaps(a, start, minutes) for a in APPOINTMENTS)


def candidate_starts(tz, days, times, horizon=14):
    """Local start times over the next days, on the given weekdays and at the given times of day."""
    today = now().astimezone(tz).date()
    times = times or [time(h, m) for h in range(24) for m in (0, 30)]
    for n in range(horizon):
        d = today + timedelta(days=n)
        if not days or DAYS[d.weekday()] in days:
            for t in times:
                yield datetime.combine(d, t, tz)


def availability(user, p, h):
    try:
        tz = ZoneInfo(p.get("timezone") or user["timezone"])
    except Exception:
        raise ApiError(400, "unknown time zone")
    user["timezone"] = tz.key
    lengths = [int(x) for x in csv(p.get("length")) if x.isdigit()] or [30]
    days = [d for d in csv(p.get("days")) if d in DAYS]
    times = [hhmm(t) for t in csv(p.get("start_times"))]
    starts = list(candidate_starts(tz, days, times))
    found = [t for t in DATA["tutors"] if any(tutor_free(t, s, n) for s in starts for n in lengths)]
    return 200, {"tutors": [{k: t[k] for k in ("tutor_id", "name", "bio", "image_url", "country")} for t in found]}


def book(user, p, h):
    tutor = TUTORS.get(p.get("tutor_id", ""))
    if not tutor:
        raise ApiError(404, "no such tutor")
    duration = int(p["duration"]) if p.get("duration", "").isdigit() else 0
    if duration not in (30, 60) or p.get("focus") not in FOCUS:
        raise ApiError(400, "bad duration or focus")
    tz, value = user_tz(user), p.get("date_time", "").strip()
    if re.fullmatch(r"\d{1,2}:\d{2}", value):  # a bare time: the tutor's first free day at that time
        start = next((s for s in candidate_starts(tz, [], [hhmm(value)]) if tutor_free(tutor, s, duration)), None)
        if start is None:
            raise ApiError(404, "the tutor has no free slot at that time")
    else:
        try:
            start = datetime.fromisoformat(value.replace(" ", "T")[:19]).replace(tzinfo=tz)
        except ValueError:
            raise ApiError(400, "bad date_time")
        if start <= now():
            raise ApiError(400, "that time has passed")
        if not tutor_free(tutor, start, duration):
            raise ApiError(404, "the tutor's slot is taken")
    start = start.astimezone(timezone.utc)
    if any(a["user"] == user["id"] and overlaps(a, start, duration) for a in APPOINTMENTS):
        raise ApiError(409, "you already have a session then")
    credits = -(-duration // 30)
    if user["tutoring_credits"] < credits:
        raise ApiError(402, "not enough tutoring credits")
    user["tutoring_credits"] -= credits
    a = {"id": len(APPOINTMENTS) + 1, "user": user["id"], "tutor_id": tutor["tutor_id"], "start": start,
         "duration": duration, "status": "scheduled", "focus": p["focus"], "topics": p.get("topic", "")}
    APPOINTMENTS.append(a)
    log(f"appointment {a['id']} booked: {user['email']} with {tutor['name']} at {iso(start)} UTC for {duration} min")
    return 200, {"prefs": prefs(user), "appointment": appointment_json(a)}


def own_appointment(user, appointment_id):
    a = next((a for a in APPOINTMENTS if a["id"] == int(appointment_id) and a["user"] == user["id"]), None)
    if not a:
        raise ApiError(404, "no such appointment")
    if a["status"] in ("cancelled", "declined", "completed"):
        raise ApiError(409, "the appointment is " + a["status"])
    return a


def update_appointment(user, p, h, appointment_id):
    a = own_appointment(user, appointment_id)
    if p.get("focus") not in FOCUS:
        raise ApiError(400, "unknown focus")
    a["focus"], a["topics"] = p["focus"], p.get("topic", "")
    log(f"appointment {a['id']} updated: focus {a['focus']}, topic '{a['topics']}'")
    return 200, appointment_json(a)


def cancel_appointment(user, p, h, appointment_id):
    a = own_appointment(user, appointment_id)
    if not p.get("reason", "").strip():
        raise ApiError(400, "reason required")
    a["status"], a["cancel_reason"] = "cancelled", p["reason"].strip()
    if a["start"] - now() >= timedelta(hours=24):  # credits come back only for early cancellations
        user["tutoring_credits"] += -(-a["duration"] // 30)
    log(f"appointment {a['id']} cancelled by {user['email']}: {a['cancel_reason']}")
    return 200, appointment_json(a)


def seed_appointments():
    today = now().date()
    return [dict(a, id=i + 1, start=datetime.combine(today + timedelta(days=a["in_days"]), hhmm(a["at"]), timezone.utc))
            for i, a in enumerate(DATA["appointments"])]


APPOINTMENTS = seed_appointments()


# ---- group classes -------------------------------------------------------------------------

def group_classes(user, p, h):
    """Weekly classes over the next eight weeks, filtered in the user's time zone and paged."""
    limit, offset = int(p.get("limit") or 50), int(p.get("offset") or 0)
    days = {int(d) for d in csv(p.get("days")) if d.isdigit()}  # Calendar numbering: 1 = Sunday
    status, tz = p.get("status", "all"), user_tz(user)
    lo, hi = (hhmm(p[k]) if p.get(k) else None for k in ("start_time", "end_time"))
    if status not in ("available", "all"):
        raise ApiError(400, "bad status")
    today, rows = now().date(), []
    for week in range(8):
        for i, c in enumerate(DATA["group_classes"]):
            d = today + timedelta(days=(DAYS.index(c["day"]) - today.weekday()) % 7 + 7 * week)
            start = datetime.combine(d, hhmm(c["time"]), timezone.utc)
            local, seats = start.astimezone(tz), c["seats"] - c["booked"]
            if start + timedelta(minutes=c["duration"]) < now() or (status == "available" and (seats <= 0 or start < now())):
                continue
            if days and (local.weekday() + 1) % 7 + 1 not in days:
                continue
            if (lo and local.time() < lo) or (hi and local.time() >= hi):
                continue
            rows.append({"id": (week + 1) * 100 + i, "title": c["title"], "description": c["description"],
                         "teacher": c["teacher"], "start_time": start.strftime("%Y-%m-%dT%H:%M:%S+0000"),
                         "duration": c["duration"], "seats_left": max(seats, 0), "level": c["level"]})
    rows.sort(key=lambda r: r["start_time"])
    return 200, {"results": rows[offset:offset + limit]}


# ---- HTTP ----------------------------------------------------------------------------------

PUBLIC = {login, passwordless}
ROUTES = [
    ("POST", r"api/login", login), ("POST", r"api/passwordless", passwordless),
    ("GET", r"api/vpa/only", lambda u, p, h: (200, {"is_vpa_only": u["is_vpa_only"]})),
    ("GET", r"api/vpa/required", lambda u, p, h: (200, {"must_take_vpa": u["must_take_vpa"]})),
    ("GET", r"api/needs-analysis/progress", needs_analysis_progress),
    ("POST", r"api/reminders", reminder), ("POST", r"api/events", event),
    ("GET", r"api/preferences", lambda u, p, h: (200, prefs(u))),
    ("GET", r"api/user", lambda u, p, h: (200, user_info(u))),
    ("GET", r"api/features", lambda u, p, h: (200, {"features": u["features"]})),
    ("GET", r"api/tracks/active", active_tracks), ("POST", r"api/tracks/active", add_track),
    ("DELETE", r"api/tracks/active/([\w-]+)", delete_track),
    ("GET", r"api/scores", scores), ("GET", r"api/progress", progress),
    ("GET", r"api/explore", explore), ("GET", r"api/lessons/([\w-]+)", lesson), ("GET", r"api/translate", translate),
    ("GET", r"api/tutoring/availability", availability), ("POST", r"api/tutoring/appointments", book),
    ("PUT", r"api/tutoring/appointments/(\d+)", update_appointment),
    ("POST", r"api/tutoring/appointments/(\d+)/cancel", cancel_appointment),
    ("GET", r"api/group-classes", group_classes),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def params(self):
        url = urlparse(self.path)
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        if raw and "json" in (self.headers.get("Content-Type") or ""):
            p.update(json.loads(raw))
        elif raw:
            p.update({k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()})
        return url.path.strip("/"), p

    def handle_any(self):
        try:
            path, p = self.params()
            m = re.fullmatch(r"audio/([\w-]+)\.wav", path)
            if m and self.command == "GET":
                return self.send(200, audio(m.group(1)), "audio/wav")
            for method, pattern, fn in ROUTES:
                m = re.fullmatch(pattern, path)
                if m and method == self.command:
                    auth = self.headers.get("Authorization", "")
                    user = SESSIONS.get(auth[len("Token "):]) if auth.startswith("Token ") else None
                    if user is None and fn not in PUBLIC:
                        raise ApiError(401, "authentication required")
                    with LOCK:
                        status, body = fn(user, p, self, *m.groups())
                    return self.send(status, body)
            raise ApiError(404, "not found")
        except ApiError as e:
            self.send(e.status, {"detail": e.detail})
        except (ValueError, KeyError) as e:
            self.send(400, {"detail": "bad request: %s" % e})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("PORT", "8080"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log(f"API stand-in listening on http://127.0.0.1:{port}/")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
