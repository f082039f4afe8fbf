package tcmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the server stand-in: consults. A bill becomes a session (topic) with a doctor once its
 * charge is paid (the payment provider calls /pay/notify) and the app starts it; messages of a
 * session are kept and published over MQTT to the other side: a doctor's message to the session's
 * topic, which the patient's app subscribes to; a patient's to MSZYDOCTOR plus the doctor's id.
 * The sender id tells the sides apart: a message whose "from" is the session's doctor comes from
 * the doctor, so a run can play the doctor through the same ops; one from any id of the account
 * that bought the session comes from its patient. The chat's enter and leave marks keep what the
 * patient has read: the doctor's messages after the last mark are unread. Notices go to
 * MSZYPATIENT plus the user's id. Comments, remind-the-doctor, the doctor's request for a
 * follow-up, and the spending record are here too.
 */
class Consults {

    static final int NOT_PAID = 21;
    static final long CONSULT_TIME = 48L * 3600 * 1000;

    static class Session {
        final String topicId;
        final String billId;
        final String uid;
        final String doctorId;
        final String type;
        final int price;
        boolean paid;
        long paidAt;
        String status = "0";
        long start;
        long end;
        boolean reminded;
        boolean needFurtherConsult;
        /** When the patient last entered or left the chat. */
        long readAt;
        String comment1 = "";
        String comment2 = "";
        long comment1Time;
        long comment2Time;
        long commentTime;
        final List<JsonObject> messages = new ArrayList<>();

        Session(int n, String uid, String doctorId, String type, int price) {
            this.topicId = "t" + n;
            this.billId = "b" + n;
            this.uid = uid;
            this.doctorId = doctorId;
            this.type = type;
            this.price = price;
        }

        boolean finished(long now) {
            return "3".equals(status) && now > end;
        }
    }

    final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> notices = new LinkedHashMap<>();
    private final TcmServer server;

    Consults(TcmServer server) {
        this.server = server;
        server.ops.put("mszy_create_bill", call -> {
            JsonObject info = JsonParser.parseString(new String(call.body, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject doctor = server.catalog.doctor(info.get("doctor_id").getAsString());
            boolean volunteer = "1".equals(info.get("type").getAsString());
            Session session = new Session(sessions.size() + 1, call.need("uid"), doctor.get("id").getAsString(),
                    volunteer ? "volunteer" : "charge", volunteer ? 1 : doctor.get("consult_price").getAsInt());
            sessions.put(session.billId, session);
            // The charge is built here rather than created through Ping++, and it holds only these
            // fields. Its notify_url is not a field of a Ping++ charge; WXPayEntryActivity opens
            // it when paid is set.
            JsonObject charge = new JsonObject();
            charge.addProperty("id", "ch_" + session.billId);
            charge.addProperty("order_no", session.billId);
            charge.addProperty("channel", "0".equals(info.get("bank_id").getAsString()) ? "alipay" : "wx");
            charge.addProperty("amount", session.price * 100);
            charge.addProperty("notify_url", server.baseUrl() + "/pay/notify?order_no=" + session.billId);
            JsonObject content = new JsonObject();
            content.addProperty("topic_id", session.topicId);
            content.addProperty("bill_id", session.billId);
            content.addProperty("charge", charge.toString());
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("mszy_start_pay", call -> {
            Session session = bill(call.need("id"));
            if (!session.paid) {
                throw new TcmServer.ApiError(NOT_PAID);
            }
            if ("0".equals(session.status)) {
                session.status = "1";
                JsonObject payload = new JsonObject();
                payload.addProperty("order_topic_id", session.topicId);
                server.publish("MSZYPATIENT" + session.uid, message(session, "NotifyNewConsult", "新的问诊", "", payload));
                notice(session.uid, "购买成功", "您已购买" + server.catalog.doctor(session.doctorId).get("name").getAsString()
                        + "医生的图文咨询服务", server.baseUrl() + "/zhongyibang/inquiry/list");
            }
            return TcmServer.ok();
        });
        server.ops.put("mszy_consult_start", call -> {
            if (call.params.containsKey("topic_id")) {
                // The chat screen marks entering and leaving a session: all before it is read.
                topic(call.need("topic_id")).readAt = server.now();
                return TcmServer.ok();
            }
            Session session = bill(call.need("id"));
            if (!session.paid) {
                throw new TcmServer.ApiError(NOT_PAID);
            }
            if (!"3".equals(session.status)) {
                session.status = "3";
                session.start = server.now();
                session.end = session.start + CONSULT_TIME;
            }
            return TcmServer.ok();
        });
        server.ops.put("mszy_polling_meta", call -> {
            String uid = call.need("uid");
            JsonArray content = new JsonArray();
            for (Session session : sessions.values()) {
                if (session.uid.equals(uid) && session.paid
                        && (!call.params.containsKey("id") || session.topicId.equals(call.get("id")))) {
                    content.add(meta(session));
                }
            }
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("mszy_send_msg", call -> {
            Session session = topic(call.need("topic_id"));
            String from = call.need("from");
            boolean fromDoctor = from.equals(session.doctorId);
            if (!fromDoctor && !server.accounts.isOf(session.uid, from)) {
                throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
            }
            if (session.finished(server.now())) {
                throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
            }
            JsonObject msg = message(session, call.need("msg_type"), fromDoctor
                    ? server.catalog.doctor(session.doctorId).get("name").getAsString() : "患者", call.get("msg_desc"), new JsonObject());
            msg.addProperty("msg_id", call.need("msg_id"));
            msg.addProperty("from", from);
            msg.addProperty("client_meta", call.get("client_meta"));
            session.messages.add(msg);
            server.publish(fromDoctor ? session.topicId : "MSZYDOCTOR" + session.doctorId, msg);
            return TcmServer.ok();
        });
        server.ops.put("mszy_polling_msg", call -> {
            String uid = call.need("uid");
            long last = stamp(call.get("last_stamps"));
            JsonArray content = new JsonArray();
            for (Session session : sessions.values()) {
                if (!session.uid.equals(uid) || session.messages.isEmpty()) {
                    continue;
                }
                JsonArray list = new JsonArray();
                int unread = 0;
                for (JsonObject msg : session.messages) {
                    long time = Long.parseLong(msg.get("msg_time").getAsString());
                    if (time > last) {
                        list.add(msg);
                    }
                    if (msg.get("from").getAsString().equals(session.doctorId) && time > session.readAt) {
                        unread++;
                    }
                }
                JsonObject latest = session.messages.get(session.messages.size() - 1);
                JsonObject entry = new JsonObject();
                entry.addProperty("un_read_num", String.valueOf(unread));
                entry.addProperty("topic_id", session.topicId);
                entry.addProperty("latest_time", latest.get("msg_time").getAsString());
                entry.add("latest_msg", latest);
                entry.add("msg_list", list);
                content.add(entry);
            }
            JsonObject reply = TcmServer.ok();
            reply.addProperty("current_time", server.now());
            reply.add("content", content);
            return reply;
        });
        server.ops.put("mszy_receive_msg_old", call -> {
            Session session = topic(call.need("id"));
            long oldest = stamp(call.get("oldest_stamp"));
            int num = call.params.containsKey("num") ? Integer.parseInt(call.get("num")) : 10;
            List<JsonObject> older = new ArrayList<>();
            for (JsonObject msg : session.messages) {
                if (Long.parseLong(msg.get("msg_time").getAsString()) < oldest) {
                    older.add(msg);
                }
            }
            JsonArray list = new JsonArray();
            older.subList(Math.max(0, older.size() - num), older.size()).forEach(list::add);
            JsonObject reply = TcmServer.ok();
            reply.add("msg_list", list);
            return reply;
        });
        server.ops.put("mszy_polling_notify", call -> {
            long last = stamp(call.get("last_stamps"));
            JsonArray content = new JsonArray();
            for (JsonObject notice : notices.getOrDefault(call.need("uid"), new ArrayList<>())) {
                if (Long.parseLong(notice.get("msg_time").getAsString()) > last) {
                    content.add(notice);
                }
            }
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("mszy_notify_doctor_online", call -> {
            String doctorId = call.need("id");
            for (Session session : sessions.values()) {
                if (session.uid.equals(call.need("uid")) && session.doctorId.equals(doctorId)) {
                    session.reminded = true;
                }
            }
            return TcmServer.ok();
        });
        server.ops.put("mszy_comment_order", call -> {
            Session session = bill(call.need("id"));
            if (!session.finished(server.now())) {
                throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
            }
            String comment = JsonParser.parseString(call.need("content")).getAsJsonObject().toString();
            session.commentTime = server.now();
            if ("first".equals(call.get("type"))) {
                session.comment1 = comment;
                session.comment1Time = session.commentTime;
            } else {
                session.comment2 = comment;
                session.comment2Time = session.commentTime;
            }
            return TcmServer.ok();
        });
        server.ops.put("mszy_polling_comm", call -> {
            String uid = call.need("uid");
            long last = stamp(call.get("last_stamps"));
            JsonArray content = new JsonArray();
            for (Session session : sessions.values()) {
                if (session.uid.equals(uid) && session.commentTime > last) {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("comment1", session.comment1);
                    payload.addProperty("comment2", session.comment2);
                    payload.addProperty("comment1_time", String.valueOf(session.comment1Time));
                    payload.addProperty("comment2_time", session.comment2Time);
                    payload.addProperty("complain_status", "0");
                    JsonObject entry = new JsonObject();
                    entry.add("msg_payload", payload);
                    entry.addProperty("msg_time", String.valueOf(session.commentTime));
                    entry.addProperty("topic_id", session.topicId);
                    entry.addProperty("order_id", session.billId);
                    entry.addProperty("msg_type", "MsgComment");
                    content.add(entry);
                }
            }
            JsonObject reply = TcmServer.ok();
            reply.addProperty("current_time", server.now());
            reply.add("content", content);
            return reply;
        });
    }

    /** The provider's webhook: the charge of this bill is paid. */
    boolean paid(String billId) {
        Session session = sessions.get(billId);
        if (session == null) {
            return false;
        }
        session.paid = true;
        session.paidAt = server.now();
        return true;
    }

    /** Paid consult bills of uid, for the spending record. */
    List<Session> paidBy(String uid) {
        List<Session> paid = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.uid.equals(uid) && session.paid) {
                paid.add(session);
            }
        }
        return paid;
    }

    List<String> doctorsOf(String uid) {
        List<String> doctors = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.uid.equals(uid) && !"0".equals(session.status)) {
                doctors.add(session.doctorId);
            }
        }
        return doctors;
    }

    /** Stores a notice for uid and pushes it to the user's topic. */
    void notice(String uid, String title, String desc, String url) {
        JsonObject payload = new JsonObject();
        payload.addProperty("url", url);
        JsonObject notice = new JsonObject();
        notice.addProperty("msg_id", "n" + (notices.values().stream().mapToInt(List::size).sum() + 1));
        notice.addProperty("msg_type", "NotifySystem");
        notice.addProperty("msg_time", String.valueOf(server.now()));
        notice.addProperty("msg_title", title);
        notice.addProperty("msg_desc", desc);
        notice.add("msg_payload", payload);
        notices.computeIfAbsent(uid, key -> new ArrayList<>()).add(notice);
        server.publish("MSZYPATIENT" + uid, notice);
    }

    private JsonObject message(Session session, String type, String title, String desc, JsonObject payload) {
        JsonObject msg = new JsonObject();
        msg.addProperty("msg_type", type);
        msg.addProperty("topic_id", session.topicId);
        msg.addProperty("order_id", session.billId);
        msg.addProperty("msg_title", title);
        msg.addProperty("msg_desc", desc);
        msg.add("msg_payload", payload);
        msg.addProperty("msg_time", String.valueOf(server.now()));
        return msg;
    }

    private JsonObject meta(Session session) throws TcmServer.ApiError {
        JsonObject doctor = server.catalog.doctor(session.doctorId);
        JsonObject info = new JsonObject();
        for (String key : new String[]{"head_url", "name", "id", "title", "organ", "skill", "description"}) {
            info.add(key, doctor.get(key));
        }
        info.addProperty("consult_price", String.valueOf(doctor.get("consult_price").getAsInt()));
        info.addProperty("consult_on", doctor.get("consult_on").getAsString());
        info.addProperty("volunteer_consult_on", doctor.get("volunteer_consult_on").getAsString());
        info.addProperty("volunteer_consult_limit", "10");
        info.addProperty("volunteer_consult_count", "0");
        boolean finished = session.finished(server.now());
        JsonObject meta = new JsonObject();
        meta.add("user_info", info);
        meta.add("comment", new JsonObject());
        meta.addProperty("topic_id", session.topicId);
        meta.addProperty("order_id", session.billId);
        meta.addProperty("consult", finished ? "2" : "1");
        meta.addProperty("order_type", session.type);
        meta.addProperty("order_status", finished ? "5" : session.status);
        meta.addProperty("remain_time", "3".equals(session.status) ? session.end - server.now() : CONSULT_TIME);
        meta.addProperty("need_further_consult", session.needFurtherConsult ? "1" : "0");
        meta.addProperty("can_notity_doctor_online", session.reminded ? "0" : "1");
        return meta;
    }

    private Session bill(String billId) throws TcmServer.ApiError {
        Session session = sessions.get(billId);
        if (session == null) {
            throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
        }
        return session;
    }

    Session topic(String topicId) throws TcmServer.ApiError {
        for (Session session : sessions.values()) {
            if (session.topicId.equals(topicId)) {
                return session;
            }
        }
        throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
    }

    private static long stamp(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
