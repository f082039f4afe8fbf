/*
 * Builds the app's static reference data: a fixed questionnaire list, tongue image lookup tables,
 * and symptom groups parsed from JSON. init fills all three, and callers read the public static
 * collections afterwards, with getSymptomPos choosing a symptom group by sex. The symptom JSON
 * comes either from a cached file in the app's files directory or from a bundled asset. The choice
 * depends on the file's size and on its "version" compared with
 * BaseConfigration.SYMPTOMDATAVERSION. Each init call appends to QUESTIONS and SUPER_SYMPTOMS
 * again, while TONGUEMAPS entries are simply replaced.
 */
package com.evrovan.zhongyibang.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.IOUtil;
import com.zenmerix.patient.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class DataFactory {

    /**
     * Filled in insertion order by question_init, so each question's position in the list is its
     * order in the questionnaire.
     */
    public static final ArrayList<Question> QUESTIONS = new ArrayList<Question>();
    /**
     * Outer keys are the four tongue feature categories; each inner map goes from a label to a
     * drawable resource id.
     */
    public static final HashMap<String, HashMap<String, Integer>> TONGUEMAPS = new HashMap<String, HashMap<String, Integer>>();
    /**
     * Starts at 1 and is overwritten by supersymptom_parse with the "version" of whichever JSON
     * was actually loaded, so it can differ from BaseConfigration.SYMPTOMDATAVERSION.
     */
    public static int SYMPTOMDATAVERSION = 1;

    private static void tongue_init() {
        // Each of the four inner maps begins with the same key pointing to R.drawable.normal, so
        // the same label resolves to one image in every category.
        HashMap<String, Integer> coatingColors = new HashMap<String, Integer>();
        coatingColors.put("正常", R.drawable.normal);
        coatingColors.put("薄白苔", R.drawable.bobai);
        coatingColors.put("薄黄苔", R.drawable.bohuang);
        coatingColors.put("白腻苔", R.drawable.baini);
        coatingColors.put("黄腻苔", R.drawable.huangni);
        coatingColors.put("褐苔", R.drawable.tongue);
        coatingColors.put("黑苔", R.drawable.black);
        coatingColors.put("无苔", R.drawable.none);
        TONGUEMAPS.put("舌苔颜色", coatingColors);

        HashMap<String, Integer> bodyShapes = new HashMap<String, Integer>();
        bodyShapes.put("正常", R.drawable.normal);
        bodyShapes.put("胖大舌", R.drawable.pangda);
        bodyShapes.put("齿痕舌", R.drawable.chihen);
        bodyShapes.put("瘦小舌", R.drawable.shouxiao);
        bodyShapes.put("中裂舌", R.drawable.zhonglie);
        bodyShapes.put("舌剥落", R.drawable.boluo);
        TONGUEMAPS.put("舌体形态", bodyShapes);

        HashMap<String, Integer> bodyColors = new HashMap<String, Integer>();
        bodyColors.put("正常", R.drawable.normal);
        bodyColors.put("淡白舌", R.drawable.danbai);
        bodyColors.put("红舌", R.drawable.hong);
        bodyColors.put("紫红舌", R.drawable.zihong);
        bodyColors.put("青紫舌", R.drawable.qinzi);
        bodyColors.put("瘀斑舌", R.drawable.yuban);
        TONGUEMAPS.put("舌体颜色", bodyColors);

        HashMap<String, Integer> moistures = new HashMap<String, Integer>();
        moistures.put("正常", R.drawable.normal);
        moistures.put("水滑苔", R.drawable.shuihua);
        moistures.put("干燥苔", R.drawable.ganzao);
        TONGUEMAPS.put("舌体干湿度", moistures);
    }

    /**
     * Outer index is a group chosen by getSymptomPos (0 for sex "0" or unknown, 1 otherwise); each
     * group lists body positions with their symptoms.
     */
    public static ArrayList<ArrayList<SymptomPos>> SUPER_SYMPTOMS = new ArrayList<ArrayList<SymptomPos>>();

    // Uses the cached symptom file when it is present and recent enough, otherwise the bundled asset.
    private static void supersymptom_init() {
        byte[] data = null;
        File dir = ZhongYiBangApplication.getInstance().getFilesDir();
        File symptomfile = new File(dir, BaseConfigration.SYMPTOM);
        try {
            // When the configured version is zero or negative, the cached file is used without any
            // version check, as long as it has at least 32 bytes.
            if (BaseConfigration.SYMPTOMDATAVERSION <= 0) {
                data = IOUtil.readFromFile(symptomfile);
                // A null result or fewer than 32 bytes counts as no usable cache, so the bundled
                // asset is read instead.
                if (data == null || data.length < 32) {
                    data = IOUtil.readFromInputStream(ZhongYiBangApplication
                            .getInstance().getAssets()
                            .open(BaseConfigration.ASSETSYMPTOM));
                }
                supersymptom_parse(data);
            } else {
                data = IOUtil.readFromFile(symptomfile);
                if (data != null && data.length >= 32) {
                    String symptomJson = new String(data, "utf-8");
                    // This parses the whole file only to read "version", and supersymptom_parse
                    // parses it again. A file that is malformed or lacks "version" counts as
                    // older, so the bundled asset is read.
                    int version = -1;
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement jsonElement = parser.parse(symptomJson);
                        version = jsonElement.getAsJsonObject().get("version")
                                .getAsInt();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // Example: with a configured version of 3, a cached file declaring 3 or 4 is
                    // used, while one declaring 2 (or -1 from a failed read) falls back to the
                    // asset.
                    if (version >= BaseConfigration.SYMPTOMDATAVERSION) {
                        supersymptom_parse(data);
                    } else {
                        data = IOUtil.readFromInputStream(ZhongYiBangApplication
                                .getInstance().getAssets()
                                .open(BaseConfigration.ASSETSYMPTOM));
                        supersymptom_parse(data);
                    }
                } else {
                    data = IOUtil.readFromInputStream(ZhongYiBangApplication
                            .getInstance().getAssets()
                            .open(BaseConfigration.ASSETSYMPTOM));
                    supersymptom_parse(data);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects {"version":n,"content":[[{"id","pos","symptoms":[{"id","name"}]}]]}; e.g. one group
     * holding one position with one symptom yields SUPER_SYMPTOMS of size 1, whose single
     * SymptomPos has one SuperSymptom.
     */
    private static void supersymptom_parse(byte[] data) {
        try {
            String symptomJson = new String(data, "utf-8");
            JsonParser parser = new JsonParser();
            // Malformed JSON, or a missing key that makes get return null, raises a runtime
            // exception here that the UnsupportedEncodingException handler below does not catch.
            JsonObject obj = parser.parse(symptomJson).getAsJsonObject();
            SYMPTOMDATAVERSION = obj.get("version").getAsInt();
            JsonArray jsonArray = obj.get("content").getAsJsonArray();
            // Results are appended to SUPER_SYMPTOMS without clearing it first, so a second load
            // adds its groups after the earlier ones.
            for (JsonElement content : jsonArray) {
                ArrayList<SymptomPos> superSymptoms = new ArrayList<SymptomPos>();
                for (JsonElement element : content.getAsJsonArray()) {
                    // obj is reused for each nesting level; reading "id" and "pos" before
                    // descending is what keeps the position's own values from being overwritten.
                    obj = element.getAsJsonObject();
                    int id = obj.get("id").getAsInt();
                    String name = obj.get("pos").getAsString();
                    SymptomPos pos = new SymptomPos(id, name);
                    JsonArray supersarr = obj.get("symptoms").getAsJsonArray();
                    for (JsonElement element1 : supersarr) {
                        obj = element1.getAsJsonObject();
                        id = obj.get("id").getAsInt();
                        name = obj.get("name").getAsString();
                        SuperSymptom superSymptom = new SuperSymptom(id, name);
                        pos.addSuperSymptom(superSymptom);
                    }
                    superSymptoms.add(pos);
                }
                SUPER_SYMPTOMS.add(superSymptoms);
            }

            // These copies are set only after a full successful parse. BACKSUPER_SYMPTOMS is made
            // to refer to the same list object, not a copy, so any later change to one shows in
            // the other.
            BACKSYMPTOMDATAVERSION = SYMPTOMDATAVERSION;
            BACKSUPER_SYMPTOMS = SUPER_SYMPTOMS;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static int BACKSYMPTOMDATAVERSION = 1;
    public static ArrayList<ArrayList<SymptomPos>> BACKSUPER_SYMPTOMS = new ArrayList<ArrayList<SymptomPos>>();

    /**
     * Null, empty or "0" selects group 0; any other value selects group 1 when it exists, else
     * group 0. If nothing was loaded, get(0) throws IndexOutOfBoundsException.
     */
    public static ArrayList<SymptomPos> getSymptomPos(String sex) {
        if (sex == null || "".equals(sex)) {
            return DataFactory.SUPER_SYMPTOMS.get(0);
        }

        if ("0".equals(sex)) {
            return DataFactory.SUPER_SYMPTOMS.get(0);
        } else {
            if (DataFactory.SUPER_SYMPTOMS.size() > 1) {
                return DataFactory.SUPER_SYMPTOMS.get(1);
            } else {
                return DataFactory.SUPER_SYMPTOMS.get(0);
            }
        }
    }

    private static void question_init() {
        QUESTIONS.add(new Question("您容易疲乏吗？", 1));
        QUESTIONS.add(new Question("您体力充沛吗？", 1));
        QUESTIONS.add(new Question("您喜欢安静，懒得说话吗？", 1));
        QUESTIONS.add(new Question("您说话声音低弱无力吗？", 1));
        QUESTIONS.add(new Question("您容易失眠吗？", 1));
        QUESTIONS.add(new Question("您感觉闷闷不乐，情绪低沉吗？", 1));
        QUESTIONS.add(new Question("您无缘无故叹气吗？", 1));
        QUESTIONS.add(new Question("您精神紧张、焦虑不安吗？", 1));
        QUESTIONS.add(new Question("您多愁善感、感情脆弱吗？", 1));
        QUESTIONS.add(new Question("您容易感到害怕或受到惊吓吗？", 1));
        QUESTIONS.add(new Question("您容易忘事（健忘）吗？", 1));
        QUESTIONS.add(new Question("您面色晦暗或容易出现褐斑吗？", 2));
        QUESTIONS.add(new Question("您有额部油脂分泌多的现象吗？", 1));
        QUESTIONS.add(new Question("您面部或鼻部有油腻感或者油亮发光吗？", 1));
        QUESTIONS.add(new Question("您脸上容易生座疮或皮肤容易生疮疖吗？", 1));
        QUESTIONS.add(new Question("您面部两颊潮红或偏红吗？", 1));
        QUESTIONS.add(new Question("您两颧部有细微红斑吗？", 1));
        QUESTIONS.add(new Question("您皮肤或口唇干吗？", 1));
        QUESTIONS.add(new Question("您口唇颜色偏黯吗？", 2));
        QUESTIONS.add(new Question("您口唇的颜色比一般人红吗？", 2));
        QUESTIONS.add(new Question("您会出现黑眼圈吗？", 1));
        QUESTIONS.add(new Question("您上眼睑比别人肿（上眼睑有轻微隆起的现象）吗？", 2));
        QUESTIONS.add(new Question("您的皮肤一抓就红，并出现抓痕吗？", 1));
        QUESTIONS.add(new Question("您的皮肤在不知不觉中会出现青紫瘀斑（皮下出血）吗？", 1));
        QUESTIONS.add(new Question("您的皮肤起荨麻疹（风团、风疹块、风疙瘩）吗？", 1));
        QUESTIONS.add(new Question("您的皮肤因过敏出现紫癜（紫红色瘀点、瘀斑）吗？", 1));
        QUESTIONS.add(new Question("您感到眼睛干涩吗？", 1));
        QUESTIONS.add(new Question("您感到口干咽燥，总想喝水吗?", 1));
        QUESTIONS.add(new Question("您感到口苦或嘴里有苦味吗？", 1));
        QUESTIONS.add(new Question("您嘴里有黏黏的感觉吗？", 1));
        QUESTIONS.add(new Question("您平时痰多，特别是感到咽喉部总有痰堵着吗？", 1));
        QUESTIONS.add(new Question("您咽喉部有异物感，口吐之不出，咽之不下吗？", 1));
        QUESTIONS.add(new Question("您舌苔厚腻或有舌苔厚厚的感觉吗?", 1));
        QUESTIONS.add(new Question("您感到胸闷或腹部胀满吗？", 1));
        QUESTIONS.add(new Question("您感觉身体沉重不轻松或不爽快吗？", 1));
        QUESTIONS.add(new Question("您腹部肥满松软吗？", 2));
        QUESTIONS.add(new Question("您身上有哪里疼痛吗？", 1));
        QUESTIONS.add(new Question("您胁肋部或乳房胀痛吗？", 1));
        QUESTIONS.add(new Question("您容易心慌吗？", 1));
        QUESTIONS.add(new Question("您容易气短（呼吸短促，喘不上气）吗？", 1));
        QUESTIONS.add(new Question("您容易头晕或站起时眩晕吗？", 1));
        QUESTIONS.add(new Question("您活动量稍大就容易出虚汗吗？", 1));
        QUESTIONS.add(new Question("您手脚发凉吗？", 1));
        QUESTIONS.add(new Question("您感到脚心发热吗？？", 1));
        QUESTIONS.add(new Question("您感觉身体、脸上发热吗？", 1));
        QUESTIONS.add(new Question("您比别人容易患感冒吗？", 1));
        QUESTIONS.add(new Question("您没有感冒也会打喷嚏吗？", 1));
        QUESTIONS.add(new Question("您没有感冒也会鼻痒。流鼻涕吗？", 1));
        QUESTIONS.add(new Question("您能适应外界自然和社会环境变化吗？", 1));
        QUESTIONS.add(new Question("您有因季节变化、地理变化或异味等原因而喘促的现象吗？", 1));
        QUESTIONS.add(new Question("您容易过敏（药物、食物、气味、花粉、季节交替时、气候变化）吗？", 1));
        QUESTIONS.add(new Question("您比一般人耐受不了寒冷（冬天是寒冷，夏天的冷空调、电扇等）吗？", 1));
        QUESTIONS.add(new Question("您冬天更怕冷，夏天不喜欢冷空调、电扇等）吗？", 1));
        QUESTIONS.add(new Question("您感到怕冷，衣服比别人穿得多吗？", 1));
        QUESTIONS.add(new Question("您胃脘部、背部、腰膝部怕冷吗？", 1));
        QUESTIONS.add(new Question("您受凉或吃（喝）凉的东西后，容易腹泻拉肚子吗？", 1));
        QUESTIONS.add(new Question("您吃（喝）凉的东西会感到不舒服或者怕吃（喝）凉的东西吗？", 1));
        QUESTIONS.add(new Question("您容易便秘或大便干燥吗？", 1));
        QUESTIONS.add(new Question("您大便有黏滞不爽，有解不尽的感觉吗？", 1));
        QUESTIONS.add(new Question("您小便时尿道有发热感、尿色浓（深）吗？", 1));
        // The last entry uses the four-argument constructor, which carries two text and number
        // pairs; the texts label them for male and female respondents respectively.
        QUESTIONS.add(new Question("您的阴囊潮湿吗？（限男性回答）", 1, "您带下色黄（白带颜色发黄）吗？（限女性回答）", 1));

    }

    /**
     * question_init and tongue_init use only constants, while supersymptom_init needs
     * ZhongYiBangApplication.getInstance() to return an instance whose files directory and assets
     * can be read.
     */
    public static void init() {
        question_init();
        supersymptom_init();
        tongue_init();
    }
}
