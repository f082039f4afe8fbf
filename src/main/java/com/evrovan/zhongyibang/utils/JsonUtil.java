/*
 * Builds the JSON request strings for payment, diagnosis and user profile data by appending text
 * to a StringBuffer, and parses UTF-8 bytes into an org.json object. Each builder first replaces
 * null string arguments with "" and then writes a fixed key order. The diagnosis and user builders
 * can optionally URL-encode the whole result. Only some fields go through escape, so the other
 * fields are written exactly as given.
 */
package com.evrovan.zhongyibang.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class JsonUtil {
    /**
     * The UTF-8 JSON object in data, or null when it is not one.
     */
    public static JSONObject parse(byte[] data) {
        try {
            // A null array throws NullPointerException inside the String constructor, and that
            // exception is caught, so parse(null) returns null.
            return new JSONObject(new String(data, "UTF-8"));
        } catch (JSONException | UnsupportedEncodingException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Only pageUrl is defaulted, so a null id, type or channel is appended by StringBuffer as the
     * text null. No field is escaped.
     */
    public static String makePaymentInfo(String doctorId, String patientId, String payType,
            String payChannel, String pageUrl) {
        pageUrl = pageUrl == null ? "" : pageUrl;
        StringBuffer sb = new StringBuffer();

        // {"patient_id":"1", "doctor_id":"2", "type":"1",
        // "bank_id":"ABC", "page_url":""}

        sb.append("{");
        sb.append("\"patient_id\":\"").append(patientId).append("\",")
                .append("\"doctor_id\":\"").append(doctorId).append("\",")
                .append("\"type\":\"").append(payType).append("\",")
                .append("\"bank_id\":\"").append(payChannel).append("\",")
                .append("\"page_url\":\"").append(pageUrl).append("\"");
        sb.append("}");

        return sb.toString();
    }

    /** Escapes text for use inside a JSON string. */
    private static String escape(String text) {
        // Backslashes are replaced first so the backslashes added for quotes and control
        // characters are not doubled; a"b becomes a\"b, not a\\"b. The text must be non-null,
        // because replace on null throws.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Produces
     * {"sex":..,"age":..,"disease":..,"symptom":..,"tags":[{"name":..},..],"tongue":{k:v,..}}.
     * Only disease, symptom and tag names are escaped. The list elements are passed to escape as
     * they are, so a null element throws.
     */
    public static String makeDiagnosisInfo(String sex, String age, String disease,
            String symptom, ArrayList<String> selectedSymptoms, String[] tongues, boolean urlencode) {

        sex = sex == null ? "" : sex;
        age = age == null ? "" : age;
        disease = disease == null ? "" : disease;
        symptom = symptom == null ? "" : symptom;

        StringBuffer sb = new StringBuffer("{");
        sb.append("\"sex\":\"").append(sex).append("\",").append("\"age\":\"").append(age)
                .append("\",").append("\"disease\":\"").append(escape(disease)).append("\",")
                .append("\"symptom\":\"").append(escape(symptom)).append("\",").append("\"tags\":");

        // A null or empty list still writes "tags":[], so the key is always present.
        if (selectedSymptoms == null || selectedSymptoms.size() == 0) {
            sb.append("[]");
        } else {
            sb.append("[");

            int len = selectedSymptoms.size();
            for (int i = 0; i < len; i++) {
                String subSymptom = selectedSymptoms.get(i);

                sb.append("{");
                sb.append("\"name\":").append("\"").append(escape(subSymptom)).append("\"");
                sb.append("}");

                // A comma is written after every element except the last, so two tags give
                // [{..},{..}] with no trailing comma.
                if (i < (len - 1)) {
                    sb.append(",");
                }
            }
            sb.append("]");
        }

        sb.append(",\"tongue\":");
        sb.append("{");
        // A null tongues array leaves an empty object, "tongue":{}.
        if (tongues != null) {
            ArrayList<String> tongueslist = new ArrayList<String>();
            for (String tongue : tongues) {
                // Null and empty entries are filtered out before counting, so the comma logic
                // below uses the length of the filtered list, not the length of the array.
                if (tongue != null && !"".equals(tongue))
                    tongueslist.add(tongue);
            }

            int len = tongueslist.size();
            for (int i = 0; i < len; i++) {
                // Each entry has the form key@@@value; "舌质@@@胖大舌" writes "舌质":"胖大舌" without
                // escaping. An entry without @@@ splits into one element, and reading
                // tonguepair[1] then throws ArrayIndexOutOfBoundsException.
                String[] tonguepair = tongueslist.get(i).split("@@@");

                sb.append("\"").append(tonguepair[0]).append("\":").append("\"")
                        .append(tonguepair[1]).append("\"");

                if (i < (len - 1)) {
                    sb.append(",");
                }
            }
        }

        sb.append("}");

        sb.append("}");
        String result = "";
        // URLEncoder uses form encoding, so spaces become + and the braces and quotes are
        // percent-encoded. If the charset is rejected, the raw JSON is returned instead.
        if (urlencode) {
            try {
                result = URLEncoder.encode(sb.toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                result = sb.toString();
            }
        } else {
            result = sb.toString();
        }
        return result;
    }

    /**
     * Same output as the other overload but without a "tongue" key; the tags array is followed
     * directly by the closing brace.
     */
    public static String makeDiagnosisInfo(String sex, String age, String disease,
            String symptom, ArrayList<String> selectedSymptoms, boolean urlencode) {

        sex = sex == null ? "" : sex;
        age = age == null ? "" : age;
        disease = disease == null ? "" : disease;
        symptom = symptom == null ? "" : symptom;

        StringBuffer sb = new StringBuffer("{");
        sb.append("\"sex\":\"").append(sex).append("\",").append("\"age\":\"").append(age)
                .append("\",").append("\"disease\":\"").append(escape(disease)).append("\",")
                .append("\"symptom\":\"").append(escape(symptom)).append("\",").append("\"tags\":");

        if (selectedSymptoms == null || selectedSymptoms.size() == 0) {
            sb.append("[]");
        } else {
            sb.append("[");

            int len = selectedSymptoms.size();
            for (int i = 0; i < len; i++) {
                String subSymptom = selectedSymptoms.get(i);

                sb.append("{");
                sb.append("\"name\":").append("\"").append(escape(subSymptom)).append("\"");
                sb.append("}");
                if (i < (len - 1)) {
                    sb.append(",");
                }
            }
            sb.append("]");
        }

        sb.append("}");
        String result = "";
        if (urlencode) {
            try {
                result = URLEncoder.encode(sb.toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                result = sb.toString();
            }
        } else {
            result = sb.toString();
        }
        return result;
    }

    /**
     * Writes nick_name, head_url, sex, birthday and age in that order, each as a string value.
     */
    public static String makeUserInfo(String nickname, String sex, String head_icon,
            String birthday, String age, boolean urlencode) {
        nickname = nickname == null ? "" : nickname;
        sex = sex == null ? "" : sex;
        head_icon = head_icon == null ? "" : head_icon;
        birthday = birthday == null ? "" : birthday;
        age = age == null ? "" : age;

        StringBuffer sb = new StringBuffer("{");
        // Only the nickname is escaped as a JSON string, e.g. a"b becomes a\"b. The other fields
        // are written as given.
        sb.append("\"nick_name\":\"").append(escape(nickname)).append("\",")
                .append("\"head_url\":\"").append(head_icon).append("\",").append("\"sex\":\"")
                .append(sex).append("\",").append("\"birthday\":\"").append(birthday)
                .append("\",").append("\"age\":\"").append(age).append("\"}");

        String result = "";
        if (urlencode) {
            try {
                result = URLEncoder.encode(sb.toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                result = sb.toString();
            }
        } else {
            result = sb.toString();
        }

        return result;
    }

    /**
     * Prints
     * {"sex":"23","age":"0","disease":"高血压","symptom":"发热","tags":[{"name":"口渴"},{"name":"口臭"}],"tongue":{"舌质":"胖大舌","舌胎":"胖大舌"}}.
     */
    public static void main(String[] args) {
        ArrayList<String> symptoms = new ArrayList<String>();
        symptoms.add("口渴");
        symptoms.add("口臭");
        ArrayList<String> tongues = new ArrayList<String>();
        tongues.add("舌质@@@胖大舌");
        tongues.add("舌胎@@@胖大舌");
        System.out.println(makeDiagnosisInfo("23", "0", "高血压", "发热", symptoms,
                tongues.toArray(new String[tongues.size()]), false));
    }

}
