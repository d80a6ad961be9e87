/*
 * Runs a full-screen, title-less welcome pager of four images, all decoded once in initGallery
 * before the gallery gets its adapter. PageAdapter reads those bitmaps by position, stretches each
 * page to the display size, and shows the start button only on the last page. Tapping that button
 * opens LoginActivity, writes a "1" flag into the private "msystem" preferences and finishes this
 * activity. The back key also finishes it, and onDestroy recycles the decoded bitmaps it still
 * holds.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavio.mobile.view.ImageAdsGallery;

import java.io.InputStream;

public class BootPageActivity extends ParentActivity implements OnClickListener ,OnItemSelectedListener{
    private Bitmap secondBitmap;
    private Bitmap firstBitmap;
    private Bitmap thirdBitmap;
    private Bitmap fourthBitmap;
    private ImageAdsGallery gallery;
    private int screenHeight;
    private String label="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both window calls come before super.onCreate and setContentView because
        // requestWindowFeature must run before any content is added, or the platform throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boot_page);
        // Kept for the last page, where the bottom strip is sized to a sixth of this height; a
        // 1920-pixel-high display gives a 320-pixel strip.
        screenHeight=getWindowManager().getDefaultDisplay().getHeight();//屏幕的高度
        
        initGallery();
    }

    /**
     * The bitmaps must be decoded before setAdapter, since getView reads the fields directly and a
     * null field would leave that page's image empty.
     */
    private void initGallery() {
        gallery = (ImageAdsGallery) findViewById(R.id.bootPageGallery);
        gallery.setOnItemSelectedListener(this);
        PageAdapter galleryAdapter = new PageAdapter(this); 
        InputStream is = this.getResources().openRawResource(R.drawable.welcom1);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds false, decodeStream returns real pixel data at the resource's
        // full size rather than only its bounds.
        opt.inJustDecodeBounds = false;
        
        this.firstBitmap = BitmapFactory.decodeStream(is, null, opt); 
        this.secondBitmap = BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.welcom2), null, opt);
        this.thirdBitmap = BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.welcom3), null, opt);
        this.fourthBitmap=BitmapFactory.decodeStream(this.getResources().openRawResource(R.drawable.welcom4), null, opt);
        
        gallery.setAdapter(galleryAdapter);
    }
    
    /**
     * Has a fixed count of four, a null item and id 0 for every page, so both pages and selection
     * are told apart only by position.
     */
    public class PageAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        DisplayMetrics metrics;
        PageHolder holder = null;

        /**
         * The display metrics are read once here and reused for every page, so each page matches
         * the size the display had when the adapter was built.
         */
        public PageAdapter(Activity activity) {
            this.inflater = LayoutInflater.from(activity);
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);  
             
            metrics = new DisplayMetrics();  
            wm.getDefaultDisplay().getMetrics(metrics);  
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * One inflated view per page slot is reused through its tag, so any setting made for one
         * position has to be set again for others.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A view without a PageHolder tag is treated as new and inflated fresh.
            if (convertView != null && convertView.getTag() != null) {
                holder = (PageHolder) convertView.getTag();
            } else {
                holder = new  PageHolder();
                convertView = this.inflater.inflate(R.layout.boot_pageitem, null);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.startButton=(Button)convertView.findViewById(R.id.start_btn);
                holder.bottomView=(TextView)convertView.findViewById(R.id.parentBottomView);
                convertView.setTag(holder);
            }
            // The cast requires the image's parent in boot_pageitem to be a FrameLayout; any other
            // parent makes it throw ClassCastException.
            FrameLayout.LayoutParams para=(FrameLayout.LayoutParams)holder.image.getLayoutParams();
                       Log.d("GalleryAdapter",new StringBuilder().append(para.width).append(",").append(para.height).toString());
            // Each page fills the whole display, for example 1080 by 1920 pixels on a 1080x1920
            // screen.
            para.width = metrics.widthPixels;  //设置图片的显示宽度
            para.height = metrics.heightPixels;//设置图片的显示高度
            holder.image.setLayoutParams(para);
            if(position==0){
                holder.startButton.setVisibility(View.GONE);
                holder.image.setImageBitmap(firstBitmap);
            }else if(position==1){
                holder.startButton.setVisibility(View.GONE);
                holder.image.setImageBitmap(secondBitmap);
            }else if(position==2){
                holder.startButton.setVisibility(View.GONE);
                holder.image.setImageBitmap(thirdBitmap);
            }else if(position==3){
                // Only the fourth page shows the start button, and its bottom view is given a
                // height of screenHeight/6 so the button area sits above the bottom edge.
                holder.startButton.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams paras=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, screenHeight/6);
                holder.bottomView.setLayoutParams(paras);
                holder.image.setImageBitmap(fourthBitmap);
            }
            // A new listener is set on every getView call and replaces the earlier one; it can
            // only be tapped on the fourth page, where the button is visible.
            holder.startButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    startActivity(new Intent(BootPageActivity.this,LoginActivity.class));
                    // commit writes the preference synchronously before finish, so the flag is
                    // stored by the time this activity closes.
                    SharedPreferences preferences = getSharedPreferences("msystem", Context.MODE_PRIVATE); 
                    Editor editor = preferences.edit();
                    editor.putString("initPage1","1").commit();
                    finish();
                }
            });

            return convertView;
        }
        
        private class PageHolder {
            private ImageView image;
            public Button startButton;
            public TextView bottomView;
        }
    
    }
    
    /**
     * Only the title bar's left icon is handled; clicks from any other view do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.title_iv_left:
            this.finish();
            break;
        
        }
    }

    /**
     * Back is consumed and simply closes the activity; every other key goes to the parent
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs each selected position; the branch runs only for positions above 3, and it writes the
     * "initPage" key instead of "initPage1".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        Log.i("onItemSelected",position+"");
        if(position>3){
            startActivity(new Intent(BootPageActivity.this,LoginActivity.class));
            SharedPreferences preferences = getSharedPreferences("msystem", Context.MODE_PRIVATE); 
            Editor editor = preferences.edit();
            editor.putString("initPage","1").commit();
            finish();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        Log.i("onItemSelected","AdapterView");
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
        // Each bitmap is recycled only if it exists and was not recycled already, so a second call
        // does nothing.
        if (this.firstBitmap != null && !this.firstBitmap.isRecycled()) {
            this.firstBitmap.recycle();
        }  
        if (this.secondBitmap != null && !this.secondBitmap.isRecycled()) {
            this.secondBitmap.recycle();
        } 
        if (this.thirdBitmap != null && !this.thirdBitmap.isRecycled()) {
            this.thirdBitmap.recycle();
        } 
    }
   
    
}
