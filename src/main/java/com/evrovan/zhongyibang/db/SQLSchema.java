/*
 * Builds the CREATE TABLE statements that DataBaseHelper.onCreate runs for four local tables:
 * conversation metadata, messages, system messages and remarks. Each method joins a fixed string,
 * and IF NOT EXISTS makes rerunning it on an existing database a no-op. The column names are plain
 * text, so SQL strings sent through DataBaseHelper.query must match them exactly.
 */
package com.evrovan.zhongyibang.db;

public class SQLSchema {

	/**
	 * One row per conversation, keyed by session_id. A second insert with the same session_id
	 * raises a constraint error, which DataBaseHelper's write path ignores. lastmsg_timestamp
	 * defaults to 0, so a row with no message yet holds 0 rather than NULL.
	 */
	public static String getMsgMetaTableSQL() {
		StringBuffer sqlStr = new StringBuffer();
		sqlStr.append("CREATE TABLE IF NOT EXISTS ");
		sqlStr.append("msg_meta (");
		sqlStr.append("session_id").append(" TEXT PRIMARY KEY , ")
				.append("name").append(" TEXT , ") // 对话对象名称
				.append("head").append(" TEXT , ") // 对话对象头像url 
				.append("session_type").append(" SMALLINT , ")  // 会话类型
				.append("desc").append(" TEXT , ")
				.append("consult_type").append(" TEXT , ")
				.append("skill").append(" TEXT , ") // 擅长领域
				.append("title").append(" TEXT , ")
				.append("price").append(" FLOAT , ")
				.append("order_type").append(" TINYINT , ") // 订单号类型
				.append("timestamp").append(" BIGINT ,")
				.append("bill_id").append(" TEXT ,") // 订单号

				.append("newmsg").append(" SMALLINT ,")
				.append("bill_timestamp").append(" BIGINT ,")
				.append("lastmsg_timestamp").append(" BIGINT DEFAULT 0 ,") // 最后一条信息的时间戳
				.append("from_id").append(" TEXT ,") // 对话对象id
				.append("organ").append(" TEXT ,") // 医生所在机构
                .append("uid").append(" TEXT , ") // 用户id
                .append("lastmsg").append(" TEXT ) ") // 最后一条信息

		;

		return sqlStr.toString();
	}

	/**
	 * One row per message, keyed by msg_id. session_id links it to msg_meta, but no foreign key is
	 * declared. The media fields default to '' and 0, so a text-only insert can leave them out.
	 */
	public static String getMsgTableSQL() {
		StringBuffer sqlStr = new StringBuffer();
		sqlStr.append("CREATE TABLE IF NOT EXISTS ");
		sqlStr.append("msg (");
		sqlStr.append("msg_id").append(" TEXT PRIMARY KEY , ").
				append("session_id").append(" TEXT , ").
						append("order_id").append(" TEXT , ").
						append("text_type").append(" TINYINT , ").
						append("text").append(" TEXT , ").
						append("fromId").append(" TEXT , ").
						append("media_local").append(" TEXT DEFAULT '', ").
						append("audio_length").append(" INTEGER DEFAULT 0, ").
						append("img_width").append(" INTEGER DEFAULT 0, ").
						append("img_height").append(" INTEGER DEFAULT 0, ").
						append("timestamp").append(" BIGINT , ").
						append("payload").append(" TEXT DEFAULT '' , ").
						append("client_meta").append(" TEXT DEFAULT '' , ").
						append("uid").append(" TEXT ) ");

		return sqlStr.toString();
	}
	
	/**
	 * System notices keyed by sysmsg_id and tagged with uid like the other tables; only
	 * sysmsg_data has a default.
	 */
	public static String getSysMsgTableSQL() {
		StringBuffer sqlStr = new StringBuffer();
		sqlStr.append("CREATE TABLE IF NOT EXISTS ");
		sqlStr.append("sysmsg (");
		sqlStr.append("sysmsg_id").append(" TEXT PRIMARY KEY , ").
				append("sysmsg_type").append(" TINYINT , ").
				append("sysmsg_title").append(" TEXT , ").
				append("sysmsg_desc").append(" TEXT , ").
				append("sysmsg_data").append(" TEXT DEFAULT '' , ").
				append("sysmsg_timestamp").append(" BIGINT , ").
				append("uid").append(" TEXT  ").
						append(")");

		return sqlStr.toString();
	}

	/**
	 * The composite key (session_id, bill_id) allows several remarks per conversation but only one
	 * per bill within it. further_type defaults to -1 and further_desc to '' when an insert leaves
	 * them out.
	 */
	public static String getRemarkSQL() {
		StringBuffer sqlStr = new StringBuffer();
		sqlStr.append("CREATE TABLE IF NOT EXISTS ");
		sqlStr.append("remark (");
		sqlStr.append("session_id").append(" TEXT , ")
				.append("bill_id").append(" TEXT ,")
				.append("type").append(" SMALLINT , ") 
				.append("timestamp").append(" BIGINT , ")
				.append("detail_desc").append(" TEXT , ")
				.append("bill_timestamp").append(" BIGINT , ")
				.append("appeal").append(" TINYINT , ")
				.append("desc_tags").append(" TEXT , ")
				.append("further_type").append(" TINYINT DEFAULT -1 , ")
				.append("further_desc").append(" TEXT DEFAULT '' , ")
				.append("comment1_timestamp").append(" BIGINT , ")
				.append("comment2_timestamp").append(" BIGINT , ")
				.append("uid").append(" TEXT , ")
				.append("PRIMARY KEY (session_id,bill_id))")
		;

		return sqlStr.toString();
	}

	/**
	 * Prints the metadata and message statements, two of the four, to standard output.
	 */
	public static void main(String... args) {
		System.out.println(getMsgMetaTableSQL());
		System.out.println(getMsgTableSQL());
	}
}
