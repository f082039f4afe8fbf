/*
 * Renders a consultation list that mixes member rows (type 0) with section header rows (other
 * types) in one list widget; getItemViewType keeps each recycled view matched to its row's layout.
 * Member rows show a cropped network head picture, name, description and a time. Depending on
 * session and remark status, they also show an evaluation button, an ended-evaluation label or an
 * unread-suggestion count. Header rows show one of two section titles. Tapping the button goes
 * through gotoEvaluation, which needs the Activity held here to start the screen and set its
 * transition.
 */
package com.evrovan.zhongyibang.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.AdditionalEvaluationActivity;
import com.evrovan.zhongyibang.activities.EvaluationActivity;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.zenmerix.patient.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MembersAdapter extends BaseAdapter{

    private Activity mContext;
    private ArrayList<ConsultMember> data;
    /**
     * The widget sizes its recycle pools from this count, and item view types must lie below it,
     * so every ConsultMember type has to be 0, 1 or 2.
     */
    private final static int TYPECOUNT = 3;

    public MembersAdapter(Activity context, ArrayList<ConsultMember> members) {
        mContext = context;
        data = members;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public int getViewTypeCount() {
        return TYPECOUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's own type is reported directly, which is what lets getView cast a recycled
        // view's tag to Holder or TypeHolder without checking.
        return data.get(position).getType();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ConsultMember consultMember = data.get(position);
        int viewType = consultMember.getType();
        // The widget only passes back views of the same view type, so inflation and holder setup
        // run only for new views, and the tag's class always matches viewType below.
        if (view == null) {
            if (viewType == 0) {
                view = LayoutInflater.from(mContext).inflate(R.layout.consult_member, viewGroup, false);
                NetWorkImageView mMemberIcon = (NetWorkImageView) view.findViewById(R.id.member_icon);
                // The load callback hands back BitmapUtils' cropped version of each downloaded
                // bitmap; a failed load does nothing here.
                mMemberIcon.setCallback(new NetWorkImageView.Callback() {
                    @Override
                    public Bitmap onLoadImageFinished(Bitmap result) {
                        return BitmapUtils.getCroppedBitmap(result);
                    }

                    @Override
                    public void onLoadImageFailed() {

                    }
                });
                TextView mMemberName = (TextView) view.findViewById(R.id.member_name);
                TextView mMemberPayType = null;
                TextView mMemberDesc = (TextView) view.findViewById(R.id.member_desc);
                TextView mMemberTime = (TextView) view.findViewById(R.id.member_time);
                TextView mRemarkBtn = (TextView) view.findViewById(R.id.right_area_feedback);
                TextView mOrderStatus = (TextView)view.findViewById(R.id.right_area_status);
                LinearLayout mSuggContainer = (LinearLayout) view.findViewById(R.id.msg_sugg);
                TextView mSugg = (TextView) view.findViewById(R.id.msg_sugg_num);
                // One listener is created per inflated row. It reads the member from the button's
                // tag, which is rebound in getView, so a recycled row opens the member it
                // currently shows, not the one it was built for.
                mRemarkBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ConsultMember doctor = (ConsultMember) view.getTag();
                        gotoEvaluation(doctor);
                    }
                });
                Holder holder = new Holder(mMemberIcon, mMemberName, mMemberPayType,
                        mMemberDesc, mMemberTime, mRemarkBtn,mOrderStatus, mSuggContainer, mSugg);
                view.setTag(holder);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.consult_member_type, viewGroup, false);
                TextView mTypeTitle = (TextView) view.findViewById(R.id.type_title);
                TypeHolder holder = new TypeHolder(mTypeTitle);
                view.setTag(holder);
            }
        }
        if (viewType == 0) {
            Holder holder = (Holder) view.getTag();
            // A recycled row keeps the visibility set for its previous member. The optional
            // widgets are hidden first, and each branch below shows only what this member needs.
            holder.getmSuggContainer().setVisibility(View.GONE);
            holder.getmRemarkBtn().setVisibility(View.GONE);
            holder.getmOrderType().setVisibility(View.GONE);
            // The default head is set before the new URL so the previous member's picture is not
            // left on the icon.
            holder.getmMemberIcon().setImageResource(R.drawable.default_head_icon);
            holder.getmMemberIcon().setUrl(consultMember.getHeadIcon());
            holder.getmMemberName().setText(consultMember.getName());
            holder.getmMemberDesc().setText(consultMember.getDesc());
            // Session type 2 rows show a date-only end time and an evaluation state. Remark status
            // 1 offers the first evaluation, 2 offers an additional one, 3 shows the ended label
            // in the status view, and any other value shows neither.
            if (consultMember.getSessionType() == 2) {
                // This tag is what the click listener reads. It is set only in this branch, which
                // is the only one where the button can become visible.
                holder.getmRemarkBtn().setTag(consultMember);
                if (consultMember.getRemarkStatus() == 1) {
                    holder.getmRemarkBtn().setText(mContext.getString(R.string.evaluation));
                    holder.getmRemarkBtn().setVisibility(View.VISIBLE);
                    holder.getmOrderType().setVisibility(View.GONE);
                } else if(consultMember.getRemarkStatus() == 2){
                    holder.getmRemarkBtn().setText(mContext.getString(R.string.additional_evaluation));
                    holder.getmRemarkBtn().setVisibility(View.VISIBLE);
                    holder.getmOrderType().setVisibility(View.GONE);
                } else if(consultMember.getRemarkStatus() == 3) {
                    holder.getmOrderType().setText(mContext.getString(R.string.evaluation_end));
                    holder.getmRemarkBtn().setVisibility(View.GONE);
                    holder.getmOrderType().setVisibility(View.VISIBLE);
                } else {
                    holder.getmRemarkBtn().setVisibility(View.GONE);
                    holder.getmOrderType().setVisibility(View.GONE);
                }
                holder.getmMemberTime().setText(formatEndTime(consultMember.getTimestamp()));
                holder.getmMemberTime().setVisibility(View.VISIBLE);
            } else {
                // A last-message timestamp of -1 hides the time; any other value shows a relative
                // age from getLastMsgTime.
                if(consultMember.getLastMsgTimestamp() == -1) {
                    holder.getmMemberTime().setVisibility(View.GONE);
                } else {
                    holder.getmMemberTime().setText(getLastMsgTime(consultMember.getLastMsgTimestamp()));
                    holder.getmMemberTime().setVisibility(View.VISIBLE);
                }
                // With zero or fewer suggestions, the container stays hidden from the reset above.
                if (consultMember.getMsgSuggNum() > 0) {
                    holder.getmSuggContainer().setVisibility(View.VISIBLE);
                    holder.getmSugg().setText("" + consultMember.getMsgSuggNum());
                }
            }
        } else {
            TypeHolder holder = (TypeHolder) view.getTag();
            // Type 1 headers get one section title; any other header type gets the other.
            if (viewType == 1) {
                holder.getmTypeTitle().setText("未完结");
            } else {
                holder.getmTypeTitle().setText("已完结");
            }
        }
        return view;
    }

    /**
     * Remark status 1 opens the first evaluation screen. Any other status, which in practice is 2
     * since only 1 and 2 show the button, opens the additional one. The member travels as the
     * "ConsultMember" extra, and the right_in/left_out animations replace the default transition.
     */
    private void gotoEvaluation(ConsultMember consultMember) {
        Intent intent;
        if (consultMember.getRemarkStatus() == 1) {
            intent = new Intent(mContext, EvaluationActivity.class);
        } else {
            intent = new Intent(mContext,
                    AdditionalEvaluationActivity.class);
        }
        intent.putExtra("ConsultMember", consultMember);
        mContext.startActivity(intent);
        mContext.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Returns a millisecond timestamp's age as a coarse relative label, dividing stepwise by 60,
     * 60 and 24 with truncation. For example, 90 seconds gives "1分钟前", 11,100 seconds (3 h 5 min)
     * gives "3小时前", and 180,000 seconds becomes 3,000 minutes, then 50 hours, then "2天前".
     */
    private String getLastMsgTime(long timestamp) {
        long time = System.currentTimeMillis() - timestamp;
        // A timestamp ahead of the device clock gives a negative age, which is shown as "刚刚"
        // rather than as a negative count.
        if (time < 0) {
            return "刚刚";
        }
        time = time / 1000;
        String message;
        if (time < 60) {
            message = time + "秒前";
        } else if ((time = time / 60) < 60) {
            message = time + "分钟前";
        } else if ((time = time / 60) < 24) {
            message = time + "小时前";
        } else {
            message = time / 24 + "天前";
        }
        return message;
    }

    /**
     * Formats a millisecond timestamp as year, month and day in the device's default time zone,
     * building a new format object on each call.
     */
    private String formatEndTime(long time) {
        DateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        Date date = new Date(time);
        return format.format(date);
    }

    private static class TypeHolder {
        private TextView mTypeTitle;
        public TypeHolder(TextView mTypeTitle) {
            this.mTypeTitle = mTypeTitle;
        }

        public TextView getmTypeTitle() {
            return mTypeTitle;
        }
    }

    /**
     * Caches a member row's views; mOrderType holds the right_area_status view that shows the
     * ended-evaluation label.
     */
    private static class Holder {
        private NetWorkImageView mMemberIcon;
        private TextView mMemberName;
        private TextView mMemberPayType;
        private TextView mMemberDesc;
        private TextView mMemberTime;
        private TextView mRemarkBtn;
        private TextView mOrderType;
        private LinearLayout mSuggContainer;
        private TextView mSugg;
        public Holder(NetWorkImageView mMemberIcon, TextView mMemberName,
                      TextView mMemberPayType, TextView mMemberDesc,
                      TextView mMemberTime, TextView mRemarkBtn, TextView mOrderType,
                      LinearLayout mSuggContainer, TextView mSugg) {
            this.mMemberIcon = mMemberIcon;
            this.mMemberName = mMemberName;
            this.mMemberPayType = mMemberPayType;
            this.mMemberDesc = mMemberDesc;
            this.mMemberTime = mMemberTime;
            this.mRemarkBtn = mRemarkBtn;
            this.mOrderType = mOrderType;
            this.mSuggContainer = mSuggContainer;
            this.mSugg = mSugg;
        }
        public LinearLayout getmSuggContainer() {
            return mSuggContainer;
        }
        public TextView getmSugg() {
            return mSugg;
        }
        public TextView getmRemarkBtn() {
            return mRemarkBtn;
        }
        public TextView getmOrderType() {
            return mOrderType;
        }
        public NetWorkImageView getmMemberIcon() {
            return mMemberIcon;
        }
        public TextView getmMemberName() {
            return mMemberName;
        }
        public TextView getmMemberPayType() {
            return mMemberPayType;
        }
        public TextView getmMemberDesc() {
            return mMemberDesc;
        }
        public TextView getmMemberTime() {
            return mMemberTime;
        }
    }
}
