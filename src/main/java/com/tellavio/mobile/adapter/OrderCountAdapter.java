/*
 * Backs a list view with a JSONArray of order-count rows: each element is a JSON object whose
 * NAME, COUNT and AMOUNT strings fill the three text views of an order_count_list_item row.
 * setData swaps the array and calls notifyDataSetChanged, so the list re-queries getCount and
 * getView; recycled rows reuse the ViewHolder kept in their view tag.
 */
package com.tellavio.mobile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellavio.mobile.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCountAdapter extends BaseAdapter {

    LayoutInflater inflater;
    JSONArray data;
    public OrderCountAdapter(Context context, JSONArray data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
    }
    public void setData(JSONArray data){
        this.data = data;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // Throws a NullPointerException if data is null; pass an empty JSONArray to show an empty
        // list.
        return data.length();
    }

    @Override
    public Object getItem(int i) {
        Object obj = null;
        try {
            // Returns null instead when get throws, for example for an index outside 0 to length
            // minus 1.
            obj = data.get(i);

        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if(view==null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.order_count_list_item, null);

            holder.nameView = (TextView) view.findViewById(R.id.tv_data_name);
            holder.countView = (TextView) view.findViewById(R.id.tv_data_value0);
            holder.amountView = (TextView) view.findViewById(R.id.tv_data_value1);

            view.setTag(holder);
        }
        else{
            holder = (ViewHolder) view.getTag();
        }
        // If an element isn't an object or lacks a key, the fields set before the failing
        // getString keep their new values, and the rest keep whatever the recycled view last
        // showed.
        try{
            JSONObject j  = data.getJSONObject(i);
            holder.nameView.setText(j.getString("NAME"));
            holder.countView.setText(j.getString("COUNT"));
            holder.amountView.setText(j.getString("AMOUNT"));
        }catch(Exception e){

        }
        return view;
    }

    class ViewHolder{
        private TextView nameView;
        private TextView countView;
        private TextView amountView;
    }

}
