/*
 * Holds one person's profile: nickname, age, gender, avatar URL, main-person flag, person id,
 * birthday, constitution data, invite code, uid and four health-history fields. Two static
 * factories build it. One reads a JSON object in which every key is required, and the other reads
 * SharedPreferences with defaults. It is Parcelable, but writeToParcel and the Parcel constructor
 * carry only the ten fields the main constructor takes, in one fixed order.
 */
package com.evrovan.zhongyibang.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.evrovan.zhongyibang.config.BaseConfigration;

public class UserInfo implements Parcelable {
    /**
     * Required by Parcelable; rebuilds each instance through the Parcel constructor.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    private String nickname;
    private String age;
    private String gender;
    private String head_url;
    /**
     * The SharedPreferences factory always sets this to 1, while the JSON factory parses it from
     * is_main.
     */
    private int isMain = 0;
    private String personId;
    private String birthday;
    private String constitution_name;
    private String inviteCode;
    public String getBirthday() {
        return birthday;
    }

    public String getHead_url() {
        return head_url;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public int getIsMain() {
        return isMain;
    }

    public String getPersonId() {
        return personId;
    }

    public String getConstitution_name() {
        return constitution_name;
    }

    public String getConstitution_info() {
        return constitution_info;
    }

    public long getConstitution_time() {
        return constitution_time;
    }


    private String constitution_info;
    private long constitution_time;


    public String getInviteCode() {
        return inviteCode;
    }
    public String getUid() {
        return uid;
    }

    public String getDisease() {
        return disease;
    }

    public String getAllergy() {
        return allergy;
    }

    public String getHabit() {
        return habit;
    }

    public String getAnamnesis() {
        return anamnesis;
    }

    /**
     * These fields are not constructor parameters. Only the JSON factory sets uid and inviteCode,
     * and both factories assign the four health fields directly after construction.
     */
    private String uid;
    private String disease;
    private String allergy;
    private String habit;
    private String anamnesis;

    /**
     * Sets the ten core fields. inviteCode, uid and the health-history fields stay null until a
     * factory assigns them.
     */
    public UserInfo(String nickname, String age, String gender, String head_url, int isMain, String personId,
                    String birthday, String constitution_name, String constitution_info, long constitution_time) {
        this.nickname = nickname;
        this.age = age;
        this.gender = gender;
        this.head_url = head_url;
        this.isMain = isMain;
        this.personId = personId;
        this.birthday = birthday;
        this.constitution_name = constitution_name;
        this.constitution_info = constitution_info;
        this.constitution_time = constitution_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickname);
        dest.writeString(age);
        dest.writeString(gender);
        dest.writeString(head_url);
        dest.writeInt(isMain);
        dest.writeString(personId);
        dest.writeString(birthday);
        dest.writeString(constitution_name);
        dest.writeString(constitution_info);
        dest.writeLong(constitution_time);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so both methods must change together.
     */
    public UserInfo(Parcel in){
        nickname = in.readString();
        age = in.readString();
        gender = in.readString();
        head_url = in.readString();
        isMain = in.readInt();
        personId = in.readString();
        birthday = in.readString();
        constitution_name = in.readString();
        constitution_info = in.readString();
        constitution_time = in.readLong();
    }

    /**
     * Every key must be present with a non-null value. For a missing key, get returns null and the
     * getAsString call fails, and a JSON null cannot be read as a string either. is_main and
     * constitution_time arrive as strings and are parsed, so "1" gives 1, while a non-numeric
     * value throws NumberFormatException.
     */
    public static UserInfo from(JsonObject object){
        String nick_name = object.get("nick_name").getAsString();
        String age = object.get("age").getAsString();
        String sex = object.get("sex").getAsString();
        String head_url = object.get("head_url").getAsString();
        int is_main = Integer.parseInt(object.get("is_main").getAsString());
        String person_id = object.get("person_id").getAsString();
        String birthday = object.get("birthday").getAsString();
        String constitution_name = object.get("constitution_name").getAsString();
        String constitution_info = object.get("constitution_info").getAsString();
        long constitution_time = Long.parseLong(object.get("constitution_time").getAsString());
        UserInfo userInfo = new UserInfo(nick_name, age, sex, head_url, is_main, person_id, birthday, constitution_name, constitution_info, constitution_time);
        String invite_code = object.get("invite_code").getAsString();
        String uid = object.get("uid").getAsString();

        String chronic_disease=object.get("chronic_disease").getAsString();
        String allergic_history=object.get("allergic_history").getAsString();
        String anamnesis=object.get("anamnesis").getAsString();
        String habits=object.get("habits").getAsString();
        userInfo.inviteCode = invite_code;
        userInfo.uid = uid;
        userInfo.disease =chronic_disease;
        userInfo.allergy=allergic_history;
        userInfo.anamnesis=anamnesis;
        userInfo.habit=habits;
        return userInfo;
    }

    /**
     * Builds the main person's profile from local preferences: isMain is fixed at 1 and personId
     * comes from BaseConfigration.EUID. Missing string keys become "" and a missing
     * constitutiontime becomes -1. The constitutioninfo and constitutiontime keys have no
     * underscore, unlike the JSON keys. inviteCode and uid stay null.
     */
    public static UserInfo from(SharedPreferences sharedPreferences){
        String nickname = sharedPreferences.getString("nick_name", "");
        String headUrl = sharedPreferences.getString("head_url", "");
        String gender = sharedPreferences.getString("sex", "");
        String birthday = sharedPreferences.getString("birthday", "");
        String physicalType = sharedPreferences.getString("constitution_name", "");

        String allergy=sharedPreferences.getString("allergic_history","");
        String disease=sharedPreferences.getString("chronic_disease","");
        String habit=sharedPreferences.getString("habits","");
        String age = sharedPreferences.getString("age", "");
        String constitution_info=sharedPreferences.getString("constitutioninfo","");
        long constitution_time=sharedPreferences.getLong("constitutiontime",-1);
        String anamnesis=sharedPreferences.getString("anamnesis","");
        UserInfo userInfo = new UserInfo(nickname, age, gender, headUrl, 1, BaseConfigration.EUID, birthday,physicalType,constitution_info,constitution_time);
        userInfo.allergy=allergy;
        userInfo.disease=disease;
        userInfo.habit=habit;
        userInfo.anamnesis=anamnesis;
        return userInfo;
    }
}
