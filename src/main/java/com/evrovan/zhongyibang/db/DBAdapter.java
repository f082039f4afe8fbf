/*
 * Builds SQLite statements as formatted strings for the msg_meta, msg, remark and sysmsg tables
 * and hands each one to the DataBaseHelper singleton, along with the caller's DBCallBack and
 * requestCode. Reads pass the flag 0 plus one of four static ResultFactory objects, which walk the
 * returned Cursor and turn every row into a SysMsg, ConsultMember, DefaultMessage or ConsultRemark
 * list. Writes pass the flag 1 and no factory. Text values go inside single quotes after their
 * embedded quotes are doubled, while numbers are written bare. Each statement is scoped by the
 * current BaseConfigration.UID, and every method returns void.
 */
package com.evrovan.zhongyibang.db;

import android.database.Cursor;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.consultim.model.Message;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultRemark;
import com.evrovan.zhongyibang.models.DefaultMessage;
import com.evrovan.zhongyibang.models.SysMsg;

import java.util.ArrayList;

public class DBAdapter {
    /**
     * Turns sysmsg rows into SysMsg objects by column position: 0 id, 1 type, 2 title, 3 desc, 4
     * data, 5 timestamp. getALLSYSMSGS selects *, so these indexes hold only while the table's
     * physical column order stays the same.
     */
    private static ResultFactory allSysMsgFactory = new ResultFactory() {
        @Override
        public Object getResult(Cursor cursor) {
            ArrayList<SysMsg> availableSysMsgs = new ArrayList<>();
            // A fresh Cursor sits before the first row, and moveToNext returns false once the rows
            // run out, so an empty result yields an empty list rather than null.
            while (cursor.moveToNext()) {
                String id;
                int type;
                String title;
                String desc;
                String data;
                long timestamp;
                id = cursor.getString(0);
                type = cursor.getInt(1);
                title = cursor.getString(2);
                desc = cursor.getString(3);
                data = cursor.getString(4);
                timestamp = cursor.getLong(5);
                SysMsg sysMsg = new SysMsg(id, type, title, desc, data, timestamp);
                availableSysMsgs.add(sysMsg);
            }
            return availableSysMsgs;
        }
    };
    /**
     * Turns msg_meta rows from getALLMSGMETA's SELECT * into ConsultMember objects by column
     * position. Indexes 0 to 16 and 18 are read, and index 17 is skipped. Inserting or reordering
     * a table column shifts every index after it.
     */
    private static ResultFactory allMsgMetaResultFactory = new ResultFactory() {
        @Override
        public Object getResult(Cursor cursor) {
            ArrayList<ConsultMember> availableConsultMembers = new ArrayList<>();
            while (cursor.moveToNext()) {
                String sessionId = cursor.getString(0);
                String name = cursor.getString(1);
                String head = cursor.getString(2);
                int session_type = cursor.getInt(3);
                String desc = cursor.getString(4);
                String consult_type = cursor.getString(5);
                String skill = cursor.getString(6);
                String title = cursor.getString(7);
                int price = cursor.getInt(8);
                int orderType = cursor.getInt(9);
                long timestamp = cursor.getLong(10);
                String billId = cursor.getString(11);
                int newMsgs = cursor.getInt(12);
                long billTimestamp = cursor.getLong(13);
                long lastMsgTimestamp = cursor.getLong(14);
                String fromId = cursor.getString(15);
                String organ = cursor.getString(16);
                String lastMsg = cursor.getString(18);
                // The constructor takes its fields in a different order from the reads above, so
                // the argument list decides which field each value lands in. The first argument is
                // the constant 0, not a column.
                ConsultMember consultMember = new ConsultMember(0, head, name, consult_type, skill, desc, timestamp, newMsgs, sessionId, billId, session_type, billTimestamp, lastMsgTimestamp, fromId, title, organ, price, orderType, lastMsg);
                availableConsultMembers.add(consultMember);
            }
            return availableConsultMembers;
        }
    };

    /**
     * Turns msg rows from getALLMSG's SELECT * into DefaultMessage objects by position, 0 msg id
     * through 12 client meta. The indexes depend on the table's physical column order.
     */
    private static ResultFactory allMsgResultFactory = new ResultFactory() {
        @Override
        public Object getResult(Cursor cursor) {
            ArrayList<DefaultMessage> messages = new ArrayList<>();
            while (cursor.moveToNext()) {
                String msgId;
                String sessionId;
                String billId;
                int msgType;
                String text;
                String from;
                String localPath;
                int audioLength;
                int imgWidth;
                int imgHeight;
                long timestamp;
                String payLoad;
                String clientMeta;
                msgId = cursor.getString(0);
                sessionId = cursor.getString(1);
                billId = cursor.getString(2);
                msgType = cursor.getInt(3);
                text = cursor.getString(4);
                from = cursor.getString(5);
                localPath = cursor.getString(6);
                audioLength = cursor.getInt(7);
                imgWidth = cursor.getInt(8);
                imgHeight = cursor.getInt(9);
                timestamp = cursor.getLong(10);
                payLoad = cursor.getString(11);
                clientMeta = cursor.getString(12);
                // localPath is passed before from, the reverse of their column order. clientMeta
                // is not a constructor argument, so it is set through the setter on the next line.
                DefaultMessage message = new DefaultMessage(msgId, sessionId, billId, msgType, text, localPath, from, timestamp, audioLength, imgWidth, imgHeight, payLoad);
                message.setClientMeta(clientMeta);
                messages.add(message);
            }
            return messages;
        }
    };
    /**
     * The indexes here follow getALLREMARK's explicit select list, not a table layout. For
     * example, 0 and 1 are t2.session_id and t2.bill_id from remark, while 2 name and 3 head come
     * from msg_meta as t1. Changing that select list requires changing these reads to match.
     */
    private static ResultFactory allRemarkResultFactory = new ResultFactory() {
        @Override
        public Object getResult(Cursor cursor) {
            ArrayList<ConsultRemark> availableConsultRemarks = new ArrayList<>();
            while (cursor.moveToNext()) {
                String sessionId;
                String billId;
                String name;
                String head;
                int type;
                String desc;
                long timestamp;
                String detail_desc;
                String consult_type;
                long billTimestamp;
                int appeal;
                String from_id;
                String desc_tags_str;
                int further_type;
                String further_desc;
                long comment1_timestamp;
                long comment2_timestamp;
                sessionId = cursor.getString(0);
                billId = cursor.getString(1);
                name = cursor.getString(2);
                head = cursor.getString(3);
                type = cursor.getInt(4);
                desc = cursor.getString(5);
                timestamp = cursor.getLong(6);
                detail_desc = cursor.getString(7);
                consult_type = cursor.getString(8);
                billTimestamp = cursor.getLong(9);
                appeal = cursor.getInt(10);
                from_id = cursor.getString(11);
                desc_tags_str = cursor.getString(12);
                further_type = cursor.getInt(13);
                further_desc = cursor.getString(14);
                comment1_timestamp = cursor.getLong(15);
                comment2_timestamp = cursor.getLong(16);
                // desc_tags must be non-null here. "a,,b" splits into a, empty and b, and the
                // empty piece is dropped, giving [a, b]. An empty string splits into one empty
                // piece, which gives an empty list.
                String[] detail_tags = desc_tags_str.split(",");
                ArrayList<String> detail_tags_list = new ArrayList<>();
                for (String detail_tag : detail_tags) {
                    if (detail_tag != null && !"".equals(detail_tag)) {
                        detail_tags_list.add(detail_tag);
                    }
                }
                // The literal "" and 0 arguments fill constructor slots that the query does not
                // supply.
                ConsultRemark consultRemark = new ConsultRemark(type, head, name, consult_type, desc, detail_desc, detail_tags_list, "", timestamp, 0, "", sessionId, billId, from_id, billTimestamp, 0, appeal, comment1_timestamp, further_type, further_desc, comment2_timestamp);
                availableConsultRemarks.add(consultRemark);
            }
            return availableConsultRemarks;
        }
    };

    // Doubles single quotes so the value can sit inside a SQL string literal
    private static String escape(String value) {
        // Null input comes back as null instead of throwing, which is why callers use this for
        // values that may be absent. For example, O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Loads the current UID's system messages newest first, sorted by sysmsg_timestamp descending.
     */
    public static void getALLSYSMSGS(DataBaseHelper.DBCallBack dbCallBack, int requestCode) {
        //SELECT * from sysmsg WHERE uid = ",UID," ORDER BY sysmsg_timestamp DESC
        String sql = "SELECT * from %s WHERE %s = '%s' ORDER BY %s DESC";
        String sqlString = String.format(sql, DBTable.TABLE_SYSMSG,
                DBTable.COLUMN_SYSMSG_UID,
                BaseConfigration.UID,
                DBTable.COLUMN_SYSMSG_TIMESTAMP);
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 0, allSysMsgFactory);
    }

    public static void getALLMSGMETA(DataBaseHelper.DBCallBack dbCallBack, int requestCode) {
        // Returns at most 1000 sessions, the ones with the latest lastmsg_timestamp, and
        // hard-codes the table and column names instead of using DBTable.
        String sessionListSql = "SELECT * FROM msg_meta WHERE uid='" + BaseConfigration.UID + "' ORDER BY lastmsg_timestamp DESC LIMIT 1000";
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sessionListSql}, 0, allMsgMetaResultFactory);
    }

    public static void updateMSGMETA(DataBaseHelper.DBCallBack dbCallBack, int requestCode, ConsultMember member) {
        // Only newmsg, timestamp and session_type are rewritten, and all other columns keep their
        // stored values. The row is matched on both uid and session_id, so a session with no
        // stored row changes nothing.
        String sqlString = "UPDATE msg_meta SET newmsg = " + member.getMsgSuggNum() + " , timestamp = " + member.getTimestamp()
                + " , session_type = " + member.getSessionType() + " WHERE uid = '" + BaseConfigration.UID + "' AND session_id = '" + escape(member.getSessionId()) + "'";
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 1);
    }

    /**
     * Only the msg_meta row for the session is removed. This method issues no statement against
     * msg or remark, even though those tables also carry session_id.
     */
    public static void deleteMSGMETA(DataBaseHelper.DBCallBack dbCallBack, int requestCode, String session_id) {
        ///DELETE FROM msg_meta WHERE uid = ",UID," AND session_id = ',conv-id,'
        String sql = "DELETE FROM msg_meta WHERE uid = '" + BaseConfigration.UID + "' AND session_id = '" + escape(session_id) + "'";
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sql}, 1);
    }

    public static void addMSGMETA(DataBaseHelper.DBCallBack dbCallBack, int requestCode, ConsultMember msgmeta) {
        // Nineteen column placeholders pair positionally with nineteen value placeholders. Each %d
        // argument must be an integral type, or String.format throws
        // IllegalFormatConversionException before any SQL runs. REPLACE overwrites a row that
        // clashes on a unique key instead of failing.
        String sql = "REPLACE INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) VALUES ('%s','%s','%s','%s',%d,%d,%d,'%s','%s',%d,%d,'%s','%s','%s',%f,'%s',%d,'%s','%s')";
        // getName, getDesc and getLastMsg are quoted with a direct replace instead of escape, so
        // they must be non-null here. The price is cast to float to fit its %f slot and is printed
        // with six decimal places.
        String sqlString = String.format(sql, DBTable.TABLE_MSG_META,
                DBTable.COLUMN_MSG_META_SESSION_ID,
                DBTable.COLUMN_MSG_META_NAME,
                DBTable.COLUMN_MSG_META_HEAD,
                DBTable.COLUMN_MSG_META_DESC,
                DBTable.COLUMN_MSG_META_TYPE,
                DBTable.COLUMN_MSG_META_NEWMSG,
                DBTable.COLUMN_MSG_META_TIMESTAMP,
                DBTable.COLUMN_MSG_META_CONSULT_TYPE,
                DBTable.COLUMN_MSG_META_BILL_ID,
                DBTable.COLUMN_MSG_META_BILL_TIMESTAMP,
                DBTable.COLUMN_MSG_META_LASTMSG_TIMESTAMP,
                DBTable.COLUMN_MSG_META_FROM_ID,
                DBTable.COLUMN_MSG_META_SKILL,
                DBTable.COLUMN_MSG_META_TITLE,
                DBTable.COLUMN_MSG_META_PRICE,
                DBTable.COLUMN_MSG_META_ORGAN,
                DBTable.COLUMN_MSG_META_ORDER_TYPE,
                DBTable.COLUMN_MSG_META_UID,
                DBTable.COLUMN_MSG_META_LASTMSG,
                escape(msgmeta.getSessionId()),
                msgmeta.getName().replace("'", "''"),
                escape(msgmeta.getHeadIcon()),
                msgmeta.getDesc().replace("'", "''"),
                msgmeta.getSessionType(),
                msgmeta.getMsgSuggNum(),
                msgmeta.getTimestamp(),
                escape(msgmeta.getConsultType()),
                escape(msgmeta.getBillId()),
                msgmeta.getBillTimestamp(),
                msgmeta.getLastMsgTimestamp(),
                escape(msgmeta.getFromId()),
                escape(msgmeta.getSkill()),
                escape(msgmeta.getTitle()),
                (float) msgmeta.getPrice(),
                escape(msgmeta.getOrgan()),
                msgmeta.getOrderType(),
                BaseConfigration.UID,
                msgmeta.getLastMsg().replace("'", "''"));
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 1);
    }

    // DELETE FROM msg WHERE uid = ",UID," AND msg_id = ',conv-id,'
    public static void deleteMSG(DataBaseHelper.DBCallBack dbCallBack, int requestCode, String msgId) {
        // Deletes a single message, matched by msg_id and uid. It leaves the session's msg_meta
        // row untouched.
        String sql = "DELETE FROM msg WHERE uid = '" + BaseConfigration.UID + "' AND msg_id = '" + escape(msgId) + "'";
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sql}, 1);
    }

    //SELECT * FROM msg WHERE uid = ",UID," AND session_id = ',conv-id,' ORDER BY timestamp
    public static void getALLMSG(DataBaseHelper.DBCallBack dbCallBack, int requestCode, String sessionId) {
        // Messages come back in ascending timestamp order, oldest first, unlike the session and
        // system message lists, which are newest first.
        String sql = "SELECT * FROM msg WHERE uid = '" + BaseConfigration.UID + "' AND session_id = '" + escape(sessionId) + "' ORDER BY timestamp";
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sql}, 0, allMsgResultFactory);
    }

    /**
     * Rewrites only media_local for the message matched by msg_id and uid. The SQL is the same as
     * updateMSGLocalPath's but without its null guard.
     */
    public static void updateMSG(DataBaseHelper.DBCallBack dbCallBack, int requestCode, Message defaultMessage) {
// UPDATE msg SET media_local = ',local-path,' WHERE msg_id = ',msg-id,' AND uid = ",UID,"
        String sql = "UPDATE %s SET %s = '%s' WHERE %s = '%s' AND %s = '%s'";
        String sqlString = String.format(sql, DBTable.TABLE_MSG,
                DBTable.COLUMN_MSG_MEDIA_LOCAL,
                escape(defaultMessage.getLocalPath()),
                DBTable.COLUMN_MSG_ID,
                escape(defaultMessage.getMsgId()),
                DBTable.COLUMN_MSG_UID,
                BaseConfigration.UID);
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 1);
    }

    public static void updateMSGLocalPath(DataBaseHelper.DBCallBack dbCallBack, int requestCode, String localPath, String msgId) {
        // When either argument is null, no statement is built and dbCallBack is not handed to the
        // helper at all.
        if (localPath != null && msgId != null) {
// UPDATE msg SET media_local = ',local-path,' WHERE msg_id = ',msg-id,' AND uid = ",UID,"
            String sql = "UPDATE %s SET %s = '%s' WHERE %s = '%s' AND %s = '%s'";
            String sqlString = String.format(sql, DBTable.TABLE_MSG,
                    DBTable.COLUMN_MSG_MEDIA_LOCAL,
                    escape(localPath),
                    DBTable.COLUMN_MSG_ID,
                    escape(msgId),
                    DBTable.COLUMN_MSG_UID,
                    BaseConfigration.UID);
            DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
            dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 1);
        }
    }

    public static void addMSG(DataBaseHelper.DBCallBack dbCallBack, int requestCode, Message defaultMessage) {
        // Thirteen columns are written, and media_local is not among them. updateMSG and
        // updateMSGLocalPath are the methods here that set it. getText and getPayLoad are quoted
        // with a direct replace, so both must be non-null.
        String sql = "REPLACE INTO %s " +
                "(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                "VALUES ('%s','%s',%d,'%s','%s',%d,%d,%d,%d,'%s','%s','%s','%s')";
        String sqlString = String.format(sql, DBTable.TABLE_MSG,
                DBTable.COLUMN_MSG_ID,
                DBTable.COLUMN_MSG_SESSION_ID,
                DBTable.COLUMN_MSG_TEXT_TYPE,
                DBTable.COLUMN_MSG_TEXT,
                DBTable.COLUMN_MSG_FROM,
                DBTable.COLUMN_MSG_TIMESTAMP,
                DBTable.COLUMN_MSG_AUDIO_LENGTH,
                DBTable.COLUMN_MSG_IMG_WIDTH,
                DBTable.COLUMN_MSG_IMG_HEIGHT,
                DBTable.COLUMN_MSG_ORDER_ID,
                DBTable.COLUMN_MSG_PAYLOAD,
                DBTable.COLUMN_MSG_CLIENT_META,
                DBTable.COLUMN_MSG_UID,
                escape(defaultMessage.getMsgId()),
                escape(defaultMessage.getSessionId()),
                defaultMessage.getType(),
                defaultMessage.getText().replace("'", "''"),
                escape(defaultMessage.getFrom()),
                defaultMessage.getTimestamp(),
                defaultMessage.getAudioLength(),
                defaultMessage.getImgWidth(),
                defaultMessage.getImgHeight(),
                escape(defaultMessage.getOrderId()),
                defaultMessage.getPayLoad().replace("'", "''"),
                escape(defaultMessage.getClientMeta()),
                BaseConfigration.UID
        );
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 1);
    }


    public static void getALLREMARK(DataBaseHelper.DBCallBack dbCallBack, int requestCode) {
        // joins each remark with its session, limited to sessions of type 2
        String sqlFormat = "SELECT t2.%s,t2.%s,t1.%s,t1.%s,t2.%s,t1.%s,t2.%s," +
                "t2.%s,t1.%s,t2.%s,t2.%s,t1.%s,t2.%s,t2.%s," +
                "t2.%s,t2.%s,t2.%s FROM %s as t1,%s as t2 " +
                "WHERE t1.%s=t2.%s AND t1.%s=t2.%s AND t1.%s=%d AND t1.uid=t2.uid";

        // Arguments fill the placeholders in order. First come the 17 selected columns, then
        // msg_meta as t1 and remark as t2. Next are the session_id and bill_id join pairs, and
        // last is session_type compared against 2. Rows match only when the two tables also share
        // a uid.
        String sqlString = String.format(sqlFormat,
                DBTable.COLUMN_REMARK_SESSION_ID,
                DBTable.COLUMN_REMARK_BILL_ID,
                DBTable.COLUMN_MSG_META_NAME,
                DBTable.COLUMN_MSG_META_HEAD,
                DBTable.COLUMN_REMARK_TYPE,
                DBTable.COLUMN_MSG_META_DESC,
                DBTable.COLUMN_REMARK_TIMESTAMP,
                DBTable.COLUMN_REMARK_DETAIL_DESC,
                DBTable.COLUMN_MSG_META_CONSULT_TYPE,
                DBTable.COLUMN_REMARK_BILL_TIMESTAMP,
                DBTable.COLUMN_REMARK_APPEAL,
                DBTable.COLUMN_MSG_META_FROM_ID,
                DBTable.COLUMN_REMARK_DESC_TAGS,
                DBTable.COLUMN_REMARK_FURTHER_TYPE,
                DBTable.COLUMN_REMARK_FURTHER_DESC,
                DBTable.COLUMN_REMARK_COMMENT1_TIMESTAMP,
                DBTable.COLUMN_REMARK_COMMENT2_TIMESTAMP,
                DBTable.TABLE_MSG_META,
                DBTable.TABLE_REMARK,
                DBTable.COLUMN_MSG_META_SESSION_ID,
                DBTable.COLUMN_REMARK_SESSION_ID,
                DBTable.COLUMN_MSG_META_BILL_ID,
                DBTable.COLUMN_REMARK_BILL_ID,
                DBTable.COLUMN_MSG_META_TYPE,
                2);
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 0, allRemarkResultFactory);
    }

    /**
     * Maps the remark's topic id to session_id, its order id to bill_id and its order timestamp to
     * bill_timestamp. These are the keys getALLREMARK joins on against msg_meta. getDetailDesc
     * must be non-null because it is quoted with a direct replace.
     */
    public static void addREMARK(DataBaseHelper.DBCallBack dbCallBack, int requestCode, ConsultRemark consultRemark) {
        //REPLACE INTO remark (session_id,type,detail_desc,desc_tags,timestamp,bill_id,bill_timestamp,appeal,further_type,further_desc,comment1_timestamp,comment2_timestamp,uid)
        String sql = "REPLACE INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) VALUES ('%s',%d,'%s','%s',%d,'%s',%d,%d,%d,'%s',%d,%d,'%s')";
        String sqlString = String.format(sql, DBTable.TABLE_REMARK,
                DBTable.COLUMN_REMARK_SESSION_ID,
                DBTable.COLUMN_REMARK_TYPE,
                DBTable.COLUMN_REMARK_DETAIL_DESC,
                DBTable.COLUMN_REMARK_DESC_TAGS,
                DBTable.COLUMN_REMARK_TIMESTAMP,
                DBTable.COLUMN_REMARK_BILL_ID,
                DBTable.COLUMN_REMARK_BILL_TIMESTAMP,
                DBTable.COLUMN_REMARK_APPEAL,
                DBTable.COLUMN_REMARK_FURTHER_TYPE,
                DBTable.COLUMN_REMARK_FURTHER_DESC,
                DBTable.COLUMN_REMARK_COMMENT1_TIMESTAMP,
                DBTable.COLUMN_REMARK_COMMENT2_TIMESTAMP,
                DBTable.COLUMN_REMARK_UID,
                escape(consultRemark.getTopicId()),
                consultRemark.getType(),
                consultRemark.getDetailDesc().replace("'", "''"),
                escape(consultRemark.getDescTagsStr()),
                consultRemark.getTimestamp(),
                escape(consultRemark.getOrderId()),
                consultRemark.getOrderTimeStamp(),
                consultRemark.getAppeal(),
                consultRemark.getFurtherType(),
                escape(consultRemark.getFurtherDesc()),
                consultRemark.getComment1Timestamp(),
                consultRemark.getComment2Timestamp(),
                BaseConfigration.UID);
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 1);
    }

    /**
     * Every text field goes through escape, so a null title, desc or data does not throw while the
     * statement is built. The type and timestamp fill %d slots and must be integral.
     */
    public static void addSysMsg(DataBaseHelper.DBCallBack dbCallBack, int requestCode, SysMsg sysMsg) {
        //REPLACE INTO sysmsg (sysmsg_id,sysmsg_type,sysmsg_title,sysmsg_desc,sysmsg_data,sysmsg_timestamp,uid) VALUES (',sys-id,',int,',',title,'',',',desc,'',',',data,'',',',timestamp,'',',',uid,')
        String sql = "REPLACE INTO %s (%s,%s,%s,%s,%s,%s,%s) VALUES ('%s',%d,'%s','%s','%s',%d,'%s')";
        String sqlString = String.format(sql, DBTable.TABLE_SYSMSG,
                DBTable.COLUMN_SYSMSG_ID,
                DBTable.COLUMN_SYSMSG_TYPE,
                DBTable.COLUMN_SYSMSG_TITLE,
                DBTable.COLUMN_SYSMSG_DESC,
                DBTable.COLUMN_SYSMSG_DATA,
                DBTable.COLUMN_SYSMSG_TIMESTAMP,
                DBTable.COLUMN_SYSMSG_UID,
                escape(sysMsg.getId()),
                sysMsg.getType(),
                escape(sysMsg.getTitle()),
                escape(sysMsg.getDesc()),
                escape(sysMsg.getData()),
                sysMsg.getTimeStamp(),
                BaseConfigration.UID);
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        dataBaseHelper.query(dbCallBack, requestCode, new String[]{sqlString}, 1);
    }

    public static void main(String... args) {

    }

}
