/*
 * Shows a static product explanation: a fixed title and one tall image loaded from a raw drawable.
 * initViews decodes the image into the bitmap field, then adds an ImageView to the parentView
 * container with a height derived from the screen width. The image is stretched to fill that box.
 * The bitmap is recycled in onDestroy after the superclass teardown, and Back or the left title
 * icon closes the screen.
 */
package com.tellavio.mobile.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

public class HelpActivity extends ParentActivity implements View.OnClickListener {
	private ImageView leftIcon,rightIcon;
	private TextView titleText,contentText;
    Bitmap bitmap ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        initViews();
        setListeners();
    }
    
    private void setListeners(){
    	leftIcon.setOnClickListener(this);
    }
    
    private void initViews(){
    	activities.add(this);
    	leftIcon=(ImageView)findViewById(R.id.title_iv_left);
		rightIcon=(ImageView)findViewById(R.id.title_iv_right);
		rightIcon.setVisibility(View.GONE);
		titleText=(TextView)findViewById(R.id.title_text_center);
		titleText.setText("产品说明");
		contentText=(TextView)findViewById(R.id.tv_about_content);
    	
		InputStream picIs = this.getResources().openRawResource(R.drawable.explanation);
	    BitmapFactory.Options options=new BitmapFactory.Options();    
	    // False means a full pixel decode, not just a read of the image size.
	    options.inJustDecodeBounds = false;  
	    bitmap = BitmapFactory.decodeStream(picIs,null,options); 
	    
	    int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
	    // height of the explanation image relative to the screen width
	    double scale=21.34;
		// Width fills the parent. For a 720-pixel-wide screen the height is (int)(720 × 21.34) =
		// (int)15364.8 = 15364 pixels.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenWidth*scale));
		ImageView iv = new ImageView(this);  
		iv.setLayoutParams(layoutParams);
		iv.setImageBitmap(bitmap);
		// FIT_XY stretches the bitmap to exactly this box without keeping its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		((RelativeLayout)findViewById(R.id.parentView)).addView(iv);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_iv_left:
			finish();
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check means recycle is called at most once on this bitmap.
		if(bitmap!=null&&!bitmap.isRecycled())
        	bitmap.recycle();
	}
}
