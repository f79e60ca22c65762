/*
 * Lets the user view and edit the shared Baby held by BabyModel: its name, birth date, weight,
 * height, gender and picture. Each row's dialog writes straight into that singleton Baby when
 * confirmed, sets isFormDirty and calls refreshDisplay, so edits are live on the model before any
 * save. The confirm button calls BabyModel.edit, caches a newly picked picture, and then moves on
 * to the scan screen in guide mode or the main screen otherwise. Picture picking goes through
 * PicturePickHelper, so activity results must be forwarded to it. A picked picture is scaled and
 * then stored in picToUpload. When hideBack is set, the back key becomes a two-press exit.
 */
package com.teldenia.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.teldenia.app.bean.Baby;
import com.teldenia.app.common.Config;
import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.common.PicturePickHelper;
import com.teldenia.app.model.BabyModel;
import com.teldenia.app.widget.Dialog;
import com.android.volley.VolleyError;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_BabyInfo extends Activity_BaseBLE {

	/**
	 * Holds the last scaled picture from the crop callback. The confirm button caches it only when
	 * it is non-null.
	 */
	Bitmap		newBitmap = null;
	ImageView	picView;
	
	/**
	 * Rows 1 to 4 open edit dialogs through mOnClickListener. Row 5 holds the gender toggle and
	 * gets no click listener.
	 */
	View		listItem1, listItem2, listItem3, listItem4, listItem5;
	TextView 	confirmBtn;
	
	Handler 	handler;
	
	/**
	 * Birth date chosen in the picker, in epoch milliseconds. It is seeded from baby.birth when
	 * the dialog opens and is copied back only on confirm, and only if it is not in the future.
	 */
	long 		tempBabyBirth = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content view must be set before initView, because initView looks up views with
		// findViewById.
		setRootView(R.layout.activity_babyinfo);		
		Intent input = getIntent();
		this.guideMode = input.getBooleanExtra("GUIDE_MODE", false);
		this.hideBack = input.getBooleanExtra("hideBack", false);
		
		// With hideBack set, onKeyDown also sends the back key to exitBy2Click instead of closing
		// the screen.
		if (this.hideBack)
		{
			this.getActionBarHelper().setBackButton(false);
		}
		
		// The handler must exist before onResume binds it to BabyModel.
		initHandler();	
		initView();
		
		this.isFormDirty = false;
		this.picturePickHelper = new PicturePickHelper(this);
	}

	boolean hideBack;
	boolean guideMode;
	/**
	 * True for two seconds after the first back press. A second press inside that window ends the
	 * process.
	 */
	boolean isExit;
	boolean isFormDirty;
	
	void initHandler()
	{
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only a load redraws the screen; edit results are received and dropped. Messages
				// arrive only between onResume and onPause, while the handler is bound to
				// BabyModel.
				if (msg.what == BabyModel.MSG_EDIT_BABY_SUCCESS || msg.what == BabyModel.MSG_EDIT_BABY_FAIL)
				{
					// sync results are not shown here
				}
				else if (msg.what == BabyModel.MSG_LOAD_BABY_SUCCESS)
				{
					refreshDisplay();
				}
			}
		};		
	}
	
	 /**
	  * When hideBack is set, super.onKeyDown is skipped for back, so the default finish does not
	  * happen and false is returned. Every other key goes to the superclass.
	  */
	 @Override  
	    public boolean onKeyDown(int keyCode, KeyEvent event) 	
	 {

		 boolean retValue;
		 
	  	// 监控/拦截/屏蔽返回键
	  	if (keyCode == KeyEvent.KEYCODE_BACK && this.hideBack)
	  	{
	  		exitBy2Click();
	  		retValue = false;
	  	}	
	  	else
	  	{
	  		retValue = super.onKeyDown(keyCode, event);
	  	}
	  	
	  	return (retValue);
	 }
	 
	 //退出系统 
	 private void exitBy2Click()
	 {
		 if (this.isExit == false)
		 {
			 this.isExit = true;
			 Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			
			 // 两秒后重置退出状态
			 Timer tExit = new Timer();
			 // Runs once after 2000 ms on the timer's own thread, then cancels the timer so that
			 // thread ends.
			 tExit.schedule(new TimerTask()
			 {
				 @Override
				 public void run() 
				 {
					 isExit = false;
					 tExit.cancel();
				 }
			 }, 1000 * 2);
		 }
		 else 		
		 {
			 // System.exit ends the whole process, not just this activity.
			 finish();
			 System.exit(0);
		 }
	 }

    void initView()
    {
    	this.setTitle("宝宝信息");
    	
    	// The view is looked up inside section1. Its id, R.id.imageView1, sends its clicks to the
    	// picture-chooser case of mOnClickListener.
    	picView = (ImageView) findViewById(R.id.section1).findViewById(R.id.imageView1);
    	picView.setOnClickListener(this.mOnClickListener);
    	
    	listItem1 = findViewById(R.id.listitem1);
    	listItem2 = findViewById(R.id.listitem2);
    	listItem3 = findViewById(R.id.listitem3);
    	listItem4 = findViewById(R.id.listitem4);
    	listItem5 = findViewById(R.id.listitem5);
    	
    	// listItem5 is left out here because gender changes come only from its toggle.
    	listItem1.setOnClickListener(this.mOnClickListener);
    	listItem2.setOnClickListener(this.mOnClickListener);
    	listItem3.setOnClickListener(this.mOnClickListener);
    	listItem4.setOnClickListener(this.mOnClickListener);
    	
    	// Created here but attached only inside refreshDisplay. Checked means male and unchecked
    	// means female, and the value is written to the shared Baby.
    	onGenderChangedListener = new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            	Baby baby = BabyModel.getInstance().getBaby();
                if (isChecked)
                {
                    // boy
                    baby.gender = Baby.GENDER_MALE;
                }
                else
                {
                    // girl
    				baby.gender = Baby.GENDER_FEMALE;
                }
                
                isFormDirty = true;
    			refreshDisplay();
            }
        };
        
        confirmBtn = (TextView) findViewById(R.id.button1);
        // Only the label changes here. Where the button leads is decided again inside its click
        // handler.
        if (this.guideMode)
        {
        	confirmBtn.setText("下一步");
        }        
        else
        {
        	confirmBtn.setText("保存设置");
        }
    	
    	confirmBtn.setOnClickListener(new View.OnClickListener(){

    		//提交
			@Override
			public void onClick(View v) 
			{
				// Commits the edited baby through the model. A newly picked picture is also cached
				// under Config.BABY_LOCAL_PIC_KEY, which the load-failure path in refreshDisplay
				// reads back.
				Global.getInstance().imkitRefreshUserInfo = true;
				BabyModel.getInstance().edit();
				if (newBitmap != null)
				{
					ImageLoadHelper.getInstance().getCache().putBitmap(Config.BABY_LOCAL_PIC_KEY, newBitmap);
				}
				
				// Both branches finish this activity, so onDestroy shows the dirty-form toast and
				// clears picToUpload.
				if (guideMode)
				{
					// guide mode, we continue
					Intent intent = new Intent(getActivity(), Activity_ScanDevice.class);
					intent.putExtra("GUIDE_MODE", true);
					startActivity(intent);					
					finish();
				}
				else
				{
					Intent intent = new Intent(getActivity(), Activity_Main.class);
					startActivity(intent);					
					finish();					
				}
			}
    		
    	});		
    }
    
    /**
     * Rebuilds every row from the singleton Baby. It is called from Activity_Base.onResume, on the
     * load-success message, and after every edit. An empty name shows a placeholder, birth is
     * formatted from epoch milliseconds, and weight 12 with height 80 show as "12Kg" and "80cm".
     */
    void refreshDisplay()
    {
    	Baby baby = BabyModel.getInstance().getBaby();

    	((TextView)listItem1.findViewById(R.id.textView2)).setText(baby.name.length() == 0? "请设置" : baby.name);
        // The formatter uses the default time zone, so the shown day follows the device's zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");		    	
    	((TextView)listItem2.findViewById(R.id.textView2)).setText(fmt.format(new Date(baby.birth)));    			
    	((TextView)listItem3.findViewById(R.id.textView2)).setText(baby.weight + "Kg");    			
    	((TextView)listItem4.findViewById(R.id.textView2)).setText(baby.height + "cm");

    	// The listener is detached while setChecked runs, so setting the state from data does not
    	// fire onGenderChangedListener. That listener would set isFormDirty and call
    	// refreshDisplay again.
    	ToggleButton tb1 = (ToggleButton)listItem5.findViewById(R.id.toggleButton1);
    	if (baby.gender == Baby.GENDER_MALE)
    	{
            tb1.setOnCheckedChangeListener(null);
        	tb1.setChecked(true);
        	tb1.setOnCheckedChangeListener(onGenderChangedListener);
        	
        	((TextView)listItem5.findViewById(R.id.textView2)).setText("男孩");    			    		
    	}
    	else
    	{
    		tb1.setOnCheckedChangeListener(null);
    		tb1.setChecked(false);
    		tb1.setOnCheckedChangeListener(onGenderChangedListener);
         	((TextView)listItem5.findViewById(R.id.textView2)).setText("女孩");     		
    	}
    	
    	// A freshly picked picture that is not yet synced takes priority over the stored picture
    	// URL.
    	if (baby.picToUpload != null)
    	{
    		ImageView picView = (ImageView)findViewById(R.id.imageView1);
    		Bitmap roundBitmap = ImageUtils.toRoundBitmap(baby.picToUpload);
    		picView.setImageBitmap(roundBitmap);
    	}
    	else	
    	{
	        String imgUrl = Config.getImageUrl(baby.pic);
	        ImageView picView = (ImageView)findViewById(R.id.imageView1);
	        ImageLoadHelper.getInstance().loadRoundBitmap(imgUrl, 
	        		                         picView, 
	        		                         new ImageLoadHelper.ImageLoadRequest()
	        		{
						@Override
						public void onLoad(Bitmap b) 
						{
							
						}
						@Override
						public void onFailed(VolleyError v) 
						{
							// If loading fails, the picture cached by the confirm button is used;
							// if there is none, the default icon is shown. Both are rounded.
							Bitmap pic = ImageLoadHelper.getInstance().getCache().getBitmap(Config.BABY_LOCAL_PIC_KEY);
				    		ImageView picView = (ImageView)findViewById(R.id.imageView1);
							if (pic != null)
				    		{
								Bitmap roundBitmap = ImageUtils.toRoundBitmap(pic);
								picView.setImageBitmap(roundBitmap);
				    		}
				    		else
				    		{
				    			BitmapDrawable drawable = (BitmapDrawable)Activity_BabyInfo.this.getResources().getDrawable(R.drawable.baby_icon_default);	
				    			Bitmap roundBitmap = ImageUtils.toRoundBitmap(drawable.getBitmap());
								picView.setImageBitmap(roundBitmap);
				    		}	
							
						}
	        		});    		
    	}
    }
    
	/**
	 * Dispatches on the clicked view's id. The picture opens a camera-or-gallery chooser, and rows
	 * 1 to 4 open edit dialogs.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			switch(v.getId())
			{
				case R.id.imageView1:
				{
					View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialogcontent_pickpicture, null, false);
					
					final Dialog dlg2 = Dialog.create(Activity_BabyInfo.this)
		        			           .setContentView(content)
		        			           .setTitle("设置宝宝的头像")
		        			           .modal(false);
					
					// Both buttons pass pickListener and dismiss the chooser once the pick has
					// started.
					content.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// 拍照选择
							picturePickHelper.performCameraCapture(pickListener);
							dlg2.dismiss();
						}});
					
					content.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							
							// 相册选择
							picturePickHelper.performLocalPicturePick(pickListener);
							dlg2.dismiss();
						}});					
					
					dlg2.show();
					
					break;
				}
	        	case R.id.listitem1:
	        	{	
	        		// The Baby is captured at click time, and the confirm handler writes to that
	        		// same object.
	        		final Baby baby = BabyModel.getInstance().getBaby();
	        		final Dialog dlg1 = Dialog.create(getActivity())
			        			           .negativeButton()
			        			           .positiveButton("确定", new Dialog.OnClickListener(){

			        			        	 @Override 
			        			        	   public boolean onClick(Dialog dlg) 
			        			        	 {
			        			        	   // Any text is accepted, including empty text, which
			        			        	   // refreshDisplay then shows as the placeholder.
			        			        	   String input = dlg.getInput().getText().toString();
			        			        	   baby.name = input;

			        			        	   isFormDirty = true;
			        			        	   refreshDisplay();

			        			        	   return true ;
			        			        	}}
			        			           )
			        			           .input(baby.name, "请输入宝宝的名字")
			        			           .setTitle("宝宝的名字")
			        			           .modal(false);
	        		
	        		// Caps the name at 15 characters.
	        		dlg1.getInput().setFilters(new InputFilter[] { new InputFilter.LengthFilter(15)});
	        		
	        		dlg1.show();
	        		
	        		break;
	        	}
	        	case R.id.listitem2:
	        	{	
	        		Calendar c = Calendar.getInstance();
	        		final Baby baby = BabyModel.getInstance().getBaby();
	        		// The picker opens at the stored birth date.
	        		c.setTime(new Date(baby.birth));
	        		tempBabyBirth = baby.birth;
	        		
	        		DatePicker dp = new DatePicker(getActivity());
	        		// Blocking descendant focus stops the picker's inner fields from taking focus
	        		// or being typed into.
	        		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);	        		
	        		dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 
	        				new DatePicker.OnDateChangedListener(){

								@Override
								public void onDateChanged(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) 
								{
									// getInstance carries the current time of day, and only the
									// date is replaced. Picking today therefore gives a time close
									// to now, and that passes the future check at confirm.
									Calendar ca = Calendar.getInstance();
									ca.set(year, monthOfYear, dayOfMonth);
									tempBabyBirth = ca.getTime().getTime();
								}});
	        		
	        		dp.setCalendarViewShown(false);
	        		
	           		Dialog dlg2 = Dialog.create(getActivity())
	           		           .setContentView(dp)
	        			       .negativeButton()
	        			       .positiveButton("确定", 
	        			       		new Dialog.OnClickListener(){

			        			        	 @Override 
			        			        	   public boolean onClick(Dialog dlg) 
			        			        	 {
			        			        	   // A date after the current moment, such as tomorrow,
			        			        	   // shows a message and leaves baby.birth unchanged.
			        			        	   if (tempBabyBirth > new Date().getTime())
			        			        	   {
			        			        		   Dialog.create(getActivity())
			        			        	               .message("出生日期不能大于今天\n请重新设置")
			        			        	               .positiveButton()
			        			        	               .show();
			        			        	   }
			        			        	   else
			        			        	   {
				        			        	   baby.birth = tempBabyBirth;

					        			        	isFormDirty = true;
					        			        	refreshDisplay();	
			        			        	   }
			        			        	   return true ;
			        			        	}}
			        			           )
			        			   .setTitle("出生日期")
			        			   .modal(false);
	        				
	           		dlg2.show();
	           		
	        		break;	
	        	}	  
	        	case R.id.listitem3:
	        	{	
	        		final Baby baby = BabyModel.getInstance().getBaby();
	        		final Dialog dlg3 = Dialog.create(getActivity())
			        			           .negativeButton()
			        			           .positiveButton("确定", new Dialog.OnClickListener(){

			        			        	 @Override 
			        			        	   public boolean onClick(Dialog dlg) 
			        			        	 {
			        			        	   String input = dlg.getInput().getText().toString();
			        			        	   // Empty or non-numeric input keeps the old weight,
			        			        	   // but the form is still marked dirty and refreshed.
			        			        	   try
			        			        	   {
			        			        		   baby.weight = Integer.parseInt(input);
			        			        	   }
			        			        	   catch(Exception e)
			        			        	   {
			        			        		   ;
			        			        	   }
			        			        	   
			        			        	   isFormDirty = true;
			        			        	   refreshDisplay();

			        			        	   return true ;
			        			        	}}
			        			           )
			        			           .input(baby.weight + "", "请输入宝宝的体重", InputType.TYPE_CLASS_NUMBER)
			        			           .setTitle("宝宝的体重(Kg)")
			        			           .modal(false);
			        			           
	        		// Three digits with numeric input cap the weight at 999.
	        		dlg3.getInput().setFilters(new InputFilter[] { new InputFilter.LengthFilter(3)});
	        		dlg3.show();
	        		
	        		break;
	        	}	
	        	case R.id.listitem4:
	        	{
	        		final Baby baby = BabyModel.getInstance().getBaby();
	        		final Dialog dlg4 = Dialog.create(getActivity())
			        			           .negativeButton()
			        			           .positiveButton("确定", new Dialog.OnClickListener(){

			        			        	 @Override 
			        			        	   public boolean onClick(Dialog dlg) 
			        			        	 {
			        			        	   String input = dlg.getInput().getText().toString();
			        			        	   try
			        			        	   {
			        			        		   // Same parsing rule as weight: bad input keeps the
			        			        		   // old height.
			        			        		   baby.height = Integer.parseInt(input);
			        			        	   }
			        			        	   catch(Exception e)
			        			        	   {
			        			        		   ;
			        			        	   }
			        			        	   
			        			        	   isFormDirty = true;
			        			        	   refreshDisplay();

			        			        	   return true ;
			        			        	}}
			        			           )
			        			           .input(baby.height + "", "请输入宝宝的身高", InputType.TYPE_CLASS_NUMBER)
			        			           .setTitle("宝宝的身高(cm)")
			        			           .modal(false);
	        		
	        		// Three digits cap the height at 999.
	        		dlg4.getInput().setFilters(new InputFilter[] { new InputFilter.LengthFilter(3)});
	        		dlg4.show();
	        			        		
	        		break;
	        	}	        	        		        		        		        	
			}
		}
	};	
	
	CompoundButton.OnCheckedChangeListener onGenderChangedListener;
	
	/**
	 * After a picture is picked, it is cropped, scaled and stored as the Baby's picToUpload.
	 */
	PicturePickHelper.OnPicturePickListener pickListener = new PicturePickHelper.OnPicturePickListener()
    {
		public void onComplete(Uri newUri) 
		{
			picturePickHelper.performPictureCrop(newUri, new PicturePickHelper.OnPictureCropListener(){

				@Override
				public void onComplete(Bitmap b) 
				{
	        		// scale the bitmap down to at most 300 * 300
					int DW = 300;
					int DH = 300;
	        		int bitmapW = b.getWidth();
	        		int bitmapH = b.getHeight();
	        		boolean needProc = false;
	        		float scaleW = 1;
	        		float scaleH = 1;
	        		if (bitmapW > DW)
	        		{
	        			needProc = true;
	        			scaleW = (float)DW / bitmapW;
	        		}
	        		if (bitmapH > DH)
	        		{
	        			needProc = true;
	        			scaleH = (float)DH / bitmapH;
	        		}
	        		if (needProc)
	        		{
		        		Matrix m = new Matrix();
		        		m.postScale(Math.min(scaleW, scaleH), Math.min(scaleW, scaleH));
		        		BabyModel.getInstance().getBaby().picToUpload = Bitmap.createBitmap(b, 0, 0, bitmapW, bitmapH, m, true);		        		
	        		}
	        		else
	        		{
	        			BabyModel.getInstance().getBaby().picToUpload = b;
	        		}
	        		
	        		refreshDisplay();
	        		// Set after the display is refreshed, so the confirm button can cache the
	        		// picture under Config.BABY_LOCAL_PIC_KEY.
	        		newBitmap = BabyModel.getInstance().getBaby().picToUpload;
				}});
		}
    };
    
    @Override
    protected void onPause()
    {
    	super.onPause();    	    	
    	// Unbinding while paused stops model messages from reaching this screen. onResume binds
    	// the handler again.
    	BabyModel.getInstance().bindHandler(null);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();    	    	
    	// Activity_Base.onResume has already called refreshDisplay before the handler is bound
    	// here.
    	BabyModel.getInstance().bindHandler(handler);
    }

    PicturePickHelper picturePickHelper;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Every result goes to the helper, which matches its own request codes.
    	this.picturePickHelper.callOnActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// Any edit made through a dialog, the toggle or saving the form triggers this toast,
    	// whether or not the user pressed confirm.
    	if (isFormDirty)
    	{
        	Toast.makeText(getActivity(), "设置成功，同步后生效",Toast.LENGTH_SHORT).show();    		
    	}

		// Clears the unsynced picture on the singleton, so the next refreshDisplay falls back to
		// the stored picture URL.
		BabyModel.getInstance().getBaby().picToUpload = null;
    }
}
