/*
 * Builds the patient home screen and fills it from a server feed. onCreateView inflates the
 * layout, sets up four doctor slots, two pages of department shortcuts and the consult and
 * more-doctor tap targets, then starts an AsyncNetWorkTask that reports back to this fragment.
 * onSuccess parses the JSON reply: it fills the doctor slots in order, shows the "more" label once
 * the list reaches DOCTOR_NUM, and builds one banner page per head_banner entry before attaching
 * the banner adapter. Every tap ends in gotoHTML, which opens a web-view activity on a URL built
 * from BaseConfigration values. The views and lists set up in init are the ones onSuccess later
 * writes into, so init runs before the task is started.
 */
package com.evrovan.zhongyibang.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.activities.BaseWebViewActivity;
import com.evrovan.zhongyibang.activities.PatientEntryActivity;
import com.evrovan.zhongyibang.activities.SearchWebViewActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.adapter.AdAdapter;
import com.evrovan.zhongyibang.adapter.AdGridAdapter;
import com.evrovan.zhongyibang.adapter.BannerAdapter;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.CroppebBitmapCallback;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.Ad;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.zenmerix.patient.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PatientMainFragment extends Fragment implements AsyncNetWorkTask.Callback{

    /**
     * Host activity, cast in onAttach and set back to null in onDetach.
     */
    private PatientEntryActivity activity;

    /**
     * Home-page feed URL, built once when the class loads; the uid is appended at request time in
     * onCreateView, so it reflects BaseConfigration.UID at that moment.
     */
    private static String PATIANTHOMEPAGELINK =
            BaseConfigration.HOST + "/tcm/?op=mszy_homepage&os=android&app=mszy&uid_type=0&ver="
                    + BaseConfigration.VERSION + "&mid=" + BaseConfigration.MID;

    /**
     * Base URL for the department doctor list; the item click appends uid and department.
     */
    private static String DOCTORLIST =
            BaseConfigration.HTML_HOST + "/zhongyibang/doctor/list/department?os=android&app=zyb&uid_type=0&mid="
                    + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION;

    /**
     * Number of doctor slots inflated in init, and also the doctor count at which onSuccess shows
     * the "more" label.
     */
    private static final int DOCTOR_NUM = 4;
    private LinearLayout mDoctorsContainer;
    /**
     * Doctor slot views in display order; position i receives the i-th entry of doctor_list.
     */
    private ArrayList<LinearLayout> doctorContainers = new ArrayList<>();

    private RelativeLayout mTopBannerContainer;
    private ViewPager mBannerViewPager;

    private ViewPager mAdViewPager;

    private AsyncNetWorkTask task;
    /**
     * Banner pages, one appended by changeBanner per head_banner entry; handed to BannerAdapter
     * only when non-empty.
     */
    private ArrayList<LinearLayout> bannerContainers = new ArrayList<>();
    /**
     * The two fixed department pages shown by mAdViewPager.
     */
    private ArrayList<RelativeLayout> adContainers = new ArrayList<>();

    private TextView mMoreTitle;
    private ImageView mMoreIcon;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        init(view);
        // The fragment is the callback, so the reply arrives in onSuccess or onFailure; the
        // request code passed back is not looked at.
        task = new AsyncNetWorkTask(this,
                PATIANTHOMEPAGELINK + "&uid=" + BaseConfigration.UID);
        task.execute();
        return view;
    }

    private void init(View view) {
        // A recreated view gets its own slots, pages and banners.
        doctorContainers.clear();
        adContainers.clear();
        bannerContainers.clear();
        //咨询入口的responder范围
        initFreeConsult(view.findViewById(R.id.free_consult_container));
        //更多
        initMoreDoctor(view.findViewById(R.id.doctor_title));
        mMoreTitle = (TextView) view.findViewById(R.id.more_title);
        mMoreIcon = (ImageView) view.findViewById(R.id.more_icon);

        mDoctorsContainer = (LinearLayout) view.findViewById(R.id.doctor_container);
        // Slots are inflated with attachToRoot false and then added by hand, so each one is both
        // in the container and in doctorContainers. changeDoctorContainer only sets filled slots
        // to VISIBLE, so an unfilled slot keeps the visibility its layout gives it.
        for (int i = 0; i < DOCTOR_NUM; i++) {
            LinearLayout doctorContainer = (LinearLayout) LayoutInflater.from(ZhongYiBangApplication.getInstance())
                    .inflate(R.layout.home_docotr_layout, mDoctorsContainer, false);
            mDoctorsContainer.addView(doctorContainer);
            doctorContainers.add(doctorContainer);
        }

        mTopBannerContainer = (RelativeLayout) view.findViewById(R.id.top_banner_container);
        mBannerViewPager = (ViewPager) view.findViewById(R.id.top_banner);

        mAdViewPager = (ViewPager) view.findViewById(R.id.administratives_container);
        // Two pages are built with indexes 0 and 1; initAdContainer only fills lists for those
        // two, so any other index would give an empty grid.
        RelativeLayout adContainer = ((RelativeLayout) LayoutInflater.from(ZhongYiBangApplication.getInstance())
                .inflate(R.layout.administrative_container, mAdViewPager, false));
        initAdContainer(adContainer, 0);
        adContainers.add(adContainer);
        adContainer = ((RelativeLayout) LayoutInflater.from(ZhongYiBangApplication.getInstance())
                .inflate(R.layout.administrative_container, mAdViewPager, false));
        initAdContainer(adContainer, 1);
        adContainers.add(adContainer);
        mAdViewPager.setAdapter(new AdAdapter(adContainers));

    }

    /**
     * Opens the department doctor list filtered by consult type. URLEncoder.encode with a named
     * charset can throw UnsupportedEncodingException, hence the catch around the whole URL build.
     */
    private void initFreeConsult(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = BaseConfigration.HTML_HOST
                            + "/zhongyibang/doctor/list/department?os=android&app=zyb&uid="
                            + BaseConfigration.UID
                            + "&uid_type=0&mid=" + BaseConfigration.MID + "&ver="
                            + BaseConfigration.VERSION
                            + "&consult_type=" + URLEncoder.encode("义诊", "utf-8");
                    gotoHTML(url, SearchWebViewActivity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initMoreDoctor(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = BaseConfigration.HTML_HOST
                        + "/zhongyibang/doctor/list/mine?os=android&app=zyb&uid="
                        + BaseConfigration.UID
                        + "&uid_type=0&mid=" + BaseConfigration.MID + "&ver="
                        + BaseConfigration.VERSION;
                gotoHTML(url, SearchWebViewActivity.class);

            }
        });
    }

    /**
     * Fills one shortcut page: index 0 gets the first six departments, index 1 the next six. Each
     * page sets the indicator icon of the page it is not on to home_switch_ic02, while its own
     * icon keeps the layout image.
     */
    private void initAdContainer(RelativeLayout adContainer, int index) {
        GridView gridView = (GridView) adContainer.findViewById(R.id.administrative_container);
        ImageView icon1 = (ImageView) adContainer.findViewById(R.id.icon1);
        ImageView icon2 = (ImageView) adContainer.findViewById(R.id.icon2);

        // Final because the click listener reads it; the grid position maps straight to an index
        // in this list.
        final ArrayList<Ad> ads = new ArrayList<>();
        if (index == 0) {
            ads.add(new Ad(R.drawable.home_icon_difficult, "全部医生"));
            ads.add(new Ad(R.drawable.home_icon_whelk, "痘痘调理"));
            ads.add(new Ad(R.drawable.home_icon_stomach_and_spleen, "脾胃虚弱"));
            ads.add(new Ad(R.drawable.home_icon_gynaecology, "中医妇科"));
            ads.add(new Ad(R.drawable.home_icon_reduce_weight, "瘦身减肥"));
            ads.add(new Ad(R.drawable.home_icon_male, "中医男科"));
            icon2.setImageResource(R.drawable.home_switch_ic02);
        } else if (index == 1) {
            ads.add(new Ad(R.drawable.home_icon_pediatrics, "中医儿科"));
            ads.add(new Ad(R.drawable.home_icon_endocrine, "内分泌科"));
            ads.add(new Ad(R.drawable.home_icon_internal_medicine, "中医内科"));
            ads.add(new Ad(R.drawable.home_icon_breathing, "呼吸内科"));
            ads.add(new Ad(R.drawable.home_icon_cardiovascula, "心血管疾病"));
            ads.add(new Ad(R.drawable.home_icon_tumor, "肿瘤疾病"));
            icon1.setImageResource(R.drawable.home_switch_ic02);
        }

        AdGridAdapter adGridAdapter = new AdGridAdapter(PatientMainFragment.this, ads);
        gridView.setAdapter(adGridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String title = ads.get(position).getTitle();
                // The "all doctors" entry is sent with an empty department value instead of its
                // title.
                if ("全部医生".equals(title)) {
                    title = "";
                }
                try {
                    // The title is percent-encoded as UTF-8 so Chinese text is safe in the query
                    // string.
                    String encodeTitle = URLEncoder.encode(title, "utf-8");
                    gotoHTML(DOCTORLIST + "&uid=" + BaseConfigration.UID +
                                    "&department=" + encodeTitle
                            , SearchWebViewActivity.class);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a PatientEntryActivity.
        this.activity = (PatientEntryActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        try {
            String response = new String(data, "utf-8");
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();
            String code = jsonObject.get("code").getAsString();
            if ("ok".equals(code)) {
                jsonObject = jsonObject.get("content").getAsJsonObject();
                JsonArray jsonArray = jsonObject.get("my_doctor")
                        .getAsJsonObject().get("doctor_list").getAsJsonArray();

                // Counts every doctor in the reply, not just the ones placed. For example, six
                // doctors fill slots 0 to 3, index ends at 6 and "more" is shown; exactly four
                // also shows it, because the test is >=.
                int index = 0;
                for (JsonElement element : jsonArray) {
                    JsonObject obj = element.getAsJsonObject();
                    String id = obj.get("id").getAsString();
                    String head_url = obj.get("head_url").getAsString();
                    String title = obj.get("title").getAsString();
                    String skill = obj.get("skill").getAsString();
                    String name = obj.get("name").getAsString();
                    Doctor doctor = new Doctor(id, head_url, title, skill, name);
                    changeDoctorContainer(index, doctor);
                    index++;
                }
                if (index >= DOCTOR_NUM) {
                    showMore();
                }
                // Each entry inflates a new page. With no entries the adapter is never set and
                // mTopBannerContainer keeps its layout visibility.
                for (JsonElement element : jsonObject.get("head_banner").getAsJsonArray()) {
                    JsonObject obj = element.getAsJsonObject();
                    String title = obj.get("title").getAsString();
                    String summary = obj.get("summary").getAsString();
                    String img = obj.get("img").getAsString();
                    String url = obj.get("url").getAsString();
                    BannerItem bannerItem = new BannerItem(title, summary, img, url);
                    changeBanner(bannerItem);
                }
                if (bannerContainers.size() > 0) {
                    BannerAdapter adapter = new BannerAdapter(bannerContainers);
                    this.mBannerViewPager.setAdapter(adapter);
                    mTopBannerContainer.setVisibility(View.VISIBLE);
                }

            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (JsonSyntaxException e) {

        }
    }

    private void showMore () {
        mMoreTitle.setVisibility(View.VISIBLE);
        mMoreIcon.setVisibility(View.VISIBLE);
    }

    private void changeBanner(BannerItem bannerItem) {
        LinearLayout bannerContainer = (LinearLayout) LayoutInflater.from(ZhongYiBangApplication.getInstance())
                .inflate(R.layout.banner_layout, mBannerViewPager, false);
        // The URL is kept on the view as its tag, so the listener reads it from the view that was
        // tapped.
        bannerContainer.setTag(bannerItem.getUrl());
        bannerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoHTML((String) view.getTag(), WebViewActivity.class);
            }
        });
        NetWorkImageView imageView = (NetWorkImageView) bannerContainer.findViewById(R.id.banner_img);
        // Sets the callback before the URL so it is in place when the image is loaded from that
        // URL.
        imageView.setCallback(CroppebBitmapCallback.getInstance());
        imageView.setUrl(bannerItem.getImg());
        bannerContainers.add(bannerContainer);
    }

    private void changeDoctorContainer(int index, Doctor doctor) {
        // Doctors past the last slot are dropped here; their only trace is the count that triggers
        // showMore.
        if (index < doctorContainers.size()) {
            LinearLayout doctorContainer = doctorContainers.get(index);
            doctorContainer.setVisibility(View.VISIBLE);
            // The doctor id travels as the slot's tag and is read back in the click handler.
            doctorContainer.setTag(doctor.getId());

            NetWorkImageView imageView = (NetWorkImageView) doctorContainer.findViewById(R.id.doctor_head_icon);
            imageView.setCallback(CroppebBitmapCallback.getInstance());
            imageView.setUrl(doctor.getHead());

            TextView textView = (TextView) doctorContainer.findViewById(R.id.doctor_head_title);
            textView.setText(doctor.getName());

            doctorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String doctorId = (String) view.getTag();
                    gotoDoctorDetail(doctorId);
                }
            });
        }
    }

    @Override
    public void onFailure(Throwable ex, int requestcode) {

    }

    /**
     * Builds the doctor detail URL with the same uid, mid, ver and os parameters as the other
     * pages, and opens it in BaseWebViewActivity.
     */
    private void gotoDoctorDetail(String doctorId) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(BaseConfigration.HTML_HOST).append("/zhongyibang/doctor/detail/sale?uid=")
                .append(BaseConfigration.UID).append("&uid_type=").append(0)
                .append("&mid=").append(BaseConfigration.MID).append("&ver=")
                .append(BaseConfigration.VERSION).append("&os=android&app=zyb")
                .append("&id=").append(doctorId);
        gotoHTML(sb.toString(), BaseWebViewActivity.class);
    }

    /**
     * Sends the same URL as both open_url and host_url, plus the search suggestion key and hint,
     * to every target class, including those that are not search pages. It uses getActivity() for
     * both the intent and the transition, so it needs the fragment to be attached.
     */
    public void gotoHTML(String url, Class<?> clazz) {
        Intent intent = new Intent(getActivity(), clazz);
        intent.putExtra("open_url", url);
        intent.putExtra("host_url", url);
        intent.putExtra("search_web_view_sugg", "mszy_doctor_suggestion");
        intent.putExtra("search_web_view_hint", "输入疾病、医院、科室、医生");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }


    /**
     * Holder for one doctor_list entry; it has no setters, and slots read only its id, head and
     * name.
     */
    private static class Doctor {
        public Doctor(String id, String head, String title, String skill, String name) {
            this.id = id;
            this.head = head;
            this.title = title;
            this.skill = skill;
            this.name = name;
        }

        private String id;
        private String head;
        private String title;
        private String skill;
        private String name;

        public String getId() {
            return id;
        }

        public String getHead() {
            return head;
        }

        public String getTitle() {
            return title;
        }

        public String getSkill() {
            return skill;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Holder for one head_banner entry; img is loaded into the page, and url becomes the page's
     * tag and its tap target.
     */
    private static class BannerItem {
        private String title;
        private String summary;
        private String img;
        private String url;

        public BannerItem(String title, String summary, String img, String url) {
            this.title = title;
            this.summary = summary;
            this.img = img;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getImg() {
            return img;
        }

        public String getUrl() {
            return url;
        }
    }

}
