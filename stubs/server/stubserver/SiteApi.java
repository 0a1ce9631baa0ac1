// Stands in for the Hello app's servers: the API of each site (api_url + /api/v2.2/...), computed from data.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;
import stubserver.StubServer.Token;

/**
 * The site API. Every request needs a user's Bearer token (401 otherwise) and, when it sends
 * "Pragma: Client x", x must be the token's site. Lists are computed from the site's collections
 * in data.json; posts and puts change them.
 */
final class SiteApi {
    private static final Set<String> DETAILS = Set.of("metadata", "attendee_groups", "event_sessions", "interview_schedules");
    private static final Set<String> SELECT_TYPES = Set.of("single_select", "multiple_select", "preference_select");
    private final StubServer server;

    SiteApi(StubServer server) {
        this.server = server;
    }

    Res handle(Req r, List<String> path) {
        Token t = server.bearer(r);
        if (t == null || !t.kind().equals("user")) {
            throw new HttpError(401, "invalid_token", "missing, unknown or expired access token");
        }
        String client = StubServer.pragmaClient(r);
        if (client != null && !client.equals(t.site())) {
            throw new HttpError(401, "invalid_token", "the token belongs to another client");
        }
        JsonObject site = server.site(t.site());
        JsonObject me = site == null ? null : byId(arr(site, "users"), t.user());
        if (me == null) {
            throw new HttpError(401, "invalid_token", "the token's user no longer exists");
        }
        List<Integer> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(r.method.equals("HEAD") ? "GET" : r.method).append(' ');
        for (int i = 0; i < path.size(); i++) {
            String s = path.get(i);
            boolean num = s.matches("-?\\d{1,9}");
            if (num) {
                ids.add(Integer.parseInt(s));
            }
            key.append(i == 0 ? "" : "/").append(num ? "#" : s);
        }
        String k = key.toString();
        if (k.startsWith("GET events/#/social_media_feeds/") && path.size() == 4) {
            return feed(site, event(site, me, ids.get(0)), path.get(3));
        }
        return switch (k) {
            case "GET client_configuration" -> answer("client_configurations", arr(site, "client_configurations"));
            case "GET my_profile" -> answer("users", one(userOut(site, me, null)));
            case "PUT my_profile" -> updateProfile(r, site, me);
            case "GET my_notifications" -> answer("notifications", sorted(filter(arr(site, "notifications"),
                    n -> num(n, "user_id") == id(me)), "created_at", true));
            case "PUT my_notifications/#/viewed" -> markViewed(site, me, ids.get(0));
            case "GET my_announcements" -> answer("announcements", myAnnouncements(site, me));
            case "GET my_ratings" -> answer("ratings", filter(arr(site, "ratings"), x -> num(x, "user_id") == id(me)));
            case "GET events" -> events(r, site, me);
            case "GET events/#" -> answer("events", one(eventOut(site, event(site, me, ids.get(0)),
                    "true".equals(r.q("full_details")))));
            case "GET events/#/attendees" -> attendees(r, site, event(site, me, ids.get(0)));
            case "GET events/#/announcements" -> answer("announcements", eventAnnouncements(site, admin(me, event(site, me, ids.get(0)))));
            case "POST events/#/announcements" -> saveAnnouncement(r, site, admin(me, event(site, me, ids.get(0))), null);
            case "PUT events/#/announcements/#" -> saveAnnouncement(r, site, admin(me, event(site, me, ids.get(0))), ids.get(1));
            case "GET events/#/documents" -> answer("documents", documents(site, "event", id(event(site, me, ids.get(0)))));
            case "GET events/#/documents/#" -> document(site, "event", id(event(site, me, ids.get(0))), ids.get(1));
            case "GET events/#/event_sessions/#/occurrences/#/invites" -> sessionInvites(site, occurrence(site, me, ids));
            case "GET events/#/event_sessions/#/occurrences/#/documents" ->
                    answer("documents", documents(site, "event_session_occurrence", id(occurrence(site, me, ids))));
            case "GET events/#/event_sessions/#/occurrences/#/documents/#" ->
                    document(site, "event_session_occurrence", id(occurrence(site, me, ids)), ids.get(3));
            case "POST events/#/event_sessions/#/occurrences/#/ratings" -> rate(r, site, me, occurrence(site, me, ids), null);
            case "PUT events/#/event_sessions/#/occurrences/#/ratings/#" -> rate(r, site, me, occurrence(site, me, ids), ids.get(3));
            case "GET fields" -> fields(r, site);
            case "GET field_answers" -> fieldOptions(r, site);
            case "GET users/#" -> answer("users", one(userOut(site, user(site, ids.get(0)), null)));
            case "GET users/#/invites" -> userInvites(r, site, me, user(site, ids.get(0)));
            case "POST users/email" -> email(r, site, me);
            default -> throw new HttpError(404, "not_found", "no API resource " + k);
        };
    }

    // ---------------------------------------------------------------- JSON helpers

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    static List<JsonObject> list(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static JsonObject byId(JsonArray a, int id) {
        return list(a).stream().filter(o -> id(o) == id).findFirst().orElse(null);
    }

    static int nextId(JsonArray a) {
        return list(a).stream().mapToInt(SiteApi::id).max().orElse(0) + 1;
    }

    private static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static JsonArray filter(JsonArray a, Predicate<JsonObject> p) {
        JsonArray out = new JsonArray();
        list(a).stream().filter(p).forEach(out::add);
        return out;
    }

    private static JsonArray sorted(JsonArray a, String key, boolean descending) {
        List<JsonObject> l = list(a);
        Comparator<JsonObject> c = Comparator.comparing(o -> str(o, key));
        l.sort(descending ? c.reversed() : c);
        JsonArray out = new JsonArray();
        l.forEach(out::add);
        return out;
    }

    private static Res answer(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return Res.json(200, o);
    }

    private static Set<Integer> ints(List<String> values) {
        if (values.isEmpty()) {
            return null;
        }
        Set<Integer> out = new LinkedHashSet<>();
        for (String v : values) {
            try {
                out.add(Integer.valueOf(v.trim()));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "invalid_request", "ids must be numbers: " + v);
            }
        }
        return out;
    }

    /** Answers one page when "page" is given: {key: [...], "pagination": {page, page_size, total_results, next_page}}. */
    private static Res paged(Req r, String key, List<JsonObject> items) {
        Integer page = r.qInt("page");
        JsonArray a = new JsonArray();
        JsonObject out = new JsonObject();
        if (page == null) {
            items.forEach(a::add);
            out.add(key, a);
            return Res.json(200, out);
        }
        Integer size = r.qInt("page_size");
        int perPage = size == null || size < 1 ? 25 : size;
        int p = Math.max(page, 1);
        int from = Math.min((p - 1) * perPage, items.size());
        items.subList(from, Math.min(from + perPage, items.size())).forEach(a::add);
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", p);
        pagination.addProperty("page_size", perPage);
        pagination.addProperty("total_results", items.size());
        pagination.add("next_page", (long) p * perPage < items.size() ? new JsonPrimitive(p + 1) : JsonNull.INSTANCE);
        out.add(key, a);
        out.add("pagination", pagination);
        return Res.json(200, out);
    }

    /** "since" as epoch seconds (or milliseconds), or as yyyy-MM-dd HH:mm:ss in UTC; null if absent. */
    private static Long since(Req r) {
        String s = r.q("since");
        if (s == null || s.isBlank()) {
            return null;
        }
        if (s.matches("\\d+")) {
            long v = Long.parseLong(s);
            return v > 100_000_000_000L ? v / 1000 : v;
        }
        Long t = epoch(s);
        if (t == null) {
            throw new HttpError(400, "invalid_request", "since must be epoch seconds or yyyy-MM-dd HH:mm:ss");
        }
        return t;
    }

    private static Long epoch(String dateTime) {
        try {
            String s = dateTime.replace('T', ' ');
            s = s.contains(".") ? s.substring(0, s.indexOf('.')) : s;
            return LocalDateTime.parse(s, StubServer.DATE_TIME).toEpochSecond(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static boolean changedSince(Long since, JsonObject... objects) {
        if (since == null) {
            return true;
        }
        for (JsonObject o : objects) {
            Long t = o == null || !o.has("updated_at") ? null : epoch(str(o, "updated_at"));
            if (t != null && t >= since) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- users and profile

    static JsonObject userByEmail(JsonObject site, String email) {
        return list(arr(site, "users")).stream().filter(u -> str(u, "email_address").equalsIgnoreCase(email.trim()))
                .findFirst().orElse(null);
    }

    private static JsonObject user(JsonObject site, int id) {
        JsonObject u = byId(arr(site, "users"), id);
        if (u == null) {
            throw new HttpError(404, "not_found", "no user " + id);
        }
        return u;
    }

    private static boolean isAdmin(JsonObject u) {
        return str(u, "user_type").equals("admin");
    }

    private static String answerOwnerType(JsonObject u) {
        return isAdmin(u) ? "admins" : "candidates";
    }

    /** The user without the password, with "answers" (limited to fieldIds if not null). */
    private static JsonObject userOut(JsonObject site, JsonObject u, Set<Integer> fieldIds) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        JsonArray answers = new JsonArray();
        for (JsonObject a : list(arr(site, "user_answers"))) {
            if (num(a, "owner_id") == id(u) && (fieldIds == null || fieldIds.contains(num(a, "field_id")))) {
                JsonObject c = a.deepCopy();
                c.addProperty("owner_type", answerOwnerType(u));
                boolean linked = num(a, "linked_answer_id") > 0;
                c.add("linked_answer_id", linked ? a.get("linked_answer_id") : JsonNull.INSTANCE);
                c.add("linked_answer_type", linked ? new JsonPrimitive("FieldAnswer") : JsonNull.INSTANCE);
                c.addProperty("selection_order", num(a, "selection_order"));
                answers.add(c);
            }
        }
        o.add("answers", answers);
        return o;
    }

    private Res updateProfile(Req r, JsonObject site, JsonObject me) {
        if (r.contentType().startsWith("multipart/")) {
            byte[] picture = Assets.multipartPart(r.body, r.header("Content-Type"), "profile_picture");
            if (picture == null || picture.length == 0) {
                throw new HttpError(422, "invalid_picture", "the profile_picture part is missing or empty");
            }
            String name = id(me) + "-" + (server.uploads.size() + 1) + ".jpg";
            server.uploads.put(name, picture);
            me.addProperty("profile_picture", "{url}/uploads/" + name);
        } else {
            JsonObject b = r.jsonBody();
            for (String f : new String[] {"first_name", "last_name"}) {
                if (b.has(f)) {
                    if (str(b, f).isBlank()) {
                        throw new HttpError(422, "invalid_" + f, f + " may not be empty");
                    }
                }
            }
            if (b.has("email_address") && !str(b, "email_address").equalsIgnoreCase(str(me, "email_address"))) {
                String e = str(b, "email_address").trim();
                JsonObject other = e.isEmpty() ? null : userByEmail(site, e);
                if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || other != null) {
                    throw new HttpError(422, "invalid_email_address", "e-mail address invalid or already used");
                }
            }
            List<JsonObject> newAnswers = new ArrayList<>();
            Set<Integer> replacedFields = new HashSet<>();
            JsonArray answers = arr(site, "user_answers");
            int next = nextId(answers);
            if (b.has("fields") && b.get("fields").isJsonArray()) {
                for (JsonElement fe : b.getAsJsonArray("fields")) {
                    JsonObject fa = fe.getAsJsonObject();
                    JsonObject field = byId(arr(site, "fields"), num(fa, "field_id"));
                    if (field == null || !str(field, "owner_type").equals(answerOwnerType(me))) {
                        throw new HttpError(422, "invalid_field", "field " + num(fa, "field_id") + " is not a profile field of this user");
                    }
                    replacedFields.add(id(field));
                    int order = 0;
                    for (JsonElement v : fa.has("answers") && fa.get("answers").isJsonArray() ? fa.getAsJsonArray("answers") : new JsonArray()) {
                        if (v.isJsonNull()) {
                            continue;
                        }
                        if (!v.isJsonPrimitive()) {
                            throw new HttpError(422, "invalid_answer", "answers must be option ids or text");
                        }
                        JsonObject a = new JsonObject();
                        a.addProperty("id", next++);
                        a.addProperty("owner_id", id(me));
                        a.addProperty("field_id", id(field));
                        if (SELECT_TYPES.contains(str(field, "answer_type"))) {
                            JsonObject option = null;
                            try {
                                option = byId(arr(field, "field_answers"), Integer.parseInt(v.getAsString().trim()));
                            } catch (NumberFormatException e) {
                                // answered below
                            }
                            if (option == null || bool(option, "archived")) {
                                throw new HttpError(422, "invalid_answer", "field " + id(field) + " has no option " + v);
                            }
                            a.addProperty("linked_answer_id", id(option));
                            a.addProperty("answer", str(option, "label"));
                        } else {
                            if (v.getAsString().trim().isEmpty()) {
                                continue;
                            }
                            a.addProperty("answer", v.getAsString().trim());
                        }
                        a.addProperty("selection_order", ++order);
                        newAnswers.add(a);
                    }
                }
            }
            // Everything is valid: apply.
            for (String f : new String[] {"first_name", "last_name", "email_address"}) {
                if (b.has(f)) {
                    me.addProperty(f, str(b, f).trim());
                }
            }
            if (b.has("phone_number")) {
                me.addProperty("phone_number", str(b, "phone_number").trim());
            }
            if (b.has("profile_picture") && b.get("profile_picture").isJsonNull()) {
                me.add("profile_picture", JsonNull.INSTANCE);
            }
            for (int i = answers.size() - 1; i >= 0; i--) {
                JsonObject a = answers.get(i).getAsJsonObject();
                if (num(a, "owner_id") == id(me) && replacedFields.contains(num(a, "field_id"))) {
                    answers.remove(i);
                }
            }
            newAnswers.forEach(answers::add);
        }
        me.addProperty("updated_at", StubServer.nowUtc());
        return answer("users", one(userOut(site, me, null)));
    }

    private Res email(Req r, JsonObject site, JsonObject me) {
        Map<String, List<String>> f = r.formBody();
        Set<Integer> to = ints(f.getOrDefault("user_ids[]", List.of()));
        String subject = StubServer.first(f, "subject").trim();
        String message = StubServer.first(f, "message").trim();
        if (to == null || subject.isEmpty() || message.isEmpty()) {
            throw new HttpError(422, "invalid_email", "user_ids[], subject and message are required");
        }
        JsonArray sent = arr(server.data(), "sent_emails");
        JsonObject e = new JsonObject();
        e.addProperty("id", nextId(sent));
        e.addProperty("client", str(site, "domain_name"));
        e.addProperty("from_user_id", id(me));
        e.addProperty("from_email", StubServer.first(f, "from_email"));
        e.addProperty("from_name", StubServer.first(f, "from_name"));
        e.addProperty("subject", subject);
        e.addProperty("message", message);
        JsonArray ids = new JsonArray();
        JsonArray addresses = new JsonArray();
        for (int uid : to) {
            ids.add(uid);
            addresses.add(str(user(site, uid), "email_address"));
        }
        e.add("user_ids", ids);
        e.add("to", addresses);
        e.addProperty("sent_at", StubServer.nowUtc());
        sent.add(e);
        return answer("emails", one(e));
    }

    // ---------------------------------------------------------------- events

    private static boolean attends(JsonObject site, int eventId, int userId) {
        return list(arr(site, "attendees")).stream()
                .anyMatch(a -> num(a, "event_id") == eventId && num(a, "user_id") == userId && !bool(a, "deleted"));
    }

    /** The event if this user may see it (admins see all of their site's events), else 404. */
    private static JsonObject event(JsonObject site, JsonObject me, int id) {
        JsonObject e = byId(arr(site, "events"), id);
        if (e == null || !(isAdmin(me) || attends(site, id, id(me)))) {
            throw new HttpError(404, "not_found", "no event " + id);
        }
        return e;
    }

    private static JsonObject admin(JsonObject me, JsonObject event) {
        if (!isAdmin(me)) {
            throw new HttpError(403, "forbidden", "only admins manage announcements");
        }
        return event;
    }

    private static JsonObject eventOut(JsonObject site, JsonObject ev, boolean full) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> m : ev.entrySet()) {
            if (full || !DETAILS.contains(m.getKey())) {
                o.add(m.getKey(), m.getValue().deepCopy());
            }
        }
        int id = id(ev);
        list(arr(o, "occurrences")).forEach(x -> x.addProperty("event_id", id));
        if (full) {
            for (JsonObject m : list(arr(o, "metadata"))) {
                m.addProperty("owner_id", id);
                m.addProperty("owner_type", "event");
            }
            list(arr(o, "attendee_groups")).forEach(g -> g.addProperty("event_id", id));
            for (JsonObject s : list(arr(o, "event_sessions"))) {
                for (JsonObject so : list(arr(s, "event_session_occurrences"))) {
                    so.addProperty("event_session_id", id(s));
                    so.add("documents", documents(site, "event_session_occurrence", id(so)));
                }
            }
            for (JsonObject is : list(arr(o, "interview_schedules"))) {
                list(arr(is, "interview_schedule_occurrences")).forEach(x -> x.addProperty("interview_schedule_id", id(is)));
                list(arr(is, "interview_slots")).forEach(x -> x.addProperty("interview_schedule_id", id(is)));
            }
        }
        return o;
    }

    private static Res events(Req r, JsonObject site, JsonObject me) {
        String from = r.q("start_date");
        String to = r.q("end_date");
        boolean mobileOnly = "true".equals(r.q("mobile_app"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : list(arr(site, "events"))) {
            if (!(isAdmin(me) || attends(site, id(e), id(me))) || (mobileOnly && !bool(e, "mobile_app"))) {
                continue;
            }
            boolean inRange = from == null && to == null;
            for (JsonObject occ : list(arr(e, "occurrences"))) {
                String d = str(occ, "date");
                inRange |= (from == null || d.compareTo(from) >= 0) && (to == null || d.compareTo(to) <= 0);
            }
            if (inRange) {
                out.add(eventOut(site, e, false));
            }
        }
        out.sort(Comparator.comparing((JsonObject e) -> list(arr(e, "occurrences")).stream()
                .map(o -> str(o, "date")).min(String::compareTo).orElse("")).thenComparing(e -> str(e, "name")));
        JsonArray a = new JsonArray();
        out.forEach(a::add);
        return answer("events", a);
    }

    private static Res attendees(Req r, JsonObject site, JsonObject ev) {
        Set<Integer> fieldIds = ints(r.qAll("field_ids[]"));
        boolean full = "true".equals(r.q("full_details"));
        Long since = since(r);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : list(arr(site, "attendees"))) {
            JsonObject u = byId(arr(site, "users"), num(a, "user_id"));
            if (num(a, "event_id") != id(ev) || u == null || (since == null && bool(a, "deleted")) || !changedSince(since, a, u)) {
                continue;
            }
            JsonObject o = a.deepCopy();
            JsonObject user = userOut(site, u, fieldIds);
            if (!full) {
                user.remove("answers");
            }
            user.add("documents", new JsonArray());
            o.add("user", user);
            out.add(o);
        }
        out.sort(Comparator.comparingInt(SiteApi::id));
        return paged(r, "attendees", out);
    }

    // ---------------------------------------------------------------- invites

    private static JsonObject inviteOut(JsonObject inv) {
        JsonObject o = inv.deepCopy();
        for (String k : new String[] {"session_attendances", "slot_attendances"}) {
            for (JsonObject a : list(arr(o, k))) {
                a.addProperty("user_id", num(inv, "invited_id"));
                a.addProperty("invite_id", id(inv));
            }
        }
        return o;
    }

    /** A user's invites (for event_id if given), with the co-attendees of their interview slots. */
    private static Res userInvites(Req r, JsonObject site, JsonObject me, JsonObject who) {
        if (id(who) != id(me) && str(me, "user_type").equals("candidate")) {
            throw new HttpError(403, "forbidden", "candidates see only their own schedule");
        }
        Integer eventId = r.qInt("event_id");
        JsonArray out = new JsonArray();
        List<JsonObject> all = list(arr(site, "invites"));
        for (JsonObject inv : all) {
            if (num(inv, "invited_id") != id(who) || (eventId != null && num(inv, "event_id") != eventId)) {
                continue;
            }
            JsonObject o = inviteOut(inv);
            JsonArray slots = arr(o, "slot_attendances");
            for (JsonObject mine : list(arr(inv, "slot_attendances"))) {
                for (JsonObject other : all) {
                    if (other == inv || num(other, "event_id") != num(inv, "event_id")) {
                        continue;
                    }
                    for (JsonObject sa : list(arr(inviteOut(other), "slot_attendances"))) {
                        if (num(sa, "slot_id") == num(mine, "slot_id") && num(sa, "occurrence_id") == num(mine, "occurrence_id")) {
                            slots.add(sa);
                        }
                    }
                }
            }
            out.add(o);
        }
        return answer("invites", out);
    }

    /** The session occurrence at events/{e}/event_sessions/{s}/occurrences/{o}, or 404. */
    private static JsonObject occurrence(JsonObject site, JsonObject me, List<Integer> ids) {
        JsonObject session = byId(arr(event(site, me, ids.get(0)), "event_sessions"), ids.get(1));
        JsonObject occ = session == null ? null : byId(arr(session, "event_session_occurrences"), ids.get(2));
        if (occ == null) {
            throw new HttpError(404, "not_found", "no such session occurrence");
        }
        return occ;
    }

    private static Res sessionInvites(JsonObject site, JsonObject occ) {
        JsonArray out = new JsonArray();
        for (JsonObject inv : list(arr(site, "invites"))) {
            JsonObject o = inviteOut(inv);
            JsonArray keep = filter(arr(o, "session_attendances"), a -> num(a, "occurrence_id") == id(occ));
            if (!keep.isEmpty()) {
                o.add("session_attendances", keep);
                o.add("slot_attendances", new JsonArray());
                out.add(o);
            }
        }
        return answer("invites", out);
    }

    // ---------------------------------------------------------------- documents and feed

    static JsonObject documentById(StubServer server, String id) {
        for (JsonObject site : list(server.sites())) {
            for (JsonObject d : list(arr(site, "documents"))) {
                if (String.valueOf(id(d)).equals(id)) {
                    return d;
                }
            }
        }
        return null;
    }

    private static JsonObject documentOut(JsonObject d) {
        JsonObject o = d.deepCopy();
        o.remove("content");
        o.addProperty("document_size", Assets.pdf(d).length);
        return o;
    }

    private static JsonArray documents(JsonObject site, String ownerType, int ownerId) {
        JsonArray out = new JsonArray();
        for (JsonObject d : list(arr(site, "documents"))) {
            if (str(d, "owner_type").equals(ownerType) && num(d, "owner_id") == ownerId) {
                out.add(documentOut(d));
            }
        }
        return out;
    }

    private static Res document(JsonObject site, String ownerType, int ownerId, int documentId) {
        for (JsonObject d : list(documents(site, ownerType, ownerId))) {
            if (id(d) == documentId) {
                d.addProperty("link", "{url}/files/" + id(d) + "/" + str(d, "document_name"));
                return answer("documents", one(d));
            }
        }
        throw new HttpError(404, "not_found", "no document " + documentId);
    }

    /** The posts of that network that carry one of the event's hashtags, newest first, as HTML. */
    private static Res feed(JsonObject site, JsonObject ev, String network) {
        if (!network.equals("twitter") && !network.equals("instagram")) {
            throw new HttpError(404, "not_found", "no social network " + network);
        }
        List<String> tags = new ArrayList<>();
        for (JsonObject m : list(arr(ev, "metadata"))) {
            if (str(m, "key").equals("hashtag")) {
                tags.add("#" + str(m, "value").toLowerCase(Locale.ROOT));
            }
        }
        StringBuilder html = new StringBuilder("<ul>");
        for (JsonObject p : list(sorted(arr(site, "social_posts"), "posted_at", true))) {
            String text = str(p, "text");
            if (str(p, "network").equals(network) && tags.stream().anyMatch(text.toLowerCase(Locale.ROOT)::contains)) {
                html.append("<li><img src=\"").append(esc(str(p, "avatar"))).append("\" width=\"40\" height=\"40\"/> <b>")
                        .append(esc(str(p, "author"))).append("</b> @").append(esc(str(p, "handle"))).append("<p>")
                        .append(esc(text)).append("</p><small>").append(esc(str(p, "posted_at"))).append(" UTC</small></li>");
            }
        }
        return answer("html", one(new JsonPrimitive(html.append("</ul>").toString())));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- notifications and announcements

    private static Res markViewed(JsonObject site, JsonObject me, int id) {
        JsonObject n = byId(arr(site, "notifications"), id);
        if (n == null || num(n, "user_id") != id(me)) {
            throw new HttpError(404, "not_found", "no notification " + id);
        }
        n.addProperty("viewed", true);
        return answer("notifications", one(n));
    }

    private static Set<Integer> recipients(JsonObject site, JsonObject a) {
        Set<Integer> users = new LinkedHashSet<>();
        JsonObject ev = byId(arr(site, "events"), num(a, "owner_id"));
        if (ev == null) {
            return users;
        }
        switch (str(a, "recipient_option")) {
            case "all_attendees" -> list(arr(site, "attendees")).stream()
                    .filter(x -> num(x, "event_id") == id(ev) && !bool(x, "deleted")).forEach(x -> users.add(num(x, "user_id")));
            case "attendee_groups" -> {
                for (JsonObject rec : list(arr(a, "announcement_recipients"))) {
                    JsonObject g = byId(arr(ev, "attendee_groups"), num(rec, "recipient_id"));
                    if (g != null) {
                        arr(g, "user_ids").forEach(u -> users.add(u.getAsInt()));
                    }
                }
            }
            default -> list(arr(a, "announcement_recipients")).forEach(rec -> users.add(num(rec, "recipient_id")));
        }
        return users;
    }

    private static JsonObject announcementOut(JsonObject site, JsonObject a) {
        JsonObject o = a.deepCopy();
        list(arr(o, "announcement_recipients")).forEach(x -> x.addProperty("announcement_id", id(a)));
        JsonObject ev = byId(arr(site, "events"), num(a, "owner_id"));
        ZoneId zone;
        try {
            zone = ZoneId.of(ev == null ? "UTC" : str(ev, "time_zone"));
        } catch (RuntimeException e) {
            zone = ZoneOffset.UTC;
        }
        Long when = epoch(str(a, "send_datetime"));
        Instant at = when == null ? Instant.now() : Instant.ofEpochSecond(when);
        int seconds = zone.getRules().getOffset(at).getTotalSeconds();
        o.addProperty("utc_offset", seconds / 3600 * 100 + seconds % 3600 / 60);
        o.addProperty("time_zone_abbreviation", DateTimeFormatter.ofPattern("zzz", Locale.US).format(at.atZone(zone)));
        return o;
    }

    private static JsonArray eventAnnouncements(JsonObject site, JsonObject ev) {
        JsonArray out = new JsonArray();
        for (JsonObject a : list(sorted(arr(site, "announcements"), "send_datetime", true))) {
            if (num(a, "owner_id") == id(ev) && str(a, "owner_type").equals("event")) {
                out.add(announcementOut(site, a));
            }
        }
        return out;
    }

    /** The announcements already sent to this user. */
    private static JsonArray myAnnouncements(JsonObject site, JsonObject me) {
        String now = StubServer.nowUtc();
        JsonArray out = new JsonArray();
        for (JsonObject a : list(sorted(arr(site, "announcements"), "send_datetime", true))) {
            if (str(a, "send_datetime").compareTo(now) <= 0 && recipients(site, a).contains(id(me))) {
                out.add(announcementOut(site, a));
            }
        }
        return out;
    }

    private static Res saveAnnouncement(Req r, JsonObject site, JsonObject ev, Integer announcementId) {
        JsonObject b = r.jsonBody();
        JsonArray all = arr(site, "announcements");
        JsonObject a;
        if (announcementId == null) {
            a = new JsonObject();
            a.addProperty("id", nextId(all));
            a.addProperty("owner_id", id(ev));
            a.addProperty("owner_type", "event");
            a.addProperty("message", "");
            a.addProperty("send_datetime", StubServer.nowUtc());
        } else {
            a = byId(all, announcementId);
            if (a == null || num(a, "owner_id") != id(ev)) {
                throw new HttpError(404, "not_found", "no announcement " + announcementId);
            }
            a = a.deepCopy();
        }
        if (announcementId == null || b.has("subject")) {
            if (str(b, "subject").isBlank()) {
                throw new HttpError(422, "invalid_subject", "subject is required");
            }
            a.addProperty("subject", str(b, "subject").trim());
        }
        if (b.has("message")) {
            a.addProperty("message", str(b, "message"));
        }
        if (b.has("send_datetime")) {
            String s = str(b, "send_datetime").replace('T', ' ');
            s = s.contains(".") ? s.substring(0, s.indexOf('.')) : s;
            if (epoch(s) == null) {
                throw new HttpError(422, "invalid_send_datetime", "send_datetime must be yyyy-MM-dd HH:mm:ss");
            }
            a.addProperty("send_datetime", s);
        }
        int options = (bool(b, "all_attendees") ? 1 : 0) + (b.has("individual_attendees") && !b.get("individual_attendees").isJsonNull() ? 1 : 0)
                + (b.has("attendee_groups") && !b.get("attendee_groups").isJsonNull() ? 1 : 0);
        if (options > 1 || (options == 0 && announcementId == null)) {
            throw new HttpError(422, "invalid_recipients", "send exactly one of all_attendees, individual_attendees, attendee_groups");
        }
        if (options == 1) {
            JsonArray recs = new JsonArray();
            String option = bool(b, "all_attendees") ? "all_attendees" : b.has("individual_attendees") && !b.get("individual_attendees").isJsonNull()
                    ? "individual_attendees" : "attendee_groups";
            if (!option.equals("all_attendees")) {
                JsonArray ids = b.get(option).isJsonArray() ? b.getAsJsonArray(option) : new JsonArray();
                for (JsonElement e : ids) {
                    int rid = e.getAsInt();
                    boolean ok = option.equals("attendee_groups") ? byId(arr(ev, "attendee_groups"), rid) != null : attends(site, id(ev), rid);
                    if (!ok) {
                        throw new HttpError(422, "invalid_recipients", "recipient " + rid + " is not part of this event");
                    }
                    JsonObject rec = new JsonObject();
                    rec.addProperty("recipient_id", rid);
                    rec.addProperty("recipient_type", option.equals("attendee_groups") ? "attendee_group" : "user");
                    recs.add(rec);
                }
                if (recs.isEmpty()) {
                    throw new HttpError(422, "invalid_recipients", "no recipients");
                }
            }
            a.addProperty("recipient_option", option);
            a.add("announcement_recipients", recs);
        }
        if (announcementId == null) {
            all.add(a);
        } else {
            JsonObject stored = byId(all, announcementId);
            for (Map.Entry<String, JsonElement> m : a.entrySet()) {
                stored.add(m.getKey(), m.getValue());
            }
            a = stored;
        }
        if (announcementId == null && str(a, "send_datetime").compareTo(StubServer.nowUtc()) <= 0) {
            JsonArray notes = arr(site, "notifications");
            for (int uid : recipients(site, a)) {
                JsonObject n = new JsonObject();
                n.addProperty("id", nextId(notes));
                n.addProperty("user_id", uid);
                n.addProperty("text", "New announcement: " + str(a, "subject"));
                n.addProperty("owner_id", id(ev));
                n.addProperty("owner_type", "event");
                n.addProperty("subject_id", id(a));
                n.addProperty("subject_type", "announcement");
                n.addProperty("created_at", str(a, "send_datetime"));
                n.addProperty("viewed", false);
                notes.add(n);
            }
        }
        return answer("announcements", one(announcementOut(site, a)));
    }

    // ---------------------------------------------------------------- ratings

    private static Res rate(Req r, JsonObject site, JsonObject me, JsonObject occ, Integer ratingId) {
        JsonObject b = r.jsonBody();
        JsonElement value = b.get("rating");
        int stars;
        try {
            stars = value == null || value.isJsonNull() ? 0 : value.getAsInt();
        } catch (RuntimeException e) {
            stars = 0;
        }
        if (stars < 1 || stars > 5) {
            throw new HttpError(422, "invalid_rating", "rating must be 1 to 5");
        }
        JsonElement feedback = b.get("feedback");
        if (feedback != null && !feedback.isJsonNull() && !feedback.isJsonPrimitive()) {
            throw new HttpError(422, "invalid_feedback", "feedback must be text");
        }
        JsonArray all = arr(site, "ratings");
        JsonObject rating = null;
        for (JsonObject x : list(all)) {
            boolean mine = num(x, "user_id") == id(me) && num(x, "rated_id") == id(occ);
            if (ratingId == null && mine) {
                JsonObject conflict = new JsonObject();
                conflict.addProperty("error", "rating_exists");
                conflict.add("ratings", one(x));
                throw new HttpError(409, conflict);
            }
            if (ratingId != null && id(x) == ratingId && mine) {
                rating = x;
            }
        }
        if (ratingId != null && rating == null) {
            throw new HttpError(404, "not_found", "no rating " + ratingId + " of this user for this occurrence");
        }
        if (rating == null) {
            rating = new JsonObject();
            rating.addProperty("id", nextId(all));
            rating.addProperty("user_id", id(me));
            rating.addProperty("rated_type", "event_session_occurrence");
            rating.addProperty("rated_id", id(occ));
            all.add(rating);
        }
        rating.addProperty("rating", stars);
        rating.add("feedback", feedback == null || feedback.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(feedback.getAsString()));
        return answer("ratings", one(rating));
    }

    // ---------------------------------------------------------------- fields

    private static Res fields(Req r, JsonObject site) {
        Set<Integer> ids = ints(r.qAll("ids[]"));
        String ownerType = r.q("owner_type");
        boolean conditions = "true".equals(r.q("show_conditions"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : list(arr(site, "fields"))) {
            if ((ids == null || ids.contains(id(f))) && (ownerType == null || ownerType.equals(str(f, "owner_type")))) {
                JsonObject o = f.deepCopy();
                list(arr(o, "field_answers")).forEach(x -> x.addProperty("field_id", id(f)));
                if (!conditions) {
                    o.add("conditions", new JsonArray());
                }
                out.add(o);
            }
        }
        out.sort(Comparator.comparingInt((JsonObject f) -> num(f, "sorting")).thenComparingInt(SiteApi::id));
        return paged(r, "fields", out);
    }

    /** The answer options of the fields named by ids[] (all fields without it). */
    private static Res fieldOptions(Req r, JsonObject site) {
        Set<Integer> ids = ints(r.qAll("ids[]"));
        String ownerType = r.q("owner_type");
        Long since = since(r);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : list(arr(site, "fields"))) {
            if ((ids == null || ids.contains(id(f))) && (ownerType == null || ownerType.equals(str(f, "owner_type")))) {
                for (JsonObject option : list(arr(f, "field_answers"))) {
                    if (changedSince(since, option)) {
                        JsonObject o = option.deepCopy();
                        o.addProperty("field_id", id(f));
                        out.add(o);
                    }
                }
            }
        }
        out.sort(Comparator.comparingInt((JsonObject o) -> num(o, "field_id")).thenComparingInt(o -> num(o, "sorting")));
        return paged(r, "field_answers", out);
    }
}
