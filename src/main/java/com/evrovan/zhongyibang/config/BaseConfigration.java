/*
 * Holds app-wide settings as static fields: server endpoints, runtime state shared across the app
 * (user ids, version, login and network flags), and fixed string keys and file names. The static
 * block picks the test or production hosts from DEBUG, then lets Java system properties replace
 * them and the symptom data link. HTML_HOST and PERSONALCENTER are copied from HOST only after
 * those replacements. The block runs once, at class initialization, so later changes to DEBUG or
 * HOST do not move the other endpoint fields.
 */
package com.evrovan.zhongyibang.config;

public class BaseConfigration {
    /**
     * Only read inside the static block while the class initializes, so setting it afterwards does
     * not switch the hosts.
     */
    public static boolean DEBUG = false;
    public static final String TCM_PATH = "/tcm";
    public static String HOST = "";
    public static String SECUREHOST = "";
    public static String MQTT_SERVER="";
    /**
     * Blank finals, assigned once at the end of the static block from the HOST value left after
     * any system property override.
     */
    public static final String HTML_HOST;
    public static final String PERSONALCENTER;
    //配置数据相关
    public static final String SYMPTOM = "symptom.txt";
    /**
     * Assigned in the static block: the zhongyibang.SYMPTOMDATAUPDATELINK property if set,
     * otherwise the default link given there.
     */
    public static final String SYMPTOMDATAUPDATELINK;
    public static final String ASSETSYMPTOM = "configdata/symptom.txt";
    public static final String DISEASE = "chronic_disease";       //病史
    public static final String ALLERGY_HISTORY = "allergic_history";    //过敏史
    public static final String HABIT = "habits";            //习惯
    public static final String DISEASE_HISTORY = "anamnesis";    //既往史
    public static final String ASSISTS = "assists";         //帮助诊断信息
    /**
     * Starts at -1, which matches neither CONNECTED (1) nor DISCONNECTD (0) declared below.
     */
    public static int NETWORKSTATUS = -1;
    public static int VERSIONCODE = 0;
    public static String VERSION = "0.0";
    public static String MID = "0000";
    public static String UID = "0000";
    public static String PID = "0000";
    public static String EUID = "0000";
    public static boolean LOGIN = false;
    public static boolean INTRO = false;
    public static boolean fromServer = true;
    public static boolean fromServerALL = true;
    public static String GPS = "";
    public static boolean DIAGONOSISRUNNING = false;
    public static boolean ISUPDATED = false;
    public static boolean SPLASHED=false;
    public static String CHANNEL="Sogou";
    public static int SYMPTOMDATAVERSION=0;
    public static int   SDKINT=0;
    public static String CLIENTID="";

    static {
        // DEBUG is declared and set earlier in the class text, so its initializer has already run
        // when this block reads it.
        if(DEBUG) {
            BaseConfigration.HOST="http://test.clinic.example";
            BaseConfigration.SECUREHOST="https://test.clinic.example";
            BaseConfigration.MQTT_SERVER="tcp://203.0.113.6:51883";
        }else {
            BaseConfigration.HOST = "http://api.clinic.example";
            BaseConfigration.SECUREHOST = "https://api.clinic.example";
            BaseConfigration.MQTT_SERVER="tcp://203.0.113.154:51883";
        }
        // Java system properties (zhongyibang.HOST and so on) point these at another server.
        HOST = System.getProperty("zhongyibang.HOST", HOST);
        SECUREHOST = System.getProperty("zhongyibang.SECUREHOST", SECUREHOST);
        MQTT_SERVER = System.getProperty("zhongyibang.MQTT_SERVER", MQTT_SERVER);
        SYMPTOMDATAUPDATELINK = System.getProperty("zhongyibang.SYMPTOMDATAUPDATELINK",
                "http://cdn.tcm.example/app/data/symptom.txt");
        // Copied after the property overrides, so an overridden HOST reaches these two; because
        // they are final, a HOST changed later at run time does not.
        HTML_HOST= HOST;
        PERSONALCENTER=HOST;
    }

    public static final String HEADICONURL = "head_url";
    public static final String NICKNAME = "nick_name";
    public static final String GENDER = "sex";
    public static final String AGE = "age";
    public static final String BIRTHDAY = "birthday";
    public static final String CONSTITUTION = "constitution";
    public static final String CONSTITUTIONTIME = "constitutiontime";
    public static final String CONSTITUTIONINFO = "constitutioninfo";
    public static final String CONSTITUTIONNAME = "constitution_name";
    public static final String IMGDIR = "zhongyibang";

    public static final int UID_TYPE = 0;
    public static final String HOSTNAME = "tcm.example";
    public static final String INDEX = "index";
    public static final String DAY = "today";
    public static final String DELIMIT = "@@@";
    public static final String AUTO_NOTIFY = "auto_notify";
    public static final String ORDER_ID = "order_id";

    public static final String LASTMSGTIMESTAMP = "lastmsgtimestamp";
    /**
     * Pair of status values; NETWORKSTATUS above starts at -1, outside this pair.
     */
    public static final int CONNECTED = 1;
    public static final int DISCONNECTD = 0;
    public static final String PUSHSERVICECLIENTID = "pushserviceclientid";
    public static final String SEARCH_WEB_VIEW_SUGG = "search_web_view_sugg";
    public static final String SEARCH_WEB_VIEW_HINT = "search_web_view_hint";
    public static final String WEBVIEWACTIVITY_PARAM_OPEN_URL = "open_url";
    public static final String WEBVIEWACTIVITY_PARAM_HOST_URL = "host_url";
    public static final String WEBVIEWACTIVITY_PARAM_QUERY_NAME = "queryname";
    public static final String WEBVIEWACTIVITY_PARAM_POST_BYTES = "bytes";
    public static final String SYSMSGFLAG = "sysmsg";
    public static final String LASTSYSMSGTIMESTAMP = "lastsysmsgtimestamp";

    public static final String PERSONALID = "personalid";
    public static final String LASTCOMMENTTIMESTAMP = "lastcommenttimestamp";
    public static final String CONSULT_MEMBER= "ConsultMember";
    public static final String UPDATEVERSION="updateversion";
    public static final String GONGXINVERSION="gongxinversion";

    public static final String GONGXINBU="GongXinBu";
    public static final String INVITE_CODE="invite_code";
}
