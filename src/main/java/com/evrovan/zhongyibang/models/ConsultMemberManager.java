/*
 * Keeps the consultation list in two static lists split by sessionType: entries with sessionType 2
 * go to hasConsultMembers, all others to unConsultMembers. Callers clear with refresh, fill with
 * addConsultMember, then call changeConsultMembers to recompute remark and message status, sort
 * both lists newest first and copy them into a caller-supplied list. Incoming message metadata
 * updates a single entry through changeMetaInfo or refreshMetaInfo, which reposition or reset it,
 * persist it with DBAdapter.addMSGMETA and may fire the registered callback. All state is static
 * and shared by every caller.
 */
package com.evrovan.zhongyibang.models;

import android.util.Log;

import com.evrovan.zhongyibang.db.DBAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ConsultMemberManager {
	public static interface ConsultMemberCallback{
		public void consultMemberCallback();
	}
	/**
	 * Single listener slot: registering replaces any earlier callback, and unRegistCallback clears
	 * it so dataChangedCallBack does nothing.
	 */
	private static ConsultMemberCallback consultMemberCallback;
	public static void registCallback(ConsultMemberCallback callback) {
		consultMemberCallback = callback;
	}
	public static void unRegistCallback() {
		consultMemberCallback = null;
	}

	private static LinkedList<ConsultMember> unConsultMembers = new LinkedList<>();
	private static LinkedList<ConsultMember> hasConsultMembers = new LinkedList<>();

	/**
	 * Both comparators sort descending, by passing second before first to Long.compare.
	 */
	private static Comparator<ConsultMember> byTimestamp = new Comparator<ConsultMember>() {
		@Override
		public int compare(ConsultMember first, ConsultMember second) {
			return Long.compare(second.getTimestamp(), first.getTimestamp());
		}
	};

	private static Comparator<ConsultMember> byLastMsgTimestamp = new Comparator<ConsultMember>() {
		@Override
		public int compare(ConsultMember first, ConsultMember second) {
			return Long.compare(second.getLastMsgTimestamp(), first.getLastMsgTimestamp());
		}
	};

	/**
	 * Assumes the list is already newest first by lastMsgTimestamp and inserts before the first
	 * entry whose time is equal or older, which keeps that order. E.g. times 100, 80, 50 and a new
	 * 80 give index 1, ahead of the old 80. An empty list, or a time older than every entry, gives
	 * index equal to the size and appends at the end.
	 */
	private static void insertConsultMembers(ConsultMember consultMember,
                                             LinkedList<ConsultMember> consultMembers) {
		long timestamp = consultMember.getLastMsgTimestamp();
		int index = 0;
		for (ConsultMember cm : consultMembers) {
			if (timestamp >= cm.getLastMsgTimestamp())
				break;
			index++;
		}
		consultMembers.add(index, consultMember);
	}
	/**
	 * Statuses are recomputed first so the sort sees the latest last-message times from
	 * MessageManager. The output is cleared and rebuilt as: optional UNTYPE header, unconsulted
	 * entries, optional HASTYPE header, consulted entries.
	 */
	public static void changeConsultMembers(ArrayList<ConsultMember> toBeChangedList, boolean showTitle) {

		Log.d("app：数据库", "设置评价状态--ConsultMemberManger");
		for (ConsultMember unCM : unConsultMembers) {
			setRemarkStatus(unCM);
			setMsgStatus(unCM);
		}

		for (ConsultMember hasCM : hasConsultMembers) {
			setRemarkStatus(hasCM);
			setMsgStatus(hasCM);
		}

		// The consulted list is ordered by timestamp, while the unconsulted one uses last message
		// time.
		Collections.sort(hasConsultMembers, byTimestamp);
		Collections.sort(unConsultMembers, byLastMsgTimestamp);

		toBeChangedList.clear();
		if (showTitle) {
			toBeChangedList.add(new ConsultMember(
					ConsultMember.UNTYPE));
		}

		toBeChangedList.addAll(unConsultMembers);
		if (showTitle) {
			toBeChangedList.add(new ConsultMember(
					ConsultMember.HASTYPE));
		}

		toBeChangedList.addAll(hasConsultMembers);
        Log.d("DEBUG","change consult members");
	}

	public static void changeConsultMembers(ArrayList<ConsultMember> toBeChangedList) {
		// Same as calling the two-argument form with header rows included.
		changeConsultMembers(toBeChangedList, true);
	}

	// Syncs the unread msg num and last msg time from MessageManager
	private static void setMsgStatus(ConsultMember consultMember) {
		// A -1 from MessageManager is ignored below, leaving the member's current value in place.
		int unreadMsgNum = MessageManager.getUnreadMsgNum(consultMember.getSessionId());
		long latestMsgTime = MessageManager.getLatestMsgTime(consultMember.getSessionId());

		boolean updated = false;
		if( unreadMsgNum != -1 && unreadMsgNum != consultMember.getMsgSuggNum() ) {
			consultMember.setMsgSuggNum(unreadMsgNum);
			updated = true;
		}
		if( latestMsgTime != -1 && latestMsgTime != consultMember.getLastMsgTimestamp() ) {
			consultMember.setLastMsgTimestamp(latestMsgTime);
			updated =true;
		}

		// Writes to the database only when at least one value actually changed.
		if( updated ){
			DBAdapter.addMSGMETA(null, 0, consultMember);
		}
	}

	/**
	 * Maps ConsultRemarkManager's state plus order data to a remark status. State 2 gives
	 * REMARK_COMPLETED. State 1 gives MORE_REMARK_ENABLE only for a consulted session with order
	 * type 5 whose timestamp is over seven days old, otherwise REMARK_COMPLETED. Any other state
	 * falls to the order-type checks.
	 */
	private static void setRemarkStatus(ConsultMember consultMember) {
		int state = ConsultRemarkManager
				.getConsultRemarkStatus(consultMember.getBillId());

        if (state == 2) {
            consultMember.setRemarkStatus(ConsultMember.REMARK_COMPLETED);
        } else if (state == 1) {
            // 7 * 24 * 3600 * 1000 is 604,800,000 ms, which fits in an int before it is compared
            // with the long difference. E.g. a record stamped eight days ago passes and one
            // stamped six days ago does not.
            if (consultMember.getSessionType() == 2 &&
                    consultMember.getOrderType() == 5
                    && System.currentTimeMillis() - consultMember.getTimestamp() > 7
                    * 24 * 3600 * 1000) {
                consultMember.setRemarkStatus(ConsultMember.MORE_REMARK_ENABLE);
            } else {
                consultMember.setRemarkStatus(ConsultMember.REMARK_COMPLETED);
            }
        } else {
            // refund: order status 10
            if (consultMember.getOrderType() == 10) {
                consultMember.setRemarkStatus(ConsultMember.REFUND);
            } else if (consultMember.getOrderType() > 4) {
                consultMember.setRemarkStatus(ConsultMember.REMARK_ENABLE);
            } else {
                consultMember.setRemarkStatus(ConsultMember.REMARK_DISABLE);
            }
        }
	}

	/**
	 * Empties both lists without firing the callback; call it before repopulating with
	 * addConsultMember.
	 */
	public static void refresh() {
		unConsultMembers.clear();
		hasConsultMembers.clear();
	}
	/**
	 * Appends with no sorting or duplicate check; order is set later by changeConsultMembers.
	 */
	public static void addConsultMember(ConsultMember consultMember) {
		if (consultMember.getSessionType() == 2) {
			hasConsultMembers.add(consultMember);
		} else {
			unConsultMembers.add(consultMember);
		}
	}
	public static void dataChangedCallBack() {
		if (consultMemberCallback != null) {
			consultMemberCallback.consultMemberCallback();
		}
	}

	/**
	 * Only stored and returned here; nothing in this class reads it to change behaviour.
	 */
	private static boolean remoteDataLoaded;

	public static void setRemoteDataLoaded(boolean remote) {
		remoteDataLoaded = remote;
	}

	public static boolean getRemoteDataLoaded() {
		return remoteDataLoaded;
	}

    /**
     * Looks up the session in unConsultMembers first, then hasConsultMembers, stopping at the
     * first match. That entry's unread count grows by newmsg, its last message time and order id
     * are replaced, and it is reinserted by time. A null or unknown sessionId does nothing, and
     * the callback fires only when performcallback is true and a match was found.
     */
    public static void changeMetaInfo(String sessionId,
                                      String order_id, int newmsg,
                                      long timestamp, boolean performcallback) {
        if (sessionId != null) {
            ConsultMember tempConsultMember = null;
            for (ConsultMember c : unConsultMembers) {
                if (sessionId.equals(c.getSessionId())) {
                    tempConsultMember = c;
                    break;
                }
            }
            if (tempConsultMember != null) {
                // Removing before updating and reinserting moves the entry to its new time
                // position; updating in place would leave it where it was.
                unConsultMembers.remove(tempConsultMember);
                tempConsultMember.setMsgSuggNum(tempConsultMember.getMsgSuggNum() + newmsg);
                tempConsultMember.setLastMsgTimestamp(timestamp);
                tempConsultMember.setBillId(order_id);
                insertConsultMembers(tempConsultMember, unConsultMembers);

                DBAdapter.addMSGMETA(null, 0, tempConsultMember);
                if (performcallback) {
                    dataChangedCallBack();
                }
                return;
            }

            for (ConsultMember c : hasConsultMembers) {
                if (sessionId.equals(c.getSessionId())) {
                    tempConsultMember = c;
                    break;
                }
            }

            if (tempConsultMember != null) {
                hasConsultMembers.remove(tempConsultMember);
                tempConsultMember.setMsgSuggNum(tempConsultMember.getMsgSuggNum() + newmsg);
                tempConsultMember.setLastMsgTimestamp(timestamp);
                tempConsultMember.setBillId(order_id);
                insertConsultMembers(tempConsultMember, hasConsultMembers);

                DBAdapter.addMSGMETA(null, 0, tempConsultMember);
                if (performcallback) {
                    dataChangedCallBack();
                }
            }
        }
    }

    /**
     * Same flow as the overload above, but also stores msg as the entry's last message text.
     */
    public static void changeMetaInfo(String sessionId, String orderId, int newMsgNum,
                                      long lastMsgTimestamp, boolean notify, String msg) {
        if (sessionId != null) {
            ConsultMember oldConMem = null;
            for (ConsultMember cm : unConsultMembers) {
                if (sessionId.equals(cm.getSessionId())) {
                    oldConMem = cm;
                    break;
                }
            }
            if (oldConMem != null) {
                unConsultMembers.remove(oldConMem);
                oldConMem.setMsgSuggNum(oldConMem.getMsgSuggNum() + newMsgNum);
                oldConMem.setLastMsgTimestamp(lastMsgTimestamp);
                oldConMem.setBillId(orderId);
                oldConMem.setLastMsg(msg);
                insertConsultMembers(oldConMem, unConsultMembers);

                DBAdapter.addMSGMETA(null, 0, oldConMem);
                if (notify) {
                    dataChangedCallBack();
                }
                return;
            }

            for (ConsultMember cm : hasConsultMembers) {
                if (sessionId.equals(cm.getSessionId())) {
                    oldConMem = cm;
                    break;
                }
            }

            if (oldConMem != null) {
                hasConsultMembers.remove(oldConMem);
                oldConMem.setMsgSuggNum(oldConMem.getMsgSuggNum() + newMsgNum);
                oldConMem.setLastMsgTimestamp(lastMsgTimestamp);
                oldConMem.setBillId(orderId);
                oldConMem.setLastMsg(msg);
                insertConsultMembers(oldConMem, hasConsultMembers);

                DBAdapter.addMSGMETA(null, 0, oldConMem);
                if (notify) {
                    dataChangedCallBack();
                }
            }
        }
    }

	/**
	 * Zeroes the unread count of the first matching entry, persists it and always fires the
	 * callback. found skips the second list once a match is handled, so at most one entry is
	 * reset.
	 */
	public static void refreshMetaInfo(String sessionId) {
		if (sessionId != null) {
			boolean found = false;
			for (ConsultMember c : unConsultMembers) {
				if (sessionId.equals(c.getSessionId())) {
					c.setMsgSuggNum(0);
					found = true;
					DBAdapter.addMSGMETA(null, 0, c);
					dataChangedCallBack();
					break;
				}
			}
			if (found) {
				return;
			}
			for (ConsultMember c : hasConsultMembers) {
				if (sessionId.equals(c.getSessionId())) {
					c.setMsgSuggNum(0);
					DBAdapter.addMSGMETA(null, 0, c);
					dataChangedCallBack();
					break;
				}
			}

		}
	}
	/**
	 * Unlike the meta methods there is no null guard: a null sessionId throws NullPointerException
	 * unless both lists are empty.
	 */
	public static ConsultMember getConsultMember(String sessionId) {
		for (ConsultMember c : unConsultMembers) {
			if (sessionId.equals(c.getSessionId())) {
				return c;
			}
		}
		for (ConsultMember c : hasConsultMembers) {
			if (sessionId.equals(c.getSessionId())) {
				return c;
			}
		}
		return null;
	}
	/**
	 * Matches on the other party's id from getFromId, with the same null rule as getConsultMember.
	 */
	public static ConsultMember getConsultMemberById(String id) {
		for (ConsultMember c : unConsultMembers) {
			if (id.equals(c.getFromId())) {
				return c;
			}
		}
		for (ConsultMember c : hasConsultMembers) {
			if (id.equals(c.getFromId())) {
				return c;
			}
		}
		return null;
	}
	/**
	 * Returns the live static lists, not copies, so changes made by callers alter the manager's
	 * shared state.
	 */
	public static List<ConsultMember> getunConsultMembers() {
		return unConsultMembers;
	}
	public static List<ConsultMember> gethasConsultMembers() {
		return hasConsultMembers;
	}
}
