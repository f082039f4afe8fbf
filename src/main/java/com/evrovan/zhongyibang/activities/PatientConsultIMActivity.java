/*
 * Runs the patient's chat screen for one consultation with a doctor, on top of ConsultIMActivity.
 * onCreate fills the inherited session fields from BaseConfigration and the ConsultMember extra,
 * then builds the top bar, the doctor card and, for session type 2, a bottom bar whose buttons
 * depend on the doctor's state. History is read from the database first; only then does the screen
 * register with MessageManager for live messages, append the symptom, inquiry and notice messages,
 * and ask MqttService for older history. Evaluation results come back through onActivityResult,
 * which updates evaluationStatus and redraws the buttons through setEvaluationBtn.
 */
package com.evrovan.zhongyibang.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.consultim.activity.ConsultIMActivity;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.consultim.model.Message;
import com.evrovan.zhongyibang.consultim.model.MessageUploadCallback;
import com.evrovan.zhongyibang.consultim.util.Uploader;
import com.evrovan.zhongyibang.db.DBAdapter;
import com.evrovan.zhongyibang.db.DataBaseHelper;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultMemberManager;
import com.evrovan.zhongyibang.models.ConsultRemarkManager;
import com.evrovan.zhongyibang.models.DefaultMessage;
import com.evrovan.zhongyibang.models.MessageManager;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.UUIDUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.evrovan.zhongyibang.services.MqttService;
import com.zenmerix.patient.R;

import java.util.ArrayList;

/**
 * Implements MessageCallback so MessageManager can push new messages into messageCallback.
 * Registration happens only inside the database callback of getInitialMessages, and onDestroy
 * drops it.
 */
public class PatientConsultIMActivity extends ConsultIMActivity implements
        MessageManager.MessageCallback {
    /**
     * Built when the screen is created, from the UID, MID and VERSION of that moment.
     */
    private String NOTIFY_DOCTOR_URL = BaseConfigration.HTML_HOST
            + "/tcm/?os=android&app=mszy&op=mszy_notify_doctor_online&uid_type=0&mid="
            + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
            + "&uid=" + BaseConfigration.UID;
    /**
     * Base URL for gotoInquiry, which appends "&id=". Like NOTIFY_DOCTOR_URL, it is fixed when the
     * object is constructed, whereas gotoDiagnosis and gotoDoctorDetail build their URLs on each
     * call.
     */
    private String INQUIRY_DETAIL_URL = BaseConfigration.HTML_HOST
            + "/zhongyibang/inquiry/detail?mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION
            + "&app=mszy&os=android&uid_type=0&uid=" + BaseConfigration.UID;

    /**
     * Comes from the intent extra, or from the ConsultMemberManager cache when that has the same
     * session. gotoEvaluation and gotoAdditionalEvaluation overwrite its bill id before passing it
     * on.
     */
    private ConsultMember doctor;
    private View topEvalBtn;
    private TextView bottomEvalBtn;
    private TextView buyService;
    /**
     * Set by gotoEvaluation(Message, View) so that a successful result can disable that list
     * card's button and mark its message remarked. Both fields are cleared once they have been
     * used.
     */
    private View evaluationBtn;
    private Message evaluationMsg;
    /**
     * Picks the bottom button in setEvaluationBtn: 1 shows evaluate, 2 shows additional
     * evaluation, 3 shows evaluation ended, and any other value shows completed.
     */
    private int evaluationStatus;
    /**
     * These three are read only on first creation; when they stay null, addSymptom and addInquiry
     * add nothing.
     */
    private String symptom;
    private String symptomDescription;
    private String inquiryId;
    /**
     * True once a message with id orderId + "_notice" is in the list, whether loaded from the
     * database or added by addNotice. This keeps the notice from being added twice.
     */
    private boolean noticeMsgFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inherited fields are all assigned before super.onCreate runs; keep them ahead of
        // that call when reordering.
        userId = BaseConfigration.UID;
        userType = String.valueOf(0);
        mid = BaseConfigration.MID;
        version = BaseConfigration.VERSION;
        personId = BaseConfigration.EUID;
        // Static field, so it sets the upload server for every Uploader in the process, not just
        // this screen.
        Uploader.SERVER_URL = BaseConfigration.HOST + "/tcm";
        Intent intent = getIntent();
        doctor = (ConsultMember) intent.getSerializableExtra("ConsultMember");
        // The cached member is preferred and is looked up by the extra's session id. The extra
        // must therefore be present and non-null.
        ConsultMember m = ConsultMemberManager.getConsultMember(doctor
                .getSessionId());
        if (m != null) {
            doctor = m;
        }
        sessionId = doctor.getSessionId();
        sessionType = doctor.getSessionType();
        orderId = doctor.getBillId();
        endTime = doctor.getTimestamp();
        evaluationStatus = doctor.getRemarkStatus();
        // A recreated screen already holds the symptom and inquiry messages it added.
        if (savedInstanceState == null) {
            symptom = intent.getStringExtra("symptom");
            symptomDescription = intent.getStringExtra("symptom_description");
            inquiryId = intent.getStringExtra("inquiry_id");
        }
        super.onCreate(savedInstanceState);
        initTopBar();
        initUserInfo();
        ConsultMemberManager.refreshMetaInfo(sessionId);
        topEvalBtn = findViewById(R.id.top_evaluation_btn);
        // The top button is shown only for remark status 1. setEvaluationBtn hides it again for
        // every other status.
        if (doctor.getRemarkStatus() == 1) {
            topEvalBtn.setVisibility(View.VISIBLE);
            topEvalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoEvaluation(PatientConsultIMActivity.this.orderId);
                }
            });
        }
        // Only session type 2 gets the end bar. Otherwise bottomEvalBtn and buyService stay null,
        // which is why setEvaluationBtn checks bottomEvalBtn.
        if (sessionType == 2) {
            LinearLayout bottom = (LinearLayout) findViewById(R.id.bottom);
            View view = LayoutInflater.from(this).inflate(
                    R.layout.consult_im_end, bottom);
            bottomEvalBtn = (TextView) view.findViewById(R.id.evaluation_btn);
            setEvaluationBtn();
            buyService = (TextView) view.findViewById(R.id.buy_service);
            if (doctor.isFurtherConsultation()) {
                // The cast drops the fraction, so a price of 29.9 shows as "复诊29元/次". The text may
                // be replaced by the branches below.
                buyService.setText("复诊" + (int) doctor.getPrice() + "元/次");
            }
            // Five outcomes. Needing follow-up and online: price text, and a tap opens the doctor
            // page. Offline and already notified: greyed reminded text. Offline and not notified:
            // a one-time reminder button. Not needing follow-up and offline: static offline text.
            // Not needing follow-up and online: a tap opens the doctor page.
            if (doctor.isNeedFurtherConsult()) {
                if (doctor.isOnline()) {
                    buyService.setText("复诊" + (int) doctor.getPrice() + "元/次");
                    buyService.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoDoctorDetail(doctor.getFromId());
                        }
                    });
                } else {
                    if (doctor.isNotified()) {
                        buyService
                                .setTextColor(Color.parseColor("#99ffffff"));
                        buyService.setText("已提醒医生上线");
                    } else {
                        buyService.setText("提醒医生上线");
                        buyService.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The greyed text is set at once, whatever the request's outcome,
                                // because notifyDoctor only logs success or failure.
                                notifyDoctor();
                                buyService.setTextColor(Color
                                        .parseColor("#99ffffff"));
                                buyService.setText("已提醒医生上线");
                                // Removing the listener limits each screen to a single notify
                                // request.
                                buyService.setOnClickListener(null);
                            }
                        });
                    }
                }
            } else {
                if (!doctor.isOnline()) {
                    buyService.setText("医生不在线");
                } else {
                    buyService
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    gotoDoctorDetail(doctor.getFromId());
                                }
                            });
                }
            }

        }
        // Loads asynchronously; the symptom, inquiry and notice messages are added in its
        // callback, after the stored history.
        getInitialMessages();
        msgList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean scrollFlag;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        // Reached the top of the list: load older messages
                        if (msgList.getFirstVisiblePosition() == 0) {
                            // Setting this flag before the request makes messageCallback keep the
                            // reader's place instead of jumping to the bottom.
                            isPollOld = true;
                            // Asks for 10 messages older than the first non-evaluation message in
                            // the adapter.
                            pollOldMsg(sessionId, getOldestMsgTime(), 10);
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        break;
                    case SCROLL_STATE_FLING:
                        scrollFlag = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Adds the reverse slide animation; the back button goes through here too.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground with -1L as the timestamp, whereas updateMessage
        // passes the message's own timestamp.
        MessageManager.changeMessageStatus(sessionId, 0, -1L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registCallback in getInitialMessages. If the screen closes before the
        // database callback fires, registration never happened.
        MessageManager.unRegistCallback();
    }

    @Override
    public void saveMessage(Message msg) {
        // Used by addSymptom, addInquiry and addNotice, so the messages they create are stored
        // locally as well as shown.
        DBAdapter.addMSG(null, 0, msg);
    }

    @Override
    public void updateMessage(Message msg) {
        // The stored row is updated first, then the session status is advanced to this message's
        // timestamp.
        DBAdapter.updateMSG(null, 0, msg);
        MessageManager.changeMessageStatus(sessionId, 0, msg.getTimestamp());
    }

    private void initTopBar() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.top_bar_container);
        LayoutInflater.from(this).inflate(R.layout.consult_im_top, layout);
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the overridden finish so that the exit animation plays.
                finish();
            }
        });
    }

    private void initUserInfo() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.user_info);
        LayoutInflater.from(this).inflate(R.layout.consult_im_doctor_info,
                layout);
        initHeadIcon();
        TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setText(doctor.getName());
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(doctor.getTitle());
        TextView departmentView = (TextView) findViewById(R.id.department);
        departmentView.setText(doctor.getOrgan());
        TextView descView = (TextView) findViewById(R.id.desc);
        descView.setText("擅长：" + doctor.getSkill());
        // Tapping anywhere on the doctor card opens the same detail page as the bottom bar.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDoctorDetail(doctor.getFromId());
            }
        });
    }

    @Override
    public void gotoEvaluation(Message msg, View view) {
        evaluationBtn = view;
        evaluationMsg = msg;
        gotoEvaluation(msg.getOrderId());
    }

    private void gotoEvaluation(String id) {
        // Mutates the shared doctor object. onActivityResult later compares this bill id with
        // orderId to tell whether the screen's own order was evaluated.
        doctor.setBillId(id);
        Intent intent = new Intent(this, EvaluationActivity.class);
        intent.putExtra("ConsultMember", doctor);
        // onActivityResult branches on CODE_EVALUATION and CODE_EVALUATION_ADD.
        this.startActivityForResult(intent, CODE_EVALUATION);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void gotoAdditionalEvaluation() {
        // Additional evaluation always targets the screen's orderId; it returns with
        // CODE_EVALUATION_ADD.
        doctor.setBillId(orderId);
        Intent intent = new Intent(this, AdditionalEvaluationActivity.class);
        intent.putExtra("ConsultMember", doctor);
        this.startActivityForResult(intent, CODE_EVALUATION_ADD);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void gotoDiagnosis(String id) {
        // Built on each call from the current BaseConfigration values, with the diagnosis id
        // appended last.
        String uri = BaseConfigration.HTML_HOST
                + "/zhongyibang/diagnosis/detail?type=0&os=android&app=zyb&uid="
                + BaseConfigration.UID + "&uid_type=0&mid="
                + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
                + "&id=" + id;
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        intent.putExtra("open_url", uri);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void gotoInquiry(String id) {
        String uri = INQUIRY_DETAIL_URL + "&id=" + id;
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        intent.putExtra("open_url", uri);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing changes unless the result intent carries result 1; a cancelled screen or a
        // missing intent leaves the state as it was.
        if (data != null) {
            int result = data.getIntExtra("result", 0);
            if (result == 1) {
                if (requestCode == CODE_EVALUATION) {
                    // evaluationStatus moves only when the screen's own order was evaluated; a
                    // card for another order only updates that card below.
                    if (doctor.getBillId().equals(orderId)) {
                        // For session type 2 and order type 5, the status becomes 2 (additional
                        // evaluation) only after seven days, which is 604,800,000 ms. For example,
                        // 8 days gives a span of 691,200,000, so the status becomes 2; within 7
                        // days the status stays as it was. All other cases become 3.
                        if (sessionType == 2
                                && doctor.getOrderType() == 5) {
                            long span = System.currentTimeMillis()
                                    - doctor.getTimestamp();
                            if (span > 7 * 24 * 60 * 60 * 1000) {
                                evaluationStatus = 2;
                            }
                        } else {
                            evaluationStatus = 3;
                        }
                        setEvaluationBtn();
                    }

                    // Runs whenever a card started the evaluation, even if its order is not the
                    // screen's own.
                    if (evaluationBtn != null) {
                        evaluationBtn.setOnClickListener(null);
                        evaluationBtn.findViewById(R.id.evaluation_icon)
                                .setVisibility(View.GONE);
                        ((TextView) evaluationBtn
                                .findViewById(R.id.evaluation_text))
                                .setText(R.string.evaluation_end_btn);
                        evaluationMsg.setRemarked(true);
                        evaluationBtn = null;
                        evaluationMsg = null;
                    }
                } else if (requestCode == CODE_EVALUATION_ADD) {
                    // After an additional evaluation, status 3 disables the bottom button.
                    evaluationStatus = 3;
                    setEvaluationBtn();
                }
            }
        }
    }

    private void initHeadIcon() {
        NetWorkImageView imageView = new NetWorkImageView(this);
        // The icon is 45 dp square, and a loaded bitmap is passed through getCroppedBitmap before
        // display.
        imageView.setLayoutParams(new ActionBar.LayoutParams(DeviceUtil
                .dip2px(45.0F), DeviceUtil.dip2px(45.0F)));
        imageView.setCallback(new NetWorkImageView.Callback() {
            @Override
            public Bitmap onLoadImageFinished(Bitmap rawbitmap) {
                return BitmapUtils.getCroppedBitmap(rawbitmap);
            }

            @Override
            public void onLoadImageFailed() {
                Log.d("DEBUG", "init header fail");
            }
        });
        // An empty head-icon string falls back to the bundled default; the value must not be null.
        if (doctor.getHeadIcon().length() == 0) {
            imageView.setImageResource(R.drawable.default_head_icon);
        } else {
            imageView.setUrl(doctor.getHeadIcon());
        }
        ((LinearLayout) findViewById(R.id.head_icon)).addView(imageView);
    }

    @Override
    public void messageCallback(ArrayList<DefaultMessage> messages) {
        // checkEvaluation always returns true, so every message is inserted; it only updates the
        // remarked flag.
        for (Message m : messages) {
            if (checkEvaluation(m)) {
                adapter.insertMessage(m);
            }
        }
        // The position is read before the data change so that, after loading older messages, the
        // list can be put back to that index.
        final int x = msgList.getFirstVisiblePosition();
        adapter.notifyDataSetChanged();
        if (isPollOld) {
            Log.d("xxx", x + "");
            // An empty reply leaves the list where it is, but isPollOld is still cleared, so the
            // next scroll to the top can ask again.
            if (messages.size() > 0) {
                msgList.post(new Runnable() {
                    @Override
                    public void run() {
                        msgList.setSelection(x);
                    }
                });
            }
            isPollOld = false;
        } else {
            scrollListviewToBottom();
        }
        Log.d("DEBUG", messages.size() + " messages received");
    }

    /**
     * Posted so the selection runs after the list has taken in the new count. On an empty adapter
     * the index is -1.
     */
    private void scrollListviewToBottom() {
        msgList.post(new Runnable() {
            @Override
            public void run() {
                msgList.setSelection(adapter.getCount() - 1);
            }
        });
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Orders the setup: stored messages first, then live registration, then the symptom, inquiry
     * and notice messages, then a jump to the end. If fewer than 10 non-evaluation messages are
     * shown, for example 3 stored plus 1 symptom, 10 older ones are requested.
     */
    private void getInitialMessages() {
        DBAdapter.getALLMSG(new DataBaseHelper.DBCallBack() {
            @Override
            public void dbCallBack(Object data, int requestCode) {
                ArrayList<Message> messages = (ArrayList<Message>) data;
                for (Message m : messages) {
                    if (checkEvaluation(m)) {
                        // A stored notice with this fixed id means addNotice must not add another.
                        if (m.getMsgId().equals(orderId + "_notice")) {
                            noticeMsgFlag = true;
                        }
                        adapter.addMessage(m);
                    }
                }
                MessageManager.registCallback(PatientConsultIMActivity.this);
                addSymptom();
                addInquiry();
                addNotice();
                adapter.notifyDataSetChanged();
                msgList.setSelection(adapter.getCount() - 1);
                if (needPollOldMsg()) {
                    // This request leaves isPollOld false, so its reply scrolls the list to the
                    // bottom.
                    pollOldMsg(sessionId, getOldestMsgTime(), 10);
                }
            }
        }, 0, sessionId);
    }


    /**
     * Set only by the scroll-to-top handler and cleared in messageCallback.
     */
    private boolean isPollOld = false;

    /**
     * Called from onCreate and after evaluation results. The top button stays visible only for
     * status 1, and the bottom button is changed only when the end bar exists.
     */
    private void setEvaluationBtn() {
        if (evaluationStatus == 1) {
            if (bottomEvalBtn != null) {
                bottomEvalBtn.setText(getString(R.string.evaluation));
                bottomEvalBtn.setTextColor(Color
                        .parseColor("#ffffff"));
                bottomEvalBtn
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                gotoEvaluation(orderId);
                            }
                        });
            }
        } else if (evaluationStatus == 2) {
            topEvalBtn.setVisibility(View.GONE);
            if (bottomEvalBtn != null) {
                bottomEvalBtn.setText(getString(R.string.additional_evaluation));
                bottomEvalBtn.setTextColor(Color
                        .parseColor("#ffffff"));
                bottomEvalBtn
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                gotoAdditionalEvaluation();
                            }
                        });
            }
        } else if (evaluationStatus == 3) {
            topEvalBtn.setVisibility(View.GONE);
            if (bottomEvalBtn != null) {
                bottomEvalBtn.setText(getString(R.string.evaluation_end));
                bottomEvalBtn.setTextColor(Color
                        .parseColor("#99ffffff"));
                bottomEvalBtn.setOnClickListener(null);
            }
        } else {
            topEvalBtn.setVisibility(View.GONE);
            if (bottomEvalBtn != null) {
                bottomEvalBtn.setText(getString(R.string.completed));
                bottomEvalBtn.setTextColor(Color
                        .parseColor("#cbbfb1"));
                bottomEvalBtn.setOnClickListener(null);
            }
        }
    }

    private void addSymptom() {
        // Both extras are required. When the activity is first created with them, a new message is
        // added, saved and uploaded.
        if (symptom != null && symptomDescription != null) {
            // The text has the form "<select label>：<symptom>\n<description label>：<description>",
            // sent as a right-side text message from personId.
            String text = getString(R.string.symptom_select) + "：" +
                    symptom + "\n" + getString(R.string.symptom_description) + "：" +
                    symptomDescription;
            Message msg = new Message(UUIDUtil.getUUID(), sessionId, orderId, Message.RIGHT_TEXT,
                    text, null, personId, System.currentTimeMillis(), 0, 0, 0);
            adapter.addMessage(msg);
            saveMessage(msg);
            // Uploaded as "MsgText" after being saved locally; MessageUploadCallback receives both
            // the message and the uploader.
            uploader.uploadMessage("MsgText", msg, new MessageUploadCallback(msg, uploader));
        }
    }

    private void addInquiry() {
        if (inquiryId != null) {
            Log.d("DEBUG", "inquiry id: " + inquiryId);
            // The inquiry message carries empty text; the inquiry id travels in the client meta
            // and is uploaded as "MsgInquiry".
            Message msg = new Message(UUIDUtil.getUUID(), sessionId, orderId, Message.RIGHT_INQUIRY,
                    "", null, personId, System.currentTimeMillis(), 0, 0, 0);
            msg.setClientMeta(inquiryId);
            adapter.addMessage(msg);
            saveMessage(msg);
            uploader.uploadMessage("MsgInquiry", msg, new MessageUploadCallback(msg, uploader));
        }
    }

    private void gotoDoctorDetail(String doctorId) {
        StringBuilder sb = new StringBuilder(256);
        // Uses the inherited user fields set in onCreate. 256 is only the builder's starting
        // capacity.
        sb.append(BaseConfigration.HTML_HOST)
                .append("/zhongyibang/doctor/detail/sale?uid=").append(userId)
                .append("&uid_type=").append(userType).append("&mid=")
                .append(mid).append("&ver=").append(version)
                .append("&os=android&app=zyb").append("&id=").append(doctorId);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("open_url", sb.toString());
        this.startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Marks a left-side evaluation message remarked when ConsultRemarkManager reports a non-zero
     * status for its order.
     */
    private boolean checkEvaluation(Message msg) {
        if (msg.getType() == Message.LEFT_EVALUATION) {
            int status = ConsultRemarkManager.getConsultRemarkStatus(msg.getOrderId());
            if (status != 0) {
                msg.setRemarked(true);
            }
        }
        return true;
    }

    /**
     * Sends the request to MqttService as an explicit service intent limited to this package, with
     * the session id as the topic. Results come back through messageCallback.
     */
    private void pollOldMsg(String topicId, long timestamp, int num) {
        Intent intent = new Intent();
        intent.setAction(MqttService.POLL_OLD_MSG);
        intent.setPackage(getPackageName());
        intent.putExtra("topic", topicId);
        intent.putExtra("timestamp", timestamp);
        intent.putExtra("num", num);
        startService(intent);
    }

    private long getOldestMsgTime() {
        // Takes the first non-EVALUATION item in adapter order as the oldest. An empty adapter, or
        // one holding only evaluation items, falls back to the current time.
        for (int i = 0; i < adapter.getCount(); i++) {
            Message message = (Message) adapter.getItem(i);
            if (message.getType() != Message.EVALUATION) {
                return message.getTimestamp();
            }
        }
        return System.currentTimeMillis();
    }

    private boolean needPollOldMsg() {
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            Message message = (Message) adapter.getItem(i);
            if (message.getType() != Message.EVALUATION) {
                n++;
            }
        }
        // Below 10 counted messages, one more page of history is requested.
        return n < 10;
    }

    private void addNotice() {
        if (doctor.isNeedFurtherConsult() && !noticeMsgFlag) {
            // The fixed id, derived from orderId, lets the next database load detect this notice.
            // It is shown as a left-side message from the doctor's id, saved locally, and not
            // uploaded.
            Message msg = new Message(orderId + "_notice", sessionId, orderId, Message.LEFT_TEXT,
                    getString(R.string.further_consult_notice), null, doctor.getFromId(),
                    System.currentTimeMillis(), 0, 0, 0);
            adapter.addMessage(msg);
            saveMessage(msg);
            noticeMsgFlag = true;
        }
    }

    private void notifyDoctor() {
        // Success and failure are only logged; the button text was already changed by the caller.
        AsyncNetWorkTask task = new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {
            @Override
            public void onSuccess(byte[] data, int requestcode) {
                Log.d("DEBUG", "notify doctor success");
            }

            @Override
            public void onFailure(Throwable ex, int requestcode) {
                Log.d("DEBUG", "notify doctor fail");
            }
        }, NOTIFY_DOCTOR_URL + "&id=" + doctor.getFromId());
        task.execute();
    }
}
