/*
 * A screen where a patient rates a consultation: it shows the doctor's card from the
 * "ConsultMember" intent extra, offers three rating levels and a row of toggleable tags that
 * changes with the level, plus a free-text box. Submit turns the chosen level, the selected tags
 * and the text into a Comment and sends it to the server as a GET request. The reply sets result
 * to 1 or -1 and closes the screen. finish() hands result back to the caller and, on success, asks
 * MqttService to poll.
 */
package com.evrovan.zhongyibang.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.consultim.model.Comment;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultRemark;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.widgets.FlowLayout;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.evrovan.zhongyibang.services.MqttService;
import com.zenmerix.patient.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 用户评价Activity
 */
public class EvaluationActivity extends AppCompatActivity {
	/**
	 * Rows are indexed by a level view's Integer tag (0, 1, 2), giving six tag phrasings per
	 * level; row 0 is shown before any level is picked.
	 */
	private static String [][] EVALUATION_TAG_LIST = {{"响应速度很快", "回答很专业", "意见很有帮助", "讲解很细致", "回复很及时", "态度很好"},
		                                              {"响应速度快", "回答专业", "意见有帮助", "讲解细致", "回复及时", "态度好"},
		                                              {"响应速度不够快", "回答不够专业", "意见没什么帮助", "讲解不够细致", "回复不够及时", "态度不够好"}};
	
	/**
	 * The remark type of each level tag: very good, good, not good.
	 */
	private static final int[] LEVEL_TYPES = {ConsultRemark.GOOD, ConsultRemark.NORMAL, ConsultRemark.BAD};

	/**
	 * Copied from BaseConfigration in onCreate, with userType fixed at "0"; both the submit URL
	 * and the doctor-detail URL append them.
	 */
	private String userId, userType, mid, version;
	private ConsultMember doctor;
	private ImageView doctor_detail;
	/**
	 * Stays 0 until a submit reply arrives, then 1 on an "ok" code or -1 otherwise; finish()
	 * returns it as the "result" extra.
	 */
	private int result;
	/**
	 * The level view currently chosen, or null until the first click. Its Integer tag picks the
	 * tag row, and LEVEL_TYPES turns it into the comment type.
	 */
	private View selectedLevel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContent();

		userId = BaseConfigration.UID;
		userType = String.valueOf(0);
		mid = BaseConfigration.MID;
		version = BaseConfigration.VERSION;
		
		Intent intent = getIntent();
		doctor = (ConsultMember) intent.getSerializableExtra("ConsultMember");
		
		initTop();
		initDoctorInfo();
		initEvaluationLevel();
		initEvaluationTag();
		initEvaluationDesc();
		initSubmit();
	}

	/**
	 * Protected, so a subclass may supply another layout, which still needs every view id looked
	 * up below.
	 */
	protected void setContent() {
		setContentView(R.layout.activity_evaluation);
	}

	
	@Override
	public void finish() {
		if (result == 1) {
			// 提交评论成功, 刷新备注
			refreshRemark();
		}

		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(RESULT_OK, intent);
		
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	private void initTop() {
		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initDoctorInfo() {
		// The doctor card is inflated into user_info first, since the name, title, department,
		// desc and head_icon views only exist after that inflation.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.user_info);
		LayoutInflater.from(this).inflate(R.layout.consult_im_doctor_info, layout);
		
		initHeadIcon();
		
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(doctor.getName());
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(doctor.getTitle());
		
		TextView department = (TextView) findViewById(R.id.department);
		department.setText(doctor.getOrgan());
		
		TextView desc = (TextView) findViewById(R.id.desc);
		desc.setText("擅长：" + doctor.getSkill());
		
		doctor_detail = (ImageView) findViewById(R.id.doctor_detail);
		doctor_detail.setVisibility(View.GONE);
		
		findViewById(R.id.doctor_detail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoDoctorDetail(doctor.getFromId());
			}
		});
	}
	
	/**
	 * One listener serves all three levels, and each view's tag, 0 to 2, indexes both
	 * EVALUATION_TAG_LIST and LEVEL_TYPES. Clicking the level already chosen does nothing;
	 * switching levels rebuilds the tag row, which drops any tags already picked.
	 */
	private void initEvaluationLevel() {
		View.OnClickListener clicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedLevel != v) {
					if (selectedLevel != null) {
						selectedLevel.setSelected(false);
					}
					v.setSelected(true);
					selectedLevel = v;
					initEvaluationTag();
				}
			}
		};
		
		View level = findViewById(R.id.level1);
		level.setOnClickListener(clicked);
		level.setTag(0);
		level = findViewById(R.id.level2);
		level.setOnClickListener(clicked);
		level.setTag(1);
		level = findViewById(R.id.level3);
		level.setOnClickListener(clicked);
		level.setTag(2);
	}
	
	
	/**
	 * Called once from onCreate and again on each level change; it empties the FlowLayout and
	 * inflates the row for the current level. For example, clicking level2 gives tag 1, so the six
	 * phrasings of row 1 appear.
	 */
	protected void initEvaluationTag() {
		FlowLayout evaluation_tags = (FlowLayout) findViewById(R.id.evaluation_tags);
		evaluation_tags.removeAllViews();
		int level = 0;
		if (selectedLevel != null) {
			level = (Integer) selectedLevel.getTag();
		}
		String[] tags = EVALUATION_TAG_LIST[level];
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View.OnClickListener clicked = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Selection is the only state a tag keeps; getTags later reads isSelected to
				// decide what is sent.
				if (v.isSelected()) {
					v.setSelected(false);
				} else {
					v.setSelected(true);
				}
			}
		};
		for (String tag : tags) {
			TextView evaluation_tag = (TextView) inflater.inflate(R.layout.evaluation_tag, evaluation_tags, false);
			// A color state list, so the text color follows the view's selected state along with
			// the background drawable.
			evaluation_tag.setTextColor(getResources().getColorStateList(R.color.evaluation_tag));
			evaluation_tag.setBackgroundResource(R.drawable.bg_evaluation_tag);
			evaluation_tag.setText(tag);
			evaluation_tag.setOnClickListener(clicked);
			evaluation_tags.addView(evaluation_tag);
		}
	}
	
	/**
	 * Builds a 45dp square network image whose callback crops each loaded bitmap before display; a
	 * failed load is only logged. A null or empty head icon URL falls back to the default male
	 * drawable.
	 */
	private void initHeadIcon() {
		NetWorkImageView head_icon = new NetWorkImageView(this);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(DeviceUtil.dip2px(45), DeviceUtil.dip2px(45));
		head_icon.setLayoutParams(layoutParams);
		head_icon.setCallback(new NetWorkImageView.Callback() {
			@Override
			public Bitmap onLoadImageFinished(Bitmap bitmap) {
				return BitmapUtils.getCroppedBitmap(bitmap);
			}

			@Override
			public void onLoadImageFailed() {
				Log.d("DEBUG", "init header fail");
			}
		});
		
		if (doctor.getHeadIcon() != null && doctor.getHeadIcon().length() != 0) {
			head_icon.setUrl(doctor.getHeadIcon());
		} else {
			head_icon.setImageResource(R.drawable.personal_icon_male);
		}
		
		
		LinearLayout head = (LinearLayout) findViewById(R.id.head_icon);
		head.addView(head_icon);
	}
	
	private void initEvaluationDesc() {
		// The box starts with the please_input_evaluation string as real text, so the first tap
		// clears it and switches to dark text; submitComment also treats that text as empty.
		EditText evaluation_desc = (EditText) findViewById(R.id.evaluation_desc);
		evaluation_desc.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                EditText editText =(EditText) v;
                if (getResources().getString(R.string.please_input_evaluation).equals(editText.getText().toString())) {
                        editText.setText("");
                        editText.setTextColor(Color.parseColor("#333333"));
                    
                }

            }
        });
	}
	
	
	private void initSubmit() {
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Clicks are ignored until a level is chosen. After the first accepted click the
                // listener is removed and the text greyed, so only one request is sent per screen.
                if (selectedLevel != null) {
                    submitComment();
                    ((TextView) v).setTextColor(Color.parseColor("#cbbfb1"));
                    v.setOnClickListener(null);
                }
            }
        });
	}
	
	private void submitComment() {
		Comment comment = new Comment();
		// Maps the level tag to a remark type, for example level3, tag 2, gives LEVEL_TYPES[2] =
		// ConsultRemark.BAD.
		comment.setType(LEVEL_TYPES[(Integer) selectedLevel.getTag()]);
		
		EditText desc = (EditText) findViewById(R.id.evaluation_desc);
		String str = desc.getText().toString();
		if(getResources().getString(R.string.please_input_evaluation).equals(str)){str="";}
		comment.setDesc(str);

		// 拼成tags数组
		String[] tags = getTags();
		if (tags != null) {
			comment.setTags(tags);
		}

		submitComment(comment, getEvaluationType());
	}
	
	/**
	 * Collects the text of every selected child, assuming each child is a TextView, and returns
	 * null rather than an empty array when none is selected, so submitComment then leaves the tags
	 * unset.
	 */
	protected String[] getTags() {
		ArrayList<String> list = new ArrayList<String>();
		FlowLayout evaluation_tags = (FlowLayout) findViewById(R.id.evaluation_tags);
		for (int i = 0; i < evaluation_tags.getChildCount(); i++) {
			TextView view = (TextView) evaluation_tags.getChildAt(i);
			if (view.isSelected()) {
				list.add(view.getText().toString());
			}
		}
		
		String[] tags = null;
		if (list.size() > 0) {
			tags = new String[list.size()];
			list.toArray(tags);
		}
		
		return tags;
	}
	
	
	/**
	 * The comment JSON is URL-encoded into the content query parameter; if encoding throws,
	 * content is sent empty. The bill id from doctor identifies the order.
	 */
	private void submitComment(Comment comment, String type) {
		String comment_temp = "";
		try {
			comment_temp = URLEncoder.encode(comment.toJsonString(), "utf-8");
		} catch (Exception e) {e.printStackTrace();}
		
		StringBuilder url = new StringBuilder(512);
		url.append(BaseConfigration.HOST).append("/tcm")
		.append("/?op=mszy_comment_order")
		.append("&uid=").append(userId)
		.append("&uid_type=").append(userType)
		.append("&mid=").append(mid)
		.append("&ver=").append(version)
		.append("&os=android&app=mszy")
		.append("&type=").append(type)
		.append("&content=").append(comment_temp)
		.append("&id=").append(doctor.getBillId());
		 	
		AsyncNetWorkTask netWorkTask = new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {
			public void onSuccess(byte[] allByte, int requestCode) {
				JSONObject json = JsonUtil.parse(allByte);
				if (json != null) {
					try {
						// A missing code makes json.get throw; the catch then falls through to the
						// failure path below, so every reply ends in finish() with result 1 or -1.
						if ("ok".equals(json.get("code"))) {
							Log.d("DEBUG", "upload evaluation success");
						    result = 1;
							finish();
							return;
						}
					} catch (Exception e) {e.printStackTrace();}
				}
				
				Log.d("DEBUG", "upload evaluation fail");
				result = -1;
				finish();
			}

			public void onFailure(Throwable error, int requestCode) {
				Log.d("DEBUG", "upload evaluation fail");
				result = -1;
				finish();
			}
		} , url.toString(), AsyncNetWorkTask.GET);
		
		Log.d("DEBUG", "upload evaluation, url: " + url.toString());
		netWorkTask.execute();
	}
	
	

	/**
	 * Sent as the type parameter; protected, so a subclass can send another value.
	 */
	protected String getEvaluationType() {
		return "first";
	}


	/**
	 * Opens the doctor's detail page in WebViewActivity through the "open_url" extra, with the
	 * same user query parameters as the submit request.
	 */
	private void gotoDoctorDetail(String fromId) {
		StringBuilder url = new StringBuilder(256);
		url.append(BaseConfigration.HTML_HOST).append("/zhongyibang/doctor/detail/sale")
		.append("?uid=").append(userId)
		.append("&uid_type=").append(userType)
		.append("&mid=").append(mid)
		.append("&ver=").append(version)
		.append("&os=android&app=zyb")
		.append("&id=").append(fromId);
		
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("open_url", url.toString());
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	private void refreshRemark() {
		// The explicit package limits the POLL_COMM action to this app's own service, which is
		// started without binding.
		Intent intent = new Intent();
		intent.setAction(MqttService.POLL_COMM);
		intent.setPackage(getPackageName());
		startService(intent);
	}
}
