package tcmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the server stand-in: herb orders. The prescriptions of the seed's diagnoses, each user's
 * delivery addresses, the decoction fee, orders created unpaid with a charge for the payment
 * activity (paid when the provider calls /pay/notify), and the order list and details.
 */
class Orders {

    static final int WRONG_MONEY = 31;

    static class Order {
        final String id;
        final String uid;
        final JsonObject diagnosis;
        final JsonObject address;
        final String herbState;
        final int num;
        final BigDecimal unitPrice;
        final BigDecimal processing;
        final BigDecimal total;
        final String message;
        final String channel;
        final long created;
        String status = "UNPAY";
        long paidAt;
        String pharmacy;
        String expressCharge;

        Order(String id, String uid, JsonObject diagnosis, JsonObject address, String herbState, int num,
              BigDecimal unitPrice, BigDecimal processing, String message, String channel, long created) {
            this.id = id;
            this.uid = uid;
            this.diagnosis = diagnosis;
            this.address = address;
            this.herbState = herbState;
            this.num = num;
            this.unitPrice = unitPrice;
            this.processing = processing;
            this.total = unitPrice.multiply(BigDecimal.valueOf(num)).add(processing);
            this.message = message;
            this.channel = channel;
            this.created = created;
        }
    }

    private final TcmServer server;
    private final Map<String, List<JsonObject>> addresses = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    private int addressCount;

    Orders(TcmServer server) {
        this.server = server;
        server.ops.put("xlyg_purchase_main", call -> {
            JsonObject diagnosis = diagnosis(call.need("diagnosis_id"));
            JsonObject herbStates = new JsonObject();
            herbStates.addProperty("药材", 0);
            herbStates.addProperty("汤剂", 1);
            JsonArray prescs = new JsonArray();
            int n = 0;
            for (JsonElement element : diagnosis.getAsJsonArray("prescs")) {
                JsonObject presc = element.getAsJsonObject().deepCopy();
                presc.addProperty("herb_id", "h" + (++n));
                presc.addProperty("hint", "");
                presc.addProperty("warning", "");
                prescs.add(presc);
            }
            JsonObject content = new JsonObject();
            content.addProperty("uid", call.get("uid"));
            content.add("herbStates", herbStates);
            content.add("pharmacy", server.seed.get("pharmacies"));
            content.add("num", diagnosis.get("num"));
            content.addProperty("bg_url", "");
            content.add("unitPrice", diagnosis.get("unit_price"));
            content.add("order_id", diagnosis.get("id"));
            content.add("prescs", prescs);
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("xlyg_get_user_addr_list", call -> {
            JsonArray content = new JsonArray();
            addresses.getOrDefault(call.need("uid"), new ArrayList<>()).forEach(content::add);
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("xlyg_update_user_addr", call -> {
            List<JsonObject> list = addresses.computeIfAbsent(call.need("uid"), key -> new ArrayList<>());
            JsonObject address = null;
            for (JsonObject known : list) {
                if (known.get("addr_id").getAsString().equals(call.get("addr_id"))) {
                    address = known;
                }
            }
            if ("1".equals(call.get("is_del"))) {
                if (address == null) {
                    throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
                }
                list.remove(address);
                return TcmServer.ok();
            }
            if (address == null) {
                address = new JsonObject();
                address.addProperty("addr_id", "a" + (++addressCount));
                list.add(address);
            }
            for (String key : new String[]{"user_name", "user_phone", "city", "address", "area"}) {
                address.addProperty(key, call.need(key));
            }
            JsonObject reply = TcmServer.ok();
            reply.add("content", address);
            return reply;
        });
        server.ops.put("xlyg_get_express_charge", call -> {
            int num = Integer.parseInt(call.need("pay_num"));
            JsonObject content = new JsonObject();
            content.addProperty("boil_cost", "1".equals(call.get("herb_state"))
                    ? String.valueOf(num * server.seed.get("boil_cost_per_dose").getAsInt()) : "0");
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("xlyg_herb_pay_order", call -> {
            String uid = call.need("uid");
            JsonObject address = null;
            for (JsonObject known : addresses.getOrDefault(uid, new ArrayList<>())) {
                if (known.get("addr_id").getAsString().equals(call.need("addr_id"))) {
                    address = known;
                }
            }
            if (address == null) {
                throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
            }
            JsonObject diagnosis = diagnosis(call.need("diagnosis_id"));
            BigDecimal unitPrice = new BigDecimal(diagnosis.get("unit_price").getAsString());
            Order order = new Order("o" + (orders.size() + 1), uid, diagnosis, address, call.need("herb_states"),
                    Integer.parseInt(call.need("pay_num")), unitPrice, new BigDecimal(call.need("processing_cost")),
                    call.get("message"), call.need("channel"), server.now());
            BigDecimal money;
            try {
                money = new BigDecimal(call.need("money"));
            } catch (NumberFormatException e) {
                throw new TcmServer.ApiError(WRONG_MONEY);
            }
            if (money.compareTo(order.total) != 0) {
                throw new TcmServer.ApiError(WRONG_MONEY);
            }
            order.pharmacy = call.get("pharmacy");
            order.expressCharge = call.get("express_charge");
            orders.put(order.id, order);
            JsonObject charge = new JsonObject();
            charge.addProperty("id", "ch_" + order.id);
            charge.addProperty("order_no", order.id);
            charge.addProperty("channel", order.channel);
            charge.addProperty("amount", order.total.movePointRight(2).intValue());
            charge.addProperty("notify_url", server.baseUrl() + "/pay/notify?order_no=" + order.id);
            JsonObject content = new JsonObject();
            content.addProperty("pay_info", charge.toString());
            content.addProperty("order_id", order.id);
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("xlyg_get_order_list", call -> {
            JsonArray content = new JsonArray();
            for (Order order : orders.values()) {
                if (order.uid.equals(call.need("uid"))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("uid", order.uid);
                    item.addProperty("doctor_name", doctorName(order));
                    item.addProperty("order_id", order.id);
                    item.addProperty("order_price", order.total.toPlainString());
                    item.addProperty("user_type", "0");
                    item.addProperty("order_status", order.status);
                    item.addProperty("order_datetime", time(order.created));
                    content.add(item);
                }
            }
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("xlyg_order_detail", call -> {
            Order order = orders.get(call.need("order_id"));
            if (order == null || !order.uid.equals(call.get("uid"))) {
                throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
            }
            JsonObject info = new JsonObject();
            info.addProperty("num", order.num);
            info.add("title", order.diagnosis.get("title"));
            info.addProperty("description", "");
            info.add("presc", order.diagnosis.getAsJsonArray("prescs"));
            JsonObject content = new JsonObject();
            content.addProperty("doctor_name", doctorName(order));
            content.addProperty("express_charge", order.expressCharge);
            content.add("prescription_info", info);
            content.add("area_id", order.address.get("area"));
            content.add("receiver", order.address.get("user_name"));
            content.addProperty("tracking_num", "");
            content.addProperty("destination", order.address.get("city").getAsString()
                    + order.address.get("address").getAsString());
            content.addProperty("patient_sex", "");
            content.add("service_tel", server.seed.get("service_tel"));
            content.add("receive_tel", order.address.get("user_phone"));
            content.addProperty("pharmacy_id", order.pharmacy);
            content.addProperty("refuse_content", "");
            content.addProperty("refuse_type", "");
            content.addProperty("patient_name", "");
            content.addProperty("patient_symptoms", "");
            content.addProperty("order_status", order.status);
            content.addProperty("herb_states", order.herbState);
            content.addProperty("create_time", time(order.created));
            content.add("city", order.address.get("city"));
            content.addProperty("remarks", order.message);
            content.addProperty("order_price", order.total.toPlainString());
            content.addProperty("patient_age", "");
            content.addProperty("processing_cost", order.processing.toPlainString());
            content.addProperty("sign_cost", order.unitPrice.toPlainString());
            content.addProperty("pay_type", order.channel);
            content.addProperty("pay_num", order.num);
            content.addProperty("pay_success_time", order.paidAt == 0 ? "" : time(order.paidAt));
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
    }

    /** The provider's webhook: the charge of this order is paid. */
    boolean paid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return false;
        }
        order.status = "ALPAY";
        order.paidAt = server.now();
        return true;
    }

    private JsonObject diagnosis(String id) throws TcmServer.ApiError {
        for (JsonElement element : server.seed.getAsJsonArray("diagnoses")) {
            if (id.equals(element.getAsJsonObject().get("id").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
    }

    private String doctorName(Order order) throws TcmServer.ApiError {
        return server.catalog.doctor(order.diagnosis.get("doctor_id").getAsString()).get("name").getAsString();
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }
}
