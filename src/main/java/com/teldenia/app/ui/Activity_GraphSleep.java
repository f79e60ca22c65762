/*
 * Shows one day's sleep as a graph with totals. onDataUpdate replaces the base averaging with a
 * SleepDataHandler. That handler turns a copy of the model's day records into one plot value per
 * slot, plus deep, shallow and active totals. refreshDisplay writes the totals to the text views
 * and passes the slot values to the page's drawGraph script. The page is loaded in onCreate after
 * the base setup. On first use a dialog suggests switching to sleep mode, and confirming it stores
 * a preference flag so the dialog does not appear again.
 */
package com.teldenia.app.ui;

import android.os.Bundle;

import com.teldenia.app.common.Config;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.DatePicker;
import com.teldenia.app.widget.Dialog;
import com.ixlador.teldenia.R;
import com.google.gson.Gson;
import com.ilmen.commonlib.utils.LogUtils;
import com.ilmen.commonlib.utils.PreferencesUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Activity_GraphSleep extends Activity_GraphBase
{
    //***************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        graphView.loadUrl("file:///android_asset/healthgraph_sleep.html");

        // The dialog is posted 500 ms later. The flag is written only from the positive button's
        // handler.
        if (!checkNotHintAgain())
        {
            getDefaultHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Dialog.create(getActivity())
                            .message("为了更好地监测宝宝睡眠，请在“设置”中将模式切换为睡眠模式")
                            .positiveButton("确定", new Dialog.OnClickListener()
                            {
                                @Override
                                public boolean onClick(Dialog dlg)
                                {
                                    setNotHintAgain();
                                    return true;
                                }
                            })
                            .show();
                }
            }, 500);
        }
    }

    @Override
    void customSetRootView()
    {
        setRootView(R.layout.activity_healthgraph_sleep);
    }

    @Override
    void initView()
    {
        super.initView();
        setTitle("睡眠");
    }

    @Override
    void refreshDisplay()
    {
        super.refreshDisplay();
        if (dataHandler != null)
        {
            float val;
            // Each total is divided by 60 and rounded half up to one decimal through BigDecimal.
            // For example, 60 deep plus 90 shallow gives 150 / 60 = 2.5, shown as "2.5".
            val = (float)(dataHandler.tDeepSleep + dataHandler.tShallowSleep) / 60.0F;
			BigDecimal bd = new BigDecimal(val);
			val = bd.setScale(1, RoundingMode.HALF_UP).floatValue();
            topText3.setText(val + "");

            HistData last = HistDataModel.getInstance().getLast();
            if (last != null)
            {
                // A deep or shallow sleep eval is shown as such; any other value is shown as
                // active.
                topText5.setText("当前状态: "
                        + (last.getValueSleepEval() == HistData.SLEEP_STATUS_DEEP ? "深度睡眠"
                        : last.getValueSleepEval() == HistData.SLEEP_STATUS_SHALLOW
                        ? "轻度睡眠"
                        : "活动"));
            }
            val = (float)dataHandler.tDeepSleep / 60.0F;
			bd = new BigDecimal(val);
			val = bd.setScale(1, RoundingMode.HALF_UP).floatValue();
            bottomItemGroup[0][1].setText(val + "");
            val = (float)dataHandler.tShallowSleep / 60.0F;
			bd = new BigDecimal(val);
			val = bd.setScale(1, RoundingMode.HALF_UP).floatValue();
            bottomItemGroup[1][1].setText(val + "");
            val = (float)dataHandler.tActive / 60.0F;
			bd = new BigDecimal(val);
			val = bd.setScale(1, RoundingMode.HALF_UP).floatValue();
            bottomItemGroup[2][1].setText(val + "");

            //graph
            Gson gson = new Gson();
            // Gson turns the Integer list into a JSON array such as [0,2,3]. The array is placed
            // inside the quotes of a javascript: URL, so the page's drawGraph receives it as a
            // string.
            String jsParam1 = gson.toJson(dataHandler.dataOut);
            LogUtils.getInstance().log("TAG", "javascript:drawGraph('" + jsParam1 + "')");
            graphView.loadUrl("javascript:drawGraph('" + jsParam1 + "')");
        }
    }

    @Override
    public void onDataUpdate()
    {
        // The base onDataUpdate is not called, so dataSource and the per-slot averaging play no
        // part in this screen.
        dataHandler = new SleepDataHandler(dateFlt.getDate(), HistDataModel.getInstance().dayData);
        refreshDisplay();
    }

    @Override
    DatePicker getDatePicker()
    {
        return DatePicker.create(this)
                .configView(getResources().getColor(R.color.sleep_datepicker_textcolor), R.drawable.healthgraph_sleep_widget_datepicker_bg, R.drawable.healthgraph_sleep_widget_datepicker_left, R.drawable.healthgraph_sleep_widget_datepicker_right)
                .initWidget();
    }

    @Override
    public float getValue(HistData dat)
    {
        return 0;
    }


    //***************************************************************************************
    SleepDataHandler dataHandler = null;

    void setNotHintAgain()
    {
        PreferencesUtils.putBoolean(getActivity(), "Activity_GraphSleep_NotHintAgain", true);
    }

    boolean checkNotHintAgain()
    {
        return PreferencesUtils.getBoolean(getActivity(), "Activity_GraphSleep_NotHintAgain");
    }

    //***************************************************************************************
    // 数据解析器，负责将手环返回的数据解析为可画图的数据以及其它数据
    //***************************************************************************************
    public static class SleepDataHandler
    {
        //常量
        public final static int HIST_NUM_MIN = Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_M;
        //变量
        private List<HistData> list;
        public List<Integer> dataOut;
        public int tDeepSleep, tShallowSleep, tActive;
        private Date date;

        public SleepDataHandler(Date date, List<HistData> list)
        {
            // The records are copied into a new list, so later changes to the model's dayData do
            // not change this handler's result.
            this.list = new ArrayList<HistData>(list.size());
            this.list.addAll(list);
            dataOut = new ArrayList<Integer>();
            this.date = date;
            process();
        }

        //sum the big slot up with block data --drawed by jschart
        private void process()
        {
            tDeepSleep = 0;
            tShallowSleep = 0;
            tActive = 0;
            dataOut.clear();
            // Slot numbers are absolute: seconds since the epoch / the sample interval. The day
            // ends 72 slots after its first one.
            long thisSlot = HistDataModel.getInstance().getStartTimeADay(date) / 1000 / Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
            long startTime = HistDataModel.getInstance().getStartTimeADay(date) / 1000;
            long aDaySlot = thisSlot + 72;

            for (int i = 0; i < list.size(); i++)
            {
                HistData data = list.get(i);
                long thisSlot2 = data.getDatausertime() / Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;  //精度为20分钟
                int eval = data.getValueSleepEval();
                // A record stamped exactly at the day start is plotted but left out of the totals.
                // Eval values other than ACTIVE, SHALLOW and DEEP add to no total.
                if (startTime != data.getDatausertime())
                {
                    if (eval == HistData.SLEEP_STATUS_ACTIVE)
                    {
                        tActive += HIST_NUM_MIN;
                    } else if (eval == HistData.SLEEP_STATUS_SHALLOW)
                    {
                        tShallowSleep += HIST_NUM_MIN;
                    } else if (eval == HistData.SLEEP_STATUS_DEEP)
                    {
                        tDeepSleep += HIST_NUM_MIN;
                    }
                }
                //如果间隔了几个slot
                for (int j = (int)(thisSlot2 - thisSlot); j > 0; j--)
                {
                    dataOut.add(0);
                }
                dataOut.add(data.getValueSleepEval());
                thisSlot = thisSlot2 + 1;
            }
            // Nothing is padded when the records already reach or pass aDaySlot, because the count
            // is then 0 or negative.
            for (int j = (int)(aDaySlot - thisSlot); j > 0; j--)
            {
                dataOut.add(0);
            }
        }

    }

}
