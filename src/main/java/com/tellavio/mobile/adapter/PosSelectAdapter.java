/*
 * Lists POS terminal numbers as single-choice checkbox rows. The selection starts from the
 * selectedPosNo preference. Tapping a row's checkbox makes its number the selection, stores it in
 * ApiFacade.merchantNo and in that preference, and refreshes the list so only matching rows stay
 * checked. setItems replaces the list and refreshes.
 */
package com.tellavio.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.pos.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class PosSelectAdapter extends BaseAdapter {
    private List<String> items = new ArrayList<String>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Compared with each item in getView, so every row equal to it is shown checked; duplicate
     * numbers would all appear checked.
     */
    private String selectedNo = "";
    private ListView listView;
    public PosSelectAdapter(Activity context, ListView listView) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = listView;
        selectedNo = PreferenceUtil.getString("selectedPosNo");
        Log.d("devtag", "=====选中的机具号====" + selectedNo);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void setItems(List<String> items){
        // Keeps the caller's list by reference, so later changes to it appear on the next refresh.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Rows are read straight from items; getItem always returns null and getItemId always
        // returns 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * One holder field is shared by all calls; getView reassigns it on each call before using it.
     */
    ViewHolder holder = null;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_appitem, null);
            holder.icon = convertView.findViewById(R.id.appiconView);
            holder.nameText = (TextView) convertView.findViewById(R.id.apptext);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.appCheckBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The checked state is set on every bind, because a recycled checkbox still holds the
        // state of the row it last showed.
        if (items.get(position).equals(selectedNo)){
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        holder.icon.setVisibility(View.GONE);
        holder.nameText.setText(items.get(position));

        // A new listener is attached on each bind and captures this row's position, so a recycled
        // checkbox acts on the row it now shows.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //选中状态发生改变
                selectedNo = items.get(position);
                ApiFacade.merchantNo = selectedNo;
                PreferenceUtil.putValue("selectedPosNo", selectedNo);
                // Rebinding every visible row unchecks the previous selection and re-checks the
                // new one, whatever the checkbox toggled to on its own when tapped.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    public class ViewHolder {
        private View icon;
        private TextView nameText;
        private CheckBox checkBox;
    }
}
