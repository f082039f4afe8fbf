/*
 * Keeps the chat's messages in memory and turns each one into a list row. addMessage appends and
 * redraws, while insertMessage places a message by its time and leaves the redraw to its caller.
 * getView picks one of three layouts by the message type and hides every part of a reused row. It
 * then shows only what the type needs: text, a voice label that plays on tap, a picture that opens
 * large on tap, or a card set up by bindCard. A single MediaPlayer is shared by all rows.
 */
package com.evrovan.zhongyibang.consultim.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.zhongyibang.consultim.activity.ConsultIMActivity;
import com.evrovan.zhongyibang.consultim.model.Message;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.zenmerix.patient.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The chat list: one row kind per Message type; this user's messages on the right, the doctor's on
 * the left, a failed send marked under its bubble.
 */
public class MessageListAdapter extends BaseAdapter {

    private final ConsultIMActivity activity;
    private final ArrayList<Message> messages = new ArrayList<Message>();
    /**
     * Month-day and hour:minute with no year; the timestamp is read as milliseconds since the
     * epoch.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
    /**
     * At most one player exists at a time; play releases the old one before making the next.
     */
    private MediaPlayer player;

    public MessageListAdapter(ConsultIMActivity activity) {
        this.activity = activity;
    }

    /** Appends a message and redraws. */
    public void addMessage(Message msg) {
        messages.add(msg);
        notifyDataSetChanged();
    }

    /** Places a polled or pushed message by its time; a message already shown is not added again. */
    public void insertMessage(Message msg) {
        // The slot is the first message with a strictly later timestamp, or else the end. With
        // times 10, 20 and 30, a message at 25 goes to index 2, and so does one at 20, which lands
        // after the existing 20.
        int at = messages.size();
        for (int i = 0; i < messages.size(); i++) {
            Message m = messages.get(i);
            // The scan continues past the slot so that every message is checked for the same id; a
            // new message with a null id never matches and is always added.
            if (m.getMsgId() != null && m.getMsgId().equals(msg.getMsgId())) {
                return;
            }
            if (at == messages.size() && m.getTimestamp() > msg.getTimestamp()) {
                at = i;
            }
        }
        // Unlike addMessage, this does not call notifyDataSetChanged, so the caller must redraw
        // the list.
        messages.add(at, msg);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Eleven row kinds, one per type value 0 to 10, because getItemViewType returns the type
        // itself; a type outside that range is not a valid view type for the ListView.
        return Message.EVALUATION + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getType();
    }

    private static boolean isRight(int type) {
        return type >= Message.RIGHT_TEXT && type <= Message.RIGHT_INQUIRY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message msg = messages.get(position);
        int type = msg.getType();
        if (convertView == null) {
            // A recycled view always has the same type as this message, so the layout inflated for
            // it still matches.
            convertView = LayoutInflater.from(activity).inflate(
                    type == Message.EVALUATION ? R.layout.chat_notice
                            : isRight(type) ? R.layout.chat_right : R.layout.chat_left, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.msg_time)).setText(timeFormat.format(new Date(msg.getTimestamp())));
        TextView text = (TextView) convertView.findViewById(R.id.msg_text);
        if (type == Message.EVALUATION) {
            text.setText(R.string.evaluation_received);
            return convertView;
        }
        final View card = convertView.findViewById(R.id.msg_card);
        final NetWorkImageView image = (NetWorkImageView) convertView.findViewById(R.id.msg_image);
        // Every part is hidden first because a reused row keeps the state of the message it showed
        // before.
        text.setVisibility(View.GONE);
        card.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        convertView.findViewById(R.id.msg_status).setVisibility(msg.isSendFailed() ? View.VISIBLE : View.GONE);
        switch (type) {
            case Message.LEFT_TEXT:
            case Message.RIGHT_TEXT:
            case Message.RIGHT_EVALUATION:
                text.setVisibility(View.VISIBLE);
                text.setText(msg.getText());
                text.setOnClickListener(null);
                break;
            case Message.LEFT_AUDIO:
            case Message.RIGHT_AUDIO:
                text.setVisibility(View.VISIBLE);
                text.setText(activity.getString(R.string.voice_length, msg.getAudioLength()));
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play(msg);
                    }
                });
                break;
            case Message.LEFT_IMG:
            case Message.RIGHT_IMG:
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.default_image);
                if (hasLocalFile(msg)) {
                    image.setUrl(null);
                    // A picture still on the device takes precedence over the URL held in the
                    // text. inSampleSize 4 decodes a quarter of its width and height, so a
                    // 1200x800 picture is decoded as 300x200.
                    image.setImageBitmap(decode(msg.getLocalPath(), 4));
                } else {
                    image.setUrl(msg.getText());
                }
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBigImage(msg, image);
                    }
                });
                break;
            default:
                // Only LEFT_EVALUATION, LEFT_DIAGNOSIS and RIGHT_INQUIRY reach here, since
                // EVALUATION returned earlier.
                bindCard(msg, card);
        }
        return convertView;
    }

    private void bindCard(final Message msg, final View card) {
        card.setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) card.findViewById(R.id.evaluation_icon);
        TextView label = (TextView) card.findViewById(R.id.evaluation_text);
        // The icon is shown again because a reused card may have hidden it for a remarked
        // evaluation. Clearing the listener likewise keeps a remarked card from keeping an old tap
        // handler.
        icon.setVisibility(View.VISIBLE);
        card.setOnClickListener(null);
        switch (msg.getType()) {
            case Message.LEFT_EVALUATION:
                if (msg.isRemarked()) {
                    icon.setVisibility(View.GONE);
                    label.setText(R.string.evaluation_end_btn);
                } else {
                    label.setText(R.string.evaluation_please);
                    card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.gotoEvaluation(msg, card);
                        }
                    });
                }
                break;
            case Message.LEFT_DIAGNOSIS:
                label.setText(R.string.diagnosis_card);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The diagnosis opens with the client meta, or with the text when the meta
                        // is null or empty.
                        activity.gotoDiagnosis(TextUtils.isEmpty(msg.getClientMeta()) ? msg.getText() : msg.getClientMeta());
                    }
                });
                break;
            // Reached only by RIGHT_INQUIRY.
            default:
                label.setText(R.string.inquiry_card);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.gotoInquiry(msg.getClientMeta());
                    }
                });
        }
    }

    private static boolean hasLocalFile(Message msg) {
        // True only for a non-empty path that names an existing regular file.
        return !TextUtils.isEmpty(msg.getLocalPath()) && new File(msg.getLocalPath()).isFile();
    }

    private static Bitmap decode(String path, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private void showBigImage(Message msg, ImageView image) {
        View wrapper = activity.findViewById(R.id.big_image_wrapper);
        ImageView big = (ImageView) wrapper.findViewById(R.id.big_image);
        if (hasLocalFile(msg)) {
            // A local file is decoded at full size for the large view; otherwise the large view
            // reuses whatever the row's image shows now, which may still be the placeholder.
            big.setImageBitmap(decode(msg.getLocalPath(), 1));
        } else {
            big.setImageDrawable(image.getDrawable());
        }
        wrapper.setVisibility(View.VISIBLE);
    }

    private void play(Message msg) {
        if (player != null) {
            // Releasing first stops any voice still playing, so taps on two messages never play
            // over each other.
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(hasLocalFile(msg) ? msg.getLocalPath() : msg.getText());
            // A local recording is played when present; otherwise the text is used as the source
            // URL. prepare() blocks until the source is ready.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // A failed source is only logged, and the unstarted player stays until the next play
            // replaces it.
            e.printStackTrace();
        }
    }
}
