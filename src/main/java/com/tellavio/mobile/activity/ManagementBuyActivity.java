/*
 * Shows a paged list of group buys and lets the user end, resume, delete or edit each one.
 * loadNextPage fetches a page on a worker thread and posts it to handler as message 4, where it is
 * appended to tuans and handed to TuanAdapter; scrolling to the bottom calls loadNextPage again.
 * Row buttons record selectedPosition and open showOperationDialog, whose action button posts a
 * code to handler. The handler then starts changeStatus or deleteGroupBuy on another thread, and
 * their results come back as messages 7, 8, 11 or 9 that patch the row at selectedPosition.
 * onResume reloads from page 1 when the static refreshing flag is set.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.OrderDetail;
import com.tellavio.mobile.util.AsyncImageLoader;
import com.tellavio.mobile.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class ManagementBuyActivity extends ParentActivity implements
		OnClickListener {
	private TuanAdapter adapter;
	private ListView listView;
	/**
	 * Read and cleared in onResume; when true the list is emptied and rebuilt from page 1.
	 */
	public static Boolean refreshing = false;
	/**
	 * Index into tuans of the row whose button was last pressed; the handler's 3, 7, 8 and 11
	 * cases and changeStatus all act on this row, so it must still point at the same item when a
	 * worker's result arrives.
	 */
	private int selectedPosition;
	/**
	 * Changed on the UI thread only: case 4 adds the page the loader thread fetched and gives the
	 * adapter a copy of it.
	 */
	private List<OrderDetail> tuans = new ArrayList<OrderDetail>();
	/**
	 * The page last requested: the loader sets it to 1 when tuans is empty, otherwise increments
	 * it, and steps it back on failure so a retry asks for the same page.
	 */
	private int page = 1;
	/**
	 * Also serves as the load lock: false while a load runs and after the last page, true when
	 * more pages may follow.
	 */
	private Boolean hasMore = true;

	private Dialog operationDialog;
	/**
	 * Kept so loadNextPage can dismiss a retry dialog that is still showing.
	 */
	private AlertDialog errorDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.managementbuy);

		// Both title buttons route to this activity's onClick.
		View titleButton = findViewById(R.id.title_iv_left);
		titleButton.setOnClickListener(this);
		((ImageView) findViewById(R.id.title_iv_right)).setImageResource(R.drawable.leader_add);
		titleButton = findViewById(R.id.title_iv_right);
		titleButton.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.title_text_center);
		textView.setText("团购管理");

		listView = (ListView) findViewById(R.id.tuanList);
		adapter = new TuanAdapter(this, listView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(itemClickListener);

		// The adapter starts with the same list object; case 4 later replaces it with a copy.
		adapter.setTuans(tuans);

		loadNextPage();
	}
	/**
	 * On success it posts 11, which removes the row at selectedPosition; on failure it posts 9
	 * with the server's message, or the network-failure string when there is no response.
	 */
	protected void deleteGroupBuy(final String id) {
		showProgress(54);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ApiResponse response = ApiFacade.deleteGroupBuy(id);
				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(11);
				} else {
					handler.obtainMessage(9, response != null ? response.getErrorMsg() : getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Runs on the main thread, so all changes to tuans and the adapter happen here; every message
	 * first hides the progress indicator, including codes that only start another operation.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
			// The codes are crossed: dialog operation 1 (end) posts 2, which calls
			// changeStatus(1), and operation 2 (resume) posts 1, which calls changeStatus(2).
			case 1:
				changeStatus(2);
				break;
			case 2:
				changeStatus(1);
				break;
			// Status "0" is the ended state, so getView now shows the start and delete buttons for
			// this row.
			case 7:
				tuans.get(selectedPosition).setShopName("0");
				adapter.setTuans(tuans);
				adapter.notifyDataSetChanged();
				break;
			// The row's getCustomerName() value is the id sent to the delete API.
			case 3:
				deleteGroupBuy(tuans.get(selectedPosition)
						.getCustomerName());
				break;
				

			// Status "1" is the running state, so only the cancel button is shown.
			case 8:
				tuans.get(selectedPosition).setShopName("1");
				adapter.setTuans(tuans);
				adapter.notifyDataSetChanged();
				break;

			case 4:
				// The loader's page is added here, on the UI thread; the adapter gets a copy.
				tuans.addAll((List<OrderDetail>) msg.obj);
				adapter.setTuans(new ArrayList<OrderDetail>(tuans));
				break;

			// Posted only for pages past the first, when no further page exists or the server
			// answers with error code 503.
			case 5:
				Toast.makeText(ManagementBuyActivity.this, "已经是最后一页数据",
						Toast.LENGTH_LONG).show();
				break;
			case 9:
				DialogUtils.showErrorDialog(ManagementBuyActivity.this,
						msg.obj.toString());
				break;
			// Retry dialog after a failed load; it is skipped when the activity is finishing, so
			// no window is shown for an activity that is going away.
			case 10:
				if (isFinishing()) break;
				errorDialog = new AlertDialog.Builder(
						ManagementBuyActivity.this).create();
				// show() comes before setContentView so the custom layout replaces the one the
				// builder sets up.
				errorDialog.show();
				Window window = errorDialog.getWindow();
				window.setContentView(R.layout.dialog_contacts);

				TextView title = (TextView) window.findViewById(R.id.tv_title);
				TextView description = (TextView) window
						.findViewById(R.id.tv_content);

				title.setText("温馨提示");
				description.setText("获取数据失败,请点击确定按钮再次获取数据。");

				Button ok = (Button) window.findViewById(R.id.btn_ok);
				ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Re-arms the lock so that loadNextPage runs again. The lock stays
						// false after a failed load.
						hasMore = true;
						errorDialog.dismiss();
						loadNextPage();
					}
				});

				Button cancel = (Button) window.findViewById(R.id.btn_cancel);
				// Cancelling with nothing loaded would leave an empty screen, so the activity
				// finishes instead; with rows shown, scrolling stays blocked because hasMore is
				// still false.
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						errorDialog.dismiss();
						if (tuans.size() == 0) {
							finish();
						}
					}
				});

				errorDialog.show();
				break;
			case 11:
				// tuans itself is passed here rather than a copy, so the adapter and the activity
				// share one list until the next page arrives.
				tuans.remove(tuans.get(selectedPosition));
				adapter.setTuans(tuans);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	// Loads the next page; hasMore also blocks a second load while one is running.
	private void loadNextPage() {
		if (hasMore) {
			hasMore = false;
			// Closes any retry dialog still open, for example when onResume starts a reload.
			if (errorDialog != null) {
				errorDialog.dismiss();
			}
			hideProgress();
			showProgress(1);
			new Thread() {
				@Override
				public void run() {
					// Defaults to false, so a failed load leaves the lock closed until the retry
					// button or onResume re-arms it.
					Boolean more = false;
					// With rows loaded and page at 1, this requests page 2; after onResume clears
					// tuans, any leftover page value is ignored and page 1 is requested.
					if (tuans.size() == 0)
						page = 1;
					else
						page++;
					// rows is passed to listGroupBuys and then handed to the handler as message 4
					// only after a successful response.
					List<OrderDetail> rows = new ArrayList<OrderDetail>();
					ApiResponse response = ApiFacade.listGroupBuys(rows, page);
					if (response != null && response.isSuccess()) {
						more = response.hasMore();

						handler.obtainMessage(4, rows).sendToTarget();
						// hasMore() false means no page follows. The toast appears only past the
						// first page, so a single-page list shows none.
						if (!more && page > 1) {
							handler.sendEmptyMessage(5);
						}

					} else {
						// Error code 503 is treated like running past the end (a toast on later
						// pages, nothing on page 1); any other code, a blank code or no response
						// shows the retry dialog (10).
						if (response != null
								&& !response.getErrorCode().equals("")) {
							if (response.getErrorCode().equals("503")) {
								if (page > 1)
									handler.sendEmptyMessage(5);
							} else
								handler.sendEmptyMessage(10);
						} else {
							handler.sendEmptyMessage(10);
						}
						// Undoes the increment, so the retry asks for the same page: a failed page
						// 3 drops back to 2, and the next call moves to 3 again.
						if (tuans.size() == 0)
							page = 1;
						else
							page--;
					}
					// Written from the worker thread; it reopens the lock only when the server
					// reported more pages.
					hasMore = more;
				}
			}.start();
		}
	}

	private OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Fires once the last item is visible; totalItemCount > 0 keeps it quiet on an empty
			// list, where onCreate starts the first load instead.
			if (totalItemCount > 0
					&& firstVisibleItem + visibleItemCount >= totalItemCount
					&& hasMore) {
				loadNextPage();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i("onItemClick", String.valueOf(position));
			Intent intent = new Intent(ManagementBuyActivity.this,
					BuyDetailsActivity.class);
			// The row's getCustomerName() value is passed as the id of the group buy to show.
			intent.putExtra("id", tuans.get(position).getCustomerName());
			startActivity(intent);
		}
	};

	/**
	 * Binds OrderDetail rows to managementbuy_item views; it reads only the list last passed to
	 * setTuans, and its tuans field hides the activity's field of the same name.
	 */
	public class TuanAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Starts empty, so getCount is 0 until setTuans is called.
		 */
		private List<OrderDetail> tuans = new ArrayList<OrderDetail>();

		private AsyncImageLoader imageLoader;
		private ListView listView;
		private Context context;
		private Drawable loadingDrawable;

		public TuanAdapter(Activity context, ListView listView) {
			this.inflater = LayoutInflater.from(context);
			this.context = context;
			this.imageLoader = new AsyncImageLoader(context);
			this.listView = listView;
			this.loadingDrawable = getResources().getDrawable(
					R.drawable.loading_small);
		}

		@Override
		public int getCount() {
			return tuans.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Keeps the reference it is given without copying, then redraws the list.
		 */
		public void setTuans(List<OrderDetail> newTuans) {
			tuans = newTuans;

			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Row views cached in the row's tag, so findViewById runs once per inflated row.
		 */
		public class ViewHolder {
			private ImageView iconView;
			private TextView titleText;
			public TextView priceText;
			public TextView statusText;

			public Button startButton;
			public Button deleteButton;
			public Button editButton;
			public Button cancelButton;

		}

		/**
		 * Shared by all rows; getView reassigns it on each call, so it refers to the row bound
		 * most recently.
		 */
		private ViewHolder holder = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.managementbuy_item,
						null);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.tuanicon);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.title);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.price);
				holder.statusText = (TextView) convertView
						.findViewById(R.id.Status);
				holder.startButton = (Button) convertView
						.findViewById(R.id.start);
				holder.deleteButton = (Button) convertView
						.findViewById(R.id.deleted);
				holder.editButton = (Button) convertView
						.findViewById(R.id.edit);
				holder.cancelButton = (Button) convertView
						.findViewById(R.id.cancel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleText.setText(tuans.get(position).getCustomerNo());
			holder.priceText.setText("￥"
					+ tuans.get(position).getShopNo());
			// "1" (running) shows only cancel, "0" (ended) shows start and delete, "2" (expired)
			// shows delete and edit; any other value leaves the visibility a recycled row already
			// had.
			if (tuans.get(position).getShopName().equals("1")) {
				holder.statusText.setText("进行中");
				holder.statusText.setTextColor(Color.rgb(0x33, 0xad, 0xff));
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.startButton.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.GONE);
				holder.editButton.setVisibility(View.GONE);
			} else if (tuans.get(position).getShopName().equals("0")) {
				holder.statusText.setText("已经结束");
				holder.statusText.setTextColor(Color.rgb(0x9a, 0, 0));
				holder.cancelButton.setVisibility(View.GONE);
				holder.startButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.editButton.setVisibility(View.GONE);
			} else if (tuans.get(position).getShopName().equals("2")) {
				holder.statusText.setText("已过期");
				holder.statusText.setTextColor(Color.rgb(0x66, 0x66, 0x66));
				holder.cancelButton.setVisibility(View.GONE);
				holder.startButton.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.editButton.setVisibility(View.VISIBLE);
			}

			// A new listener for each bind carries this row's position, so a recycled view's
			// buttons act on the row it now shows.
			ItemButtonListener listener = new ItemButtonListener(position);
			holder.cancelButton.setOnClickListener(listener);
			holder.startButton.setOnClickListener(listener);
			holder.deleteButton.setOnClickListener(listener);
			holder.editButton.setOnClickListener(listener);

			String tag = tuans.get(position).getCustomerName();

			// The icon is tagged with the row's id so the image callback can find the view still
			// showing this row.
			holder.iconView.setTag(tag);

			Log.i("getpath", String.valueOf(position)
					+ tuans.get(position).getPosNo());
			// A non-null result is used at once below; a null result shows the loading image until
			// the callback runs.
			Drawable cachedImage = imageLoader.loadImage(position,
					tuans.get(position).getCustomerName(), tuans.get(position).getPosNo(),
					"manage.png", new AsyncImageLoader.Callback() {
						@Override
						public void onImageLoaded(Drawable imageDrawable,
								final int position) {
							ImageView imageView = (ImageView) listView
									.findViewWithTag(tag);
							// If the view was recycled for another row, no view carries this tag
							// any more and the loaded image is dropped.
							if (imageView != null) {
								if (imageDrawable != null) {
									BitmapDrawable bd_right = (BitmapDrawable) imageDrawable;
									bd_right.getBitmap();
									imageView.setImageBitmap(bd_right
											.getBitmap());
								} else {
									BitmapDrawable bd_right = (BitmapDrawable) loadingDrawable;
									bd_right.getBitmap();
									holder.iconView.setImageBitmap(bd_right
											.getBitmap());
								}
							}
						}
					}, true);

			if (cachedImage == null) {
				BitmapDrawable bd_right = (BitmapDrawable) loadingDrawable;
				bd_right.getBitmap();
				holder.iconView.setImageBitmap(bd_right.getBitmap());
			} else {
				BitmapDrawable bd_right = (BitmapDrawable) cachedImage;
				Bitmap bm_right = bd_right.getBitmap();
				holder.iconView.setImageBitmap(bm_right);
			}

			convertView.invalidate();
			return convertView;
		}

		/**
		 * Sets selectedPosition before acting, because the handler cases that follow read that
		 * field rather than this position.
		 */
		class ItemButtonListener implements OnClickListener {
			private int position;

			public ItemButtonListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				selectedPosition = position;
				Log.i("position", String.valueOf(position));
				switch (v.getId()) {
				case R.id.cancel:
					// The row's getCustomerNo() value is the text shown in the confirmation
					// dialog.
					showOperationDialog(1, tuans.get(position).getCustomerNo());
					break;

				case R.id.start:
					showOperationDialog(2, tuans.get(position).getCustomerNo());
					break;

				case R.id.deleted:
					showOperationDialog(3, tuans.get(position).getCustomerNo());
					break;

				case R.id.edit:
					Intent intent = new Intent(ManagementBuyActivity.this,
							AddBuyActivity.class);
					// selectedPosition equals position here, so this is the clicked row's id.
					intent.putExtra("id",
							ManagementBuyActivity.this.tuans.get(selectedPosition).getCustomerName());
					startActivity(intent);
					break;
				}
			}
		}

	}

	// 1 ends the selected group buy, any other value resumes it.
	protected void changeStatus(final int operation) {
		if (operation == 1) {
			showProgress(50);
		} else {
			showProgress(51);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// operation is passed to the API unchanged; on success 1 posts 7 (row shown as
				// ended) and any other value posts 8 (row shown as running).
				final ApiResponse response = ApiFacade.setGroupBuyStatus(operation,
						tuans.get(selectedPosition).getCustomerName());
				if (response != null && response.isSuccess()) {
					if (operation == 1) {
						handler.sendEmptyMessage(7);
					} else {
						handler.sendEmptyMessage(8);
					}
				} else {
					handler.obtainMessage(9, response != null ? response.getErrorMsg() : getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * operation is 1 to end, 2 to resume and 3 to delete. title is shown in the dialog. The button
	 * named btn_cancel performs the action, and btn_ok opens the details screen.
	 */
	private void showOperationDialog(final int operation, String title) {
		final View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_tuan, null);
		TextView tv_content = (TextView) dialogView
				.findViewById(R.id.tv_content);
		Button btn_cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
		if (operation == 1) {
			tv_content.setText("确定结束如下团购?");
			btn_cancel.setText("结束团购");
		} else if (operation == 2) {
			tv_content.setText("确定继续如下团购?");
			btn_cancel.setText("继续团购");
		} else if (operation == 3) {
			tv_content.setText("确定删除如下团购?");
			btn_cancel.setText("删除团购");
		}

		// A new dialog is made on each call and stored in operationDialog, which the button
		// listeners below dismiss.
		operationDialog = new Dialog(ManagementBuyActivity.this, R.style.dialog);
		operationDialog.setCanceledOnTouchOutside(true);
		operationDialog.show();

		// The content view is set after show(), replacing the dialog's window content.
		operationDialog.setContentView(dialogView);
		TextView content = (TextView) dialogView.findViewById(R.id.content);
		content.setText(title);

		Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManagementBuyActivity.this,
						BuyDetailsActivity.class);
				intent.putExtra("id",
						tuans.get(selectedPosition).getCustomerName());
				startActivity(intent);
				operationDialog.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Posts the crossed code (1 to 2, 2 to 1, 3 to 3) so the handler calls
				// changeStatus or deleteGroupBuy for the selected row.
				if (operation == 1) {
					handler.sendEmptyMessage(2);

				} else if (operation == 2) {

					handler.sendEmptyMessage(1);

				} else if (operation == 3) {
					handler.sendEmptyMessage(3);
				}
				operationDialog.dismiss();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing tuans makes loadNextPage start from page 1, whatever page holds.
		if (refreshing) {
			refreshing = false;
			hasMore = true;
			page = 0;
			// The adapter is emptied first so the old rows aren't drawn while the new first page
			// loads.
			adapter.setTuans(new ArrayList<OrderDetail>());
			tuans.clear();
			loadNextPage();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.title_iv_right:
			startActivity(new Intent(this, AddBuyActivity.class));
		default:
			break;
		}
	}

}
