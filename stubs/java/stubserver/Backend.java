// Part of the stand-in for the app's backend (see StubServer): the data, kept in memory, and the real work
// of every api_request the app sends: accounts, preferences, photos, discovery, likes and matches, reports,
// moments and their likes. Each call takes the parsed `data` object and answers {result, data | message}.
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Backend {
    private static final Set<String> CALLS = new HashSet<>(Arrays.asList("login_with_facebook", "get_preferences",
            "set_preferences", "edit_profile", "delete_user_image", "get_user_profile", "discover_friends",
            "like_unlike_user", "unmatch_user", "report_user", "delete_account", "share_moment", "get_my_moments",
            "delete_my_moment", "like_unlike_moments", "my_activity", "discover_moments"));
    private static final Pattern SLOT = Pattern.compile("image_(\\d+)");

    static final class Photo {
        String url;
        int priority;
    }

    static final class User {
        String id, username = "", facebookId = "", about = "", dob = "", gender = "", firstName = "", lastName = "",
                hometownId = "", hometownName = "", city = "", country = "", nationality = "", religion = "";
        Double lat, lng;
        final List<String[]> interests = new ArrayList<>(); // {id, name}
        final List<Photo> photos = new ArrayList<>();
        final Set<String> liked = new HashSet<>(), passed = new HashSet<>(), reported = new HashSet<>();
        // Preferences; the defaults let a new account discover everyone nearby until it sets its own.
        boolean discovery = true;
        String interestIn = "mf", unit = "km", prefNationality = "All", prefReligion = "All";
        int minAge = 18, maxAge = 55, distance = 563;
    }

    static final class Moment {
        String id, owner, type, image, video, time;
        long seq;
        final Set<String> reacted = new HashSet<>();
    }

    static final class MomentLike {
        String momentId, owner, liker, time;
        long seq;
    }

    private final StubServer server;
    private final List<Map<String, Object>> ads;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Moment> moments = new LinkedHashMap<>();
    private final List<MomentLike> momentLikes = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private int nextUser = 1, nextMoment = 1;
    private long seq;

    Backend(StubServer server, List<Map<String, Object>> ads) {
        this.server = server;
        this.ads = ads;
    }

    synchronized Map<String, Object> handle(String call, Map<String, Object> d, Map<String, StubServer.Upload> up) {
        if (!CALLS.contains(call)) return error("Unknown request: " + call);
        if (call.equals("login_with_facebook")) return login(d);
        if (call.equals("delete_my_moment")) return deleteMoment(d);
        User me = users.get(str(d, "userId"));
        if (me == null) return error("Unknown user");
        switch (call) {
            case "get_preferences": return ok(prefs(me));
            case "set_preferences": return setPrefs(me, d);
            case "edit_profile": return editProfile(me, d, up);
            case "delete_user_image":
                me.photos.removeIf(p -> p.url.equals(str(d, "image")));
                return ok(images(me));
            case "discover_friends": return discover(me, d);
            case "delete_account": return deleteAccount(me);
            case "share_moment": return shareMoment(me, d, up);
            case "get_my_moments": return myMoments(me);
            case "like_unlike_moments": return likeMoment(me, d);
            case "my_activity": return myActivity(me);
            case "discover_moments": return discoverMoments(me);
            default: break;
        }
        User other = users.get(str(d, "opp_userId"));
        if (other == null) return error("Unknown user");
        switch (call) {
            case "get_user_profile": return ok(profile(me, other));
            case "like_unlike_user": return likeUser(me, other, str(d, "status"));
            case "unmatch_user":
                me.liked.remove(other.id);
                other.liked.remove(me.id);
                me.passed.add(other.id); // an unmatched pair does not meet again in discovery
                other.passed.add(me.id);
                return ok(new LinkedHashMap<>());
            default: // report_user
                Map<String, Object> r = map("userId", me.id, "opp_userId", other.id, "report_message",
                        str(d, "report_message"), "activity_type", str(d, "activity_type"), "time", now());
                reports.add(r);
                me.reported.add(other.id); // the reporter no longer sees them in discovery or moments
                return ok(r);
        }
    }

    // ---- accounts, preferences, photos

    private Map<String, Object> login(Map<String, Object> d) {
        String fb = str(d, "facebookId");
        if (fb.isEmpty()) return error("facebookId missing");
        User u = null;
        for (User x : users.values()) if (x.facebookId.equals(fb)) u = x;
        boolean first = u == null;
        if (first) {
            u = new User();
            u.id = String.valueOf(nextUser++);
            u.facebookId = fb;
            users.put(u.id, u);
            // Fields the user edits later in the app are taken from Facebook only once.
            u.about = str(d, "about");
            u.nationality = str(d, "nationality");
            u.religion = str(d, "religion");
            u.hometownId = str(d, "hometown_id");
            u.hometownName = str(d, "hometown_name");
        }
        u.username = pick(d, "username", u.username);
        u.firstName = pick(d, "first_name", u.firstName);
        u.lastName = pick(d, "last_name", u.lastName);
        u.dob = pick(d, "dob", u.dob);
        u.gender = pick(d, "gender", u.gender);
        u.city = pick(d, "city", u.city);
        u.country = pick(d, "country", u.country);
        setPosition(u, num(d, "lat"), num(d, "long"));
        if (d.get("interests") instanceof List) {
            u.interests.clear();
            for (Object o : (List<?>) d.get("interests"))
                if (o instanceof Map) u.interests.add(new String[]{str(asMap(o), "id"), str(asMap(o), "name")});
        }
        return ok(map("userId", u.id, "username", u.username, "first_name", u.firstName, "last_name", u.lastName,
                "facebookId", u.facebookId, "about", u.about, "first_time", first ? "1" : "0"));
    }

    private static Map<String, Object> prefs(User u) {
        return map("discovery", u.discovery, "interest_in", u.interestIn, "min_age", u.minAge, "max_age", u.maxAge,
                "distance", u.distance, "distanceUnit", u.unit, "preferred_nationality", u.prefNationality,
                "preferred_religion", u.prefReligion);
    }

    private Map<String, Object> setPrefs(User u, Map<String, Object> d) {
        if (d.get("discovery") != null) u.discovery = str(d, "discovery").equalsIgnoreCase("true") || str(d, "discovery").equals("1");
        u.interestIn = pick(d, "interest_in", u.interestIn);
        u.unit = pick(d, "distanceUnit", u.unit);
        u.prefNationality = pick(d, "preferred_nationality", u.prefNationality);
        u.prefReligion = pick(d, "preferred_religion", u.prefReligion);
        Integer v;
        if ((v = toInt(d.get("min_age"))) != null) u.minAge = v;
        if ((v = toInt(d.get("max_age"))) != null) u.maxAge = v;
        if ((v = toInt(d.get("distance"))) != null) u.distance = v;
        return ok(prefs(u));
    }

    private Map<String, Object> editProfile(User u, Map<String, Object> d, Map<String, StubServer.Upload> up) {
        u.about = pick(d, "about", u.about);
        u.nationality = pick(d, "nationality", u.nationality);
        u.religion = pick(d, "religion", u.religion);
        u.hometownName = pick(d, "hometown_name", u.hometownName);
        if (d.get("priority") instanceof List) { // new numbers for the stored photos, matched by URL
            Map<Photo, Integer> renumber = new HashMap<>();
            for (Object o : (List<?>) d.get("priority")) {
                if (!(o instanceof Map)) continue;
                Integer p = toInt(asMap(o).get("priority"));
                for (Photo ph : u.photos) if (p != null && ph.url.equals(str(asMap(o), "image"))) renumber.put(ph, p);
            }
            renumber.forEach((ph, p) -> ph.priority = p);
        }
        for (Map.Entry<String, StubServer.Upload> e : new TreeMap<>(up).entrySet()) {
            Matcher m = SLOT.matcher(e.getKey());
            if (!m.matches()) continue;
            int slot = Integer.parseInt(m.group(1));
            u.photos.removeIf(ph -> ph.priority == slot); // an upload takes that slot's place
            Photo ph = new Photo();
            ph.url = server.save(e.getValue(), ".png");
            ph.priority = slot;
            u.photos.add(ph);
        }
        return ok(images(u));
    }

    private static List<Photo> sorted(User u) {
        List<Photo> l = new ArrayList<>(u.photos);
        l.sort(Comparator.comparingInt(p -> p.priority));
        return l;
    }

    private static List<Object> images(User u) {
        List<Object> l = new ArrayList<>();
        for (Photo p : sorted(u)) l.add(map("image", p.url, "priority", String.valueOf(p.priority)));
        return l;
    }

    private static String mainPhoto(User u) {
        List<Photo> l = sorted(u);
        return l.isEmpty() ? "" : l.get(0).url;
    }

    private Map<String, Object> deleteAccount(User me) {
        users.remove(me.id);
        for (User x : users.values()) {
            x.liked.remove(me.id);
            x.passed.remove(me.id);
            x.reported.remove(me.id);
        }
        moments.values().removeIf(m -> m.owner.equals(me.id));
        for (Moment m : moments.values()) m.reacted.remove(me.id);
        momentLikes.removeIf(l -> l.owner.equals(me.id) || l.liker.equals(me.id));
        return ok(new LinkedHashMap<>());
    }

    // ---- people as others see them

    private static Integer age(User u) {
        try {
            LocalDate dob = LocalDate.parse(u.dob, DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            return Period.between(dob, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return null; // no birthday, or only part of it
        }
    }

    /** Haversine distance between the two last positions, rounded, in the viewer's unit; null if unknown. */
    private static Long distance(User viewer, User p) {
        if (viewer == p) return 0L;
        if (viewer.lat == null || p.lat == null) return null;
        double dLat = Math.toRadians(p.lat - viewer.lat), dLng = Math.toRadians(p.lng - viewer.lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(viewer.lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return Math.round(viewer.unit.equals("mi") ? km / 1.609344 : km);
    }

    private boolean matched(User a, User b) {
        return a.liked.contains(b.id) && b.liked.contains(a.id);
    }

    private Map<String, Object> profile(User viewer, User p) {
        Integer age = age(p);
        Long dist = distance(viewer, p);
        List<Object> mutual = new ArrayList<>();
        for (String[] i : p.interests) {
            boolean shared = viewer == p;
            for (String[] j : viewer.interests)
                shared |= (!i[0].isEmpty() && i[0].equals(j[0])) || (!i[1].isEmpty() && i[1].equalsIgnoreCase(j[1]));
            if (shared) mutual.add(map("id", i[0], "interest", i[1]));
        }
        List<Object> common = new ArrayList<>();
        for (User c : users.values()) {
            if (c == viewer || c == p || !matched(viewer, c) || !matched(p, c)) continue;
            List<Object> pics = new ArrayList<>();
            for (Photo ph : sorted(c)) pics.add(ph.url);
            common.add(map("common_friend_name", c.username, "common_friend_userId", c.id, "common_friend_images", pics));
        }
        return map("userId", p.id, "name", p.username, "first_name", p.firstName, "last_name", p.lastName,
                "facebookId", p.facebookId, "age", age == null ? "" : age, "about", p.about, "nationality", p.nationality,
                "city", p.city, "country", p.country, "hometown_name", p.hometownName, "religion", p.religion,
                "distance", dist == null ? "" : dist, "images", images(p), "mutual_interest", mutual,
                "common_connection", common);
    }

    private Map<String, Object> discover(User me, Map<String, Object> d) {
        setPosition(me, num(d, "latitude"), num(d, "longitude"));
        List<Map<String, Object>> people = new ArrayList<>();
        for (User p : users.values()) {
            if (p == me || !p.discovery || me.liked.contains(p.id) || me.passed.contains(p.id) || me.reported.contains(p.id))
                continue;
            if (!me.interestIn.isEmpty() && (p.gender.isEmpty() || !me.interestIn.contains(p.gender))) continue;
            Integer age = age(p);
            Long dist = distance(me, p);
            if (age == null || age < me.minAge || age > me.maxAge || dist == null || dist > me.distance) continue;
            if (!inList(me.prefNationality, p.nationality) || !sameReligion(me.prefReligion, p.religion)) continue;
            Map<String, Object> card = map("type", "person");
            card.putAll(profile(me, p));
            people.add(card);
        }
        people.sort(Comparator.comparingLong(c -> (Long) c.get("distance")));
        List<Object> out = new ArrayList<>(people);
        if (!people.isEmpty()) { // ads only go between real people, so an empty area stays empty
            for (Map<String, Object> ad : ads) {
                Map<String, Object> card = map("type", "advertise");
                card.putAll(ad);
                out.add(card);
            }
        }
        return ok(out);
    }

    /** Comma-separated nationalities; empty or holding "All" means everyone. */
    private static boolean inList(String list, String nationality) {
        boolean any = true;
        for (String n : list.split(",")) {
            String t = n.trim();
            if (t.equalsIgnoreCase("All")) return true;
            if (t.isEmpty()) continue;
            any = false;
            if (t.equalsIgnoreCase(nationality.trim())) return true;
        }
        return any;
    }

    /** Compares letters only, so Facebook's "Muslim Sunni" equals the picker's "Muslim (Sunni)". */
    private static boolean sameReligion(String pref, String religion) {
        String p = letters(pref);
        return p.isEmpty() || p.equals("all") || p.equals(letters(religion));
    }

    private static String letters(String s) {
        return s.replaceAll("[^\\p{L}]", "").toLowerCase();
    }

    private Map<String, Object> likeUser(User me, User other, String status) {
        if (status.equals("like")) {
            me.liked.add(other.id);
            me.passed.remove(other.id);
        } else if (status.equals("unlike")) {
            me.passed.add(other.id);
            me.liked.remove(other.id);
        } else {
            return error("status must be like or unlike");
        }
        return ok(map("isMatched", matched(me, other) ? "1" : "0"));
    }

    // ---- moments

    private Map<String, Object> shareMoment(User me, Map<String, Object> d, Map<String, StubServer.Upload> up) {
        String type = str(d, "moment_type").isEmpty() ? "image" : str(d, "moment_type");
        if (up.get("image") == null) return error("image missing");
        if (type.equals("video") && up.get("video") == null) return error("video missing");
        Moment m = new Moment();
        m.id = String.valueOf(nextMoment++);
        m.owner = me.id;
        m.type = type;
        m.image = server.save(up.get("image"), ".png");
        m.video = up.get("video") == null ? "" : server.save(up.get("video"), ".mp4");
        m.time = now();
        m.seq = ++seq;
        moments.put(m.id, m);
        return ok(moment(m));
    }

    private Map<String, Object> moment(Moment m) {
        int likes = 0;
        for (MomentLike l : momentLikes) if (l.momentId.equals(m.id)) likes++;
        return map("momentId", m.id, "image", m.image, "video", m.video, "moment_type", m.type, "PostTime", m.time,
                "total_likes", likes);
    }

    private List<Moment> newestFirst() {
        List<Moment> l = new ArrayList<>(moments.values());
        l.sort((a, b) -> Long.compare(b.seq, a.seq));
        return l;
    }

    private Map<String, Object> myMoments(User me) {
        List<Object> out = new ArrayList<>();
        for (Moment m : newestFirst()) if (m.owner.equals(me.id)) out.add(moment(m));
        return ok(out);
    }

    private Map<String, Object> deleteMoment(Map<String, Object> d) {
        Moment m = moments.remove(str(d, "momentId"));
        if (m == null) return error("Unknown moment");
        momentLikes.removeIf(l -> l.momentId.equals(m.id));
        return ok(new LinkedHashMap<>());
    }

    private Map<String, Object> likeMoment(User me, Map<String, Object> d) {
        Moment m = moments.get(str(d, "momentId"));
        if (m == null) return error("Unknown moment");
        m.reacted.add(me.id);
        boolean already = false;
        for (MomentLike l : momentLikes) already |= l.momentId.equals(m.id) && l.liker.equals(me.id);
        if (str(d, "isLike").equals("1") && !already) {
            MomentLike l = new MomentLike();
            l.momentId = m.id;
            l.owner = m.owner;
            l.liker = me.id;
            l.time = now();
            l.seq = ++seq;
            momentLikes.add(l);
        }
        return ok(moment(m));
    }

    private Map<String, Object> myActivity(User me) {
        List<Object> out = new ArrayList<>();
        for (int i = momentLikes.size() - 1; i >= 0; i--) { // added in time order, so read backwards
            MomentLike l = momentLikes.get(i);
            User liker = users.get(l.liker);
            if (!l.owner.equals(me.id) || liker == null) continue;
            out.add(map("friend_user_id", liker.id, "friend_name", liker.username, "profile_pic_url", mainPhoto(liker),
                    "moment_pic_url", moments.get(l.momentId).image, "time", l.time));
        }
        return ok(out);
    }

    private Map<String, Object> discoverMoments(User me) {
        List<Object> out = new ArrayList<>();
        for (Moment m : newestFirst()) {
            User f = users.get(m.owner);
            if (f == null || f == me || !matched(me, f) || m.reacted.contains(me.id) || me.reported.contains(f.id)) continue;
            out.add(map("momentId", m.id, "friendId", f.id, "PostTime", m.time, "image", m.image, "video", m.video,
                    "moment_type", m.type, "friend_name", f.username, "friend_first_name", f.firstName,
                    "friend_last_name", f.lastName, "friend_profile_pic", mainPhoto(f)));
        }
        return ok(out);
    }

    // ---- helpers

    static Map<String, Object> ok(Object data) {
        return map("result", "success", "data", data);
    }

    static Map<String, Object> error(String message) {
        return map("result", "error", "message", message);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** The value as text ("" when missing or null); whole numbers without ".0". */
    static String str(Map<String, Object> d, String key) {
        Object v = d.get(key);
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }

    /** The new value when the key is present and not null, else the current one. */
    private static String pick(Map<String, Object> d, String key, String current) {
        return d.get(key) == null ? current : str(d, key);
    }

    private static Double num(Map<String, Object> d, String key) {
        try {
            return d.get(key) == null ? null : Double.valueOf(str(d, key).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer toInt(Object v) {
        try {
            return v == null ? null : (int) Math.round(Double.parseDouble(v.toString().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void setPosition(User u, Double lat, Double lng) {
        if (lat == null || lng == null) return;
        u.lat = lat;
        u.lng = lng;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
