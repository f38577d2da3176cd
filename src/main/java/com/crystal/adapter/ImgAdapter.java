/*
 * Builds menu rows from maps holding an "item" title and an "icon" drawable id. On the "我的消息" row
 * it adds a count badge when the global message count in ContextUtil is nonzero.
 */
package com.crystal.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crystal.util.ContextUtil;
import com.crystal.yantai.jzqy.R;

import java.util.HashMap;
import java.util.LinkedList;

public class ImgAdapter extends BaseAdapter {

    private Activity context;
    private LinkedList<HashMap<String, Object>> list;

    public ImgAdapter (Activity context, LinkedList<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is unused, so the badge starts from
        // the layout's own state and only ever needs showing.
        View itemView = context.getLayoutInflater().inflate(R.layout.menu_item, null);
        HashMap<String, Object> item = list.get(position);
        TextView textview = (TextView) itemView.findViewById(R.id.item_title);
        ImageView imageview = (ImageView) itemView.findViewById(R.id.item_icon);
        TextView icon = (TextView) itemView.findViewById(R.id.test_num);
        // Every map must hold "item", since equals is called on its value.
        if (list.get(position).get("item").equals("我的消息")) {
            if (ContextUtil.currentMessage != 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setText(ContextUtil.currentMessage+"");
            }
        }
        textview.setText(String.valueOf(item.get("item")));
        // String.valueOf followed by parseInt accepts either an Integer or a numeric String. For
        // example, Integer 42 becomes "42" and then 42, while a non-numeric value throws
        // NumberFormatException.
        imageview.setImageResource(Integer.parseInt(String.valueOf(item.get("icon"))));
        return itemView;
    }

}
