/*
 * Lets a user create or edit a group-buy entry through a form of text fields, two date labels,
 * check boxes and a picture, then checks the form and sends it to the server. When the intent
 * carries an "id" extra, onCreate calls fetchBuyData. It fills buyInfo on a worker thread and
 * posts message 1 or 3 to uiHandler, and message 1 loads the stored picture, saves it to iconPath
 * and calls fillForm. The picture comes from the gallery or the camera through onActivityResult,
 * which scales it, saves it and sets imagePath. onClick checks the fields in order, copies them
 * into buyInfo as strings, with check boxes as "1" or "0", and submitBuy posts message 2 on
 * success or 4 on failure.
 */
package com.tellavio.mobile.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.OrderDetail;
import com.tellavio.mobile.util.AsyncImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddBuyActivity extends ParentActivity implements OnClickListener {

	private Button iconButton, postButton;
	private EditText titleInput, detailInput, peopleInput, listPriceInput,
			priceInput, effectiveTimeInput, otherRestrictionsInput;
	private TextView startDateView, endDateView;
	private CheckBox supportRefundBox, universalBox, advanceBookingBox,
			otherOffersBox, privateRoomsBox, containingDrinksBox,
			otherRestrictionsBox;

	/**
	 * Date and time last chosen in the picker dialogs. initViews seeds them with the current
	 * moment, and pickedMonth is zero-based as Calendar gives it, so updateDateLabel adds one.
	 */
	private int pickedYear;
	private int pickedMonth;
	private int pickedDay;
	private int pickedHour;
	private int pickedMinute;
	/**
	 * True when the start label opened the date picker and false for the end label. It is null
	 * until either label is clicked, and updateDateLabel unboxes it, so the picker must be opened
	 * from a label first.
	 */
	private Boolean pickingValidAgo;

	/**
	 * Single file that every chosen, shot or downloaded picture is written to, so each new picture
	 * replaces the last one.
	 */
	final String iconPath = Environment.getExternalStorageDirectory() + "/eyoukmobile/myIcon.jpg";
	/**
	 * Folder that holds iconPath and the per-entry cached images removed after a successful edit.
	 */
	private static String storageDir = Environment.getExternalStorageDirectory() + "/eyoukmobile/";

	/**
	 * One record shared by the fetch thread, fillForm and the submit path. fetchBuyData fills it
	 * in place, and onClick overwrites its fields before submitBuy sends it.
	 */
	public OrderDetail buyInfo;
	AsyncImageLoader imageLoader;
	/**
	 * Runs on the main thread, and worker threads post only a message code. Every code first hides
	 * the progress shown by fetchBuyData or submitBuy. Codes: 1 fetch succeeded, 2 save succeeded,
	 * 3 fetch failed, 4 save failed.
	 */
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
			case 1:

				Log.i("loadImageAysnc", buyInfo.getPosNo());
				// The picture is handled in two places, the callback for a drawable delivered
				// later and the returned drawable for one available now. Both set the button and
				// save the bitmap to iconPath.
				imageLoader = new AsyncImageLoader(AddBuyActivity.this);
				// 异步使用网络加载资源
				Drawable cacheImage = imageLoader.loadImage(1,
						buyInfo.getCustomerName(), buyInfo.getPosNo(),
						"managebig.png", new AsyncImageLoader.Callback() {
							@Override
							public void onImageLoaded(Drawable imageDrawable,
									int requestType) {
								if (iconButton != null) {
									iconButton
											.setBackgroundDrawable(imageDrawable);
									iconButton.setText("");
									
									 // The cast assumes the loader delivers a BitmapDrawable.
									 BitmapDrawable bmpDraw = (BitmapDrawable)
									 imageDrawable; try { 
										saveBitmap(bmpDraw.getBitmap(), iconPath);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}, true);
				if (cacheImage != null) {
					iconButton.setBackgroundDrawable(cacheImage);
					iconButton.setText("");
					try {
						BitmapDrawable bmpDraw=(BitmapDrawable)cacheImage;
						saveBitmap(bmpDraw.getBitmap(), iconPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Any non-empty imagePath passes the picture check in onClick, so an edited entry
				// can be saved without choosing a new picture. Unless one is chosen, this value is
				// what setPosNo sends.
				imagePath="No";
				// Safe to call here because message 1 is posted only after the fetch has filled
				// buyInfo.
				fillForm();
				break;
			case 2:
				Toast.makeText(AddBuyActivity.this, "发布成功!", Toast.LENGTH_LONG)
						.show();
				// buyId is empty when adding, so cached images are removed only after an edit.
				// Their names are built from the id, e.g. id 42 gives storageDir + "42manage.png"
				// and "42managebig.png".
				if (!buyId.equals("")) {
					deleteCachedFile(storageDir + buyId + "manage.png");
					deleteCachedFile(storageDir + buyId + "managebig.png");
				}
				ManagementBuyActivity.refreshing = true;
				finish();
				break;
			case 3:
				// 获取数据失败，提示
				if (isFinishing()) break;
				final AlertDialog dialog = new AlertDialog.Builder(
						AddBuyActivity.this).create();
				// The window content is replaced only after show(), since AlertDialog installs its
				// own layout when it is first shown.
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.dialog_contacts);
				TextView titleView = (TextView) window
						.findViewById(R.id.tv_title);
				TextView contentView = (TextView) window
						.findViewById(R.id.tv_content);
				titleView.setText("温馨提示");
				contentView.setText("获取数据失败,请点击确定按钮再次获取数据。");
				Button okBtn = (Button) window.findViewById(R.id.btn_ok);
				okBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();

						// Retrying shows progress again and may post 3 again, so this dialog can
						// reappear.
						fetchBuyData();
					}
				});
				Button cancelBtn = (Button) window.findViewById(R.id.btn_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						AddBuyActivity.this.finish();
						dialog.dismiss();
					}
				});
				dialog.show();
				break;
			case 4:
				// 上传数据失败，提示
				Toast.makeText(AddBuyActivity.this, "上传数据失败,请重试!",
						Toast.LENGTH_LONG).show();
				break;
			}
		}

	};
	/**
	 * Set in onCreate from the "id" extra. It picks the code passed to submitBuy: 2 for edit, 1
	 * for add.
	 */
	private Boolean editMode = false;
	private String buyId = "";
	private final int addCode = 0;
	private final int editCode = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addbuy);
		initViews();

		buyInfo = new OrderDetail();
		// In edit mode buyId is used by the fetch, the save call and the cache cleanup.
		if (getIntent().hasExtra("id")) {
			editMode = true;
			buyId = getIntent().getStringExtra("id");
			((TextView) findViewById(R.id.title_text_center)).setText("编辑团购");
			fetchBuyData();
		} else {
			editMode = false;
			((TextView) findViewById(R.id.title_text_center)).setText("添加团购");
		}
	}

	/**
	 * Id 0 gives a time picker and id 1 a date picker, both opened at the last picked values, and
	 * other ids return null. Activity.showDialog creates each dialog once and reuses it, so later
	 * openings keep that dialog's own state.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new TimePickerDialog(this, timeSetListener, pickedHour,
					pickedMinute, false);
			break;
		case 1:
			dialog = new DatePickerDialog(this, dateSetListener, pickedYear,
					pickedMonth, pickedDay);
			break;
		}

		return dialog;
	}

	/**
	 * Stores the chosen date and rewrites whichever label pickingValidAgo points to.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			pickedYear = year;
			pickedMonth = month;
			pickedDay = day;
			updateDateLabel();
		}

	};

	/**
	 * Hour and minute are stored, but the labels show only the date, so a time change leaves their
	 * text as it was.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			pickedHour = hourOfDay;
			pickedMinute = minute;
			updateDateLabel();
		}
	};

	/**
	 * Writes yyyy-M-d without zero padding, e.g. month index 2 and day 5 end in "-3-5". onClick
	 * parses this with the yyyy-MM-dd pattern.
	 */
	private void updateDateLabel() {
		if (pickingValidAgo) {
			startDateView.setText(new StringBuilder().append(pickedYear)
					.append("-").append(pickedMonth + 1).append("-")
					.append(pickedDay));
		} else {
			endDateView.setText(new StringBuilder().append(pickedYear)
					.append("-").append(pickedMonth + 1).append("-")
					.append(pickedDay));
		}
	}

	/**
	 * Binds the form views. The back arrow, picture button and post button go to onClick, and each
	 * date label records which label is being set before opening dialog 1.
	 */
	private void initViews() {
		findViewById(R.id.title_iv_right).setVisibility(View.GONE);

		findViewById(R.id.title_iv_left).setOnClickListener(this);
		iconButton = (Button) findViewById(R.id.myicon);
		iconButton.setOnClickListener(this);
		titleInput = (EditText) findViewById(R.id.tuanTitle);
		detailInput = (EditText) findViewById(R.id.tuanDetail);
		peopleInput = (EditText) findViewById(R.id.tuanPeople);
		listPriceInput = (EditText) findViewById(R.id.tuanListPrice);
		priceInput = (EditText) findViewById(R.id.tuanPrice);
		startDateView = (TextView) findViewById(R.id.tuanValidAgo);
		endDateView = (TextView) findViewById(R.id.tuanValidAfter);
		effectiveTimeInput = (EditText) findViewById(R.id.tuanEffectiveTime);
		supportRefundBox = (CheckBox) findViewById(R.id.tuanSupportRefund);
		universalBox = (CheckBox) findViewById(R.id.tuanWhetherUniversal);
		advanceBookingBox = (CheckBox) findViewById(R.id.tuanAdvanceBooking);
		otherOffersBox = (CheckBox) findViewById(R.id.tuanOtherOffers);
		privateRoomsBox = (CheckBox) findViewById(R.id.tuanprivateRooms);
		containingDrinksBox = (CheckBox) findViewById(R.id.tuanContainingDrinks);

		otherRestrictionsBox = (CheckBox) findViewById(R.id.tuanOtherRestrictions);
		otherRestrictionsInput = (EditText) findViewById(R.id.tuanOtherRestrictionsText);

		postButton = (Button) findViewById(R.id.tuanPostBuy);
		postButton.setOnClickListener(this);

		startDateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickingValidAgo = true;
				showDialog(1);
			}

		});

		endDateView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickingValidAgo = false;
				showDialog(1);
			}

		});

		// The pickers start at the current date and time until the user picks something.
		final Calendar c = Calendar.getInstance();
		pickedYear = c.get(Calendar.YEAR);
		pickedMonth = c.get(Calendar.MONTH);
		pickedDay = c.get(Calendar.DAY_OF_MONTH);
		pickedHour = c.get(Calendar.HOUR_OF_DAY);
		pickedMinute = c.get(Calendar.MINUTE);
	}

	/**
	 * Runs the network call off the main thread. getGroupBuyDetail fills buyInfo in place for
	 * buyId; only a non-null, successful response posts 1, and any other result posts 3.
	 */
	private void fetchBuyData() {
		showProgress(49);
		new Thread(new Runnable() {

			@Override
			public void run() {

				ApiResponse apiResponse = ApiFacade.getGroupBuyDetail(buyInfo,
						buyId);
				if (apiResponse != null && apiResponse.isSuccess()) {
					uiHandler.sendEmptyMessage(1);
				} else if (apiResponse == null || !apiResponse.isSuccess()) {
					uiHandler.sendEmptyMessage(3);
				}
			}

		}).start();
	}

	/**
	 * code is 1 for add and 2 for edit. A failed or null response shows message 4.
	 */
	private void submitBuy(final OrderDetail data, final int code,
			final String id) {
		if (code == 1) {
			showProgress(52);
		} else {
			showProgress(53);
		}
		// The save runs on a worker thread, and the result reaches the UI only through uiHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResponse apiResponse = ApiFacade.saveGroupBuy(data,
						code, id);
				if (apiResponse != null && apiResponse.isSuccess()) {
					uiHandler.sendEmptyMessage(2);
				} else {
					uiHandler.sendEmptyMessage(4);
				}
			}

		}).start();
	}

	/**
	 * Only RESULT_OK results are handled, so a cancelled pick or shot leaves the button and
	 * imagePath unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request 1 is the gallery pick from pickFromGallery, and 100 is the camera shot from
			// takePhoto.
			if (requestCode == 1) {
				Uri originalUri = data.getData();

				ContentResolver resolver = this.getContentResolver();

				Cursor cursor = resolver.query(originalUri, null, null, null,
						null);
				// imagePath comes from the MediaStore DATA column of the picked item. A picker with
				// no path there gets the saved icon file, as a camera shot does. If the query
				// yields no cursor, imagePath keeps its earlier value.
				if (cursor != null) {
					// Only the first row of the query is read.
					cursor.moveToFirst();
					int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					imagePath = dataIndex != -1 && cursor.getString(dataIndex) != null
							? cursor.getString(dataIndex) : iconPath;
				}
				InputStream in;
				try {
					in = resolver.openInputStream(originalUri);
					Bitmap origin = BitmapFactory.decodeStream(in);
					// Both sides are stretched to exactly 480x380 without keeping the aspect
					// ratio, e.g. 960x760 scales by 0.5 on each side, but 1000x1000 scales by 0.48
					// and 0.38.
					Bitmap scaled = scaleBitmap(origin, 480, 380);
					try {
						saveBitmap(scaled, iconPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
					BitmapDrawable bd = new BitmapDrawable(scaled);
					iconButton.setBackgroundDrawable(bd);
					iconButton.setText("");
					Toast.makeText(this, "添加照片成功!", Toast.LENGTH_LONG).show();
					origin.recycle();
				} catch (FileNotFoundException e) {
				}

			} else if (requestCode == 100) {
				// 拍照
				if (data != null) {
					// The camera intent names no output file, so the result carries only a small
					// bitmap under "data", which is then scaled up to 480x380.
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap pic = (Bitmap) extras.get("data");
						pic = scaleBitmap(pic, 480, 380);
						try {
							saveBitmap(pic, iconPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A camera shot always points imagePath at the saved icon file.
						imagePath=iconPath;
						BitmapDrawable bd = new BitmapDrawable(pic);
						iconButton.setBackgroundDrawable(bd);
						iconButton.setText("");
					}
					
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The bitmap is written to targetPath as JPEG at quality 100, replacing any old file. mkdir
	 * creates one level only, so external storage must already exist.
	 */
	private void saveBitmap(Bitmap bitmap, String targetPath)
			throws IOException, FileNotFoundException {
		File fileDir = new File(storageDir);
		File myIcon = new File(iconPath);// 保存小图的路径
		// The empty icon file is made only when the folder itself was missing. The target file is
		// created separately below.
		if (!fileDir.exists()) {
			fileDir.mkdir();
			if (!myIcon.exists()) {
				myIcon.createNewFile();
			}
		}
		File smallFile = new File(targetPath);
		smallFile.createNewFile();
		// FileOutputStream truncates an existing file, so createNewFile finding the file already
		// there does no harm.
		FileOutputStream smallBitmapOut = new FileOutputStream(smallFile);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, smallBitmapOut);
		smallBitmapOut.flush();
		smallBitmapOut.close();
	}

	/**
	 * Scales the two axes independently to reach newWidth by newHeight exactly. The second JPEG
	 * compression only measures the size for the log, and its bytes are discarded.
	 */
	protected static Bitmap scaleBitmap(Bitmap origin, int newWidth,
			int newHeight) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
		// 记录压缩后的大小（KB）
		ByteArrayOutputStream bOut = new ByteArrayOutputStream(); 
		newBM.compress(Bitmap.CompressFormat.JPEG, 100, bOut); 
		// Integer division runs before widening to double, so the size is whole kilobytes, e.g.
		// 1500 bytes logs 1.0K.
		double sizeKb = bOut.toByteArray().length / 1024; 

		Log.i("ByteArrayOutputStream",sizeKb+"K");
		return newBM;
		
	}

	/**
	 * Reads back the same field pairing onClick writes: title from customerId, detail from
	 * operatorNo, people from status, list price from bankName, price from shopId, dates from
	 * cardNo and amount, effective time from payMethod. Each box is checked only for "1", and the
	 * equals calls need those fields non-null.
	 */
	private void fillForm() {
		titleInput.setText(buyInfo.getCustomerId());
		detailInput.setText(buyInfo.getOperatorNo());
		peopleInput.setText(buyInfo.getStatus());
		listPriceInput.setText(buyInfo.getBankName());
		priceInput.setText(buyInfo.getShopId());
		startDateView.setText(buyInfo.getCardNo());
		endDateView.setText(buyInfo.getAmount());
		effectiveTimeInput.setText(buyInfo.getPayMethod());
		if (buyInfo.getTrxTime().equals("1")) {
			supportRefundBox.setChecked(true);
		} else {
			supportRefundBox.setChecked(false);
		}
		if (buyInfo.getTrxNo().equals("1")) {
			universalBox.setChecked(true);
		} else {
			universalBox.setChecked(false);
		}
		if (buyInfo.getWebsite().equals("1")) {
			advanceBookingBox.setChecked(true);
		} else {
			advanceBookingBox.setChecked(false);
		}
		if (buyInfo.getShareUrl().equals("1")) {
			otherOffersBox.setChecked(true);
		} else {
			otherOffersBox.setChecked(false);
		}
		if (buyInfo.getDescription().equals("1")) {
			privateRoomsBox.setChecked(true);
		} else {
			privateRoomsBox.setChecked(false);
		}
		if (buyInfo.getRpDesc().equals("1")) {
			containingDrinksBox.setChecked(true);
		} else {
			containingDrinksBox.setChecked(false);
		}
		if (buyInfo.getPosBatchId().equals("1")) {
			otherRestrictionsBox.setChecked(true);
		} else {
			otherRestrictionsBox.setChecked(false);
		}
		otherRestrictionsInput.setText(buyInfo.getPosRequest());
	}

	/**
	 * Empty until a picture is chosen, shot or loaded for editing. onClick refuses to submit while
	 * it is empty and sends its value as posNo.
	 */
	String imagePath = "";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myicon:
			showImageChooser();
			break;
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.tuanPostBuy:
			// Checks run in order, and the first failure shows a toast and stops: title, picture,
			// detail, list price, price, price order, start label, end label, then date order.
			if (titleInput.getEditableText().toString().trim().equals("")) {
				Toast.makeText(this, "请填写团购名称!", Toast.LENGTH_LONG).show();
				break;
			} else if (imagePath.equals("")) {
				Toast.makeText(this, "请设置团购图片!", Toast.LENGTH_LONG).show();
				break;
			} else if (detailInput.getEditableText().toString().trim()
					.equals("")) {
				Toast.makeText(this, "请填写团购详情!", Toast.LENGTH_LONG).show();
				break;
			} else if (!listPriceInput.getEditableText().toString().trim()
					.matches("\\d+\\.?\\d*|\\.\\d+")) {
				Toast.makeText(this, "请填写团购原价!", Toast.LENGTH_LONG).show();
				break;
			} else if (!priceInput.getEditableText().toString().trim()
					.matches("\\d+\\.?\\d*|\\.\\d+")) {
				Toast.makeText(this, "请填写团购现价!", Toast.LENGTH_LONG).show();
				break;
			} else if (Double.parseDouble(listPriceInput.getText().toString()
					.trim()) <= Double.parseDouble(priceInput.getText()
					.toString().trim())) {
				try {
					Toast.makeText(this, "团购现价要小于原价!", Toast.LENGTH_LONG).show();
					break;
				} catch (Exception ex) {
				}
			} else if (startDateView.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请填写团购开始时间!", Toast.LENGTH_LONG).show();
				break;
			} else if (endDateView.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请填写团购结束时间!", Toast.LENGTH_LONG).show();
				break;
			} else {
				// SimpleDateFormat is lenient by default, so unpadded labels such as "-3-5"
				// endings from updateDateLabel still parse with this pattern.
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
				Date startDate = null;
				try {
					startDate = ft.parse(startDateView.getText().toString()
							.trim());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				long startLong = startDate.getTime();
				Date endDate = null;
				try {
					endDate = ft.parse(endDateView.getText().toString().trim());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				long endLong = endDate.getTime();
				// The end must be strictly later than the start, so the same day for both is
				// refused.
				if (endLong <= startLong) {
					Toast.makeText(this, "团购结束时间要要大于开始时间!", Toast.LENGTH_LONG)
							.show();
					break;
				} else {
					buyInfo.setCustomerId(titleInput.getText().toString().trim());
					buyInfo.setOperatorNo(detailInput.getText().toString()
							.trim());
					buyInfo.setStatus(peopleInput.getText().toString().trim());
					buyInfo.setBankName(listPriceInput.getText().toString()
							.trim());
					buyInfo.setShopId(priceInput.getText().toString().trim());
					buyInfo.setCardNo(startDateView.getText().toString().trim());
					buyInfo.setAmount(endDateView.getText().toString().trim());
					// The effective time is stored in both remark and payMethod, and fillForm
					// reads it back from payMethod.
					buyInfo.setRemark(effectiveTimeInput.getText().toString()
							.trim());
					buyInfo.setPayMethod(effectiveTimeInput.getText()
							.toString().trim());
					if (supportRefundBox.isChecked()) {
						buyInfo.setTrxTime("1");
					} else {
						buyInfo.setTrxTime("0");
					}
					if (universalBox.isChecked()) {
						buyInfo.setTrxNo("1");
					} else {
						buyInfo.setTrxNo("0");
					}
					if (advanceBookingBox.isChecked()) {
						buyInfo.setWebsite("1");
					} else {
						buyInfo.setWebsite("0");
					}
					if (otherOffersBox.isChecked()) {
						buyInfo.setShareUrl("1");
					} else {
						buyInfo.setShareUrl("0");
					}
					if (privateRoomsBox.isChecked()) {
						buyInfo.setDescription("1");
					} else {
						buyInfo.setDescription("0");
					}
					if (containingDrinksBox.isChecked()) {
						buyInfo.setRpDesc("1");
					} else {
						buyInfo.setRpDesc("0");
					}
					if (otherRestrictionsBox.isChecked()) {
						buyInfo.setPosBatchId("1");
					} else {
						buyInfo.setPosBatchId("0");
					}
					buyInfo.setPosRequest(otherRestrictionsInput.getText()
							.toString().trim());
					// Either the picked file path, iconPath, or "No" when editing with the loaded
					// picture kept.
					buyInfo.setPosNo(imagePath);
					// Edit sends code 2 with the fetched id, and add sends code 1 with an empty
					// buyId.
					submitBuy(buyInfo, editMode ? 2 : 1, buyId);
				}
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Item 0 of choose_img opens the gallery and item 1 the camera. Any other index does nothing.
	 */
	public void showImageChooser() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("设置头像");
		dialog.setItems(R.array.choose_img,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							pickFromGallery();
						} else if (which == 1) {
							takePhoto();
						}
					}
				});
		dialog.create().show();
	}

	public void pickFromGallery() {
		Intent i = new Intent();

		i.setType("image/*");

		i.setAction(Intent.ACTION_GET_CONTENT);

		// Request code 1 is the one onActivityResult treats as a gallery pick.
		startActivityForResult(i, 1);
	}

	public void takePhoto() {
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Request code 100 is the one onActivityResult treats as a camera shot.
		startActivityForResult(camera, 100);

	}

	/**
	 * Deletes the cached file at pathStr, if there is one. Failures are logged and
	 * ignored.
	 */
	private void deleteCachedFile(String pathStr) {
		File file = new File(pathStr);
		try {
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
