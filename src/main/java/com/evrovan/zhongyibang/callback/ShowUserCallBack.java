/*
 * Stores the user's profiles from a server response in SharedPreferences named after
 * BaseConfigration.UID. An "ok" response clears the fromServerALL and fromServer flags and drops
 * the saved assists list, then walks content. The main profile, with is_main "1", is written into
 * the user's own preferences. Every other profile's person_id is appended to assists, and a
 * profile with is_main "0" also gets its fields in a file named UID@@@person_id. After the loop,
 * the optional Callback receives the request code given to the constructor, not the one from the
 * network task.
 */
package com.evrovan.zhongyibang.callback;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DefaultGsonUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ShowUserCallBack implements AsyncNetWorkTask.Callback {
	/**
	 * For this request code, onSuccess skips the response unless BaseConfigration.fromServerALL is
	 * set.
	 */
	public final static int MAINUPDATEREQ = 1;

	public interface Callback {
		public void showUserCallback(int requestCode);
	}

	private Callback callback;
	/**
	 * Handed back to Callback; it is 0 unless a request code is given to the constructor.
	 */
	private int requestCode;

	public ShowUserCallBack() {
	}

	public ShowUserCallBack(Callback callback) {
		this.callback = callback;
		this.requestCode = 0;
	}

	public ShowUserCallBack(Callback callback, int requestCode) {
		this.callback = callback;
		this.requestCode = requestCode;

	}

	@Override
	public void onSuccess(byte[] response, int requestCode) {

		// A handled "ok" response clears fromServerALL below, so later MAINUPDATEREQ responses are
		// skipped until that flag is set again.
		if (!BaseConfigration.fromServerALL && requestCode == MAINUPDATEREQ)
			return;

		try {
			String json = new String(response, "utf-8");
			JsonParser jp = new JsonParser();
			JsonObject root = jp.parse(json).getAsJsonObject();
			// A missing code field raises a NullPointerException, which neither catch clause
			// handles.
			String code = root.get("code").getAsString();
			if ("ok".equals(code)) {
				BaseConfigration.fromServerALL = false;
				BaseConfigration.fromServer = false;
				SharedPreferences userPref = ZhongYiBangApplication
						.getInstance().getSharedPreferences(
								BaseConfigration.UID, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = userPref.edit();
				// assists is removed and committed before the loop, so editUserInfo starts from an
				// empty list and the list ends up holding only the persons in this response.
				editor.remove("assists");
				editor.commit();

				JsonArray users = root.get("content").getAsJsonArray();
				for (JsonElement e : users) {
					// A field that is missing or JSON null is read as empty (constitution_time as 0).
					root = e.getAsJsonObject();
					String headUrl = DefaultGsonUtil.getAsString(root, "head_url", "");
					String birthday = DefaultGsonUtil.getAsString(root, "birthday", "");
					String gender = DefaultGsonUtil.getAsString(root, "sex", "");
					String nickName = DefaultGsonUtil.getAsString(root, "nick_name", "");
					String is_main = DefaultGsonUtil.getAsString(root, "is_main", "");
					String constitution = DefaultGsonUtil.getAsString(root,
							"constitution", "");
					String personId = DefaultGsonUtil.getAsString(root, "person_id", "");
					String constitutionType = DefaultGsonUtil.getAsString(root,
							"constitution_name", "");
					String constitutionDescription = DefaultGsonUtil.getAsString(
							root, "constitution_info", "");
					// A non-numeric constitution_time makes Long.parseLong throw
					// NumberFormatException, which is not caught here.
					long constitutionTime = Long.parseLong(DefaultGsonUtil
							.getAsString(root, "constitution_time", "0"));
					editUserInfo(is_main, nickName, headUrl, gender, birthday,
							personId, constitutionType,
							constitutionDescription, constitutionTime,
							constitution);

				}
				// The callback runs only for "ok" responses; with any other code, neither the
				// stored data nor the callback is touched.
				if (callback != null)
					callback.showUserCallback(this.requestCode);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
		}
	}

	@Override
	public void onFailure(Throwable t, int requestCode) {
	}

	/**
	 * Writes one profile. Only an is_main of "0" writes the per-person file, so an is_main other
	 * than "1" or "0" is listed in assists but its fields are not stored.
	 */
	private void editUserInfo(String is_main, String name, String headUrl,
			String gender, String birthday, String personId,
			String constitutionType, String constitutionDescription,
			long constitutionTime, String constitution) {
		SharedPreferences userPref = ZhongYiBangApplication.getInstance()
				.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPref.edit();
		if ("1".equals(is_main))
			edit(editor, headUrl, gender, birthday, name, personId,
					constitutionType, constitutionDescription,
					constitutionTime, constitution);
		else {
			// assists is a comma-separated list of person ids. For example, with assists "7",
			// person 9 makes it "7,9", and a second person 9 leaves it unchanged.
			String assists = userPref.getString("assists", "");
			if ("".equals(assists))
				editor.putString("assists", personId);
			else if (!Arrays.asList(assists.split(",")).contains(personId))
				editor.putString("assists", assists + "," + personId);
		}

		// Committed before the per-person file is edited, so the next profile's call reads the
		// updated assists.
		editor.commit();
		if ("0".equals(is_main)) {
			editor = ZhongYiBangApplication.getInstance()
					.getSharedPreferences(
							BaseConfigration.UID + "@@@" + personId,
							Context.MODE_PRIVATE).edit();
			edit(editor, headUrl, gender, birthday, name, personId,
					constitutionType, constitutionDescription,
					constitutionTime, constitution);
			editor.commit();
		}

	}

	/**
	 * The stored keys personalid, constitutioninfo and constitutiontime differ from the JSON field
	 * names, so readers of these preferences must use the stored names.
	 */
	private void edit(SharedPreferences.Editor editor, String headUrl,
			String gender, String birthday, String name, String personId,
			String constitutionType, String constitutionDescription,
			long constitutionTime, String constitution) {
		editor.putString("head_url", headUrl);
		editor.putString("nick_name", name);
		editor.putString("sex", gender);
		editor.putString("birthday", birthday);
		editor.putString("personalid", personId);
		editor.putString("constitution_name", constitutionType);
		editor.putString("constitutioninfo", constitutionDescription);
		editor.putLong("constitutiontime", constitutionTime);
		editor.putString("constitution", constitution);
	}
}
