/*
 * Builds the home screen: a fixed grid of nine symptom categories, then one network fetch of
 * homepage JSON that fills a looping banner carousel, a featured-doctor card and a list of up to
 * twenty doctors. onCreateView inflates the layout and calls init, which wires the nav bar and
 * grid before getData starts the request. parseData reads every section first and only then calls
 * initCover, initStar and initDoctorList, so a missing key skips all three. Taps open
 * SearchActivity or a web page through gotoHTML or gotoDoctorByDisease, several logging an
 * analytics event first. The carousel timer runs from initCover until onDestroy.
 */
package com.evrovan.zhongyibang.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.activities.SearchActivity;
import com.evrovan.zhongyibang.activities.SearchWebViewActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.adapter.DiseaseCategoryAdapter;
import com.evrovan.zhongyibang.adapter.DoctorAdapter;
import com.evrovan.zhongyibang.adapter.ImageViewPagerAdapter;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.consultim.widget.ListViewForScrollview;
import com.evrovan.zhongyibang.models.Ad;
import com.evrovan.zhongyibang.models.DoctorInfo;
import com.evrovan.zhongyibang.models.ImageTextItem;
import com.evrovan.zhongyibang.widgets.CircleImageView;
import com.evrovan.zhongyibang.widgets.FlowLayout;
import com.evrovan.zhongyibang.widgets.GridViewForScrollview;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.umeng.analytics.MobclickAgent;
import com.zenmerix.patient.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * These query strings are concatenated once, when the class is initialized, from the
	 * BaseConfigration values current at that moment; later changes to those values are not picked
	 * up.
	 */
	private static String HOMEPAGE_DATA_URL = BaseConfigration.HOST
			+ "/tcm/?op=mszy_homepage&os=android&app=mszy&uid_type=0&ver="
			+ BaseConfigration.VERSION + "&mid=" + BaseConfigration.MID
			+ "&uid=" + BaseConfigration.UID;

	/**
	 * Also passed as host_url to the search page; the grid appends &word= to it, which relies on
	 * the string already carrying a query.
	 */
	public static String DOCTOR_LIST_URL = BaseConfigration.HTML_HOST
			+ "/zhongyibang/doctor/list/department?os=android&app=zyb&"
			+ "uid_type=0&mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&uid=" + BaseConfigration.UID;
	
	private final static String FEEDBACK_URL = BaseConfigration.HTML_HOST
			+ "/zhongyibang/feedback?" + "ver=" + BaseConfigration.VERSION
			+ "&mid=" + BaseConfigration.MID + "&app=zyb&os=android"
			+ "&uid_type=0&uid=" + BaseConfigration.UID;

	
	/**
	 * Callers append &id= with a doctor id to open that doctor's page.
	 */
	private final static String DOCTOR_DETAIL = BaseConfigration.HTML_HOST
			+ "/zhongyibang/doctor/detail/sale?" + "ver="
			+ BaseConfigration.VERSION + "&mid=" + BaseConfigration.MID
			+ "&app=zyb&os=android" + "&uid_type=0&uid=" + BaseConfigration.UID;

	private LayoutInflater inflater;
	private ListViewForScrollview listView;
	private View contentView;
	private ViewPager cover;
	private ImageViewPagerAdapter adapter;
	/**
	 * Banner views in carousel order, with a copy of the last banner at the front and of the first
	 * at the end, so n banners give n+2 pages.
	 */
	private ArrayList<ImageView> covers = new ArrayList<ImageView>();
	private LinearLayout pageContainer;
	/**
	 * Index of the highlighted dot in pageContainer, from 0 to covers.size()-3.
	 */
	private int curPage;
	/**
	 * Set by parseData and null until the first successful response; onItemClick reads it by
	 * position.
	 */
	private ArrayList<DoctorInfo> doctors;
	private DoctorAdapter doctorAdapter;
	/**
	 * Handler and runnable drive the five-second auto advance; both are created in initCover and
	 * the pending post is removed in onDestroy.
	 */
	private Handler handler;
	private Runnable runnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept because dots, doctor rows and skill tags are inflated later, when the response
		// arrives.
		this.inflater = inflater;
		contentView = inflater.inflate(R.layout.content_home, container, false);
		init();
		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// handler stays null when no banner was ever shown or the response has not arrived.
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}

	private void init() {
		listView = (ListViewForScrollview) contentView
				.findViewById(R.id.list_doctor);
		// The grid and nav bar are static and work before the response; everything else is filled
		// in by parseData.
		initNavBar();
		initDisease();
		getData();
	}

	/**
	 * The request is asynchronous; on failure only a debug log is written and the data-driven
	 * sections stay as laid out.
	 */
	private void getData() {
		(new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {
			@Override
			public void onSuccess(byte[] data, int requestcode) {
				parseData(data);
			}

			@Override
			public void onFailure(Throwable ex, int requestcode) {
				Log.d("DEBUG", "get homepage data fail");
			}
		}, HOMEPAGE_DATA_URL)).execute();
	}

	private void initNavBar() {
		contentView.findViewById(R.id.search_icon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(),
								SearchActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.right_in, R.anim.left_out);
					}
				});

		
		contentView.findViewById(R.id.feedback_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						gotoHTML(FEEDBACK_URL);
					}
				});
	}

	/**
	 * Does nothing when covers is empty. Starts on item 1, the first real banner, because item 0
	 * is the copy of the last one.
	 */
	private void initCover() {
		if (covers.size() != 0) {
			cover = (ViewPager) contentView.findViewById(R.id.cover);
			adapter = new ImageViewPagerAdapter(covers);
			cover.setAdapter(adapter);
			cover.setCurrentItem(1, false);

			pageContainer = (LinearLayout) contentView
					.findViewById(R.id.page_container);
			// One dot per real banner. Example: 3 banners make 5 covers, so 3 dots, and dot 0
			// starts selected.
			for (int i = 0; i < covers.size() - 2; i++) {
				View view = inflater.inflate(R.layout.page_icon, pageContainer,
						false);
				pageContainer.addView(view);

				if (i == 0) {
					view.setSelected(true);
					curPage = i;
				}
			}

			cover.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				// Page to jump to without animation once scrolling stops; -1 means none. The jump
				// is deferred to the idle state rather than made here.
				private int pendingItem = -1;

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// Maps a page to its dot. With 3 banners the pages are C, A, B, C, A: page 0
					// (copy of C) targets page 3 and dot 2, page 4 (copy of A) targets page 1 and
					// dot 0, and page 2 gives dot 1.
					if (position == 0) {
						position = covers.size() - 2;
						pendingItem = position;
					} else if (position == covers.size() - 1) {
						position = 1;
						pendingItem = position;
					}
					position -= 1;
					pageContainer.getChildAt(curPage).setSelected(false);
					pageContainer.getChildAt(position).setSelected(true);
					curPage = position;

				}

				@Override
				public void onPageScrollStateChanged(int state) {
					// The auto advance stops while the user drags. When idle, any pending wrap jump
					// is applied, then the 5 second timer restarts.
					if (state == ViewPager.SCROLL_STATE_DRAGGING) {
						handler.removeCallbacks(runnable);
					} else if (state == ViewPager.SCROLL_STATE_IDLE) {
						if (pendingItem != -1) {
							// Jumps from the copy to the real page without animation, so the loop
							// appears endless.
							cover.setCurrentItem(pendingItem, false);
							pendingItem = -1;
						}
						handler.removeCallbacks(runnable);
						handler.postDelayed(runnable, 5000);
					}
				}
			});

			// Clears the earlier timer before handler is replaced, so the old runnable does not
			// keep firing alongside the new one.
			if (handler != null) {
				handler.removeCallbacks(runnable);
			}
			handler = new Handler();
			runnable = new Runnable() {
				@Override
				public void run() {
					// Each tick scrolls one page on and does not repost itself; the next tick is
					// posted when that scroll reaches the idle state in onPageScrollStateChanged.
					int position = cover.getCurrentItem();
					cover.setCurrentItem(position + 1, true);

				}
			};
			handler.postDelayed(runnable, 5000);
		}
	}

	private void initDisease() {
		// Fixed categories with local drawables; the list is final so the click listener can read
		// it.
		final ArrayList<Ad> ads = new ArrayList<Ad>();
		ads.add(new Ad(R.drawable.disease_piwei, "脾胃虚弱"));
		ads.add(new Ad(R.drawable.disease_yuejing, "月经不调"));
		ads.add(new Ad(R.drawable.disease_fuke, "妇科炎症"));
		ads.add(new Ad(R.drawable.disease_doudou, "痘痘痤疮"));
		ads.add(new Ad(R.drawable.disease_jianfei, "减肥瘦身"));
		ads.add(new Ad(R.drawable.disease_zhichuang, "便秘痔疮"));
		ads.add(new Ad(R.drawable.disease_tuofa, "失眠乏力"));
		ads.add(new Ad(R.drawable.disease_male, "男性健康"));
		ads.add(new Ad(R.drawable.disease_all, "更多不适"));
		GridViewForScrollview gridView = (GridViewForScrollview) contentView
				.findViewById(R.id.disease);
		DiseaseCategoryAdapter adapter = new DiseaseCategoryAdapter(
				getActivity(), ads);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				/**
				 * 统计点击类型
				 */
				HashMap<String, String> map = new HashMap<String, String>();
				// Logs the tapped category's title as the type attribute before navigating.
				map.put("type", ads.get(position).getTitle());
				MobclickAgent.onEvent(getActivity(), "TYPE_CLCIL", map);

				Ad ad = (Ad) parent.getAdapter().getItem(position);
				String title = ad.getTitle();
				// The last, catch-all entry is sent with an empty word instead of its title.
				if ("更多不适".equals(title)) {
					title = "";
				}
				try {
					// UTF-8 encoding keeps the Chinese titles valid in the query; if encoding
					// throws, the exception is printed and no page opens.
					title = URLEncoder.encode(title, "utf-8");
					gotoDoctorByDisease(DOCTOR_LIST_URL + "&word=" + title);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initStar(ArrayList<ImageTextItem> items) {
		// Only the first star item is shown; an empty list leaves the card as laid out.
		if (items.size() != 0) {
			TextView name = (TextView) contentView.findViewById(R.id.star_name);
			TextView desc = (TextView) contentView.findViewById(R.id.star_desc);
			TextView detail = (TextView) contentView
					.findViewById(R.id.star_detail);
			NetWorkImageView imageView = (NetWorkImageView) contentView
					.findViewById(R.id.star_img);

			ImageTextItem item = items.get(0);
			name.setText(item.getTitle());
			desc.setText(item.getSummary());
			imageView.setUrl(item.getImageUrl());
			// The item's url value is stored as the tag and appended as the id parameter of
			// DOCTOR_DETAIL on tap.
			detail.setTag(item.getUrl());
			detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					/**
					 * 明星医生按钮
					 */
					MobclickAgent
							.onEvent(getActivity(), "StarDoc_click");
					String id = (String) view.getTag();
					gotoHTML(DOCTOR_DETAIL + "&id=" + id);
				}
			});
		}
	}

	private void initDoctorList(ArrayList<DoctorInfo> doctors) {
		if (doctors.size() != 0) {
			// Tapping the section title opens the doctor list with no search word.
			View title = contentView.findViewById(R.id.hot_doctor_title);
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					gotoDoctorByDisease(DOCTOR_LIST_URL);
				}
			});

			LinearLayout layout = (LinearLayout) contentView
					.findViewById(R.id.doctor_container);
			// Each doctor gets its own inflated row, appended to doctor_container in response
			// order.
			for (DoctorInfo doctor : doctors) {
				View view = inflater.inflate(R.layout.doctor_info, layout,
						false);
				initDoctor(view, doctor);
				layout.addView(view);
			}
		}
	}

	private void initDoctor(View view, DoctorInfo doctor) {

		CircleImageView headIcon = (CircleImageView) view
				.findViewById(R.id.head_icon);
		ZhongYiBangApplication.getInstance().showPicture(getActivity(),
				doctor.getHeadIcon(), headIcon);

		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(doctor.getName() + " 医生");
		TextView department = (TextView) view.findViewById(R.id.department);
		department.setText(doctor.getOrgan() + " " + doctor.getTitle());

		TextView price = (TextView) view.findViewById(R.id.doctor_price);
		price.setText("￥" + doctor.getPrice() + "元/次");

		TextView history = (TextView) view.findViewById(R.id.history);
		history.setText(doctor.getOrderNum() + "人付款，"
				+ doctor.getGoodOrderRate() + "评价");

		FlowLayout flowLayout = (FlowLayout) view.findViewById(R.id.skills);
		// Skills are separated by the full-width semicolon and at most the first three become
		// tags. Example: three separators give four parts, of which three are shown.
		String[] skills = doctor.getSkill().split("；");
		for (int n = 0; n < skills.length && n < 3; n++) {
			TextView textView = (TextView) inflater.inflate(
					R.layout.doctor_skill, flowLayout, false);
			textView.setText(skills[n]);
			flowLayout.addView(textView);
		}

		// The id rides on the row's tag so the click handler reads it back from the clicked view.
		view.setTag(doctor.getId());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/**
				 * 医生点击
				 */
				MobclickAgent.onEvent(getActivity(),
						"Doctor_click");
				String id = (String) view.getTag();
				gotoHTML(DOCTOR_DETAIL + "&id=" + id);
			}
		});
	}

	/**
	 * Opens the searchable web view: open_url is the page to show, host_url the base list page,
	 * plus keys for the suggestion source and the hint text.
	 */
	private void gotoDoctorByDisease(String url) {
		Intent intent = new Intent(getActivity(), SearchWebViewActivity.class);
		intent.putExtra("open_url", url);
		intent.putExtra("host_url", DOCTOR_LIST_URL);
		intent.putExtra("search_web_view_sugg", "mszy_doctor_suggestion");
		intent.putExtra("search_web_view_hint", "输入疾病、医院、科室、医生");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	private void gotoHTML(String url) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("open_url", url);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Expects code plus content holding my_doctor.doctor_list, head_banner and star_doctor; any
	 * code other than ok is ignored. A missing key or wrong type throws, is caught below, and
	 * leaves the dynamic sections unbuilt, since the init calls come only after all parsing.
	 */
	private void parseData(byte[] data) {
		try {
			String response = new String(data, "utf-8");

			JsonParser jsonParser = new JsonParser();
			JsonElement jsonElement = jsonParser.parse(response);
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String code = jsonObject.get("code").getAsString();

			if ("ok".equals(code)) {
				jsonObject = jsonObject.get("content").getAsJsonObject();
				JsonArray jsonArray = jsonObject.get("my_doctor")
						.getAsJsonObject().get("doctor_list").getAsJsonArray();

				doctors = new ArrayList<DoctorInfo>();
				// Keeps at most the first 20 doctors.
				for (int i = 0; i < jsonArray.size() && i < 20; i++) {
					doctors.add(DoctorInfo.from(jsonArray.get(i)
							.getAsJsonObject()));
				}

				jsonArray = jsonObject.get("head_banner").getAsJsonArray();
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						/**
						 * 首页广告按钮
						 */
						String url = (String) view.getTag();
						gotoHTML(url);
					}
				};
				ImageTextItem item;
				// A recreated view fetches again, so the earlier banners go first.
				covers.clear();
				// Builds the wrapped order: a copy of the last banner before banner 0 and a copy
				// of banner 0 after the last. Example: banners A, B give B, A, B, A; a single
				// banner A gives A, A, A.
				for (int i = 0; i < jsonArray.size(); i++) {
					if (i == 0) {
						item = ImageTextItem.from(jsonArray
								.get(jsonArray.size() - 1).getAsJsonObject());
						addCover(item, listener);
					}

					item = ImageTextItem.from(jsonArray.get(i)
							.getAsJsonObject());
					addCover(item, listener);

					if (i == jsonArray.size() - 1) {
						item = ImageTextItem.from(jsonArray.get(0)
								.getAsJsonObject());
						addCover(item, listener);
					}

				}

				jsonArray = jsonObject.get("star_doctor").getAsJsonArray();
				ArrayList<ImageTextItem> stars = new ArrayList<ImageTextItem>();
				for (JsonElement elem : jsonArray) {
					stars.add(ImageTextItem.from(elem.getAsJsonObject()));
				}
				// Views are built only now, after every section has parsed.
				initCover();
				initStar(stars);

				initDoctorList(doctors);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each banner is cropped to fill its page; its link rides on the tag so the one shared
	 * listener can open it with gotoHTML.
	 */
	private void addCover(ImageTextItem item, View.OnClickListener listener) {
		NetWorkImageView imageView = new NetWorkImageView(getActivity());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setUrl(item.getImageUrl());
		imageView.setTag(item.getUrl());
		imageView.setOnClickListener(listener);

		covers.add(imageView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is paired: onPageStart here and onPageEnd in onPause under the same name.
		MobclickAgent.onPageStart("NewMainActivity"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NewMainActivity");
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		/*
		统计热门医生点击
		 */
		MobclickAgent.onEvent(getActivity(), "Doctor_click");
		// doctors is null until parseData succeeds, and position must be below its size.
		String doctorId = doctors.get(position).getId();
		gotoHTML(DOCTOR_DETAIL + "&id=" + doctorId);

	}
}
