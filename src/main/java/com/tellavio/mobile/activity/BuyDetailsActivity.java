/*
 * Shows one group-buy record, named by the "id" intent extra, and counts down the time it has
 * left. onCreate must run initViews before fetchDetails, because the fetch thread reads groupBuyId
 * and the handler writes into the views that initViews finds. fetchDetails calls
 * ApiFacade.getGroupBuyDetail on a background thread with the shared groupBuyInfo object, then
 * posts message 1 on success or 3 on failure. The handler runs on the main thread, binds the
 * record through showDetails, or shows a retry dialog. showDetails may start a one-second Timer
 * whose ticks post message 0, which redraws the remaining time.
 */
package com.tellavio.mobile.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.OrderDetail;
import com.tellavio.mobile.util.AsyncImageLoader;

import java.util.Timer;
import java.util.TimerTask;

public class BuyDetailsActivity extends ParentActivity implements OnClickListener{
    private TextView  titleText,detailText,peopleText,listPriceText;
    private TextView effectiveTimeText,endTimeText,otherRestrictionsText;
    private ImageView areaImage,refundIcon,universalIcon,advanceBookingIcon,otherOffersIcon;
    private ImageView privateRoomsIcon,drinksIcon,otherRestrictionsIcon;
    private View selectedView1,selectedView2,selectedView3,selectedView4,selectedView5,selectedView6,selectedView7;
    /**
     * Only one timer is kept; startCountdown cancels the previous one before replacing it, and
     * onDestroy cancels the last.
     */
    private Timer countdownTimer;             /**< countdown timer */
    private AsyncImageLoader imageLoader;
    private Drawable loadingDrawable;          
    private String groupBuyId;
    private Boolean flag = false;
    private String extra = "";
    /**
     * Message codes handled by the handler: 0 is a countdown tick and 1 is details loaded, while 2
     * and 3 are used as literals.
     */
    private final int countdownTick = 0;
    private final int detailsLoaded = 1;
    private String remainingTime = "";
    /**
     * Written by the timer thread on every tick and read on the main thread by showRemainingTime.
     */
    private long remainingSeconds = 0;

    private TextView priceText;
    /**
     * Created empty here and passed to the API call, whose data showDetails reads once message 1
     * arrives.
     */
    public OrderDetail groupBuyInfo = new OrderDetail();

    /**
     * hideProgress runs for every message, countdown ticks included, so the progress shown by
     * fetchDetails is cleared by whatever message arrives first.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
            case countdownTick:
                showRemainingTime();
                break;
            case detailsLoaded:
                showDetails();
                break;
            case 2:
                Toast.makeText(BuyDetailsActivity.this, "发布成功!",
                        Toast.LENGTH_LONG).show();
                finish();
                break;
            case 3:
                // The dialog is skipped when the activity is already finishing, because a dialog
                // cannot be shown on a window that is going away.
                if (isFinishing()) break;
                final AlertDialog failedDialog=new AlertDialog.Builder(BuyDetailsActivity.this).create();
                failedDialog.show();
                Window failedWindow=failedDialog.getWindow();
                // The custom layout is set only after show(), since an AlertDialog's window builds
                // its own content on first show and would replace one set earlier.
                failedWindow.setContentView(R.layout.dialog_contacts);
                
                TextView dialogTitle = (TextView) failedWindow.findViewById(R.id.tv_title);
                TextView dialogHint = (TextView) failedWindow.findViewById(R.id.tv_content);
                dialogTitle.setText("温馨提示");
                dialogHint.setText("获取数据失败,请点击确定按钮再次获取数据。");
                Button dialogOk=(Button)failedWindow.findViewById(R.id.btn_ok);
                dialogOk.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Confirming starts fetchDetails again, which shows progress and ends in
                        // message 1 or 3 once more, so a failing request can keep the user in this
                        // dialog.
                        failedDialog.dismiss();
                        fetchDetails();
                    }
                });
                Button dialogCencel=(Button)failedWindow.findViewById(R.id.btn_cancel);
                dialogCencel.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                       
                        // Cancel gives up on the record and closes the activity along with the
                        // dialog.
                        finish();
                        failedDialog.dismiss();
                    }
                });
                failedDialog.show();
                break;

            }
        }
    };  
    /**
     * Must run before fetchDetails, since the fetch thread reads groupBuyId and the handler
     * writes into these views.
     */
    private void initViews() {
        TextView centerTitle = (TextView) this.findViewById(R.id.title_text_center);
        centerTitle.setText("团购详情");
        groupBuyId= getIntent().getStringExtra("id");
        loadingDrawable = getResources().getDrawable(
                R.drawable.loading_big);
        this.findViewById(R.id.title_iv_right).setVisibility(View.GONE);
        this.findViewById(R.id.title_iv_left).setOnClickListener(this);                   
        titleText=(TextView)findViewById(R.id.tuanTitle);//标题
        detailText=(TextView)findViewById(R.id.tuanDetail);//标题下面的描述
        peopleText=(TextView)findViewById(R.id.tuanPeople);//已购买的人
        listPriceText=(TextView)findViewById(R.id.tuanListPrice);//  原价
        priceText=(TextView)findViewById(R.id.tuanPrice);//现价
        endTimeText=(TextView)findViewById(R.id.end_time);//活动结束剩余时间   
        areaImage=(ImageView)findViewById(R.id.area_img);
        effectiveTimeText=(TextView)findViewById(R.id.tuanEffectiveTime);//生效时间
        refundIcon=(ImageView)findViewById(R.id.tuanSupportRefund);
        universalIcon=(ImageView)findViewById(R.id.tuanWhetherUniversal);
        advanceBookingIcon=(ImageView)findViewById(R.id.tuanAdvanceBooking);
        otherOffersIcon=(ImageView)findViewById(R.id.tuanOtherOffers);
        privateRoomsIcon=(ImageView)findViewById(R.id.tuanprivateRooms);
        drinksIcon=(ImageView)findViewById(R.id.tuanContainingDrinks);
        otherRestrictionsIcon=(ImageView)findViewById(R.id.tuanOtherRestrictions);
        otherRestrictionsText=(TextView)findViewById(R.id.tuanOtherRestrictionsText);
        selectedView1=findViewById(R.id.selected1);
        selectedView2=findViewById(R.id.selected2);
        selectedView3=findViewById(R.id.selected3);
        selectedView4=findViewById(R.id.selected4);
        selectedView5=findViewById(R.id.selected5);
        selectedView6=findViewById(R.id.selected6);
        selectedView7=findViewById(R.id.selected7);
        imageLoader = new AsyncImageLoader(this);
    }
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buydetails);
        initViews();
        fetchDetails();
    }
    
    /**
     * The first tick runs at once and each tick lowers the count before posting, so totalSeconds 3
     * shows 2, 1 and 0 one second apart, and the task cancels itself after posting 0.
     */
    public void startCountdown(long totalSeconds) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        
        remainingSeconds = totalSeconds;

        final TimerTask activeTask = new TimerTask() {
            public void run() {
                
                remainingSeconds--;
                handler.sendEmptyMessage(countdownTick);
                if (remainingSeconds <= 0) {
                    cancel();
                }
            }
        };

        countdownTimer = new Timer();
        countdownTimer.schedule(activeTask, 0, 1000);
    }

    public void showRemainingTime() {
        // Splits the seconds into days, hours, minutes and seconds with unit suffixes; 90061
        // seconds gives 1 day, 3661 left, then 1 hour, 61 left, then 1 minute and 1 second.
        long day = remainingSeconds/(24*60*60);
              long timeLeft = remainingSeconds%(24*60*60);
              long hour = timeLeft/(60*60);
              timeLeft = timeLeft%(60*60);
              long min = timeLeft/60;
              timeLeft = timeLeft%60;
              long secs = timeLeft;
             String remaining=new StringBuilder().append(day).append("天").append(hour).append("时").append(min).append("分").append(secs).append("秒").toString();
             endTimeText.setText(remaining);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from posting to the handler after the activity is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }
    
    /**
     * Returns true only for a non-null string that is neither empty nor the literal text "null".
     */
    public Boolean hasValue(String value) {
        if (value != null
                && !value.equals("")
                && value != ""
                && !value.equals("null")) {
            return true;
        } else{
            return false;
        }
    }

    private void fetchDetails() {
        // The progress shown here is hidden by the handler when the fetch thread posts its result.
        showProgress(49);
        new Thread(new Runnable() {
            public void run() {
                // Runs off the main thread, so this thread only sends message codes and leaves all
                // view work to the handler.
                ApiResponse response = ApiFacade.getGroupBuyDetail(groupBuyInfo,groupBuyId);
                if (response != null && response.isSuccess()) {
                    handler.sendEmptyMessage(detailsLoaded);
                } else if (response == null || !response.isSuccess()) {
                    handler.sendEmptyMessage(3);
                }
            }
        }).start();
    }
    
    private void showDetails() {
        Log.i("loadImage", "setView---");
        groupBuyInfo.getCustomerName();
        Log.i("loadImage", groupBuyInfo.getPosNo());
        // loadImage gives back a drawable when it already has one, or null, in which case the
        // callback sets the image later; both paths cast to BitmapDrawable.
        Drawable cachedImage = imageLoader.loadImage(1, groupBuyInfo.getCustomerName(), groupBuyInfo.getPosNo(),
                "managebig.png", new AsyncImageLoader.Callback() {
                    public void onImageLoaded(
                            Drawable imageDrawable, int position) {
                        if (areaImage != null) {
                            Bitmap areaBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
                         
                            areaImage.setImageBitmap(areaBitmap);
                        }
                    }
                },true);
        
        // Until the callback fires, the loading picture stands in for the area image.
        if (cachedImage == null){
            Bitmap areaBitmap  = ((BitmapDrawable)loadingDrawable).getBitmap();
            areaImage.setImageBitmap(areaBitmap);
        } else{
            Bitmap areaBitmap  = ((BitmapDrawable)cachedImage).getBitmap();
            areaImage.setImageBitmap(areaBitmap);
        }
        
        // Each view is filled from the OrderDetail getter named on its line, and the two price
        // lines get a currency prefix.
        titleText.setText(groupBuyInfo.getCustomerId());//标题
        detailText.setText(groupBuyInfo.getOperatorNo());//描述
        peopleText.setText(groupBuyInfo.getStatus()+"购买");//已购买多少人
        listPriceText.setText("￥ "+groupBuyInfo.getBankName());//原价
        // setFlags replaces every paint flag with just strike-through and anti-alias, so the list
        // price is drawn crossed out.
        listPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
        priceText.setText("￥ "+groupBuyInfo.getShopId());//现价
        remainingTime= groupBuyInfo.getRemark();
        effectiveTimeText.setText("(支付完成"+groupBuyInfo.getPayMethod()+"小时后可使用)");//生效时间
        // Each of the seven option values counts as set only when it equals "1" exactly; any other
        // value shows the unchecked icon and hides the matching selectedView.
        if(groupBuyInfo.getTrxTime().equals("1")){//支持退款
            refundIcon.setBackgroundResource(R.drawable.checkpressed);
        }else{
            refundIcon.setBackgroundResource(R.drawable.checknomal);
            selectedView1.setVisibility(View.GONE);
        }
        if(groupBuyInfo.getTrxNo().equals("1")){//支持通兑
            universalIcon.setBackgroundResource(R.drawable.checkpressed);
        }else{
            universalIcon.setBackgroundResource(R.drawable.checknomal);
            selectedView2.setVisibility(View.GONE);
        }
        if(groupBuyInfo.getWebsite().equals("1")){//支持预约
            advanceBookingIcon.setBackgroundResource(R.drawable.checkpressed);
        }else{
            advanceBookingIcon.setBackgroundResource(R.drawable.checknomal);
            selectedView3.setVisibility(View.GONE);
        }
        if(groupBuyInfo.getShareUrl().equals("1")){//限购其他优惠
            otherOffersIcon.setBackgroundResource(R.drawable.checkpressed);
        }else{
            otherOffersIcon.setBackgroundResource(R.drawable.checknomal);
            selectedView4.setVisibility(View.GONE);
        }
        if(groupBuyInfo.getDescription().equals("1")){//限购包含包厢
            privateRoomsIcon.setBackgroundResource(R.drawable.checkpressed);
        }else{
            privateRoomsIcon.setBackgroundResource(R.drawable.checknomal);
            selectedView5.setVisibility(View.GONE);
        }
        if(groupBuyInfo.getRpDesc().equals("1")){//限购含酒水
            drinksIcon.setBackgroundResource(R.drawable.checkpressed);
        }else{
            drinksIcon.setBackgroundResource(R.drawable.checknomal);
            selectedView6.setVisibility(View.GONE);
        }
        if(groupBuyInfo.getPosBatchId().equals("1")){//有其他限制
            otherRestrictionsIcon.setBackgroundResource(R.drawable.checkpressed);
        }else{
            otherRestrictionsIcon.setBackgroundResource(R.drawable.checknomal);
            selectedView7.setVisibility(View.GONE);
        }
        otherRestrictionsText.setText(groupBuyInfo.getPosRequest());//说明文字
        // remainingTime holds the record's remaining seconds as text; only a value passing
        // hasValue is parsed.
        if(hasValue(remainingTime)){//时间
            long duration=Long.parseLong(remainingTime);
            // Status "0" and "2" each show a fixed text whatever the duration; any other status
            // with a positive duration starts the countdown, so remark "3600" and status "1" count
            // down from 3600.
            if(duration>0){
                if(groupBuyInfo.getShopName().equals("0")){
                    endTimeText.setText("已经结束");//剩余时间
                }else if(groupBuyInfo.getShopName().equals("2")){
                    endTimeText.setText("已经过期");//剩余时间
                }else{
                    startCountdown(duration);//剩余时间
                }
            }else{
                // With no time left and any status other than "0" or "2", endTimeText keeps
                // whatever text it already had.
                if(groupBuyInfo.getShopName().equals("0")){
                    endTimeText.setText("已经结束");//剩余时间
                }else if(groupBuyInfo.getShopName().equals("2")){
                    endTimeText.setText("已经过期");//剩余时间
                }
            }
            
        }else{
            // An empty or "null" remaining time shows a fixed text and no countdown is started.
            endTimeText.setText("没有时间");//剩余时间
        }
        Log.i("loadImage", "setView--zuihou-");
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left icon, registered in initViews, is handled, and it closes the
        // activity.
        switch (v.getId()) {
        case R.id.title_iv_left:
            finish();
            break;

        }
    }

}
