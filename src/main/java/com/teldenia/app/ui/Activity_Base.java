/*
 * Base for screens. It registers each activity under its class name with Global's activity manager
 * on create and removes it on destroy. It also sets up an ActionBarHelper that owns the content
 * view, title and back button, plus a default Handler. onResume resets the auto-exit counter,
 * calls the subclass's refreshDisplay, marks the activity resumed through a posted runnable, and
 * posts an auto-login when an available profile exists, the user is not logged in and the network
 * is up. onPause clears the resumed flag, flushes the image cache and reports analytics.
 */
package com.teldenia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.teldenia.app.bean.UserProfile;
import com.teldenia.app.common.Global;
import com.teldenia.app.common.ImageLoadHelper;
import com.teldenia.app.model.Account;
import com.teldenia.app.widget.ActionBarHelper;
import com.umeng.analytics.MobclickAgent;

public abstract class Activity_Base extends Activity {
	    
    private String ACTIVITY_KEY;
    private ActionBarHelper actionBarHelper = null;
    private Handler defaultHandler = null;
    
    private boolean isActivityResumed = false;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The key is the class name, so two live instances of the same class share one key.
        ACTIVITY_KEY = getClass().getName();
        actionBarHelper = new ActionBarHelper(this);
        defaultHandler = new Handler();
        
        // register this activity
        Global.getInstance().getActivityManager().addActivity(ACTIVITY_KEY ,this);
    }
    
    public Activity getActivity(){
        return this;
    }
    
    public Handler getDefaultHandler(){
    	return defaultHandler;
    }
    
    public void setRootView(int layoutResID){
    	actionBarHelper.setContentView(layoutResID);
		actionBarHelper.setBackButton();
	}
    
    public void setTitle(String title)
    {
    	actionBarHelper.setActionBarTitle(title);
    }
    
    public ActionBarHelper getActionBarHelper()
    {
    	return actionBarHelper;
    }
    
    abstract void refreshDisplay();
    
    protected void onDestroy() {
        super.onDestroy();
        
        // remove key
        Global.getInstance().getActivityManager().removeActivity(ACTIVITY_KEY);
    }
    
    protected void onStop(){
    	super.onStop();
    	
    	// pop all messages related to this activity in the handler
    	getDefaultHandler().removeCallbacksAndMessages(null);
    }
    
    protected boolean isActivityResumed()
    {
    	return(this.isActivityResumed);
    }
    
    protected void onResume()
    {
    	super.onResume();
    	Global.getInstance().resetAutoExitCounter();
    	this.refreshDisplay();
    	// Posted rather than set directly, so the flag turns true only after onResume returns and
    	// the queue reaches it.
    	this.getDefaultHandler().post(new Runnable(){
			@Override
			public void run() {
				isActivityResumed = true;				
			}});

    	UserProfile up = Account.getInstance().getProfile();
    	if (up != null
    			&& up.available
    			&& !Account.getInstance().isUserLogin())
    	{
    		if (Global.getInstance().checkNetworkConnection())
    		{
	    		this.getDefaultHandler().post(new Runnable(){

					@Override
					public void run() {
						Account.getInstance().autologin();
					}});
    		}
    	}
    	
        MobclickAgent.onResume(this);     	
       }
    
	@Override
    protected void onPause()
    {
    	super.onPause();
    	
    	this.isActivityResumed = false;
    	ImageLoadHelper.getInstance().getCache().flush();
    	
    	MobclickAgent.onPause(this);    	
    }
}
