/*
 * Searches orders by keyword, pages the results into a pull-to-refresh list, and opens a detail
 * dialog where one order can be refunded, cancelled, refreshed or printed. Each network call runs
 * on a background thread and reports back to the single handler through integer message codes, and
 * the handler applies the result on the main thread. Shared state includes the orders list,
 * pageNo, hasMore, selectedIndex, selectedOrder, tempOrder and the refund fields, which those
 * threads and the handler both use. A detail is shown in two steps: queryOrderDetail fills
 * tempOrder, then message 2 calls showOrderDetail. A refund goes through the manager password
 * dialog, then message 22 or 23.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.Order;
import com.tellavio.mobile.domain.Ticket;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.HmacUtils;
import com.tellavio.mobile.view.DashedLineView;
import com.tellavio.mobile.view.MyListView;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 订单查询
 */
public class OrderSearchActivity extends ParentActivity implements OnClickListener {

    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView titleView;
    private Display display;
    private Button refundButton;
    private EditText searchEditText;
    private MyListView orderListView;
    private Button searchButton;
    private View clearSearchView;
    /**
     * Reset to an empty string on each search. Handler case 1 turns an empty or still-blank value
     * into "0" before showing it in the count line.
     */
    public static String totalCount = new String("");
    private TextView totalCountView;
    private Dialog orderDialog;
    private EditText pwdEditText;
    private Button cancelButton;
    /**
     * Holds the selected row's getBankName value. sendRefundToPos parses it as a double, so it
     * must hold a number by the time message 22 arrives.
     */
    private String totalFee;
    /**
     * The order bound by the most recent getView call, so it changes as rows scroll into view.
     */
    private Order rowOrder;
    private OrderListAdapter orderAdapter;
    /**
     * Rows loaded so far. Rows are appended only in handler cases 1 and 12 on the main thread,
     * while reloadList and onRefresh clear it.
     */
    private List<Order> orders = new ArrayList<Order>();
    /**
     * The page most recently requested. loadNextPage sets it to 1 when no rows are loaded, or else
     * adds one. On a failed request it steps back, so a failed page 3 leaves 2 and the next call
     * asks for 3 again.
     */
    private int pageNo = 0;
    /**
     * Gate for loadNextPage. It is cleared before a request starts, so a second scroll or
     * load-more event started meanwhile does nothing. At the end of the request it takes the
     * server's hasMore value, or false if the request failed.
     */
    private Boolean hasMore = true;
    /**
     * Passed through unchanged to every listOrders call. Only onCreate sets it, to an empty
     * string.
     */
    private String searchType = "";
    /**
     * Taken from the search box when the search button is pressed, and sent with every later page
     * and refresh request.
     */
    private String searchKeyword = "";
    /**
     * Chooses what a correct manager password leads to: true sends message 22 (card packet to the
     * device), false sends message 23 (server refund).
     */
    private Boolean needsSubmitCheck = false;
    /**
     * Set by the OrderActionListener constructor. showOrderDetail builds several listeners for the
     * same order, and each one overwrites this field with that order.
     */
    private Order selectedOrder;
    /**
     * Index into orders of the tapped row. The refund and card paths read
     * orders.get(selectedIndex) alongside selectedOrder.
     */
    private int selectedIndex = 0;
    /**
     * Built in handler case 26 by joining the row's order type, order number, memo and two date
     * fields. It is passed unchanged to buildPacketWithMac.
     */
    private String cardTradeInfo;
    /**
     * Shows the clear icon after any edit and hides it again when the text becomes empty. Deleting
     * the last character therefore hides the icon.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        private CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lastText = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            clearSearchView.setVisibility(View.VISIBLE);
            if (lastText.length() == 0) {
                clearSearchView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Detail target shared by getOrderDetail and refreshOrder. Both fill it in place, and handler
     * case 2 displays it.
     */
    private Order tempOrder = new Order();


    /**
     * Builds the search screen and wires up the title bar, search box, clear icon, search button
     * and order list. No request is sent until the user searches or pulls to refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_search);
        orderSearchActivity = this;
        activities.add(this);
        leftIcon = (ImageView) findViewById(R.id.title_iv_left);
        rightIcon = (ImageView) findViewById(R.id.title_iv_right);
        rightIcon.setImageResource(R.drawable.title_search);
        titleView = (TextView) findViewById(R.id.title_text_center);
        titleView.setText("查询订单");
        rightIcon.setVisibility(View.GONE);
        leftIcon.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.search_content);
        if (searchEditText != null) {
            searchEditText.setText("");
        }
        searchEditText.addTextChangedListener(searchTextWatcher);
        clearSearchView = findViewById(R.id.delUser);
        clearSearchView.setOnClickListener(this);
        searchButton = (Button) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        totalCountView = (TextView) findViewById(R.id.txt_totalCount);

        orderListView = (MyListView) findViewById(R.id.order_list);

        // The adapter starts with the orders list itself. Later updates hand it copies through
        // updateData.
        orderAdapter = new OrderListAdapter(this, orders);

        orderListView.setAdapter(orderAdapter);
        orderListView.setOnItemClickListener(itemClickListener);
        // Pull-to-refresh reloads page 1 outside loadNextPage and does not touch hasMore. Its rows
        // arrive through message 12, which also ends the refresh animation.
        orderListView
                .setonRefreshListener(new MyListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        orders.clear();
                        pageNo = 1;
                        new Thread() {
                            @Override
                            public void run() {
                                // Rows are collected into a fresh list, so orders is only changed
                                // when the handler adds them on the main thread.
                                List<Order> page = new ArrayList<Order>();
                                ApiResponse resp = ApiFacade.listOrders(
                                        page, searchKeyword, searchType, "",
                                        pageNo, "", "");
                                if (resp != null && resp.isSuccess()) {
                                    handler.obtainMessage(12, page).sendToTarget();
                                } else {
                                    // No response and error code 100000 get the dialog of
                                    // message 6, whose confirm button sends message 7. Other
                                    // errors show the plain error dialog.
                                    if (resp == null) {
                                        handler.sendEmptyMessage(6);
                                    } else if (resp.getErrorCode().equals("100000")) {
                                        handler.obtainMessage(6,
                                                resp.getErrorMsg()).sendToTarget();
                                    } else {
                                        handler.obtainMessage(0, resp.getErrorMsg())
                                                .sendToTarget();
                                    }
                                }
                            }
                        }.start();
                    }

                    // Load-more asks for the next page only while the last response reported more
                    // data.
                    @Override
                    public void onLoadMore() {
                        if (hasMore) {
                            loadNextPage();
                        }

                    }
                });
        searchType = "";
        display = getWindowManager().getDefaultDisplay();

    }

    // 控制列表滚动下载
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                handler.sendEmptyMessage(1);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (totalItemCount > 0
                    && firstVisibleItem + visibleItemCount >= totalItemCount) {
                if (hasMore) {
                    loadNextPage();
                }
            }

        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions are one ahead of orders indexes, so position 1 opens orders index 0.
            selectedIndex = position - 1;
            // Cleared so that closing the detail dialog does not reload the list unless a refresh
            // is started from it.
            isRefunding = false;
            queryOrderDetail(orders.get(selectedIndex).getId());
        }
    };
    private String cacheFileName = "dimensional.txt";
    /**
     * Values are strings whose last "#"-separated piece is a millisecond timestamp.
     * showOrderDetail parses that piece to expire entries.
     */
    Map<String, String> cacheMap = new HashMap<String, String>();

    /**
     * Handles the back icon, the search button and the clear icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_iv_left:
                finish();
                break;
            case R.id.btn_search:
                // A new empty count makes handler case 1 show "0" unless the count is filled in
                // before the page arrives.
                totalCount = new String();
                Log.d("MResult", " click ======" + totalCount);
                searchKeyword = searchEditText.getText().toString();
                // An empty keyword sends no request. It hides the count, empties the list and asks
                // for an order number or member phone number.
                if(searchKeyword.equals("")){
                    totalCountView.setVisibility(View.GONE);
                    orders.clear();
                    orderAdapter.updateData(new ArrayList<Order>());
                    orderAdapter.notifyDataSetChanged();
                    Toast.makeText(this, "查找内容不能为空，请输入订单号或会员手机号", Toast.LENGTH_LONG)
                            .show();
                    break;
                }
                reloadList();
                break;
            case R.id.delUser:
                searchEditText.setText("");
                break;
            default:
                break;
        }
    }


    /**
     * 刷新页面
     */
    private void reloadList() {
        // Clears the rows and gives the adapter an empty list. Because orders is empty,
        // loadNextPage then asks for page 1.
        orders.clear();
        pageNo = 1;
        // hasMore must be true again, or the guard in loadNextPage skips the request.
        hasMore = true;
        orderAdapter.updateData(new ArrayList<Order>());
        orderAdapter.notifyDataSetChanged();
        loadNextPage();
    }

    /**
     * 查询列表handler
     */
    public Handler handler = new Handler() {
        // Every message first hides the progress indicator, so each case runs with it already
        // hidden.
        public void handleMessage(Message msg) {
            hideProgress();
            switch (msg.what) {
                // Sent by loadNextPage after each successful page, including an empty page. The
                // count line is shown each time.
                case 1:
                    Log.d("MResult", "totalcount ======" + totalCount);
                    Log.d("MResult", "totalcount ======" + totalCount.toString());
                    totalCountView.setVisibility(View.VISIBLE);
                    if (totalCount != null && totalCount.equals("")) {
                        totalCount = "0";
                    }
                    totalCountView.setText("共" + totalCount + "条记录");
                    // A loader's page comes with the message and is added here, on the main
                    // thread. The adapter gets a copy of the rows.
                    if (msg.obj != null)
                        orders.addAll((List<Order>) msg.obj);
                    orderAdapter.updateData(new ArrayList<Order>(orders));
                    orderAdapter.notifyDataSetChanged();
                    break;
                // Detail or refresh failure. A login-required message also gets an error dialog.
                // The toast shows in every case.
                case 3:
                    hideProgress();
                    if ("请登录后继续操作".equals(msg.obj.toString())) {
                        DialogUtils.showErrorDialog(OrderSearchActivity.this,
                                msg.obj.toString());
                    }
                    Toast.makeText(OrderSearchActivity.this, "获取订单详情失败，请稍后再试",
                            Toast.LENGTH_LONG).show();

                    break;
                // Shows the error text carried in msg.obj.
                case 0:
                    hideProgress();
                    DialogUtils.showErrorDialog(OrderSearchActivity.this,
                            msg.obj.toString());
                    break;
                // Sent by the cancel path for error codes 7020 and 7021 after cancelOrderId,
                // retryPending, retryMode and refundAmount are set.
                case 31:
                    Log.i("mResult", "需要冲正了-------------");
                    checkReversal(true);
                    break;
                // Sent by requestCardRefund when the refund succeeds or the server answers code
                // 7006.
                case 28:// 撤销成功
                    onRevokeSuccess(R.string.revoke_success);
                    break;
                // Sent after getOrderDetail, refreshOrder or a successful key reload. Any open
                // detail dialog is closed first, and a new one is built from tempOrder.
                case 2:
                    if (orderDialog != null) {
                        orderDialog.dismiss();
                    }
                    hideProgress();
                    showOrderDetail(tempOrder);
                    break;
                // Shown when key reload fails, or when refreshQrSettings is called with
                // needsKeyReload already cleared.
                case 14:
                    hideProgress();
                    final AlertDialog errDialog1 = new AlertDialog.Builder(
                            OrderSearchActivity.this).create();
                    errDialog1.show();
                    Window window = errDialog1.getWindow();
                    window.setContentView(R.layout.dialog_err);
                    final TextView titleView = (TextView) window
                            .findViewById(R.id.tv_title);
                    final TextView cnView = (TextView) window
                            .findViewById(R.id.tv_content);
                    titleView.setText("温馨提示");
                    cnView.setText("获取二维码相关信息失败,请点击确定按钮重新获取数据。");
                    Button btOk1 = (Button) window.findViewById(R.id.btn_ok);
                    btOk1.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            errDialog1.dismiss();
                            // The flag must be set before message 15 is sent, or refreshQrSettings
                            // does nothing.
                            needsKeyReload = true;
                            handler.sendEmptyMessage(15);
                        }
                    });
                    break;
                case 15:
                    refreshQrSettings();
                    break;
                // Server refund succeeded. The list is reloaded and the detail dialog closed.
                case 4:
                    hideProgress();
                    reloadList();
                    refundButton.setEnabled(false);
                    orderDialog.dismiss();
                    Toast.makeText(OrderSearchActivity.this, "退款成功",
                            Toast.LENGTH_LONG).show();

                    break;
                case 5:
                    Toast.makeText(OrderSearchActivity.this, "已经是最后一页数据",
                            Toast.LENGTH_LONG).show();
                    break;
                case 10:
                    Toast.makeText(OrderSearchActivity.this, "对不起，没有对应的订单信息",
                            Toast.LENGTH_LONG).show();
                    break;
                // Load-failure dialog. Its confirm button leads through message 7 to reloadList.
                case 6:
                    final AlertDialog errDialog = new AlertDialog.Builder(
                            OrderSearchActivity.this).create();
                    errDialog.show();
                    Window window1 = errDialog.getWindow();
                    window1.setContentView(R.layout.dialog_err);
                    final TextView titleView1 = (TextView) window1
                            .findViewById(R.id.tv_title);
                    final TextView cnView1 = (TextView) window1
                            .findViewById(R.id.tv_content);
                    titleView1.setText("温馨提示");
                    cnView1.setText("获取数据失败,请点击确定按钮刷新订单数据。");
                    Button btOk = (Button) window1.findViewById(R.id.btn_ok);
                    btOk.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            errDialog.dismiss();
                            handler.sendEmptyMessage(7);

                        }
                    });
                    break;
                case 7:
                    reloadList();
                    break;
                // Sent by the print thread when the ticket holds an amount or batch id. Print
                // counters are reset before the merchant copy prints. The copy prints only when
                // bluetoothReady is true.
                case 8:// 打印商家小票
                    printCount = 0;
                    imagePrintCount = 0;
                    if (bluetoothReady) {
                        printOrder("商家", currentOrder);
                    }
                    cancelButton.setEnabled(false);
                    orderDialog.dismiss();
                    break;
                case 11:
                    reloadList();
                    break;
                case 12:
                    // Rows from a pull-to-refresh are added here, after onRefresh has already
                    // cleared orders.
                    orders.addAll((List<Order>) msg.obj);
                    orderAdapter.updateData(new ArrayList<Order>(orders));
                    orderAdapter.notifyDataSetChanged();
                    orderListView.onRefreshComplete();
                    break;
                case 13:
                    Toast.makeText(OrderSearchActivity.this, "传送器成功打印小票",
                            Toast.LENGTH_LONG).show();
                    break;
                // Wrong manager password. The hint shows 3 minus OrderActivity.pwdAttempts, so a
                // count of 1 gives "剩余2次机会". It uses the password box of the most recently built
                // dialog.
                case 21:
                    pwdEditText.setText("");
                    pwdEditText.setHintTextColor(Color.rgb(104, 2, 2));
                    pwdEditText.setHint("密码错误，剩余"
                            + (3 - OrderActivity.pwdAttempts) + "次机会");
                    break;
                case 22:
                    sendRefundToPos();
                    break;
                case 23:
                    requestRefund();
                    break;
                // Sent by the cancel path for code 7019. The data in msg.obj is not used; the list
                // is simply reloaded.
                case 25:// 重新刷新订单信息
                    reloadList();
                    break;
                // Sent by requestCardRefund for code 7012.
                case 26:
                    needsSubmitCheck = true;
                    // Message 26 prepares a card transaction. needsSubmitCheck makes a correct
                    // manager password lead to message 22 (sendRefundToPos) instead of the plain
                    // refund.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-mm-dd");

                    Date dateTemp;
                    String s2 = "";
                    try {
                        // s2 is built from the second and third dash-separated fields of the
                        // reformatted order time. If parsing fails it stays empty, and
                        // cardTradeInfo then ends without it.
                        dateTemp = sdf.parse(selectedOrder.getTime());
                        String s1 = sdf.format(dateTemp);
                        String[] ass = s1.split("-");
                        s1 = s1.split("-")[1] + s1.split("-")[2];
                        s2 = s1;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    orderNumber = selectedOrder.getId();


                    // The same getBankName value appears in the bank-card fee row of the detail
                    // dialog. sendRefundToPos later parses it as the amount.
                    totalFee = orders.get(selectedIndex).getBankName();

                    Log.d("tutu", "totalfee===BANKCARD=" + totalFee);
                    cardTradeInfo = orders.get(selectedIndex).getOrderType()+orders
                            .get(selectedIndex).getOrderNo()+orders.get(selectedIndex).getMemo()+s2;
                    showManagerPwdDialog(1);
                    break;
                // Cancel succeeded. The button stays on screen but is disabled and relabelled, and
                // the dialog closes.
                case 34:
                    refundButton.setText("撤销");
                    refundButton.setEnabled(false);
                    orderDialog.dismiss();
                    Toast.makeText(OrderSearchActivity.this, "成功撤销订单",
                            Toast.LENGTH_LONG).show();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pixel size of the QR bitmap. showQrCode uses these values for both the encoder and the
     * bitmap.
     */
    int qrWidth = 400;
    int qrHeight = 400;
    /**
     * Set when an unpaid DLBPAY order is refreshed from the detail dialog. The close icon then
     * reloads the list.
     */
    Boolean isRefunding = false;
    /**
     * Reset to 0 after a successful cancel.
     */
    int cancelCount = 0;

    /**
     * 店长密码输入框
     */
    private void showManagerPwdDialog(final int showBank) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_login,
                null);
        final TextView txtLoginName = (TextView) view
                .findViewById(R.id.txt_login_name);
        txtLoginName.setText("请输入店长密码：");
        // The keyboard toggle runs 300 ms later on a timer thread, after the dialog below has been
        // shown.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                        .getSystemService(INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            }
        }, 300);
        pwdEditText = (EditText) view.findViewById(R.id.edit_login_pwd);
        Button btnOk = (Button) view.findViewById(R.id.btn_login);

        btnOk.setText("确定");
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = pwdEditText.getText().toString();
                // An empty password is rejected locally without a request.
                if ("".equals(pwd)) {
                    Toast.makeText(OrderSearchActivity.this, "密码不能为空",
                            Toast.LENGTH_LONG).show();
                } else {
                    verifyManagerPwd(dialog, pwd);
                }
            }
        });
        Button cancelOk = (Button) view.findViewById(R.id.btn_cancel);
        cancelOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        // show comes before setContentView, so the dialog's window exists before its content is
        // replaced with the custom view.
        dialog.show();
        dialog.setContentView(view);
        Window window1 = dialog.getWindow();
        // Clearing this flag lets the password field receive soft-keyboard input inside the
        // dialog.
        window1.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        WindowManager.LayoutParams lp = window1.getAttributes();
        // Width is 90% of the display width, so a 720-pixel display gives 648.
        lp.width = (int) (display.getWidth() * 0.9); // 设置宽度
        dialog.getWindow().setLayout(lp.width, LayoutParams.WRAP_CONTENT);
    }

    /**
     * 打印小票
     */
    private void showPrintConfirm(final Order order) {
        final View view = getLayoutInflater().inflate(R.layout.dialog, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_content);
        tv.setText("确定打印小票吗？");
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setContentView(view);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (display.getWidth() * 0.95); // 设置宽度
        dialog.getWindow().setLayout(lp.width, LayoutParams.WRAP_CONTENT);
        Button btOk = (Button) view
                .findViewById(R.id.btn_ok);
        btOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress(12);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // currentOrder is replaced by a fresh Ticket that the API call fills in.
                        // printMode 4 marks the print flow.
                        printMode = 4;
                        currentOrder = null;
                        currentOrder = new Ticket();

                        ApiResponse resp = ApiFacade.getTicket(currentOrder, order.getId());
                        if (resp != null && resp.isSuccess()) {
                            useServerTicket = true;
                            orderNumber = order.getId();
                            // When both amount and batch id are empty, message 13 only shows a
                            // toast and nothing is printed. Otherwise message 8 prints, and the
                            // ticket image is cleared and loaded again.
                            if(currentOrder.getTrxAmount().equals("")&&currentOrder.getPosBatchId().equals("")){
                                handler.sendEmptyMessage(13);
                            }else {
                                handler.sendEmptyMessage(8);
                                ticketImage = null;
                                loadTicketImage();
                            }
                        } else if (resp != null) {
                            handler.obtainMessage(0, resp.getErrorMsg()).sendToTarget();
                        }
                    }

                }).start();
                // The confirm dialog closes at once while the thread keeps running.
                dialog.dismiss();
            }
        });
        Button cancelOk = (Button) view.findViewById(R.id.btn_cancel);
        cancelOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * 刷卡订单的退款请求
     */
    public void requestCardRefund() {
        showProgress(10);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse resp = ApiFacade.refundOrder(pendingOrderNumber);
                if (resp != null && resp.isSuccess()) {
                    handler.sendEmptyMessage(28);
                } else if (resp != null) {
                    if (resp.getErrorCode().equals("7006")) {
                        handler.sendEmptyMessage(28);
                    }
                    else if (resp.getErrorCode().equals("7012")) {
                        handler.sendEmptyMessage(26);
                    } else {
                        handler.obtainMessage(0, resp.getErrorMsg()).sendToTarget();

                    }
                }
            }
        }).start();
    }

    /**
     * 订单详情中退款/撤销和打印小票按钮的处理
     */
    public class OrderActionListener implements OnClickListener {
        OrderActionListener(Order order) {
            selectedOrder = order;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_refund: // 退款或者撤销
                    // pendingOrderNumber and orderMemo are set before any branch, so every refund
                    // or cancel path below reads this order's values.
                    pendingOrderNumber = selectedOrder.getId();
                    orderMemo = orders.get(selectedIndex).getMemo();
                    Log.d("tutu", "11111===SALES");
                    Boolean isUnpaid = selectedOrder.getStatus()
                            .equals("INIT");
                    if (isUnpaid) {
                        Log.d("tutu", "22222====INIT");
                        showProgress(26);
                        // An unpaid DLBPAY order is refreshed, not cancelled. The result lands in
                        // tempOrder and message 2 rebuilds the dialog.
                        if (selectedOrder.getPayMethod().contains(
                                "DLBPAY")) {
                            isRefunding = true;
                            new Thread() {
                                @Override
                                public void run() {
                                    showProgress(1);
                                    ApiResponse resp = ApiFacade
                                            .refreshOrder(
                                                    selectedOrder
                                                            .getId(),
                                                    tempOrder);
                                    if (resp != null
                                            && resp.isSuccess()) {
                                        handler.sendEmptyMessage(2);
                                    } else {
                                        handler.obtainMessage(
                                                3,
                                                resp != null ? resp.getErrorMsg() : "")
                                                .sendToTarget();
                                    }
                                }
                            }.start();
                        } else {
                            // Other unpaid orders are cancelled on the server. On success
                            // cancelOrderId keeps the id and message 34 updates the dialog.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ApiResponse resp = ApiFacade
                                            .cancelOrder(selectedOrder
                                                    .getId());
                                    if (resp != null && resp.isSuccess()) {
                                        cancelOrderId = new String(selectedOrder.getId());
                                        cancelCount=0;
                                        Log.i("cancelId","--cancelId--"+cancelOrderId + "---------" + selectedOrder.getId());
                                        handler.sendEmptyMessage(34);
                                    } else if (resp != null) {
                                        if (resp.getErrorCode().equals("7020") || resp.getErrorCode().equals("7021")) {
                                            cancelOrderId = new String(selectedOrder.getId());
                                            retryPending = true;
                                            retryMode = 2;
                                            try {
                                                Double.parseDouble(ApiFacade.statusCode);
                                            } catch (Exception ex) {
                                                //ignore exception
                                            }
                                            // Parses the bank-card amount, falling back to 0. The
                                            // branch below then replaces it: 15 for code 7021 and
                                            // 0 for code 7020, whatever was parsed.
                                            try {
                                                Log.d("tutu", "totalfee===INIT=" + totalFee);
                                                totalFee = selectedOrder.getBankName();
                                                refundAmount = (int) Double.parseDouble(totalFee);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                refundAmount = 0;
                                            }
                                            if (resp.getErrorCode().equals("7021")) {
                                                refundAmount = 15;
                                            } else {
                                                refundAmount = 0;
                                            }
                                            handler.sendEmptyMessage(31);
                                        } else if (resp.getErrorCode().equals("7019")) {
                                            handler.obtainMessage(25, resp.getSingleData()).sendToTarget();
                                        } else {
                                            handler.obtainMessage(0, resp.getErrorMsg())
                                                    .sendToTarget();
                                        }
                                    }
                                }
                            }).start();
                        }

                    } else {
                        // Card orders use the reference refund directly. Other orders need the
                        // manager password first, and then requestRefund.
                        if (selectedOrder.getPayMethod().contains(
                                "BANKCARD")) {
                            requestCardRefund();
                        } else {
                            // With the flag false, a correct password sends message 23 and so
                            // requestRefund.
                            needsSubmitCheck = false;
                            showManagerPwdDialog(2);
                        }
                    }
                    Log.d("tutu", "11111===SALES=====false");
                    break;
                // The print button is disabled for 5000 ms so repeated taps cannot open several
                // confirmations.
                case R.id.btn_cancel:
                    cancelButton.setEnabled(false);
                    cancelButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancelButton.setEnabled(true);
                        }
                    }, 5000);
                    showPrintConfirm(selectedOrder);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 按金额和交易信息组包，交给设备处理
     */
    public void sendRefundToPos() {
        // printMode is set before the device thread starts.
        printMode = 3;
        // The amount is formatted to two decimals, so "12.5" becomes "12.50" before
        // formatAmountField. The 0x11 code, terminal number, merchant number and cardTradeInfo are
        // passed as given. The hex string is turned into bytes for PosThread mode 3.
        String packetHex = PosConstants.buildPacketWithMac(CommonUtil.formatAmountField(String.format("%.2f", Double.parseDouble(totalFee))),
                0x11, paymentApp.getTerminalNo(), paymentApp.getMerchantNo(), cardTradeInfo);
        byte[] txCommandData = CommonUtil.parseHexString(packetHex);

        new PosThread(3, txCommandData, null, null).start();
    }

    /**
     * Server refund for pendingOrderNumber. Success sends message 4; failure sends message 0 with
     * the server text, or the network-failure string when there is no response.
     */
    public void requestRefund() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(10);
                ApiResponse resp = ApiFacade.refundOrder(pendingOrderNumber);
                if (resp != null && resp.isSuccess()) {
                    handler.sendEmptyMessage(4);
                } else {
                    handler.obtainMessage(0, resp != null ? resp.getErrorMsg()
                            : getString(R.string.network_fail)).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Set by the cancel path before message 31.
     */
    int refundAmount = 0;

    /**
     * 验证店长密码
     */
    public void verifyManagerPwd(final AlertDialog dialog, final String pwd) {

        new Thread() {
            @Override
            public void run() {
                showProgress(9);
                ApiResponse resp = ApiFacade.checkManagerPassword(pwd);

                if (resp != null && resp.isSuccess()) {
                    if (needsSubmitCheck) {
                        handler.sendEmptyMessage(22);
                    } else {
                        handler.sendEmptyMessage(23);
                    }
                    // The dialog closes on success and when refunds are frozen. A wrong password
                    // keeps it open for message 21.
                    dialog.dismiss();
                } else if (resp == null) {
                    handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
                } else {

                    System.out.println("pwdErrorCount==========0rder======" + OrderActivity.pwdAttempts + "==errorCode====" + resp.errorCode);
                    if (resp.errorCode.equals("7074")) {
                        // OrderActivity.pwdAttempts is only read here. At 3 or more, code 7074
                        // closes the dialog and reports the freeze; below 3 it updates the hint.
                        if (OrderActivity.pwdAttempts >= 3) {
                            dialog.dismiss();
                            handler.obtainMessage(0, "账号退款功能冻结").sendToTarget();
                        } else {
                            handler.sendEmptyMessage(21);
                        }
                    } else {
                        handler.obtainMessage(0, resp.getErrorMsg())
                                .sendToTarget();
                    }
                }
            }

        }.start();
    }

    /**
     * Loads one page of results for the current keyword. hasMore is cleared on the calling thread
     * before the worker starts, so only one page request runs at a time.
     */
    private void loadNextPage() {
        if (hasMore) {
            hasMore = false;
            new Thread() {
                @Override
                public void run() {
                    Boolean mResult = false;
                    showProgress(1);
                    if (orders.size() == 0) {
                        pageNo = 1;
                    } else {
                        pageNo++;
                    }
                    List<Order> page = new ArrayList<Order>();
                    ApiResponse resp = ApiFacade.listOrders(page,
                            searchKeyword, searchType, "", pageNo, "", "");
                    if (resp != null && resp.isSuccess()) {
                        mResult = resp.hasMore();
                        handler.obtainMessage(1, page).sendToTarget();
                        // Message 1 is always sent first to add and show the rows and count.
                        // Message 5 follows only when the server reports no more data past the
                        // first page, and message 10 only when nothing was found at all.
                        if (mResult == false && pageNo > 1) {
                            handler.sendEmptyMessage(5);
                        } else if (orders.size() == 0 && page.size() == 0) {
                            handler.sendEmptyMessage(10);
                        }

                    } else {
                        if (resp == null) {
                            handler.sendEmptyMessage(6);
                        } else if (resp.getErrorCode().equals("100000")) {
                            handler.obtainMessage(6, resp.getErrorMsg())
                                    .sendToTarget();
                        } else {
                            handler.obtainMessage(0, resp.getErrorMsg())
                                    .sendToTarget();
                        }
                        // Rolls the page back after a failure, so the same page is requested next
                        // time. hasMore still ends false here, so only reloadList or
                        // pull-to-refresh starts a new load.
                        if (orders.size() == 0) {
                            pageNo = 1;
                        } else {
                            pageNo--;
                        }
                    }
                    hasMore = mResult;
                }
            }.start();
        }
    }

    /**
     * Caches a list row's views so getView does not look them up again for recycled rows.
     */
    private class OrderViewHolder {
        private TextView timeView;
        private TextView feeView;
        private ImageView refundIcon;
    }


    /**
     * 获取订单详情
     */
    private void queryOrderDetail(final String orderNo) {
        new Thread() {
            @Override
            public void run() {
                showProgress(1);
                ApiResponse resp = ApiFacade
                        .getOrderDetail(
                                orderNo,
                                tempOrder,"");
                if (resp != null && resp.isSuccess()) {
                    handler.sendEmptyMessage(2);
                } else {
                    handler.obtainMessage(3,
                            resp != null ? resp.getErrorMsg() : "")
                            .sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Overwrites the private cache file with the whole cacheMap. Any exception is printed and
     * otherwise ignored.
     */
    private void writeCache() {
        FileOutputStream fos;
        try {
            fos = this.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(cacheMap);
            os.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成二维码支付链接
     *
     * @param order 订单
     */
    public void buildQrUrl(Order order) {
        ApiFacade.remark = PreferenceUtil.getString("submitIp");
        ApiFacade.avatarUrl = PreferenceUtil.getString("desKey");
        ApiFacade.nickname = PreferenceUtil.getString("batch");
        // Joins the pay-code prefix, total fee, order id and trans number with "|". The HMAC of
        // this string uses the stored key.
        String s = ApiFacade.payCodePrefix + "|" + order.getTotalFee() + "|"
                + order.getId() + "|" + order.getTransNo();

        String hmac = HmacUtils.hmac(s, ApiFacade.avatarUrl);
        try {
            // Keeps the first five and last five characters of the HMAC, so "0123456789ABCDEF"
            // gives "01234BCDEF" before "|" and the payload. The HMAC must be at least 5
            // characters long or substring throws.
            String ef = (hmac.substring(0, 5)) + hmac.substring(hmac.length() - 5) + "|" + s;
            // Base64 DEFAULT flags include line breaks, which URLEncoder then percent-encodes
            // along with the other reserved characters.
            String doEncode = new String(
                    Base64.encode(ef.getBytes("utf-8"), Base64.DEFAULT), "utf-8");
            qrCodeUrl = "http://" + ApiFacade.remark + "/pay/n/" + URLEncoder.encode(doEncode);
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * True when the next refreshQrSettings call may send a request. The retry dialog's confirm
     * button sets it back to true.
     */
    Boolean needsKeyReload = true;

    /**
     * 重新获取密钥、批次和流水号
     */
    public void refreshQrSettings() {
        // Requests a new key, batch and serial number. needsKeyReload is cleared before the
        // request, so each confirm press of the retry dialog triggers one request at most.
        // While it is cleared, the retry dialog of message 14 shows instead.
        if (needsKeyReload) {//是否需要重新请求密钥和流水号
            needsKeyReload = false;
            new Thread() {
                @Override
                public void run() {
                    showProgress(62);
                    ApiResponse resp = ApiFacade.getQrCodeConfig();
                    // On success the serial number restarts at 1 and is stored with the host,
                    // batch and key that ApiFacade holds after the call. Message 2 then shows
                    // tempOrder again, which now passes the checks in showOrderDetail.
                    if (resp != null && resp.isSuccess()) {
                        ApiFacade.pageSize = 1;
                        PreferenceUtil.putInt("serialNumber", ApiFacade.pageSize);
                        PreferenceUtil.putValue("submitIp", ApiFacade.remark);
                        PreferenceUtil.putValue("batch", ApiFacade.nickname);
                        PreferenceUtil.putValue("desKey", ApiFacade.avatarUrl);
                        System.out.println(resp.data);
                        Log.d("tutu", "getData-----mResult.isSuccess--true----" + needsKeyReload);
                        handler.sendEmptyMessage(2);
                    } else {
                        Log.d("tutu", "getData-----mResult.isSuccess--false----" + needsKeyReload);
                        handler.obtainMessage(14,
                                resp != null ? resp.getErrorMsg() : "").sendToTarget();
                    }
                }
            }.start();
        } else {
            handler.sendEmptyMessage(14);
        }
    }

    /**
     * Written by buildQrUrl and read by showQrCode in the same showOrderDetail pass.
     */
    public String qrCodeUrl = "";

    /**
     * 生成二维码
     *
     * @param image  需要更换的图片
     * @param strUrl 需要更换图片的链接
     */
    public void showQrCode(String strUrl, ImageView image) {
        try {
            if (strUrl == null || "".equals(strUrl) || strUrl.length() < 1) {
                return;
            }
            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bit = new QRCodeWriter()
                    .encode(strUrl, BarcodeFormat.QR_CODE,
                            qrWidth, qrHeight, hst);
            int w = qrWidth;
            int h = qrHeight;
            int[] data = new int[w * h];

            // Pixels are stored row by row, so x=3, y=2 at width 400 lands at index 803. Dark
            // modules become opaque black, and -1 is 0xFFFFFFFF, opaque white.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (bit.get(x, y))
                        data[y * w + x] = 0xff000000;
                    else
                        data[y * w + x] = -1;
                }
            }
            Bitmap bitmap = Bitmap
                    .createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(data, 0, w, 0, 0, w, h);
            image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示订单详情
     */
    public void showOrderDetail(final Order order) {
        LinearLayout layoutGetRedFee, layoutRedFee, layoutCrashFee, layoutBankFee, layoutVSCFee, layoutRedServerFee;
        if (order.getPayMethod().contains("DLBPAY")&&order.getStatus().equals("INIT")) {
            // The settings are loaded into ApiFacade before the range check, so buildQrUrl later
            // reads the same values.
            ApiFacade.remark = PreferenceUtil.getString("submitIp");
            ApiFacade.avatarUrl = PreferenceUtil.getString("desKey");
            ApiFacade.nickname = PreferenceUtil.getString("batch");
            ApiFacade.pageSize = PreferenceUtil.getInt("serialNumber");
            // The serial number must lie in 1..99998, and host and key must be non-empty.
            // Otherwise the key-reload path runs instead of the dialog. That path only sends a
            // request when needsKeyReload is true, and offers the retry dialog otherwise.
            if (ApiFacade.pageSize > 99998
                    || ApiFacade.pageSize == 0
                    || ApiFacade.remark.equals("")
                    || ApiFacade.avatarUrl.equals("")) {
                refreshQrSettings();
                return;
            }
        }
        // Each call builds a new dialog. orderDialog, refundButton and cancelButton point at the
        // newest one, and handler cases use them.
        orderDialog = new Dialog(this, R.style.dialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_order_detail,
                null);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        refundButton = (Button) view.findViewById(R.id.btn_refund);
        ImageView imgClose = (ImageView) view.findViewById(R.id.img_close);
        layoutGetRedFee = (LinearLayout) view
                .findViewById(R.id.layout_get_red_fee);
        layoutRedFee = (LinearLayout) view.findViewById(R.id.layout_red_fee);
        layoutCrashFee = (LinearLayout) view
                .findViewById(R.id.layout_crash_fee);
        layoutBankFee = (LinearLayout) view.findViewById(R.id.layout_bank_fee);
        layoutVSCFee = (LinearLayout) view
                .findViewById(R.id.layout_virtual_fee);
        layoutRedServerFee = (LinearLayout) view
                .findViewById(R.id.layout_red_server_fee);

        LinearLayout layoutPayingBank = (LinearLayout) view.findViewById(R.id.layout_paying_bank);
        LinearLayout layoutBankPayway = (LinearLayout) view.findViewById(R.id.layout_bank_payway);
        LinearLayout layoutSubsidyPayway = (LinearLayout) view.findViewById(R.id.layout_subsidy_payway);
        TextView txtSubsidyPayway = (TextView) view.findViewById(R.id.txt_subsidy_payway);
        TextView txtBankPayway = (TextView) view.findViewById(R.id.txt_bank_payway);
        LinearLayout layoutOrderPayway = (LinearLayout) view.findViewById(R.id.layout_order_payway);
        LinearLayout layoutRemark = (LinearLayout) view.findViewById(R.id.layout_remark);
        TextView txtRemark = (TextView) view.findViewById(R.id.txt_remark);

        ImageView imgDimensional = (ImageView) view.findViewById(R.id.img_dimensional);
        DashedLineView dashedLine = (DashedLineView) view.findViewById(R.id.dashed_line);
        DashedLineView dashedLine1 = (DashedLineView) view.findViewById(R.id.dashed_line1);

        TextView txtOrderNo = (TextView) view.findViewById(R.id.txt_order_no);
        TextView txtOrderTime = (TextView) view.findViewById(R.id.txt_order_time);
        TextView txtOrderTotalFee = (TextView) view
                .findViewById(R.id.txt_order_total_fee);
        TextView txtOrderRedFee = (TextView) view
                .findViewById(R.id.txt_order_red_fee);
        TextView txtOrderCrashFee = (TextView) view
                .findViewById(R.id.txt_order_crash_fee);
        TextView txtOrderStatus = (TextView) view
                .findViewById(R.id.txt_order_status);

        TextView txtPhone = (TextView) view.findViewById(R.id.txt_customer_phone);
        TextView txtRedFee = (TextView) view.findViewById(R.id.txt_red_fee);
        TextView txtVSCFee = (TextView) view.findViewById(R.id.txt_red_server_fee);

        TextView txtPayWay = (TextView) view.findViewById(R.id.txt_order_payway);

        TextView txtOrderBankCardFee = (TextView) view
                .findViewById(R.id.txt_order_bank_card_fee);

        TextView txtPayingBank = (TextView) view.findViewById(R.id.txt_paying_bank);

        TextView txtNumDes = (TextView) view.findViewById(R.id.txt_num_des);

        TextView txtOrderType = (TextView) view.findViewById(R.id.txt_order_type);

        TextView txtOrderVirtualCardFee = (TextView) view.findViewById(R.id.txt_order_virtual_card_fee);

        TextView txtOperator = (TextView) view.findViewById(R.id.txt_operator);

        View information = view.findViewById(R.id.information);

        // Only SALES and CARDLOAD set the type labels. Any other receipt type keeps the layout's
        // defaults.
        if (order.getReceiptNo().equals("SALES")) {
        	txtOrderType.setText("消费");
            txtNumDes.setText("会员号码：");
            layoutGetRedFee.setVisibility(View.VISIBLE);
        } else if (order.getReceiptNo().equals("CARDLOAD")) {
            txtOrderType.setText("储值卡充值");
            txtNumDes.setText("充值号码：");
            layoutGetRedFee.setVisibility(View.GONE);

        }
        txtOperator.setText(order.getOperator());
        System.out.println("operator===" + order.getOperator());
        txtOrderNo.setText(order.getId());
        txtOrderTime.setText(order.getTime());
        txtOrderTotalFee.setText(order.getTotalFee());

        // Each amount row hides only when its value is exactly "0"; a value such as "0.00" still
        // shows.
        if (order.getCustomerNo().equals("0")) {
            layoutRedFee.setVisibility(View.GONE);
        } else {
            layoutRedFee.setVisibility(View.VISIBLE);
            txtOrderRedFee.setText(order.getCustomerNo());
        }
        if (order.getChannel().equals("0")) {
            layoutCrashFee.setVisibility(View.GONE);
        } else {
            layoutCrashFee.setVisibility(View.VISIBLE);
            txtOrderCrashFee.setText(order.getChannel());
        }
        if (order.getBankName().equals("0")) {
            layoutBankFee.setVisibility(View.GONE);
        } else {
            layoutBankFee.setVisibility(View.VISIBLE);
            txtOrderBankCardFee.setText(order.getBankName());
        }
        if (order.getProductName().equals("0")) {
            layoutVSCFee.setVisibility(View.GONE);
        } else {
            layoutVSCFee.setVisibility(View.VISIBLE);
            txtOrderVirtualCardFee.setText(order.getProductName());
        }
        if (order.getPosTerminalNo().equals("0")) {
            layoutRedServerFee.setVisibility(View.GONE);
            dashedLine.setVisibility(View.GONE);
        } else {
            dashedLine.setVisibility(View.VISIBLE);
            layoutRedServerFee.setVisibility(View.VISIBLE);
            txtVSCFee.setText(order.getPosTerminalNo());
        }

        // Drops cache entries whose trailing timestamp is more than 7205000 ms old, that is 2
        // hours and 5 seconds. Keys are gathered first and removed afterwards, because removing
        // inside the keySet loop would throw ConcurrentModificationException.
        List<String> keys = new ArrayList<String>();

        for (String key : cacheMap.keySet()) {
            String[] value2 = cacheMap
                    .get(key).split("#");

            long tn = System.currentTimeMillis()
                    - Long.parseLong(value2[value2.length - 1]);
            Log.d("tutu", "key= " + key + " and value= " + cacheMap.get(key)
                    + "time==时间差===" + tn);
            if (tn > 7205000) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            cacheMap.remove(key);
        }
        // The cache file is rewritten every time a detail opens, even when nothing expired.
        writeCache();

        if (order.getPayMethod().contains("DLBPAY")) {//更改二维码支付布局
            layoutRemark.setVisibility(View.VISIBLE);
            txtRemark.setText(order.getTransNo());
            // The QR link is built from orders.get(selectedIndex), the tapped list row, not from
            // the order passed in.
            if (order.getStatus().equals("INIT")) {
                buildQrUrl(orders.get(selectedIndex));
                showQrCode(qrCodeUrl, imgDimensional);

                imgDimensional.setVisibility(View.VISIBLE);
                layoutBankPayway.setVisibility(View.GONE);
                layoutPayingBank.setVisibility(View.GONE);
                layoutSubsidyPayway.setVisibility(View.GONE);
                layoutOrderPayway.setVisibility(View.GONE);
            } else {
                // The bank pay way and subsidy rows show only when their text is non-empty.
                if (order.getRegion().equals("")) {
                    layoutBankPayway.setVisibility(View.GONE);
                } else {
                    txtBankPayway.setText(order.getRegion());
                    layoutBankPayway.setVisibility(View.VISIBLE);
                }
                if (order.getExtra().equals("")) {
                    layoutSubsidyPayway.setVisibility(View.GONE);
                } else {
                    txtSubsidyPayway.setText(order.getExtra());
                    layoutSubsidyPayway.setVisibility(View.VISIBLE);
                }
                layoutPayingBank.setVisibility(View.VISIBLE);
                txtPayingBank.setText(order.getScanLabel());
                layoutOrderPayway.setVisibility(View.VISIBLE);
                imgDimensional.setVisibility(View.GONE);
            }
        } else {
            layoutPayingBank.setVisibility(View.GONE);
            layoutRemark.setVisibility(View.GONE);
            dashedLine1.setVisibility(View.GONE);
            imgDimensional.setVisibility(View.GONE);
        }


        txtPhone.setText(order.getCityName());
        txtRedFee.setText(order.getMerchantName());

        // Maps each "&"-separated pay method to a label and skips unknown tokens. "CASH&BANKCARD"
        // becomes "现金+刷卡+", and the trailing "+" is cut for display. If nothing maps, "- -" is
        // shown.
        String payWay = order.getPayMethod();
        String[] strPayWay;
        StringBuffer sbPayWay = new StringBuffer("");
        if (payWay != null && !payWay.equals("")) {
            strPayWay = payWay.split("&");
            for (int i = 0; i < strPayWay.length; i++) {
                Log.d("tutu", "strPayWay---------" + i + "---" + strPayWay[i]);
                if (strPayWay[i].equals("SUBSIDY")) {
                    sbPayWay.append("银行补贴+");
                } else if (strPayWay[i].equals("CASH")) {
                    sbPayWay.append("现金+");
                } else if (strPayWay[i].equals("BANKCARD")) {
                    sbPayWay.append("刷卡+");
                } else if (strPayWay[i].equals("VIRTUALCARD")) {
                    sbPayWay.append("储值卡+");
                } else if (strPayWay[i].equals("REDPACKET")) {
                    sbPayWay.append("红包+");
                } else if (strPayWay[i].equals("REFUND")) {
                    sbPayWay.append("退款+");
                }else if(strPayWay[i].equals("DLBPAY")){
                	sbPayWay.append("手机银行+");
                }
            }
        }
        if (sbPayWay.toString().length() > 0) {
            txtPayWay
                    .setText(sbPayWay.toString().endsWith("+") ? sbPayWay
                            .toString().substring(0,
                                    sbPayWay.toString().length() - 1) : sbPayWay
                            .toString());

        } else {
            txtPayWay.setText("- -");
        }

        String payWayString = sbPayWay.toString();

        // The same trimmed label, used by the contains checks below, for example to spot "手机银行"
        // (DLBPAY) and "现金" (CASH).
        String payString = "";
        if (payWayString.length() > 0) {
            payString = payWayString.substring(0, payWayString.length() - 1);
        } else {
            payString = "- -";
        }
        if (order.getCityName() == null || order.getCityName().equals("")) {
            information.setVisibility(View.GONE);
        }

        // Raw statuses become display text. Any unlisted status is shown as it is and falls to the
        // "- -" branches below.
        String status = order.getStatus();

        if (status.equals("SUCCESS")) {
            status = "支付成功";
        } else if (status.equals("INIT")) {
            status = "未支付";
        } else if (status.equals("REFUND")) {
            status = "已退款";
        } else if (status.equals("PAYING")) {
            status = "支付中";
        } else if (status.equals("CANCEL")) {
            status = "交易关闭";
        } else if (status.equals("CLOSE")) {
            status = "交易关闭";
        }
        // SALES rules: a paid order is refundable when autoLogin is on or it is not a card
        // payment. An unpaid DLBPAY order gets a refresh button. Other unpaid orders can be
        // cancelled unless they are card payments without autoLogin. Every other status disables
        // the button.
        if (order.getReceiptNo().equals("SALES")) {
            if (order.getReceiptNo().equals("SALES")
                    && status.equals("支付成功")) {
                if (ApiFacade.autoLogin) {
                    refundButton.setText("退款");
                    refundButton.setEnabled(true);
                    refundButton
                            .setOnClickListener(new OrderActionListener(order));
                } else if (order.getPayMethod().contains(
                        "BANKCARD")) {
                    refundButton.setText("退款");
                    refundButton.setEnabled(false);
                } else {
                    refundButton.setText("退款");
                    refundButton.setEnabled(true);
                    refundButton
                            .setOnClickListener(new OrderActionListener(order));
                }
            } else if (status.equals("未支付")) {
                if (payString.contains("手机银行")) {
                    refundButton
                            .setEnabled(true);
                    refundButton.setText("刷新");
                    refundButton.setOnClickListener(new OrderActionListener(
                            order));
                } else if (ApiFacade.autoLogin) {
                    refundButton.setEnabled(true);
                    refundButton.setText("撤销订单");
                    refundButton
                            .setOnClickListener(new OrderActionListener(order));
                } else if (order.getPayMethod().contains(
                        "BANKCARD")) {
                    refundButton.setText("撤销订单");
                    refundButton.setEnabled(false);
                } else {
                    refundButton.setEnabled(true);
                    refundButton.setText("撤销订单");
                    refundButton.setOnClickListener(new OrderActionListener(order));
                }
            } else {
                refundButton.setText("- -");
                refundButton.setEnabled(false);
            }
        } else {
            if (status.equals("支付成功")) {
                refundButton.setText("退款");
                refundButton.setEnabled(false);
            } else if (status.equals("未支付")) {
                if (ApiFacade.autoLogin) {
                    refundButton
                            .setEnabled(true);
                    refundButton.setText("撤销订单");
                    refundButton.setOnClickListener(new OrderActionListener(order));
                } else if (order.getPayMethod().contains(
                        "BANKCARD")) {
                    refundButton.setText("撤销订单");
                    refundButton.setEnabled(false);
                } else {
                    refundButton.setEnabled(true);
                    refundButton.setText("撤销订单");
                    refundButton.setOnClickListener(new OrderActionListener(order));
                }

            } else {
                refundButton.setText("- -");
                refundButton.setEnabled(false);
            }
        }
        // The print button starts disabled. The checks run in order, so a paid flag or cash
        // payment wins first. It is enabled in only two branches: debug mode with a paid DLBPAY
        // order, or the first row paid with autoLogin on.
        cancelButton.setEnabled(false);
        if (order.isPaid()) {
            cancelButton.setText("- -");

        } else if (payString.contains("现金")) {
            cancelButton.setText("- -");
        } else if (payString.contains("手机银行")) {
            if (ApiFacade.isDebug) {
                if (status.equals("支付成功")) {
                    cancelButton.setEnabled(true);
                    cancelButton.setText("打印小票");
                    cancelButton.setOnClickListener(new OrderActionListener(order));
                } else {
                    cancelButton.setEnabled(false);
                    cancelButton.setText("打印小票");
                }
            } else {
                cancelButton.setText("打印小票");
            }
        } else if (status.equals("未支付")) {
            cancelButton.setText("- -");
        } else if (status.equals("撤销")) {
            cancelButton.setText("- -");
        } else if (status.equals("交易关闭")) {
            cancelButton.setText("- -");
        } else if (payString.equals("- -")) {
            cancelButton.setText("- -");
        } else if (selectedIndex == 0
                && status.equals("支付成功")) {

            if (ApiFacade.autoLogin) {
                cancelButton.setEnabled(true);
                cancelButton.setText("打印小票");
                cancelButton.setOnClickListener(new OrderActionListener(order));
            } else {
                cancelButton.setEnabled(false);
                cancelButton.setText("打印小票");
            }
        } else {
            cancelButton.setText("- -");
        }

        txtOrderStatus.setText(status);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        orderDialog.setCanceledOnTouchOutside(false);
        orderDialog.show();
        orderDialog.setContentView(view);
        // Width is 95% of the display. Height is 79% above 480 pixels, so 800 gives 632, and 85%
        // otherwise.
        orderDialog.getWindow().setLayout(
                (int) (display.getWidth() * 0.95),
                (int) (display.getHeight() > 480 ? (display.getHeight() * 0.79)
                        : (display.getHeight() * 0.85)));

        // 关闭
        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // After a refresh from this dialog, closing it also reloads the list so the new
                // status shows.
                orderDialog.cancel();
                if (isRefunding) {
                    reloadList();
                }
            }
        });

    }

    /**
     * Shows one row per order with its shortened time, total fee and a status icon. It keeps its
     * own list reference, so changes to orders appear only after updateData and
     * notifyDataSetChanged.
     */
    public class OrderListAdapter extends BaseAdapter {

        private List<Order> orders;
        OrderViewHolder holder = null;
        private LayoutInflater inflater;

        public OrderListAdapter(Activity context, List<Order> list) {
            orders = list;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the list reference without notifying. Each caller calls notifyDataSetChanged
         * right after.
         */
        public void updateData(List<Order> list) {
            this.orders = list;
        }

        @Override
        public int getCount() {
            System.out.println("-------orderList.size()---------"
                    + orders.size());
            return orders.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Clicks read rows through the activity's orders list, not through getItem or
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated when there is no recycled view or it carries no holder tag;
            // otherwise the holder is reused.
            if (convertView == null || convertView.getTag() == null) {
                holder = new OrderViewHolder();
                convertView = inflater.inflate(R.layout.list_item_orders, null);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.order_time);
                holder.feeView = (TextView) convertView
                        .findViewById(R.id.order_total_fee);
                holder.refundIcon = (ImageView) convertView
                        .findViewById(R.id.img_refund);
                convertView.setTag(holder);
            } else {
                holder = (OrderViewHolder) convertView.getTag();
            }

            rowOrder = orders.get(position);
            String orderNo = rowOrder.getId();
            String orderDate = rowOrder.getTime();
            String totalFee = rowOrder.getTotalFee();
            String payMethod = rowOrder.getPayMethod();
            String phoneNum = rowOrder.getPhoneNum();
            String operator = rowOrder.getOperator();
            String status = rowOrder.getStatus();
            String receiptNumber = rowOrder.getReceiptNo();
            boolean isPaid = rowOrder.isPaid();

            // Strings longer than 9 characters lose their first 5 and last 3 characters. A
            // "YYYY-MM-DD hh:mm:ss" value keeps "MM-DD hh:mm".
            if (orderDate.length() > 9) {
                orderDate = orderDate.substring(5, orderDate.length() - 3);
            }
            holder.timeView.setText(orderDate);
            holder.feeView.setText(totalFee);
            StringBuffer sbPayWay = new StringBuffer("");
            String[] strPayWay = payMethod.split("&");
            for (int i = 0; i < strPayWay.length; i++) {
                if (strPayWay[i].equals("CASH")) {
                    sbPayWay.append("现金+");
                } else if (strPayWay[i].equals("BANKCARD")) {
                    sbPayWay.append("手机银行+");
                } else if (strPayWay[i].equals("VIRTUALCARD")) {
                    sbPayWay.append("储值卡+");
                } else if (strPayWay[i].equals("REDPACKET")) {
                    sbPayWay.append("红包+");
                } else if (strPayWay[i].equals("REFUND")) {
                    sbPayWay.append("退款+");
                }

            }
            String payWayString = sbPayWay.toString();
            if (payWayString.length() > 0) {
                payWayString.substring(0, payWayString.length() - 1);
            }

            // Each known status sets its icon and makes it visible. Any other status leaves the
            // icon as it was.
            if (status.equals("SUCCESS")) {
                holder.refundIcon
                        .setImageResource(R.drawable.status_success_icon);
                holder.refundIcon.setVisibility(View.VISIBLE);
            } else if (status.equals("INIT")) {
                holder.refundIcon.setImageResource(R.drawable.status_wait_icon);
                holder.refundIcon.setVisibility(View.VISIBLE);
            } else if (status.equals("REFUND")) {
                holder.refundIcon
                        .setImageResource(R.drawable.status_refund_icon);
                holder.refundIcon.setVisibility(View.VISIBLE);
            } else if (status.equals("PAYING")) {
                holder.refundIcon.setImageResource(R.drawable.other_icon);
                holder.refundIcon.setVisibility(View.VISIBLE);
            } else if ((status.equals("CANCEL") | status.equals("CLOSE"))) {
                holder.refundIcon.setImageResource(R.drawable.status_close_icon);
                holder.refundIcon.setVisibility(View.VISIBLE);
            }
            convertView.invalidate();
            return convertView;
        }

    }

}
