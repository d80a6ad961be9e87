/*
 * Manages a store's staff contacts: it loads them from the server, shows them in a list, and lets
 * the user add a contact, delete one or have a password sent to one's phone. Each server call runs
 * on a new thread and posts one message to handler, whose codes 0 to 4 mean failure, list loaded,
 * added, deleted and password sent. In this file leaders changes only inside handler, and
 * LeaderAdapter reads that list directly for its rows. Add and delete store the affected contact
 * in pendingAdd or pendingDelete before the call, so the success message knows what to change.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.InputValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeaderActivity extends ParentActivity implements OnClickListener {

	private ImageView leftIcon;
	private ImageView rightIcon;
	private TextView titleView;

	private ListView leaderList;
	private LeaderAdapter adapter;
	/**
	 * Shared data for the list. The adapter's getCount and getView read this list rather than a
	 * copy.
	 */
	public List<ContactInfo> leaders = new ArrayList<ContactInfo>();

	/**
	 * Each is set just before its server call starts and is read only when success message 2 or 3
	 * arrives.
	 */
	private ContactInfo pendingDelete, pendingAdd;
	private String pendingPhone;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views and leaders.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj holds either the server's error text or the network_fail string.
			case 0:
				hideProgress();
			Log.d("debug","msg.obj.toString()===="+msg.obj.toString());
				DialogUtils.showErrorDialog(LeaderActivity.this, msg.obj.toString());
				break;
			case 1:
				hideProgress();
				// The cast matches the list that loadLeaders sends. addAll appends, so each load
				// adds to what is already in leaders.
				leaders.addAll((List<ContactInfo>) msg.obj);
				adapter.setLeaders(leaders);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				hideProgress();
				Toast.makeText(LeaderActivity.this, "添加收银员成功", 2).show();
				// Adds the locally built contact from the add dialog rather than data returned by
				// the server.
				leaders.add(pendingAdd);
				adapter.setLeaders(leaders);
				adapter.notifyDataSetChanged();
				break;
			case 3:
				hideProgress();
				Toast.makeText(LeaderActivity.this, "删除收银员成功", 2).show();
				// remove(Object) matches by equals. pendingDelete was taken from this same list,
				// so it is found; if it is absent, nothing changes.
				leaders.remove(pendingDelete);
				adapter.setLeaders(leaders);
				adapter.notifyDataSetChanged();
				break;
			case 4:
				hideProgress();
				Toast.makeText(LeaderActivity.this, "下发密码成功，请注意查收", 2).show();
				break;
			}
		}
	};
	

	private OnItemClickListener itemListener = new OnItemClickListener() {
		
		// The nested button listeners read this field when they are clicked, not when the item is
		// tapped. A later item tap overwrites it.
		int selectedPosition;

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			selectedPosition = position;
			final Dialog dialog = new Dialog(LeaderActivity.this, R.style.dialog);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_leader_action);
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
			tvTitle.setText("店员:" + leaders.get(position).getName());
			Button btnDelete = (Button) window.findViewById(R.id.btn_delete);
			btnDelete.setText("删除店员");
			btnDelete.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Captured when the first dialog's delete button is pressed, then passed to
					// deleteLeader when the confirm button is pressed.
					pendingPhone = leaders.get(selectedPosition).getPhone();
					AlertDialog.Builder builder = new AlertDialog.Builder(LeaderActivity.this);
					builder.setTitle("确定删除该收银员吗？")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton(android.R.string.cancel, null);
					final AlertDialog dialog2 = builder.create();
					dialog2.show();
					Window window = dialog2.getWindow();
					// Sets the dialog_leader_delete layout as the window content, so the OK and
					// cancel buttons used below are the ones in that layout.
					window.setContentView(R.layout.dialog_leader_delete);
					Button okBtn = (Button) window.findViewById(R.id.btn_ok);
					okBtn.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							// Taken from the same position as pendingPhone, so message 3 removes
							// the contact whose phone was sent for deletion.
							pendingDelete = leaders.get(selectedPosition);
							deleteLeader(pendingPhone);
							dialog2.dismiss();
						}
					});
					Button cancelBtn = (Button) window.findViewById(R.id.btn_cancel);
					cancelBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							dialog2.dismiss();
						}
					});
					// The action dialog closes only after the confirmation dialog is already
					// showing.
					dialog.dismiss();
					
				}
			});
			
			Button btnSend = (Button) window.findViewById(R.id.btn_send);
			btnSend.setText("下发密码");
			btnSend.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LeaderActivity.this);
					builder.setTitle("").setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setNegativeButton(android.R.string.cancel, null);
					final AlertDialog dialog2 = builder.create();
					dialog2.show();
					Window window = dialog2.getWindow();
					window.setContentView(R.layout.dialog_leader_delete);
					TextView titleText = (TextView) window.findViewById(R.id.tv_content);
					// Html.fromHtml lets the phone number be shown in its own colour inside the
					// message.
					titleText.setText(Html.fromHtml("密码将发送至手机 <font color='#0096FF'>" + leaders.get(selectedPosition).getPhone() + "</font>"));
					Button okBtn = (Button) window.findViewById(R.id.btn_ok);
					okBtn.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							// Reads the phone again from leaders at confirm time, using
							// selectedPosition.
							sendPassword(leaders.get(selectedPosition).getPhone());
							dialog2.dismiss();
						}
					});
					Button cancelBtn = (Button) window.findViewById(R.id.btn_cancel);
					cancelBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							dialog2.dismiss();
						}
					});
					dialog.dismiss();
				}
			});

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leader);
		initViews();

		initListeners();
		
		loadLeaders();

	}

	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	};
	

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// Adds this activity to the activities collection.
		activities.add(this);
		leftIcon = (ImageView) findViewById(R.id.title_iv_left);
		leftIcon.setImageResource(R.drawable.home);
		rightIcon = (ImageView) findViewById(R.id.title_iv_right);
		rightIcon.setImageResource(R.drawable.leader_add);
		titleView = (TextView) findViewById(R.id.title_text_center);
		titleView.setText("店员管理");
        leaderList = (ListView)findViewById(R.id.lenderList);
        adapter = new LeaderAdapter(this);
        leaderList.setAdapter(adapter);
        leaderList.setOnItemClickListener(itemListener);
	}

	private void initListeners() {
		leftIcon.setOnClickListener(this);
		rightIcon.setOnClickListener(this);
		
	}

	/** 查询接待员 */
	private void loadLeaders() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs on the worker thread. A failed response posts message 0 with its error
				// text; a null response posts message 0 with the network failure text.
				showProgress(2);
				// The call fills a list of its own; message 1 adds it to the shared list on the
				// main thread.
				List<ContactInfo> loaded = new ArrayList<ContactInfo>();
				ApiResponse response = ApiFacade.listWaiters(loaded);
				if (response != null && response.isSuccess()) {
					// Hands the filled list to the main thread, which then adds it to leaders.
					handler.obtainMessage(1, loaded).sendToTarget();
				} else {
					if(response != null){
						Message msg = handler.obtainMessage(0, response.getErrorMsg());
						msg.sendToTarget();
					} else {
						handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
					}
				}
			}
		}).start();
	}
	
	/** 添加接待员 */
	private void addLeader(final String phone, final String name) {
		// Message 2 then appends pendingAdd, so pendingAdd must be set before this is called.
		new Thread(new Runnable() {
			@Override
			public void run() {
				showProgress(15);
				// The API takes name first and phone second, the reverse of this method's
				// parameters.
				ApiResponse response = ApiFacade.addWaiter(name, phone);
				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(2);
				} else {
					if(response != null){
						Message msg = handler.obtainMessage(0, response.getErrorMsg());
						msg.sendToTarget();
					} else {
						handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
					}
				}
			}
		}).start();
	}
	
	/** 下发密码 */
	private void sendPassword(final String phone) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				showProgress(3);
				ApiResponse response = ApiFacade.sendWaiterPassword(phone);
				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(4);
				} else {
					if(response != null){
						Message msg = handler.obtainMessage(0, response.getErrorMsg());
						msg.sendToTarget();
					} else {
						handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
					}
				}
			}
		}).start();
	}
	
	
	/** 删除接待员 */
	private void deleteLeader(final String phone) {
		// The server identifies the contact by phone. Message 3 removes pendingDelete, so
		// pendingDelete must be set first.
		new Thread(new Runnable() {
			@Override
			public void run() {
				showProgress(13);
				ApiResponse response = ApiFacade.deleteWaiter(phone);
				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(3);
				} else {
					if(response != null){
						Message msg = handler.obtainMessage(0, response.getErrorMsg());
						msg.sendToTarget();
					} else {
						handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
					}
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.title_iv_right:
			// Shows the add dialog. The contact is added to leaders only after the server reports
			// success.
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			final Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_leader_add);
			// Clearing this flag lets the EditTexts in the dialog bring up the soft keyboard.
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
			tvTitle.setText("添加店员");
			final EditText etName = (EditText) window.findViewById(R.id.et_name);
			final EditText etPhone = (EditText) window.findViewById(R.id.et_phone);
			Button btnOk = (Button) window.findViewById(R.id.btn_ok);
			btnOk.setText("确定");
			btnOk.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					String name = etName.getText().toString();
					String phone = etPhone.getText().toString();
					// Checks run in this order, and the first one that fails shows its toast and
					// leaves the dialog open. For example, a name of "a_b" fails the name check
					// before the phone is looked at.
					if (name.equals("")) {
						Toast.makeText(LeaderActivity.this, "输入的姓名不能为空!", Toast.LENGTH_LONG).show();
					} else if (!isValidName(name)) {
						Toast.makeText(LeaderActivity.this, "输入的姓名不能包含特殊字符且不超过10个字符!", Toast.LENGTH_LONG).show();
					} else if (phone.equals("")) {
						Toast.makeText(LeaderActivity.this, "输入的手机号不能为空!", Toast.LENGTH_LONG).show();
					} else if (!InputValidator.isMobileNumber(phone)) {
						Toast.makeText(LeaderActivity.this, "输入的手机号格式不正确!", Toast.LENGTH_LONG).show();
					} else {
						// Stored before the thread starts, so it is ready when message 2 arrives.
						pendingAdd = new ContactInfo(name, phone);
						addLeader(phone, name);
						dialog.dismiss();
					}
				}
			});
			Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
			btnCancel.setText("取消");
			btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					dialog.dismiss();
				}
			});
			break;
		}
	}
	
	/** Letters, digits and CJK characters only, at most 10 characters. */
	public static boolean isValidName(String input) {
		// Any run of 0 to 10 ASCII letters, digits or characters in U+4E00 to U+9FA5 matches. For
		// example, "张三abc" (5 chars) passes, while "a b" (space) or an 11-letter name fails. The
		// empty string matches here, but the caller rejects it first.
		Pattern patternName=Pattern.compile("[0-9a-zA-Z\u4E00-\u9FA5]{0,10}");      
		Matcher matcher=patternName.matcher(input);  
		return matcher.matches();
	}

	/**
	 * Rows come straight from the outer leaders list, so every change to leaders must be followed
	 * by notifyDataSetChanged on the main thread.
	 */
	public class LeaderAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		ViewHolder holder = null;

		public LeaderAdapter(Activity appContext) {
			this.inflater = LayoutInflater.from(appContext);
			// Also stores the given activity in the static appContext.
			LeaderActivity.appContext = appContext;
		}

		@Override
		public int getCount() {
			return leaders.size();
		}

		/**
		 * The argument is not stored. Because the adapter always reads the outer leaders list,
		 * this call only triggers a refresh.
		 */
		public void setLeaders(List<ContactInfo> leaders) {
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			// The item click listener looks rows up in leaders by position, not through getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row inflates waiter_item and keeps its two TextViews in a ViewHolder tag. A
			// recycled row reuses them, so findViewById runs only once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.waiter_item, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.phoneView = (TextView) convertView.findViewById(R.id.tv_phone);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ContactInfo phoneInfo = leaders.get(position);
			holder.nameView.setText(phoneInfo.getName());
			holder.phoneView.setText(phoneInfo.getPhone());
			
			return convertView;
		}

		/**
		 * Holds one row's name and phone views, saved in the row's tag by getView.
		 */
		public class ViewHolder {
			private TextView nameView, phoneView;
		}
	}
}
