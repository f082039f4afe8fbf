package tcmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the server stand-in: accounts. Verification codes (printed to the log in place of the
 * SMS gateway, valid ten minutes, one a minute per phone), registration and password changes,
 * logging in by code or password, and the main user's profile (the age follows from a birthday
 * sent without one).
 */
class Accounts {

    static final int INVALID_PHONE = 1;
    static final int TOO_FREQUENT = 4;
    static final int NOT_REGISTERED = 11;
    static final int WRONG_PASSWORD = 12;
    static final int WRONG_CODE = 13;
    static final int CODE_EXPIRED = 14;
    static final long CODE_LIFETIME = 10 * 60 * 1000;
    static final long CODE_INTERVAL = 60 * 1000;
    static final String[] PROFILE_KEYS = {"nick_name", "age", "sex", "head_url", "birthday", "constitution_name",
            "constitution_info", "chronic_disease", "allergic_history", "anamnesis", "habits"};

    static class User {
        final String phone;
        final String euid;
        final String personId;
        final String inviteCode;
        String secret;
        final JsonObject profile = new JsonObject();
        /** Family members added from the pages, as zyb_show_userinfo lists them. */
        final JsonArray family = new JsonArray();
        /** Favourites: collect id to "type:id". */
        final Map<String, String> favourites = new HashMap<>();

        User(String phone, int n) {
            this.phone = phone;
            this.euid = "u" + n;
            this.personId = "p" + n;
            this.inviteCode = "ZY" + (1000 + n);
            for (String key : PROFILE_KEYS) {
                profile.addProperty(key, "");
            }
            profile.addProperty("constitution_time", "0");
        }
    }

    private static class Code {
        final String code;
        final long issued;

        Code(String code, long issued) {
            this.code = code;
            this.issued = issued;
        }
    }

    /** Users by phone number, the uid the app sends once logged in. */
    final Map<String, User> users = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final TcmServer server;

    long now() {
        return server.now();
    }

    /** The last code sent to phone, as the SMS gateway's outbox (GET /sms?phone=...). */
    String lastCode(String phone) {
        Code code = codes.get(phone);
        return code == null ? "" : code.code;
    }

    Accounts(TcmServer server) {
        this.server = server;
        server.ops.put("zyb_get_authcode", call -> {
            String phone = phone(call);
            Code last = codes.get(phone);
            if (last != null && now() - last.issued < CODE_INTERVAL) {
                throw new TcmServer.ApiError(TOO_FREQUENT);
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, new Code(code, now()));
            TcmServer.log("SMS to " + phone + ": verification code " + code);
            return TcmServer.ok();
        });
        server.ops.put("zyb_ck_regist", call -> {
            JsonObject reply = TcmServer.ok();
            reply.addProperty("regist", users.containsKey(phone(call)) ? "1" : "0");
            return reply;
        });
        server.ops.put("zyb_login_code", call -> {
            String phone = phone(call);
            checkCode(phone, call.get("auth_code"));
            return login(registered(phone));
        });
        server.ops.put("zyb_login_sec", call -> {
            User user = registered(phone(call));
            if (!call.get("auth_sec").equalsIgnoreCase(user.secret)) {
                throw new TcmServer.ApiError(WRONG_PASSWORD);
            }
            return login(user);
        });
        server.ops.put("zyb_mod_sec", call -> {
            String phone = phone(call);
            String secret = call.need("auth_sec");
            checkCode(phone, call.get("auth_code"));
            User user = users.get(phone);
            if (user == null) {
                user = new User(phone, users.size() + 1);
                users.put(phone, user);
            }
            user.secret = secret;
            return login(user);
        });
        server.ops.put("zyb_edit_mainuser", call -> {
            User user = user(call);
            JsonObject content = JsonParser.parseString(call.need("content")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> field : content.entrySet()) {
                user.profile.add(field.getKey(), field.getValue());
            }
            if (content.has("birthday") && !content.has("age")) {
                user.profile.addProperty("age", age(content.get("birthday").getAsString()));
            }
            return TcmServer.ok();
        });
        server.ops.put("zyb_show_userinfo", call -> {
            User user = user(call);
            JsonObject main = mainUser(user);
            main.addProperty("constitution", main.get("constitution_name").getAsString());
            JsonArray content = new JsonArray();
            content.add(main);
            content.addAll(user.family);
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("zyb_add_userinfo", call -> {
            // A family member, as the pages add one.
            User user = user(call);
            JsonObject member = new User(user.phone, 0).profile;
            for (String key : PROFILE_KEYS) {
                member.addProperty(key, call.get(key));
            }
            member.addProperty("constitution_time", "0");
            member.addProperty("is_main", "0");
            member.addProperty("constitution", "");
            member.addProperty("person_id", user.personId + "-" + (user.family.size() + 1));
            user.family.add(member);
            JsonObject reply = TcmServer.ok();
            reply.add("person_id", member.get("person_id"));
            return reply;
        });
        server.ops.put("zyb_favou_add", call -> {
            User user = user(call);
            String item = call.need("type") + ":" + call.need("id");
            JsonObject reply = TcmServer.ok();
            for (Map.Entry<String, String> favourite : user.favourites.entrySet()) {
                if (favourite.getValue().equals(item)) {
                    reply.addProperty("code", "exist");
                    reply.add("content", collect(favourite.getKey()));
                    return reply;
                }
            }
            String collectId = "f" + (++favouriteCount);
            user.favourites.put(collectId, item);
            reply.add("content", collect(collectId));
            return reply;
        });
        server.ops.put("zyb_favou_del", call -> {
            if (user(call).favourites.remove(call.need("id")) == null) {
                throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
            }
            return TcmServer.ok();
        });
        server.ops.put("zyb_show_mainuser", call -> {
            User user = user(call);
            JsonObject content = mainUser(user);
            content.addProperty("invite_code", user.inviteCode);
            content.addProperty("uid", user.euid);
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
    }

    private static String phone(TcmServer.Call call) throws TcmServer.ApiError {
        String phone = call.get("uid");
        if (!phone.matches("1\\d{10}")) {
            throw new TcmServer.ApiError(INVALID_PHONE);
        }
        return phone;
    }

    private User registered(String phone) throws TcmServer.ApiError {
        User user = users.get(phone);
        if (user == null) {
            throw new TcmServer.ApiError(NOT_REGISTERED);
        }
        return user;
    }

    /**
     * The logged-in user a request names by its uid. A phone the server does not know means the
     * login is no longer valid (errno 15); any other uid is a device that never logged in.
     */
    User user(TcmServer.Call call) throws TcmServer.ApiError {
        String uid = call.get("uid");
        User user = users.get(uid);
        if (user == null) {
            throw new TcmServer.ApiError(uid.matches("1\\d{10}") ? TcmServer.SESSION_INVALID : NOT_REGISTERED);
        }
        return user;
    }

    /** Whether id is one that the account of phone goes by: the phone, its uid or its main person. */
    boolean isOf(String phone, String id) {
        User user = users.get(phone);
        return user != null && (id.equals(phone) || id.equals(user.euid) || id.equals(user.personId));
    }

    private void checkCode(String phone, String code) throws TcmServer.ApiError {
        Code issued = codes.get(phone);
        if (issued == null || !issued.code.equals(code)) {
            throw new TcmServer.ApiError(WRONG_CODE);
        }
        if (now() - issued.issued > CODE_LIFETIME) {
            throw new TcmServer.ApiError(CODE_EXPIRED);
        }
        codes.remove(phone);
    }

    private int favouriteCount;

    /** Whole years from a "yyyy.MM.dd" birthday to the stand-in's today; "" when it cannot be read. */
    private String age(String birthday) {
        try {
            LocalDate born = LocalDate.parse(birthday, DateTimeFormatter.ofPattern("yyyy.MM.dd"));
            return String.valueOf(Period.between(born, Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault())
                    .toLocalDate()).getYears());
        } catch (DateTimeParseException e) {
            return "";
        }
    }

    private static JsonObject collect(String collectId) {
        JsonObject content = new JsonObject();
        content.addProperty("id", collectId);
        return content;
    }

    /** The user's own profile record, as both profile ops give it. */
    private static JsonObject mainUser(User user) {
        JsonObject main = user.profile.deepCopy();
        main.addProperty("is_main", "1");
        main.addProperty("person_id", user.personId);
        return main;
    }

    private static JsonObject login(User user) {
        JsonObject reply = TcmServer.ok();
        reply.addProperty("person_id", user.personId);
        reply.addProperty("uid", user.euid);
        reply.addProperty("verify_status", "1");
        return reply;
    }
}
