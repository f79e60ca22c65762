/*
 * Adds a binding to TeldeniaBraceletService on top of Activity_Base. onCreate binds with
 * BIND_AUTO_CREATE, and once connected the service is initialized and onBLEServiceConnected gives
 * subclasses a hook. getBLEService returns null before connection and after a disconnect.
 * checkIfDevBound reports whether a bracelet address is stored. If none is stored, it shows a
 * dialog whose confirm button opens the scan screen.
 */
package com.teldenia.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.teldenia.app.ble.app.TeldeniaBraceletService;
import com.teldenia.app.common.Global;
import com.teldenia.app.widget.Dialog;
import com.ixlador.braceletsdk.ble.core.BLEService;

public abstract class Activity_BaseBLE extends Activity_Base {

	private TeldeniaBraceletService braceletService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
    	Intent intent = new Intent(this, TeldeniaBraceletService.class);
	    bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
    
	public TeldeniaBraceletService getBLEService()
	{
		return(this.braceletService);
	}

    public boolean checkIfDevBound()
    {
    	boolean bFlag = false;
    	// With no config it returns false and shows no dialog. With an empty or null address it
    	// returns false and prompts.
    	Global.ConfigParams cp = Global.getInstance().getConfigParams();
    	if (cp != null)
    	{
    		if (cp.bledevAddress != null && cp.bledevAddress.length() > 0)
    		{
    			bFlag = true;
    		}
    		else
    		{
    			bFlag = false;
    		}
    		
    		if (!bFlag)
    		{    			
    			Dialog.create(Activity_BaseBLE.this)
		           .message("请先绑定手环")
         	       .negativeButton()
         		   .positiveButton("确定", new Dialog.OnClickListener() {
         			   @Override 
         			   public boolean onClick(Dialog dlg) 
         			   {
         				   Intent intent = new Intent(getActivity(), Activity_ScanDevice.class);
         				   startActivity(intent);
	        			   
         				   return true;
         			   }})         
               .show();     	            
    		}
    	}
    	
    	return(bFlag);
    }
    
    protected void onBLEServiceConnected()
    {
    	
    }
    
	ServiceConnection connection = new ServiceConnection()
    {
		// 服务连接成功后做的事
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a BLEService.LocalBinder, otherwise the cast throws.
			braceletService = (TeldeniaBraceletService) ((BLEService.LocalBinder)service).getService();
			if (braceletService != null)
			{
				// initialize runs before the subclass hook, so overrides of onBLEServiceConnected
				// see a ready service.
				braceletService.initialize();
				Activity_BaseBLE.this.onBLEServiceConnected();
			}
		}
		
		// 服务断开连接后做的事
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			braceletService = null;
		}
    };
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// The binding is released even if the service never connected or has already
    	// disconnected; unbind errors are ignored.
    	try
    	{
    		unbindService(connection);
    	}
    	catch(Exception e)
    	{
    		;
    	}
    }
    
    /**
     * Declared abstract again, so every concrete BLE screen must provide refreshDisplay.
     */
    @Override
    abstract void refreshDisplay();
}
