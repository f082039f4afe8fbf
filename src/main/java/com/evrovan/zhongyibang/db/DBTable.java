/*
 * Holds the table and column names for the msg_meta, msg, remark and sysmsg tables that DBAdapter
 * formats into its SQL. Only the names are defined here, not column order, types or keys, yet
 * DBAdapter's result factories read SELECT * rows by position. Several DBAdapter queries spell
 * these names out literally instead of using the constants, so renaming a constant does not reach
 * them.
 */
package com.evrovan.zhongyibang.db;

public class DBTable {
    //msg_meta
    public static final String TABLE_MSG_META = "msg_meta";
    /**
     * Shared by name with the remark table's session_id. getALLREMARK joins the two tables on it
     * and on bill_id.
     */
    public static final String COLUMN_MSG_META_SESSION_ID = "session_id";
    public static final String COLUMN_MSG_META_NAME = "name";
    public static final String COLUMN_MSG_META_HEAD = "head";
    public static final String COLUMN_MSG_META_DESC = "desc";
    /**
     * getALLREMARK keeps only the sessions whose value in this column equals 2.
     */
    public static final String COLUMN_MSG_META_TYPE = "session_type";
    public static final String COLUMN_MSG_META_NEWMSG = "newmsg";
    public static final String COLUMN_MSG_META_TIMESTAMP = "timestamp";
    public static final String COLUMN_MSG_META_CONSULT_TYPE = "consult_type";
    public static final String COLUMN_MSG_META_BILL_ID = "bill_id";
    public static final String COLUMN_MSG_META_BILL_TIMESTAMP = "bill_timestamp";
    public static final String COLUMN_MSG_META_LASTMSG_TIMESTAMP = "lastmsg_timestamp";
    public static final String COLUMN_MSG_META_FROM_ID = "from_id";
    public static final String COLUMN_MSG_META_PRICE = "price";
    public static final String COLUMN_MSG_META_SKILL = "skill";
    public static final String COLUMN_MSG_META_TITLE = "title";
    public static final String COLUMN_MSG_META_ORGAN = "organ";
    public static final String COLUMN_MSG_META_ORDER_TYPE = "order_type";
    /**
     * Read back from result index 18 in DBAdapter's session factory, not from its order in this
     * list.
     */
    public static final String COLUMN_MSG_META_LASTMSG = "lastmsg";
    public static final String COLUMN_MSG_META_UID = "uid";
    //聊天内容表 msg
    public static final String TABLE_MSG = "msg";
    //com.evrovan.zhongyibang.models.DefaultMessage
    public static final String COLUMN_MSG_ID = "msg_id";
    /**
     * The same column name as in msg_meta and remark, so a query that joins these tables must
     * qualify it by table.
     */
    public static final String COLUMN_MSG_SESSION_ID = "session_id";
    public static final String COLUMN_MSG_ORDER_ID = "order_id";
    public static final String COLUMN_MSG_TEXT_TYPE = "text_type";
    public static final String COLUMN_MSG_TEXT = "text";
    /**
     * Unlike the other columns, this name is camelCase and must match the stored schema exactly.
     */
    public static final String COLUMN_MSG_FROM = "fromId";
    /**
     * This column is left out of addMSG's insert and is written only by DBAdapter's two update
     * methods.
     */
    public static final String COLUMN_MSG_MEDIA_LOCAL = "media_local";
    public static final String COLUMN_MSG_AUDIO_LENGTH = "audio_length";
    public static final String COLUMN_MSG_IMG_WIDTH = "img_width";
    public static final String COLUMN_MSG_IMG_HEIGHT = "img_height";
    public static final String COLUMN_MSG_TIMESTAMP = "timestamp";
    public static final String COLUMN_MSG_PAYLOAD = "payload";
    public static final String COLUMN_MSG_CLIENT_META = "client_meta";
    public static final String COLUMN_MSG_UID = "uid";
    //附加评价 remark
    public static final String TABLE_REMARK = "remark";
    public static final String COLUMN_REMARK_SESSION_ID = "session_id";
    public static final String COLUMN_REMARK_TYPE = "type";
    public static final String COLUMN_REMARK_DETAIL_DESC = "detail_desc";
    /**
     * Stored as one comma-separated string. DBAdapter's remark factory splits it and drops the
     * empty pieces.
     */
    public static final String COLUMN_REMARK_DESC_TAGS = "desc_tags";
    public static final String COLUMN_REMARK_TIMESTAMP = "timestamp";
    public static final String COLUMN_REMARK_BILL_ID = "bill_id";
    public static final String COLUMN_REMARK_BILL_TIMESTAMP = "bill_timestamp";
    public static final String COLUMN_REMARK_APPEAL = "appeal";
    public static final String COLUMN_REMARK_FURTHER_TYPE = "further_type";
    public static final String COLUMN_REMARK_FURTHER_DESC = "further_desc";
    public static final String COLUMN_REMARK_COMMENT1_TIMESTAMP = "comment1_timestamp";
    public static final String COLUMN_REMARK_COMMENT2_TIMESTAMP = "comment2_timestamp";
    /**
     * Every table carries a uid column. Reads and writes scope their rows with
     * BaseConfigration.UID, and the remark join also compares uid across its two tables.
     */
    public static final String COLUMN_REMARK_UID = "uid";
    //sysmsg
    public static final String TABLE_SYSMSG = "sysmsg";
    /**
     * The system-message columns carry a sysmsg_ prefix, except for uid, which matches the name
     * used by the other tables.
     */
    public static final String COLUMN_SYSMSG_ID = "sysmsg_id";
    public static final String COLUMN_SYSMSG_TYPE = "sysmsg_type";
    public static final String COLUMN_SYSMSG_TITLE = "sysmsg_title";
    public static final String COLUMN_SYSMSG_DESC = "sysmsg_desc";
    public static final String COLUMN_SYSMSG_DATA = "sysmsg_data";
    public static final String COLUMN_SYSMSG_TIMESTAMP = "sysmsg_timestamp";
    public static final String COLUMN_SYSMSG_UID = "uid";
}
