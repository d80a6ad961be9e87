/*
 * Shows business statistics in a paged list and lets the user choose which pair of figures each
 * row shows. loadNextPage fetches one page on a worker thread through ApiFacade and posts the rows
 * to the handler as message 1. The handler appends them to businessList, which the adapter
 * renders. A failed fetch posts message 6, whose dialog's OK button posts message 7 to reset
 * paging and load again. Reaching the end of the list loads the next page, and a filter choice
 * clears the list and reloads from page one; the hasMore and loading flags, shared by the worker
 * thread, the handler and the listeners, decide when a load may start.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.BusinessStatistic;
import com.tellavio.mobile.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 营业数据统计
 *
 */
public class StatisticsActivity extends ParentActivity implements View.OnClickListener {

    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView titleText;
    private BusinessStatistic currentItem;

    private ListView orderList;
    /**
     * Rows gathered across all loaded pages. Rows are added only in handler case 1, and the list
     * is cleared by message 7 or a filter choice.
     */
    private List<BusinessStatistic> businessList = new ArrayList<BusinessStatistic>();
    private StatisticsAdapter adapter;
    /**
     * Page number of the latest request. It starts at 0, but the worker recomputes it from
     * businessList, so a load into an empty list always asks for page 1.
     */
    private int pageNo = 0;
    private Boolean hasMore = true;
    /**
     * True from the start of a page load until its message reaches the main thread.
     */
    private Boolean loading = false;

    private RelativeLayout filterLayout;
    private TextView filterText;
    private int filterType = 1;//过滤的类型（1：订单总数，2：红包发放，3：红包回收）
    /**
     * Time of the last load started by message 7. Other loads never update it, and 0 means no such
     * load has run yet.
     */
    private long lastLoadTime;

    /**
     * Message codes: 1 adds rows or just refreshes, 0 shows error text, 6 shows the failure
     * dialog, 7 resets and reloads. Any other code, such as the 5 the worker posts after the last
     * page, only runs the hideProgress call above the switch.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            hideProgress();
            switch (msg.what) {
                case 1:
                    hideProgress();
                    // A page load's message carries its rows, which are added here. Then the
                    // adapter is re-pointed at businessList, which an earlier reset may have
                    // replaced with an empty list. This runs on the thread that created the
                    // handler, so the list and views are touched only there.
                    if (msg.obj != null) {
                        businessList.addAll((List<BusinessStatistic>) msg.obj);
                        loading = false;
                    }
                    adapter.setData(businessList);
                    adapter.notifyDataSetChanged();
                    break;
                case 0:
                    // msg.obj is dereferenced here, so a sender of code 0 must attach a value.
                    DialogUtils.showErrorDialog(StatisticsActivity.this, msg.obj.toString());
                    break;
                case 6://获取营业数据失败
                    // The failed load's message clears loading here. hasMore was left false by the
                    // worker, so scrolling cannot start a load until OK posts message 7.
                    loading = false;
                    final AlertDialog alertDialog = new AlertDialog.Builder(StatisticsActivity.this)
                            .create();
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    window.setContentView(R.layout.dialog_err);

                    TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
                    TextView tv_content = (TextView) window.findViewById(R.id.tv_content);

                    tv_title.setText("温馨提示");
                    tv_content.setText("获取营业数据失败,请点击确定按钮刷新营业数据。");

                    Button addOk = (Button) window.findViewById(R.id.btn_ok);
                    addOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            alertDialog.dismiss();
                            handler.sendEmptyMessage(7); //重新加载营业数据
                        }
                    });
                    break;
                case 7://点击确定，重新加载营业数据
                    // This reset matches the one in FilterClickListener. Setting pageNo to 1 only
                    // has effect until the worker recomputes it, which gives 1 anyway for the
                    // emptied list.
                    businessList.clear();
                    pageNo = 1;
                    hasMore = true;
                    adapter.setData(new ArrayList<BusinessStatistic>());
                    adapter.notifyDataSetChanged();
                    // Loads started here are spaced by more than 1000 ms. For example, a press at
                    // 5400 after a load at 5000 gives 400, so nothing loads. The list then stays
                    // empty with hasMore true, and onScroll cannot fire a load because
                    // totalItemCount is 0.
                    if(lastLoadTime == 0){ //第一次加载
                        lastLoadTime = System.currentTimeMillis();
                        loadNextPage();
                    }else{
                        //判断是否满足请求条件
                        long currentTime = System.currentTimeMillis();
                        if(currentTime - lastLoadTime > 1000){
                            loadNextPage();
                            lastLoadTime = currentTime;
                        }else{
                            Log.i("currentTimeMillis", "大于两秒");
                        }
                    }


                    break;
            }
        }

    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // The load fires once the last row is visible. For example, first 10, visible 5 and
            // total 15 gives 15 >= 15. The check needs a non-empty list.
            if ((totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount)
                    && hasMore) {
                loadNextPage();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // An empty message 1 adds no rows and leaves loading set. It only re-points and
                // refreshes the adapter.
                handler.sendEmptyMessage(1);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.statistics);
        activities.add(this);

        filterLayout = (RelativeLayout) findViewById(R.id.layout_filter);
        filterLayout.setOnClickListener(this);


        leftIcon = (ImageView) findViewById(R.id.title_iv_left);
        leftIcon.setImageResource(R.drawable.home);
        rightIcon = (ImageView) findViewById(R.id.title_iv_right);
        titleText = (TextView) findViewById(R.id.title_text_center);

        titleText.setText("营业数据");
        rightIcon.setImageResource(R.drawable.title_search);

        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);

        rightIcon.setVisibility(View.GONE);

        orderList = (ListView) findViewById(R.id.order_list);
        // The adapter starts on the same list object as businessList. Resets hand it a separate
        // empty list until case 1 re-points it.
        adapter = new StatisticsAdapter(this, businessList);
        filterText = (TextView) findViewById(R.id.txt_order_filter);
        filterText.setText("订单总数");
        orderList.setAdapter(adapter);
        orderList.setOnScrollListener(scrollListener);
        // Stored for showFilterDialog's width, so it must be set before any filter click; onCreate
        // does this before the first load.
        display = this.getWindowManager().getDefaultDisplay();
        loadNextPage();

    }


    /**
     * Loads the next page on a background thread. hasMore doubles as a busy gate: it is cleared
     * before the thread starts, so repeated onScroll calls cannot start a second load. It is set
     * again only from the response, so after a failure it stays false until message 7 or a filter
     * choice resets it. loading keeps a second load from starting until the running one's message
     * has been handled.
     */
    private void loadNextPage() {
        if (hasMore && !loading) {
            hasMore = false;
            loading = true;

            new Thread() {
                @Override
                public void run() {
                    showProgress(1);
                    Boolean enabled = false;
                    List<BusinessStatistic> page = new ArrayList<BusinessStatistic>();
                    // Page number comes from what is already shown. With an empty list it is 1;
                    // with rows shown after page 2 it becomes 3.
                    if (businessList.size() == 0) {
                        pageNo = 1;
                    } else {
                        pageNo = pageNo + 1;
                    }
                    // The worker passes the empty page list in, then posts that same list as
                    // message 1's payload. filterType is not sent, so the filter changes only
                    // which fields getView shows.
                    ApiResponse res = ApiFacade.listStatistics(page, pageNo);
                    if (res != null) {
                        if (res.isSuccess()) {
                            enabled = res.hasMore();
                            // The rows are posted before hasMore is updated below. So for a short
                            // time after the handler clears loading, a scroll still sees hasMore
                            // as false.
                            handler.obtainMessage(1, page).sendToTarget();
                            if (!enabled) {
                                handler.sendEmptyMessage(5);
                            }
                        } else {
                            if (businessList.size() == 0) {

                            } else {

                            }
                            handler.sendEmptyMessage(6);
                        }
                    } else {
                        // 没有返回结果，提示重新加载
                        handler.sendEmptyMessage(6);

                        // Steps pageNo back so the next load asks for the same page. For example,
                        // a null reply for page 3 with rows shown sets it to 2, and the next load
                        // computes 3 again.
                        if (businessList.size() == 0) {
                            pageNo = 1;
                        } else {
                            pageNo = pageNo - 1;
                        }
                    }
                    // Every path ends here. Success stores the reply's hasMore, and both failure
                    // paths store false.
                    hasMore = enabled;
                }

                ;
            }.start();
        }

    }

    private Display display;

    public void showFilterDialog() {
        Dialog dlg = new Dialog(StatisticsActivity.this, R.style.dialog);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_statistics_filter, null);
        //订单总数
        LinearLayout todayLayout = (LinearLayout) view.findViewById(R.id.layout_today);
        //红包发放
        LinearLayout weekLayout = (LinearLayout) view.findViewById(R.id.layout_week);
        //红包回收
        LinearLayout monthLayout = (LinearLayout) view.findViewById(R.id.layout_month);

        ImageView iconToday = (ImageView) view.findViewById(R.id.img_today);
        ImageView iconWeek = (ImageView) view.findViewById(R.id.img_week);
        ImageView iconMonth = (ImageView) view.findViewById(R.id.img_month);

        new AlertDialog.Builder(this);
        // The check mark comes from the label text, which each filter choice sets together with
        // filterType.
        if (filterText.getText().equals("订单总数")) {
            iconToday.setVisibility(View.VISIBLE);
            iconWeek.setVisibility(View.INVISIBLE);
            iconMonth.setVisibility(View.INVISIBLE);
        } else if (filterText.getText().equals("红包发放")) {
            iconToday.setVisibility(View.INVISIBLE);
            iconWeek.setVisibility(View.VISIBLE);
            iconMonth.setVisibility(View.INVISIBLE);
        } else if (filterText.getText().equals("红包回收")) {
            iconToday.setVisibility(View.INVISIBLE);
            iconWeek.setVisibility(View.INVISIBLE);
            iconMonth.setVisibility(View.VISIBLE);
        }
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        // The content is set after show(), and only then is the width fixed at 90% of the display.
        // For example, a 1080-pixel display gives 972.
        dlg.setContentView(view);
        dlg.getWindow().setLayout((int) (display.getWidth() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        // All three rows share one listener type and the same dialog, so each can dismiss it.
        todayLayout.setOnClickListener(new FilterClickListener(dlg));
        weekLayout.setOnClickListener(new FilterClickListener(dlg));
        monthLayout.setOnClickListener(new FilterClickListener(dlg));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.layout_filter:
                showFilterDialog();
                break;
        }
    }

    public class StatisticsAdapter extends BaseAdapter {
        private List<BusinessStatistic> businessList;
        private LayoutInflater inflater;
        /**
         * One holder field is reused across calls and reassigned for each row before use.
         */
        ViewHolder holder = null;

        public StatisticsAdapter(Activity act, List<BusinessStatistic> list) {
            businessList = list;
            inflater = LayoutInflater.from(act);
        }

        public void setData(List<BusinessStatistic> list) {
            businessList = list;
        }

        @Override
        public int getCount() {
            System.out.println("-------businessList.size()---------" + businessList.size());
            return businessList.size();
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
            // A recycled view is reused only if it carries a holder tag. Otherwise a new row is
            // inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_item_statistics,
                        null);

                holder.timeText = (TextView) convertView
                        .findViewById(R.id.statistics_time);
                holder.countText = (TextView) convertView
                        .findViewById(R.id.statistics_count);
                holder.feeText = (TextView) convertView
                        .findViewById(R.id.statistics_total_fee);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The activity's currentItem field is overwritten on every row drawn.
            currentItem = businessList.get(position);

            holder.timeText.setText(currentItem.getTime());

            // filterType picks the count and amount pair. For example, type 2 with 3 red packets
            // sent shows "3笔" and "￥" followed by the sent amount. Shown code sets only 1 to 3, so
            // one branch always runs.
            if (filterType == 1) {
                holder.countText.setText(String.valueOf(currentItem.getOrderCount()) + "笔");
                holder.feeText.setText("￥" + currentItem.getOrderAmount());
            } else if (filterType == 2) {
                holder.countText.setText(String.valueOf(currentItem.getRedPacketSentCount()) + "笔");
                holder.feeText.setText("￥" + currentItem.getRedPacketSentAmount());
            } else if (filterType == 3) {
                holder.countText.setText(String.valueOf(currentItem.getRedPacketRecycledCount()) + "笔");
                holder.feeText.setText("￥" + currentItem.getRedPacketRecycledAmount());
            }

            convertView.invalidate();
            return convertView;
        }
    }

    private class ViewHolder {
        private TextView timeText;
        private TextView countText;
        private TextView feeText;
    }

    public class FilterClickListener implements View.OnClickListener {
        private Dialog dialog;

        public FilterClickListener(Dialog dlg) {
            dialog = dlg;
        }

        @Override
        public void onClick(View view) {
            // A choice made while a page loads is left until that load is done.
            if (loading) {
                // The click is ignored while loading, so the dialog stays open until a choice is
                // made after the load ends.
                return;
            }
            switch (view.getId()) {
                case R.id.layout_today:
                    filterType = 1; //订单总数
                    // The reset empties the list and re-arms hasMore first, so loadNextPage passes
                    // its gate; loading is already false here. The dialog is dismissed and the
                    // label changed only afterwards.
                    businessList.clear();
                    pageNo = 1;
                    hasMore = true;
                    adapter.setData(new ArrayList<BusinessStatistic>());
                    adapter.notifyDataSetChanged();
                    loadNextPage();
                    dialog.dismiss();
                    filterText.setText("订单总数");
                    break;
                case R.id.layout_week:
                    filterType = 2; //红包发放
                    businessList.clear();
                    pageNo = 1;
                    hasMore = true;
                    adapter.setData(new ArrayList<BusinessStatistic>());
                    adapter.notifyDataSetChanged();
                    loadNextPage();
                    dialog.dismiss();
                    filterText.setText("红包发放");
                    break;
                case R.id.layout_month:
                    filterType = 3; //红包回收
                    businessList.clear();
                    pageNo = 1;
                    hasMore = true;
                    adapter.setData(new ArrayList<BusinessStatistic>());
                    adapter.notifyDataSetChanged();
                    loadNextPage();
                    dialog.dismiss();
                    filterText.setText("红包回收");
                    break;
            }
        }
    }
}
