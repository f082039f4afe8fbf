/*
 * Runs a consultation chat screen: a message list, a bottom bar with text, hold-to-talk voice and
 * a function bar for pictures, camera and evaluation, a countdown clock, and a full-screen image
 * overlay. Each outgoing message takes the same path: a Message with a fresh UUID is added to the
 * adapter, passed to the saveMessage hook, then sent through the Uploader with a callback. Audio
 * and images are uploaded as files before their message. The session fields (userId, sessionId,
 * sessionType, endTime and others) are read in onCreate but not assigned in this class, so a
 * subclass has to set them before super.onCreate. The public hook methods are empty or only log
 * here. onDestroy cancels the end-of-service timer and unregisters the close receiver.
 */
package com.evrovan.zhongyibang.consultim.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmerix.patient.R;
import com.evrovan.zhongyibang.activities.ChoicePicActivity;
import com.evrovan.zhongyibang.consultim.adapter.MessageListAdapter;
import com.evrovan.zhongyibang.consultim.model.Audio;
import com.evrovan.zhongyibang.consultim.model.FileUploadCallback;
import com.evrovan.zhongyibang.consultim.model.Message;
import com.evrovan.zhongyibang.consultim.model.MessageUploadCallback;
import com.evrovan.zhongyibang.consultim.util.ImageUtil;
import com.evrovan.zhongyibang.utils.UUIDUtil;
import com.evrovan.zhongyibang.consultim.util.Uploader;

import java.io.File;

public class ConsultIMActivity extends AppCompatActivity {
    public static final String CONSULTFINISH = "consultfinish";
    protected ListView msgList;
    protected MessageListAdapter adapter;
    private InputMethodManager imm;
    private boolean voice;
    private View addIcon;
    protected static final int CODE_ALBUM = 0;
    protected static final int CODE_CAMERA = 1;

    /**
     * With nothing assigned, Strings stay null and numbers stay 0. For example, sessionType 0
     * shows the full input bar, and endTime 0 gives a negative delay, so the end-of-service timer
     * runs at once.
     */
    protected String userId;
    protected String personId;
    protected String userType;
    protected String sessionId;
    protected String orderId;
    protected int sessionType;
    protected long endTime;
    public static final String ACTION_CLOSE = "close_consult_im_activity";
    private BroadcastReceiver receiver;
    private Handler handler;
    private Runnable runnable;
    protected Uploader uploader;
    private static final String TEMP_IMAGE_NAME = "tmp.jpg";
    protected String mid;
    protected String version;
    private String tempPicturePath;

    private TextView txt_send;

    public LinearLayout layout_kaifang;
    public LinearLayout layout_reply;
    public LinearLayout layout_comment;
    public RelativeLayout relativielayout_consult;

    public LinearLayout layout_mianzhen;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_im);
        // The Uploader takes the current userId, userType, mid and version references here;
        // assigning those fields after onCreate does not change what it holds.
        uploader = new Uploader(userId, userType, mid, version, this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Camera shots are expected at this fixed path, which onActivityResult reads for
        // CODE_CAMERA.
        tempPicturePath = getLocalPath(TEMP_IMAGE_NAME);
        txt_send= (TextView) findViewById(R.id.txt_send);
        relativielayout_consult = (RelativeLayout) findViewById(R.id.relativielayout_consult);

        initListView();
        initBottom();
        initBigImage();
        initReceiver();
        // The same call is made again with the same sessionId in onDestroy.
        uploader.consultBeginEnd(sessionId);

        txt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trailing three numbers are duration, width and height, judging by the audio
                // and image messages below; text messages use 0 for all three. The send button is
                // only shown while the input is non-empty, so the text normally has content.
                Message msg = new Message(UUIDUtil.getUUID(), sessionId, orderId, Message.RIGHT_TEXT,
                        editText.getText().toString(), null, personId,
                        System.currentTimeMillis(), 0, 0, 0);
                adapter.addMessage(msg);
                saveMessage(msg);
                // Clearing the text fires onTextChanged, which already hides txt_send and shows
                // addIcon; the two lines below set the same state again.
                editText.setText("");
                uploader.uploadMessage("MsgText", msg,
                        new MessageUploadCallback(msg, uploader));

                txt_send.setVisibility(View.GONE);
                addIcon.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Stops the end-of-service runnable so it cannot broadcast or finish after destroy.
            // handler stays null for session type 2 because initRemaining is skipped, hence the
            // check.
            handler.removeCallbacks(runnable);
        }
        // initReceiver always registers in onCreate, so this unregister always has a matching
        // registration.
        unregisterReceiver(receiver);
        uploader.consultBeginEnd(sessionId);
        System.gc();
    }

    /**
     * Base versions only log; the message is still shown and uploaded whether or not a subclass
     * stores it.
     */
    public void saveMessage(Message msg) {
        Log.d("DEBUG", "parent save!");
    }

    public void updateMessage(Message msg) {
        Log.d("DEBUG", "parent update!");
    }

    public void gotoInquiry(final String consultMemberPid) {

    }

    public void gotoDiagnosis(final String pid) {

    }

    public void gotoDiagnosis() {
    }

    public void changeConsultMemberStatus() {
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable; the app's internal
     * files directory is used then. For example, "tmp.jpg" becomes "<dir>/tmp.jpg".
     */
    public String getLocalPath(String fileName) {
        File externalDir = getExternalFilesDir(null);
        if (externalDir == null) {
            externalDir = getFilesDir();
        }
        String dirPath = externalDir.getAbsolutePath();
        return dirPath + "/" + fileName;
    }

    public String getUserType() {
        return userType;
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast with ACTION_CLOSE closes this screen; the intent's extras are
                // ignored.
                finish();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CLOSE);
        registerReceiver(receiver, intentFilter);
    }

    private void initBigImage() {
        View wrapper = findViewById(R.id.big_image_wrapper);
        // Tapping the overlay hides it; nothing in this class shows it.
        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });
    }

    private void initListView() {
        msgList = (ListView) findViewById(R.id.msg_list);
        adapter = new MessageListAdapter(this);
        msgList.setAdapter(adapter);
        msgList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout change, such as a new row or the keyboard resizing the
                // list, so the newest message stays in view.
                msgList.setSelection(adapter.getCount() - 1);
            }
        });
    }


    private void initBottom() {
        // session type 2 is read-only: no input bar and no clock
        if (sessionType == 2) {
            findViewById(R.id.bottom_input).setVisibility(View.GONE);
            findViewById(R.id.clock).setVisibility(View.GONE);
        } else {
            // Each of the four inits looks up its views by id. For session type 2 they are
            // skipped, leaving layout_doctor_more, the four layout fields, addIcon, editText and
            // handler null.
            initDoctorMore();
            initInputBar();
            initFuncBar();
            initRemaining();
        }
    }

    public LinearLayout layout_doctor_more;

    public void initDoctorMore() {
        layout_doctor_more = (LinearLayout) findViewById(R.id.doctor_more_consult);

        layout_kaifang = (LinearLayout) findViewById(R.id.layout_kaifang);
        layout_reply = (LinearLayout) findViewById(R.id.layout_reply);
        layout_comment = (LinearLayout) findViewById(R.id.layout_comment);
        layout_mianzhen = (LinearLayout) findViewById(R.id.layout_mianzhen);

        layout_kaifang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDiagnosis();
            }
        });

        layout_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoReply();
            }
        });

        layout_comment.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  // Sends a fixed evaluation request (string resource
                                                  // evaluation_please) as a "MsgCustom" message, the
                                                  // same message the function bar's evaluation button
                                                  // sends.
                                                  Message msg = new Message(UUIDUtil.getUUID(), sessionId, orderId, Message.RIGHT_EVALUATION,
                                                          getResources().getString(R.string.evaluation_please), null, personId,
                                                          System.currentTimeMillis(), 0, 0, 0);
                                                  adapter.addMessage(msg);
                                                  saveMessage(msg);

                                                  uploader.uploadMessage("MsgCustom", msg,
                                                          new MessageUploadCallback(msg, uploader));
                                              }
                                          }
        );

        layout_mianzhen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoMianzhen();
            }
        });
    }

    public void gotoReply() {

    }

    public void gotoMianzhen() {

    }

    /**
     * Tapping the clock toggles between folded and unfolded. The remaining-time text is computed
     * only when the clock unfolds and is not refreshed while it stays open.
     */
    public void initRemaining() {
        findViewById(R.id.clock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView remaining = (TextView) view.findViewById(R.id.remaining);
                View close = view.findViewById(R.id.close_clock);

                if (close.getVisibility() == View.GONE) {
                    view.setBackgroundResource(R.drawable.consult_im_bg_clock_unfold);
                    close.setVisibility(View.VISIBLE);
                    remaining.setText(getRemaining());
                    remaining.setVisibility(View.VISIBLE);

                } else {
                    close.setVisibility(View.GONE);
                    remaining.setVisibility(View.GONE);
                    view.setBackgroundResource(R.drawable.consult_im_bg_clock);
                }
            }
        });

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // When time is up, CONSULTFINISH is broadcast before the screen closes, so
                // listeners learn the service ended.
                Toast.makeText(ConsultIMActivity.this, R.string.service_over, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction(CONSULTFINISH);
                ConsultIMActivity.this.sendBroadcast(intent);
                ConsultIMActivity.this.finish();
            }
        };
        // The delay is the time left until endTime; if endTime has already passed, the delay is
        // negative and the runnable runs as soon as possible.
        handler.postDelayed(runnable, endTime - System.currentTimeMillis());
    }

    /**
     * Uses integer division, so each unit is truncated. For example, 3,725,000 ms becomes 3725 s,
     * then 62 min, then 1, giving "1小时后结束"; 45,500 ms becomes "45秒后结束"; any negative value gives
     * "已结束"; exactly 0 gives "0秒后结束".
     */
    private String getRemaining() {
        String result;
        long remaining = endTime - System.currentTimeMillis();
        if (remaining < 0) {
            result = "已结束";
        } else {
            remaining /= 1000;
            if (remaining < 60) {
                result = remaining + "秒后结束";
            } else {
                remaining /= 60;
                if (remaining < 60) {
                    result = remaining + "分钟后结束";
                } else {
                    remaining /= 60;
                    result = remaining + "小时后结束";
                }
            }
        }
        return result;
    }

    private void initInputBar() {
        initEditText();
        initVoiceIcon();
        initVoiceInput();
        initAddIcon();
        initDiagnosis();

        View view = findViewById(R.id.input_bar);
        // Tapping the bar outside its controls folds the function bar.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFuncBar();
            }
        });
    }

    private void closeFuncBar() {
        View funcBar = findViewById(R.id.func_bar);
        if (funcBar.getVisibility() == View.VISIBLE) {
            funcBar.setVisibility(View.GONE);
        }
    }

    private void hideSoftInput() {
        // The keyboard is hidden through the text input's window token, whichever input mode is
        // showing.
        imm.hideSoftInputFromWindow(findViewById(R.id.input).getWindowToken(), 0);
    }

    private void initDiagnosis() {
        View view = findViewById(R.id.diagnosis);
        // The diagnosis button is only kept for userType "0". A null userType fails the equals
        // test, so it is hidden.
        if (!"0".equals(userType)) {
            view.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDiagnosis();
            }
        });
    }

    private void initVoiceInput() {
        View voiceInput = findViewById(R.id.voice_wrapper);

        // One Audio object lives in the view's tag and is reused; each new press gives it a new
        // message id and file name.
        Audio audio = new Audio();
        voiceInput.setTag(audio);

        voiceInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                TextView text = (TextView) view.findViewById(R.id.voice_input);
                View recording = findViewById(R.id.recording);
                Audio audio = (Audio) view.getTag();

                // On press, one UUID names both the message and its "<uuid>.m4a" file. Returning
                // true for ACTION_DOWN is what lets this listener receive the later UP and CANCEL
                // events.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    String msgId = UUIDUtil.getUUID();
                    audio.setMsgId(msgId);
                    audio.setFileName(getLocalPath(msgId + ".m4a"));
                    audio.startRecord();

                    text.setText(R.string.release_over);
                    view.setBackgroundResource(R.drawable.consult_im_border_voice_end);
                    recording.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    audio.stopRecord();
                    text.setText(R.string.press_speaking);
                    view.setBackgroundResource(R.drawable.consult_im_border_voice_start);
                    recording.setVisibility(View.GONE);

                    // Only a release sends a message, carrying the recorded duration. A cancelled
                    // gesture (ACTION_CANCEL below) stops recording and sends nothing.
                    Message msg = new Message(audio.getMsgId(), sessionId, orderId, Message.RIGHT_AUDIO, null,
                            audio.getFileName(), personId, System.currentTimeMillis(), audio.getDuration(), 0, 0);
                    adapter.addMessage(msg);
                    saveMessage(msg);
                    // The audio file is uploaded first; the "MsgSound" callback is given the
                    // message and uploader.
                    uploader.uploadAudio(msg.getMsgId(), msg.getLocalPath(),
                            new FileUploadCallback("MsgSound", msg, uploader));
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    recording.setVisibility(View.GONE);
                    text.setText(R.string.press_speaking);
                    view.setBackgroundResource(R.drawable.consult_im_border_voice_start);
                    audio.stopRecord();
                }
                return true;
            }
        });
    }

    private void initEditText() {
        editText = (EditText) findViewById(R.id.input);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFuncBar();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field rather than s; both hold the current text. A non-empty input
                // swaps the add icon for the send button.
                String str = editText.getText().toString();
                if (str.length() > 0) {
                    txt_send.setVisibility(View.VISIBLE);
                    addIcon.setVisibility(View.GONE);
                } else {
                    txt_send.setVisibility(View.GONE);
                    addIcon.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initVoiceIcon() {
        final ImageView imageView = (ImageView) findViewById(R.id.voice_icon);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView v = (ImageView) view;

                View textInput = findViewById(R.id.input_wrapper);
                View voiceInput = findViewById(R.id.voice_wrapper);
                // voice flips between the text and voice inputs. Switching to voice also folds the
                // function bar, and the keyboard is hidden in both directions.
                if (voice) {
                    v.setImageResource(R.drawable.voice_icon);
                    voiceInput.setVisibility(View.GONE);
                    textInput.setVisibility(View.VISIBLE);
                    voice = false;
                } else {
                    v.setImageResource(R.drawable.keyboard_icon);
                    voiceInput.setVisibility(View.VISIBLE);
                    textInput.setVisibility(View.GONE);
                    voice = true;

                    closeFuncBar();
                }

                hideSoftInput();

            }
        });

        // Applies the current voice value to the views; voice defaults to false, which leaves the
        // text input showing.
        if (voice) {
            View textInput = findViewById(R.id.input_wrapper);
            View voiceInput = findViewById(R.id.voice_wrapper);
            imageView.setImageResource(R.drawable.keyboard_icon);
            voiceInput.setVisibility(View.VISIBLE);
            textInput.setVisibility(View.GONE);
        }
    }

    private void initAddIcon() {
        addIcon = findViewById(R.id.add_icon);
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                View funcBar = findViewById(R.id.func_bar);
                View voiceIcon = findViewById(R.id.voice_icon);
                if (funcBar.getVisibility() == View.GONE) {
                    funcBar.setVisibility(View.VISIBLE);

                    // Opening the function bar while in voice mode clicks the voice icon to return
                    // to text input. That path does not call closeFuncBar, so the bar stays open.
                    if (voice) {
                        voiceIcon.performClick();
                    }
                } else {
                    funcBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initFuncBar() {
        View picture = findViewById(R.id.picture);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choicePhoto(false);
            }
        });

        View camera = findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choicePhoto(true);
            }
        });

        View evaluation = findViewById(R.id.evaluation);
        if ("0".equals(userType)) {
            // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
            evaluation.setVisibility(View.INVISIBLE);
        } else {
            evaluation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message msg = new Message(UUIDUtil.getUUID(), sessionId, orderId, Message.RIGHT_EVALUATION,
                            getResources().getString(R.string.evaluation_please), null, personId,
                            System.currentTimeMillis(), 0, 0, 0);
                    adapter.addMessage(msg);
                    saveMessage(msg);

                    uploader.uploadMessage("MsgCustom", msg,
                            new MessageUploadCallback(msg, uploader));
                }
            });
        }
    }

    protected static final int CODE_EVALUATION = 2;

    public void gotoEvaluation(Message msg, View msgView) {

    }

    protected static final int CODE_EVALUATION_ADD = 3;

    protected static final int CODE_APPEAL = 4;

    public void gotoAppeal(Message msg, View defendBtn) {

    }

    protected static final int CODE_DIAGNOSIS = 5;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picturePath = null;
        // choicePhoto always requests with CODE_ALBUM, so both album and camera picks arrive here
        // with a "pic_path" extra. If data is null, the exception is caught, picturePath stays
        // null and nothing is sent.
        if (requestCode == CODE_ALBUM) {
            try {
                picturePath = data.getStringExtra("pic_path");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == CODE_CAMERA) {
            picturePath = tempPicturePath;
        }

        if (picturePath != null) {
            String msgId = UUIDUtil.getUUID();
            String localPath = picturePath;

            // Index 0 is width and index 1 is height.
            int[] size = ImageUtil.getImageSize(picturePath);
            int width = size[0];
            int height = size[1];

            // Images over 1000 px on either side are reloaded within a 1000×1000 bound and saved
            // as "<msgId>.jpg", and the message takes the new bitmap's size. For example, 1200×800
            // is resized because its width exceeds 1000, while 1000×1000 is sent from its original
            // path.
            if (width > 1000 || height > 1000) {
                localPath = getLocalPath(msgId + ".jpg");
                Bitmap bitmap = ImageUtil.loadBitmap(picturePath, width, height, 1000, 1000);
                ImageUtil.saveBitmap(bitmap, localPath);
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }

            Message msg = new Message(msgId, sessionId, orderId, Message.RIGHT_IMG, null,
                    localPath, personId, System.currentTimeMillis(), 0, width, height);
            adapter.addMessage(msg);
            saveMessage(msg);

            // The file is uploaded first; the "MsgPic" callback is given the message and uploader.
            uploader.uploadImage(msg.getMsgId(), localPath,
                    new FileUploadCallback("MsgPic", msg, uploader));
        }
    }

    private void choicePhoto(boolean fromCamra) {
        Intent gotoAlbum = new Intent(ConsultIMActivity.this, ChoicePicActivity.class);
        // The from_camra flag tells ChoicePicActivity which source to use, but the result always
        // comes back under CODE_ALBUM.
        gotoAlbum.putExtra("from_camra", fromCamra);
        gotoAlbum.putExtra("need_zoom", false);
        startActivityForResult(gotoAlbum, CODE_ALBUM);
    }

    /**
     * Assigned in initEditText and read by the send button's click handler in onCreate; it stays
     * null for session type 2.
     */
    public EditText editText;
}
