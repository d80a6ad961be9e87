/*
 * Checks a group-buy code typed by the user and, when the code is usable, lets the user consume
 * it. The search button passes the text to lookUpCode, which queries the server on a background
 * thread with the shared tuanInfo object and posts message 1 or 0 to the handler. The handler's
 * showResult then either shows an error toast or opens a dialog whose content depends on the
 * status in tuanInfo, and only status 1 offers the use button. A consume request runs on another
 * thread and posts 2 on success or 3 on failure. The OK button of the failure dialog posts 4,
 * which consumes again.
 */
package com.tellavio.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.Cashier;

/**
 * 团购验券
 */
public class TuanCheckCodeActivity extends ParentActivity implements
		OnClickListener {
	private ImageView backButton;
	private ImageView titleRightButton;
	private TextView titleText;
	private EditText searchInput;
	private Button searchButton;
	// 验证码
	private String searchedCode = "";
	/**
	 * One instance serves the whole activity: each lookup is handed this object, and showResult
	 * and both consume requests afterwards read its status, title, ids and start time.
	 */
	private Cashier tuanInfo = new Cashier();


	// 软键盘管理对象
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
		setContentView(R.layout.check_code);
		activities.add(this);
		// 找到标题栏中的返回按钮和查询按钮和标题文本控件
		backButton = (ImageView) findViewById(R.id.title_iv_left);
		titleRightButton = (ImageView) findViewById(R.id.title_iv_right);
		titleRightButton.setImageResource(R.drawable.title_search);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("团购验券");
		titleRightButton.setVisibility(View.GONE);
		backButton.setOnClickListener(this);
		titleRightButton.setOnClickListener(this);

		searchInput = (EditText) findViewById(R.id.search_content);
		if (searchInput != null) {
			searchInput.setText("");
		}
		searchInput.setFocusable(true);
		// 显示软键盘
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 输入法开关
		inputMethodManager.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
		searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// 点击查询时触发
			searchedCode = searchInput.getText().toString();
			// Only the exact empty string is rejected; a code made of spaces is sent to the server
			// as typed.
			if (searchedCode.equals("")) {
				Toast.makeText(this, "查找内容不能为空，请输入团购验证码",
						Toast.LENGTH_LONG).show();
			} else {
				lookUpCode(searchedCode);
			}
			break;
		case R.id.title_iv_left:
			finish();
			break;
		default:
			break;
		}
	};

	private void lookUpCode(final String code) {
		new Thread() {
			@Override
			public void run() {
				showProgress(1);
				ApiResponse response = ApiFacade.checkGroupBuyCode(code, tuanInfo);
				// Success posts 1 with no payload because showResult reads tuanInfo; failure posts
				// 0 with the error code, or an empty string when there is no response, which
				// showResult turns into the general system-error toast.
				if (response != null && response.isSuccess()) {
						handler.sendEmptyMessage(1);
				} else {
					handler.obtainMessage(0, response != null ? response.getErrorCode() : "")
							.sendToTarget();
				}
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgress();
			switch (msg.what) {
			// 验证成功
			case 1:
				showResult(1, "");
				break;
			case 2:
				Toast.makeText(TuanCheckCodeActivity.this, "操作成功，可以给用户配单", Toast.LENGTH_LONG).show();
				break;
			case 0:
				showResult(0, msg.obj.toString());
				break;
				// 提交失败
			case 3:
				// Avoids opening a dialog on an activity that is already finishing.
				if (isFinishing()) break;
				final AlertDialog failedDialog = new AlertDialog.Builder(
						TuanCheckCodeActivity.this).create();
				// As with any AlertDialog, the custom layout is set after show() so it replaces
				// the layout the dialog builds when shown.
				failedDialog.show();
				Window failedWindow = failedDialog.getWindow();
				failedWindow.setContentView(R.layout.dialog_err);
				TextView tv_err_title = (TextView) failedWindow
						.findViewById(R.id.tv_title);
				TextView tv_err_content = (TextView) failedWindow
						.findViewById(R.id.tv_content);
				Button btn_err_ok = (Button) failedWindow
						.findViewById(R.id.btn_ok);
				tv_err_title.setText("温馨提示");
				tv_err_content.setText("服务器响应失败,请点击确定按钮重新提交数据。");
				btn_err_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						failedDialog.dismiss();
						// The retry goes through message 4, which calls consumeGroupBuyCode again with
						// the same tuanId and code.
						sendEmptyMessage(4);
					}
				});
				break;
			case 4:
				// 重新提交使用请求
				new Thread() {
					@Override
					public void run() {
						showProgress(1);
						// This uses the field searchedCode, which holds the most recently searched
						// code.
						ApiResponse response = ApiFacade.consumeGroupBuyCode(tuanInfo.getTuanId(), searchedCode);
						if (response != null && response.isSuccess()) {
							handler.sendEmptyMessage(2);
						} else {
							// The error code or null is attached, but case 3 does not read
							// msg.obj.
							handler.obtainMessage(3, response != null ? response.getErrorCode() : null)
									.sendToTarget();
						}
					}
				}.start();
				break;
			default:
				break;
			}
		}

		// 根据result显示验证结果对话框
		private void showResult(int result, String errCode) {
			// The dialog is built for both results but shown only in the success branch; result 0
			// produces only a toast.
			final Dialog dialog = new Dialog(TuanCheckCodeActivity.this,
					R.style.dialog);
			Window window = dialog.getWindow();
			window.setContentView(R.layout.pay_success_dialog);
			TextView tv_content = (TextView) window
					.findViewById(R.id.tv_content);
			TextView txt_warnning = (TextView) window
					.findViewById(R.id.txt_warnning);
			Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
			Button btn_cancel = (Button) window
					.findViewById(R.id.btn_cancel);

			// 验证失败
			if (result == 0) {
				// 错误代码
				// 503 无对应验证码
				if (errCode != null) {
					// Only code 503 gets the no-matching-code toast; any other code, the empty
					// string from a null response, or null gives the general system-error toast.
					if (errCode.equals("503")) {
						Toast.makeText(TuanCheckCodeActivity.this, "验证失败，没有对应的验证码",
								Toast.LENGTH_LONG).show();

					} else {
						Toast.makeText(TuanCheckCodeActivity.this,
								"系统异常，稍后再试，或者联系管理员",
								Toast.LENGTH_LONG).show();

					}
				} else {
					Toast.makeText(TuanCheckCodeActivity.this,
							"系统异常，稍后再试，或者联系管理员",
							Toast.LENGTH_LONG).show();
				}
				// 验证成功
			} else {
				// The dialog starts with the failure text and an OK that only dismisses it; status
				// 1 overrides both, statuses 3 to 6 keep the failure text and add a reason, and
				// any other status shows the failure text with no reason.
				dialog.show();
				tv_content.setText("验券失败");
				btn_cancel.setVisibility(View.GONE);
				btn_ok.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				if (tuanInfo.getStatus().equals("1")) {
					tv_content.setText("验券成功");
					btn_ok.setText("　使用　");
					txt_warnning.setText("此团购为：" + tuanInfo.getTitle());
					btn_ok.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// The request uses the tuan id from tuanInfo and the field
							// searchedCode; the dialog closes right after the thread starts,
							// without waiting for the outcome that arrives as message 2 or 3.
							new Thread() {
								@Override
								public void run() {
									showProgress(1);
									ApiResponse response = ApiFacade.consumeGroupBuyCode(tuanInfo.getTuanId(), searchedCode);
									if (response != null && response.isSuccess()) {
										handler.sendEmptyMessage(2);
									} else {
										handler.obtainMessage(3, response != null ? response.getErrorCode() : null)
												.sendToTarget();
									}
								}
							}.start();
							dialog.dismiss();
						}

					});
					btn_cancel.setVisibility(View.VISIBLE);
					btn_cancel.setText("查看详情");
					btn_cancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
			                // Opens the detail screen with the order id under the extra "id"; the
			                // result dialog stays open behind it.
			                Intent intent = new Intent(TuanCheckCodeActivity.this,
			                		BuyDetailsActivity.class);
			                intent.putExtra("id", tuanInfo.getOrderId());
			                startActivity(intent);
						}
			        });
				} else if (tuanInfo.getStatus().equals("3")) {
					// Status 3 puts the title directly before the start time, with no separator
					// between them.
					txt_warnning.setText("您购买的团购" + tuanInfo.getTitle()
							+ tuanInfo.getStartTime() + "后才可使用");
				} else if (tuanInfo.getStatus().equals("4")) {
					txt_warnning.setText("您购买的团购已经使用过");
				} else if (tuanInfo.getStatus().equals("5")) {
					txt_warnning.setText("您购买的团购商家已取消");
				} else if (tuanInfo.getStatus().equals("6")) {
					txt_warnning.setText("您购买的团购已退款");
				}
			}
		}
	};

 
}
