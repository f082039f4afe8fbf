/*
 * Builds swipeable address rows: each row has a left part as wide as the list and a delete part
 * rightViewWidth wide beyond it, so only scrolling the row reveals the delete part. The adapter
 * keeps the selected position itself. Tapping a row's icon updates that position, reports it
 * through OnSelectIconCallBack and redraws every row so just one icon looks selected. Edit starts
 * AddAddressActivity with the entry as "addressInfo", and a tap on the delete part goes to
 * IOnItemRightClickListener with the position.
 */
package com.evrovan.zhongyibang.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.AddAddressActivity;
import com.evrovan.zhongyibang.models.RecieverAddressModel;
import com.zenmerix.patient.R;

import java.util.List;

/**
 * A row per delivery address for SwipeListView: name, phone and address, a select icon that marks
 * the row chosen, an edit control that opens the address in AddAddressActivity, and a delete area
 * rightViewWidth wide past the row's right edge.
 */
public class RecieverAddressAdapter extends BaseAdapter {

    private final Context context;
    private final OnSelectIconCallBack selectCallBack;
    private final int rightViewWidth;
    private final List<RecieverAddressModel.ContentEntity> list;
    private final IOnItemRightClickListener rightClickListener;
    /**
     * -1 means no row is selected, so no icon is highlighted until the first tap.
     */
    private int selected = -1;

    public RecieverAddressAdapter(Context context, OnSelectIconCallBack selectCallBack, int rightViewWidth,
                                  List<RecieverAddressModel.ContentEntity> list,
                                  IOnItemRightClickListener rightClickListener) {
        this.context = context;
        this.selectCallBack = selectCallBack;
        this.rightViewWidth = rightViewWidth;
        this.list = list;
        this.rightClickListener = rightClickListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_address, parent, false);
        }
        // A recycled row may still be scrolled to show its delete part, so each row is reset to
        // unscrolled first.
        convertView.scrollTo(0, 0);
        View main = convertView.findViewById(R.id.item_left);
        // Set on every bind because the parent's width is known only after layout; giving the left
        // part the full width is what pushes the delete part out of view.
        main.getLayoutParams().width = parent.getWidth();
        convertView.findViewById(R.id.item_right).getLayoutParams().width = rightViewWidth;
        final RecieverAddressModel.ContentEntity entity = list.get(position);
        ((TextView) convertView.findViewById(R.id.address_name)).setText(entity.getUser_name());
        ((TextView) convertView.findViewById(R.id.address_phone)).setText(entity.getUser_phone());
        ((TextView) convertView.findViewById(R.id.address_text)).setText(entity.getCity() + entity.getAddress());
        ImageView select = (ImageView) convertView.findViewById(R.id.address_select);
        // Set on every bind because a recycled view may carry another row's selected state.
        select.setSelected(position == selected);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the field before notifyDataSetChanged moves the highlight, and the
                // redraw clears it on the old row.
                selected = position;
                selectCallBack.setIndex(position);
                notifyDataSetChanged();
            }
        });
        convertView.findViewById(R.id.address_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry travels as an extra, which requires ContentEntity to be Serializable
                // or Parcelable.
                context.startActivity(new Intent(context, AddAddressActivity.class).putExtra("addressInfo", entity));
            }
        });
        convertView.findViewById(R.id.item_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener captures the final position of this bind; a recycled view gets new
                // listeners on its next bind.
                rightClickListener.onRightClick(v, position);
            }
        });
        return convertView;
    }

    public interface OnSelectIconCallBack {
        void setIndex(int index);
    }

    public interface IOnItemRightClickListener {
        void onRightClick(View v, int position);
    }
}
