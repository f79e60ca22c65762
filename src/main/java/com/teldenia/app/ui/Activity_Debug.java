/*
 * Debug screen that shows the buffered log for one LogUtils tag and runs text commands typed into
 * a dialog. The chosen tag and the last command are kept in static fields, so a later instance of
 * the screen reopens on the same tag and pre-fills the same command. executeCmd matches the
 * command text, acts on the log buffers, history data, the BLE scheduler, fake-data flags or the
 * antilost threshold, and then refreshes the shown log.
 */
package com.teldenia.app.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.teldenia.app.common.Global;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.Dialog;
import com.teldenia.app.widget.SingleChoiceDialog;
import com.ixlador.teldenia.R;
import com.ilmen.commonlib.utils.LogUtils;

public class Activity_Debug extends Activity_BaseBLE {
	TextView logoutTv;
	
    /**
     * These are static, so they outlive a single activity instance for as long as the process
     * runs.
     */
    static String tagSaved = "Debug";
    static String lastCmdSaved = "";
    int curTagIndex;
    String[] tagSet;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRootView(R.layout.activity_debug);
        
        initView();
        initMenu();
            	
        // Loaded after the menus are built. The menus only read it when clicked.
        tagSet = LogUtils.getInstance().getTags();
        curTagIndex = 0;
        // The loop has no break, so the last tag equal to tagSaved is chosen. If none matches,
        // index 0 is used.
        for (int i = 0; i < tagSet.length; i++) {
        	if (tagSet[i].equals(tagSaved)) {
        		curTagIndex = i;
        	}
        }
	}
	
	void initMenu() {
		getActionBarHelper().addActionBarMenuRight("查看", new View.OnClickListener() {
			@Override
			public void onClick(
					View v) {
				//选择显示的tag
				SingleChoiceDialog.create(Activity_Debug.this.getActivity())
				.setOptions(tagSet, curTagIndex, new SingleChoiceDialog.OnItemSelectedListener(){
					@Override
					public void onItemSelected(int ind) {
						// Storing the tag name in the static field carries the choice over to the
						// next time the screen opens.
						curTagIndex = ind;
						tagSaved = tagSet[curTagIndex];
						refreshDisplay();
					}
				})
				.setTitle("选择查看的类型")
				.show();
			}
		});
		getActionBarHelper().addActionBarMenuRight("命令", new View.OnClickListener() {
			@Override
			public void onClick(
					View v) {
				Dialog.create(Activity_Debug.this.getActivity())
				.setTitle("命令 ")
				.input(lastCmdSaved, "请输入命令")
				.negativeButton()
				.positiveButton("确定", new Dialog.OnClickListener() {
					@Override
					public boolean onClick(
							Dialog dlg) {
						String in = dlg.getInput().getText().toString();
						// The text is saved before it runs, so the next dialog starts pre-filled
						// with it.
						lastCmdSaved = in;
						executeCmd(in);
						return true;
					}
				})
				.show();
			}
		});
	}

	void initView() {		
		setTitle("调试信息");
		
        logoutTv = (TextView) findViewById(R.id.textView1);
	}

    @Override
    void refreshDisplay() {
    	// Skips the display when the index is past the end of the tag list, for example when there
    	// are no tags.
    	if (tagSet.length > curTagIndex) {
    		logoutTv.setText(LogUtils.getInstance().flush(tagSet[curTagIndex]));
    	}
    }
    
    void executeCmd(String cmd) {
    	// Every command except the antilost setter must match exactly. Unknown text does nothing
    	// beyond the refresh at the end.
    	if (cmd.equals("clear")) {
    		LogUtils.getInstance().clear(tagSet[curTagIndex]);
    	} else if (cmd.equals("clear all")) {
    		LogUtils.getInstance().clear();
    	} else if (cmd.equals("data dump")) {
    		HistDataModel.getInstance().dump();
    	} else if (cmd.equals("data clear")) {
    		HistDataModel.getInstance().clear();
    		LogUtils.getInstance().log("历史数据已清空");
    	} else if (cmd.equals("blescheduler schedule")) {
    		if (getBLEService() != null) {
    			getBLEService().getTaskScheduler().schedule();
    			LogUtils.getInstance().log("强制执行一次调度... ");
    		}
    	} else if (cmd.equals("blescheduler dump")) {
    		if (getBLEService() != null) {
    			getBLEService().getTaskScheduler().dump();
    		}
    	} else if (cmd.equals("print ble state")) {
    		if (getBLEService() != null) {
    			getBLEService().printConnectionState(true);
    		}
    	} else if (cmd.equals("random data on")) {
    		// "random data" toggles only HistData.FAKE_DATA. "fake data" below sets both that flag
    		// and HistDataModel.FAKE_DATA.
    		HistData.FAKE_DATA = true;
    		LogUtils.getInstance().log("随机数据：已开启 ");
    	} else if (cmd.equals("random data off")) {
    		HistData.FAKE_DATA = false;
    		LogUtils.getInstance().log("随机数据：关闭 ");
    	} else if (cmd.equals("fake data on")) {
    		HistDataModel.FAKE_DATA = true;
    		HistData.FAKE_DATA = true;
    		LogUtils.getInstance().log("自动生成伪数据：已开启 ");
    	} else if (cmd.equals("fake data off")) {
    		HistDataModel.FAKE_DATA = false;
    		HistData.FAKE_DATA = false;
    		LogUtils.getInstance().log("自动生成伪数据：已关闭 ");
    	} else if (cmd.equals("print metrics")) {
    		printDisplayMetrics();
    	} else if (cmd.equals("get antilost")) {
    		LogUtils.getInstance().log("蓝牙防丢门限： " + Global.getInstance().getConfigParams().antilost);
    	} else if (cmd.contains("set antilost")) {
    		try {
    			String value = cmd.substring(13, cmd.length());
    			int valInt = Integer.parseInt(value);
    			Global.getInstance().getConfigParams().antilost = valInt;
    			Global.getInstance().saveConfigParams();
        		LogUtils.getInstance().log("蓝牙防丢门限已设置 " + valInt);
    		} catch (Exception e) {
        		LogUtils.getInstance().log("蓝牙防丢门限设置失败，参数错误 ");
    		}
    	}
    	
    	// Runs after every command, so changes to the log or a cleared buffer show up at once.
    	refreshDisplay();
    }
    
    void printDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();  
        // Fills dm from the default display and logs the density, dpi and pixel size of the
        // screen.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int densityDPI = dm.densityDpi;
        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;
        LogUtils.getInstance().log("DisplayMetrics:");
        LogUtils.getInstance().log("xdpi=" + xdpi + "; ydpi=" + ydpi);
        LogUtils.getInstance().log("density=" + density + "; densityDPI=" + densityDPI);
        int screenWidth = dm.widthPixels;  
        int screenHeight = dm.heightPixels;  
        LogUtils.getInstance().log("screenWidth=" + screenWidth + "; screenHeight=" + screenHeight);
    }
}
