/*
 * Feeds a ListView with authentication records, one row per record showing its quarter and the
 * time it was made. Row views are reused through a ViewHolder kept in each view's tag.
 */
package com.galtevia.guojing.wlq.face.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.bean.AuthRecord;

import java.util.List;

public class AuthRecordAdapter extends BaseAdapter {

    private List<AuthRecord> list;
    private Context context;

    public AuthRecordAdapter(List<AuthRecord> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView asks for no rows. getItem and getView
        // assume a position below this count.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are inflated and looked up only for a new row, while recycled rows carry
        // their holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_auth_record, parent, false);
            holder = new ViewHolder();
            holder.tvQuarter = convertView.findViewById(R.id.tvQuarter);
            holder.tvAuthTime = convertView.findViewById(R.id.tvAuthTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AuthRecord record = list.get(position);
        // Quarter 2 shows as 第2季度.
        holder.tvQuarter.setText("第" + record.getQuarter() + "季度");
        holder.tvAuthTime.setText(record.getAuthTime());
        return convertView;
    }

    static class ViewHolder {
        TextView tvQuarter;
        TextView tvAuthTime;
    }
}
