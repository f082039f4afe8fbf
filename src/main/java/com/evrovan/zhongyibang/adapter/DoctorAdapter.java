/*
 * Binds a list of DoctorInfo records to doctor_info rows. getView inflates a row only when no
 * recycled view is passed in. It caches the row's child views in a ViewHolder kept as the row's
 * tag, then fills in the name, department, price, order history, a head picture loaded through the
 * application singleton, and up to three skill tags. The list is held by reference, so changes to
 * it appear once the owning widget refreshes.
 */
package com.evrovan.zhongyibang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.models.DoctorInfo;
import com.evrovan.zhongyibang.widgets.CircleImageView;
import com.evrovan.zhongyibang.widgets.FlowLayout;
import com.zenmerix.patient.R;

import java.util.ArrayList;

public class DoctorAdapter extends BaseAdapter {

    private final ZhongYiBangApplication application;

    private Context context;

    private ArrayList<DoctorInfo> data;

    public DoctorAdapter(Context context, ArrayList<DoctorInfo> data) {
        this.context = context;
        this.data = data;
        // The application singleton is fetched once here and reused on every getView call to load
        // head pictures.
        this.application = ZhongYiBangApplication.getInstance();
    }

    @Override
    public int getCount() {
        // An empty list yields 0 rows; otherwise the count follows the list's current size.
        return data.size() > 0 ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.doctor_info, parent, false);
        }
        // A recycled row already carries its holder as its tag, so the findViewById lookups below
        // run once per inflated view.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.head = (CircleImageView) convertView
                    .findViewById(R.id.head_icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.department = (TextView) convertView
                    .findViewById(R.id.department);
            holder.price = (TextView) convertView
                    .findViewById(R.id.doctor_price);
            holder.history = (TextView) convertView.findViewById(R.id.history);
            holder.flowLayout = (FlowLayout) convertView
                    .findViewById(R.id.skills);
            convertView.setTag(holder);
        }

        DoctorInfo doctor = data.get(position);
        holder.name.setText(doctor.getName() + " 医生");
        holder.department.setText(doctor.getOrgan() + " " + doctor.getTitle());
        holder.price.setText("￥" + doctor.getPrice() + "元/次");
        holder.history.setText(doctor.getOrderNum() + "人付款，"
                + doctor.getGoodOrderRate() + "评价");
        application.showPicture(context, doctor.getHeadIcon(), holder.head);
        // Skills arrive as one string split on the full-width semicolon. For example "A；B；C；D"
        // gives four entries, of which the loop below shows A, B and C. A string without the
        // separator becomes a single tag.
        String[] skills = doctor.getSkill().split("；");

        // Show at most the first three skills; clear tags left from a recycled row
        holder.flowLayout.removeAllViews();
        for (int n = 0; n < skills.length && n < 3; n++) {

            TextView textView = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.doctor_skill, holder.flowLayout, false);

            textView.setText(skills[n]);
            holder.flowLayout.addView(textView);
        }
        return convertView;
    }

    private static class ViewHolder {
        private CircleImageView head;
        private TextView name;
        private TextView department;
        private TextView price;
        private TextView history;
        private FlowLayout flowLayout;
    }

}
