// Part of the stand-in for the Creator SDK vendor's HTTP API (see ApiServer): the in-memory data behind it
// and the seed it starts from. Tests may read and change it; hold its lock (synchronized (store)) while doing so.
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {

    // ---- seed values (the surface tests use) ----
    public static final String HOST_PACKAGE = "org.zenvenix.creator";
    public static final String ORG_ID = "1";
    public static final String ORG_KEY = "zen-org-key-demo";
    public static final String ORG_SECRET = "zen-org-secret-demo-0123456789abcdef";
    public static final String ORG_TEAM_URL = "demo.team.zenvenix.test";
    public static final String ORG2_ID = "2";
    public static final String ORG2_KEY = "zen-org-key-partner";
    public static final String ORG2_SECRET = "zen-org-secret-partner-0123456789abcdef";
    public static final String ORG2_TEAM_URL = "partner.team.zenvenix.test";
    public static final String APP_ID = "1";            // org 1's application for HOST_PACKAGE
    public static final String AUTHOR_EMAIL = "author@zenvenix.test";   // password sign-in; org 1's key/SSO user
    public static final String AUTHOR_PASSWORD = "author-pass-1";
    public static final String OTP_EMAIL = "otp@zenvenix.test";         // second factor
    public static final String OTP_PASSWORD = "otp-pass-1";
    public static final String OTP_CODE = "482913";
    public static final String MULTI_EMAIL = "multi@zenvenix.test";     // member of both orgs; org 2's key/SSO user
    public static final String MULTI_PASSWORD = "multi-pass-1";
    public static final String PLAYER_EMAIL = "player@zenvenix.test";   // role "user"
    public static final String PLAYER_PASSWORD = "player-pass-1";
    public static final String CATEGORY_ID = "1";       // published, holds SUB_CATEGORY_ID and both tours
    public static final String SUB_CATEGORY_ID = "2";
    public static final int TOUR_ID = 1;                // published, two steps
    public static final int LOCKED_TOUR_ID = 2;         // unpublished and locked, one smart-tip step
    public static final String SCREEN = "org.zenvenix.creator.example.MainActivity"; // tour_url of the seed tours
    public static final int VIDEO_FILE_ID = 50;         // an uploaded clip (mp4) no step uses yet: give it to a step's step_video

    // ---- rows ----
    public static final class Org {
        public String organization_id, name, orgkey, secret, hostName, keyUserId, cdnSignature, creation_date;
        public JsonObject settings, adminSettings;
    }

    public static final class User {
        public String user_id, email, password, first_name, last_name, role, user_key, otp, image_id, creation_date;
        public List<String> orgIds = new ArrayList<>(), appAccess = new ArrayList<>();
    }

    public static final class App {
        public String application_id, organization_id, title, description = "", image_id = "0", settings,
                is_active = "1", creation_date, modification_date, is_default = "0", image_path = "", name,
                image_url = "", mobile_app_id, type;
    }

    public static final class Category {
        public String category_id, category_title, category_description, image_path = "", image_url = "",
                is_published = "0", user_id, organization_id, category_image = "0", parent_id = "0",
                settings = "{}", category_order, is_overlay = "0", is_active = "1", creation_date,
                modification_date, application_id, language_data = "", type = "mobile";
    }

    public static final class Tour {
        public int tour_id;
        public String category_id, user_id, organization_id, tour_title, tour_description = "", tour_image = "0",
                tour_thumbnail = "", tour_type, tour_settings, tour_url = "", tour_order, is_private = "0",
                is_published = "0", is_active = "1", creation_date, modification_date, application_id,
                is_locked = "0", creator_id, type = "mobile", app_name = "", keywords = "";
    }

    public static final class Step {
        public String step_id, tour_id, step_title = "", step_description = "", step_type, step_settings = "{}",
                step_image = "0", step_screen = "0", step_url = "", step_audio = "", step_audio_text = "",
                step_video = "0", creation_date;
        public int step_order;
    }

    public static final class Session {
        public String userId, orgId, accessToken, refreshToken;
        public boolean expired;
    }

    public static final class StoredFile {
        public byte[] bytes;
        public String mime;
        StoredFile(byte[] bytes, String mime) { this.bytes = bytes; this.mime = mime; }
    }

    /** A slot from /v3/file/upload/url: blocks (blob route) or chunks (ftp route) become the file at {@code path}. */
    public static final class Upload {
        public int fileId;
        public String fileName, mime, orgId, signature, path;
        public final Map<String, byte[]> blocks = new LinkedHashMap<>();
    }

    /** One request as it arrived (headers by lower-case name). */
    public static final class Logged {
        public String method, path, query, body;
        public Map<String, String> headers;
    }

    public final Map<String, Org> orgs = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, App> apps = new LinkedHashMap<>();
    public final Map<String, Category> categories = new LinkedHashMap<>();
    public final Map<Integer, Tour> tours = new LinkedHashMap<>();
    public final Map<String, Step> steps = new LinkedHashMap<>();
    public final Map<String, StoredFile> files = new LinkedHashMap<>();     // by URL path ("/files/3")
    public final Map<Integer, Upload> uploads = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();     // by access token
    public final Map<String, String[]> otpTokens = new LinkedHashMap<>();   // token -> {userId, orgId}
    public final Map<String, String> analyticsClients = new LinkedHashMap<>(); // app_client_id -> secret (null until asked)
    public final List<JsonObject> analyticsEvents = new ArrayList<>();     // each pushed payload item, with app_client_id
    public final List<Logged> requests = new ArrayList<>();
    public final Map<String, Integer> failures = new LinkedHashMap<>();    // path -> HTTP status answered with no body (0: the connection drops)
    public final Set<String> failing = new HashSet<>();                     // paths answered with HTTP 500 and an error message
    public final String baseUrl;                                             // http://127.0.0.1:<port>/
    int nextId = 100;                                                        // ids of rows made after the seed
    public boolean tourListsWithoutTours, categoriesWithoutTourCounts;      // answers that leave those fields out
    private final SecureRandom random = new SecureRandom();

    // ---- test helpers ----
    public synchronized void setMaintenanceMode(String orgId, boolean on) {
        orgs.get(orgId).adminSettings.addProperty("maintenance_mode", on ? "1" : "0");
    }

    public synchronized int analyticsEventCount() { return analyticsEvents.size(); }

    /** Access tokens stop working (HTTP 401, code 1007); refresh tokens still renew them. */
    public synchronized void expireSessions() { for (Session s : sessions.values()) s.expired = true; }

    /** Every session ends: access and refresh tokens are unknown afterwards. */
    public synchronized void endSessions() { sessions.clear(); }

    /** The last request whose path ends with the given suffix, or null. */
    public synchronized Logged lastRequest(String pathSuffix) {
        for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).path.endsWith(pathSuffix)) return requests.get(i);
        return null;
    }

    // ---- helpers for the routes ----
    String token(String prefix) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    String newId() { return String.valueOf(nextId++); }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    Org orgByKey(String key) {
        for (Org o : orgs.values()) if (o.orgkey.equals(key)) return o;
        return null;
    }

    Org orgByTeamUrl(String teamUrl) {
        String t = teamUrl == null ? "" : teamUrl.replaceFirst("^https?://", "").replaceAll("/+$", "");
        for (Org o : orgs.values()) if (o.hostName.equalsIgnoreCase(t)) return o;
        return null;
    }

    Session newSession(User u, String orgId) {
        Session s = new Session();
        s.userId = u.user_id;
        s.orgId = orgId;
        s.accessToken = token("at-");
        s.refreshToken = token("rt-");
        sessions.put(s.accessToken, s);
        return s;
    }

    /** The URL of an uploaded image by its id, or "" when there is none. */
    String imageUrl(String id) { return files.containsKey("/files/" + id) ? baseUrl + "files/" + id : ""; }

    String addFile(byte[] bytes, String mime) {
        String id = newId();
        files.put("/files/" + id, new StoredFile(bytes, mime));
        return id;
    }

    // ---- seed ----
    // A 1x1 PNG: the seed's logo, avatars and step images.
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    // The start of an mp4 (its ftyp box): the seed's video clip.
    static final byte[] MP4 = Base64.getDecoder().decode("AAAAGGZ0eXBtcDQyAAAAAG1wNDJpc29t");

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        reset();
    }

    /** Drops everything (rows, files, sessions, analytics, the request log) and loads the seed again. */
    public synchronized void reset() {
        for (Map<?, ?> m : List.of(orgs, users, apps, categories, tours, steps, files, uploads, sessions, otpTokens,
                analyticsClients, failures)) {
            m.clear();
        }
        analyticsEvents.clear();
        requests.clear();
        failing.clear();
        nextId = 100;
        tourListsWithoutTours = categoriesWithoutTourCounts = false;
        String imageId = addFile(PNG, "image/png");
        org(ORG_ID, "Zenvenix Demo", ORG_KEY, ORG_SECRET, ORG_TEAM_URL, imageId);
        org(ORG2_ID, "Zenvenix Partner", ORG2_KEY, ORG2_SECRET, ORG2_TEAM_URL, imageId);
        User author = user("1", AUTHOR_EMAIL, AUTHOR_PASSWORD, "Ada", "Author", "mg_admin", imageId, ORG_ID);
        user("2", OTP_EMAIL, OTP_PASSWORD, "Otto", "Second", "creator", imageId, ORG_ID).otp = OTP_CODE;
        User multi = user("3", MULTI_EMAIL, MULTI_PASSWORD, "Mia", "Multi", "app_admin", imageId, ORG_ID, ORG2_ID);
        multi.appAccess.add(APP_ID);
        user("4", PLAYER_EMAIL, PLAYER_PASSWORD, "Paul", "Player", "user", imageId, ORG_ID);
        orgs.get(ORG_ID).keyUserId = author.user_id;
        orgs.get(ORG2_ID).keyUserId = multi.user_id;

        app(APP_ID, ORG_ID, "Creator host", HOST_PACKAGE, "android");
        app("2", ORG_ID, "Field service", "com.zenvenix.fieldservice", "android");
        app("3", ORG2_ID, "Partner host", HOST_PACKAGE, "android");

        Category start = category(CATEGORY_ID, APP_ID, ORG_ID, "0", "Getting started", "1");
        category(SUB_CATEGORY_ID, APP_ID, ORG_ID, CATEGORY_ID, "Basics", "0");
        category("3", APP_ID, ORG_ID, "0", "Advanced", "0");
        category("4", "3", ORG2_ID, "0", "Partner guides", "1");

        Tour welcome = tour(TOUR_ID, start, "Welcome tour", "mobile,walkthrough_tour", "1", "0");
        step("1", welcome, 1, "image", "Open the menu", "{}", imageId);
        step("2", welcome, 2, "message", "Pick a guide", "{\"message_position\":\"bottom\"}", "0");
        Tour tip = tour(LOCKED_TOUR_ID, start, "Save tip", "mobile,smartTip", "0", "1");
        step("3", tip, 1, "smartTip", "Save your work", "{\"index\":0,\"text\":\"Save\",\"textList\":[\"Save\"],"
                + "\"resourceId\":\"" + HOST_PACKAGE + ":id/save\",\"viewClassName\":\"android.widget.Button\","
                + "\"activityClassName\":\"" + SCREEN + "\",\"smartTip\":{\"type\":\"guidance\","
                + "\"guidanceMessage\":\"Tap Save to keep your changes\"}}", "0");
        Upload clip = new Upload();
        clip.fileId = VIDEO_FILE_ID;
        clip.fileName = VIDEO_FILE_ID + ".mp4";
        clip.mime = "video/mp4";
        clip.orgId = ORG_ID;
        clip.signature = "?sv=2020-10-02&sig=" + token("");
        clip.path = "/blob/" + ORG_ID + "/" + clip.fileName;
        uploads.put(clip.fileId, clip);
        files.put(clip.path, new StoredFile(MP4, clip.mime));
    }

    private void org(String id, String name, String key, String secret, String host, String logoId) {
        Org o = new Org();
        o.organization_id = id;
        o.name = name;
        o.orgkey = key;
        o.secret = secret;
        o.hostName = host;
        o.creation_date = now();
        o.cdnSignature = "?sig=" + token("cdn-");
        JsonObject s = new JsonObject();
        s.addProperty("first_slide", imageUrl(logoId));
        s.addProperty("last_slide", imageUrl(logoId));
        s.addProperty("first_slide_text", "Welcome to " + name);
        s.addProperty("last_slide_text", "Thank you");
        s.addProperty("copyright_text", "(c) " + name);
        s.addProperty("widget_icon_path", imageUrl(logoId));
        s.addProperty("logo", imageUrl(logoId));
        s.addProperty("dual_auth", "0");
        s.addProperty("showWidgetIcon", true);
        s.addProperty("widgetIconPos", "bottom-right");
        s.addProperty("showWidgetIconRight", true);
        s.addProperty("showWidgetIconBottom", true);
        JsonObject pos = new JsonObject();
        pos.addProperty("widget_icon_bottom_pos", 24);
        pos.addProperty("widget_icon_right_pos", 16);
        pos.addProperty("widget_icon_bottom_pos_unit", "px");
        pos.addProperty("widget_icon_right_pos_unit", "px");
        pos.addProperty("widget_icon_id", "4989");
        s.add("widget_icon_pos", pos);
        s.addProperty("widgetIconType", "image");
        JsonObject size = new JsonObject();
        size.addProperty("widgetIconWidth", 56);
        size.addProperty("widgetIconHeight", 56);
        s.add("widgetIconSize", size);
        s.addProperty("guide_count_on_widget", true);
        s.addProperty("guide_count_widget_color", "#E53935");
        s.addProperty("hide_widget_if_noguide", false);
        s.addProperty("tooltipColor", "#1E88E5");
        s.addProperty("playAudio", false);
        s.addProperty("hideBrandLogo", false);
        JsonObject labels = new JsonObject();
        labels.addProperty("guideMe", "Guide me");
        labels.addProperty("showMe", "Show me");
        labels.addProperty("maintenanceMessage", name + " is under maintenance");
        labels.addProperty("next", "Next");
        labels.addProperty("btnPrev", "Back");
        s.add("userLabels", labels);
        o.settings = s;
        JsonObject a = new JsonObject();
        a.addProperty("maintenance_mode", "0");
        a.addProperty("storage_type", "azure");
        JsonObject lang = new JsonObject();
        lang.add("default", language("en-US", "Jessa", "English"));
        JsonArray tr = new JsonArray();
        tr.add(language("fr-FR", "Celine", "French"));
        tr.add(language("de-DE", "Marlene", "German"));
        lang.add("translations", tr);
        a.add("language_settings", lang);
        o.adminSettings = a;
        orgs.put(id, o);
    }

    private static JsonObject language(String language, String voice, String name) {
        JsonObject l = new JsonObject();
        l.addProperty("language", language);
        l.addProperty("voice", voice);
        l.addProperty("name", name);
        return l;
    }

    private User user(String id, String email, String password, String first, String last, String role,
                      String imageId, String... orgIds) {
        User u = new User();
        u.user_id = id;
        u.email = email;
        u.password = password;
        u.first_name = first;
        u.last_name = last;
        u.role = role;
        u.user_key = "uk-" + id;
        u.image_id = imageId;
        u.creation_date = now();
        u.orgIds.addAll(List.of(orgIds));
        users.put(id, u);
        return u;
    }

    private void app(String id, String orgId, String title, String mobileAppId, String type) {
        App a = new App();
        a.application_id = id;
        a.organization_id = orgId;
        a.title = a.name = title;
        a.description = title + " (" + mobileAppId + ")";
        a.settings = orgs.get(orgId).settings.toString();
        a.mobile_app_id = mobileAppId;
        a.type = type;
        a.is_default = id.equals(APP_ID) ? "1" : "0";
        a.creation_date = a.modification_date = now();
        apps.put(id, a);
    }

    private Category category(String id, String appId, String orgId, String parentId, String title, String published) {
        Category c = new Category();
        c.category_id = id;
        c.application_id = appId;
        c.organization_id = orgId;
        c.parent_id = parentId;
        c.category_title = title;
        c.category_description = title + " guides";
        c.is_published = published;
        c.user_id = orgs.get(orgId).keyUserId;
        c.category_order = id;
        c.creation_date = c.modification_date = now();
        categories.put(id, c);
        return c;
    }

    private Tour tour(int id, Category c, String title, String type, String published, String locked) {
        Tour t = new Tour();
        t.tour_id = id;
        t.category_id = c.category_id;
        t.application_id = c.application_id;
        t.organization_id = c.organization_id;
        t.user_id = t.creator_id = c.user_id;
        t.tour_title = title;
        t.tour_description = title + " for new users";
        t.tour_type = type;
        t.tour_settings = "{\"tour_type\":\"mobile\",\"language_settings\":{\"language\":\"en-US\",\"voice\":\"Jessa\"}}";
        t.tour_url = SCREEN;
        t.tour_order = String.valueOf(id);
        t.is_published = published;
        t.is_locked = locked;
        t.app_name = HOST_PACKAGE;
        t.keywords = "start," + title.toLowerCase().split(" ")[0];
        t.creation_date = t.modification_date = now();
        tours.put(id, t);
        return t;
    }

    private void step(String id, Tour t, int order, String type, String title, String settings, String imageId) {
        Step s = new Step();
        s.step_id = id;
        s.tour_id = String.valueOf(t.tour_id);
        s.step_order = order;
        s.step_type = type;
        s.step_title = title;
        s.step_description = title + ".";
        s.step_settings = settings;
        s.step_image = s.step_screen = imageId;
        s.creation_date = now();
        steps.put(id, s);
    }
}
