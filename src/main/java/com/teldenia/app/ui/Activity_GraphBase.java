/*
 * Shows one day of history data as a graph. A date picker asks HistDataModel for one day's
 * records. The model answers through a Handler that is bound only between onResume and onPause.
 * onDataUpdate turns the records into per-slot values and then calls refreshDisplay, which
 * subclasses override to fill the text views and the WebView graph. onCreate must run
 * customSetRootView before initView, because initView looks up views in the layout the subclass
 * sets. The WebView stays hidden behind a progress bar until its page calls back through the
 * JavaScript bridge. A share button captures the root content view as a bitmap.
 */
package com.teldenia.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenia.app.common.Config;
import com.teldenia.app.dao.HistData;
import com.teldenia.app.model.HistDataModel;
import com.teldenia.app.widget.ActionBarHelper;
import com.teldenia.app.widget.DatePicker;
import com.teldenia.app.widget.LoadingPrompt;
import com.teldenia.app.widget.ShareHelper;
import com.ixlador.teldenia.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Activity_GraphBase extends Activity_BaseBLE
{
    //内部使用UI控件
    WebView            graphView;
    ProgressBar        progressBar1;
    View               graphViewContainer;
    TextView           topText1;
    TextView           topText2;
    TextView           topText3;
    TextView           topText4;
    TextView           topText5;
    /**
     * Three rows, one for each of the item1 to item3 views; each row holds that item's textView1,
     * textView2 and textView3 in columns 0 to 2.
     */
    TextView[][]       bottomItemGroup;
    DatePicker         dateFlt;
    View               wrapper;
    //内部使用数据
    List<Float>        dataSource = null;
    private List<HistData> histDataList;
    Handler            handler;
    LoadingPrompt      loadingPrompt = null;
    /**
     * Stays false until the WebView page finishes loading, so date changes made before then show
     * no loading prompt.
     */
    boolean            showloadingPrompt;
    Bitmap             drawingCachePic = null;
    
    //***************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        customSetRootView();
        initView();
        initMenu();
        initHandler();

        // This is the first child of the activity's content frame, which is the root of the layout
        // the subclass set; the share action captures it.
        wrapper = ((ViewGroup)getActivity().findViewById(android.R.id.content))
                .getChildAt(0);

        dataSource = new ArrayList<Float>();
        loadingPrompt = LoadingPrompt.create(getActivity()).setText("加载中...");
        showloadingPrompt = false;
    }

    abstract void customSetRootView();

    void initHandler()
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (msg.what == HistDataModel.MSG_QUERY_DATA_SUCCESS)
                {
                    // MSG_QUERY_DATA_SUCCESS means the day's history data has changed, so the graph
                    // data is rebuilt.
                    onDataUpdate();
                }
            }
        };
    }

    void initMenu()
    {
        ActionBarHelper helper = getActionBarHelper();

        helper.addActionBarMenuRight(R.drawable.actionbar_menu_share, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The capture is delayed by 250 ms. The drawing cache is switched off and then on
                // so that getDrawingCache builds a new bitmap of the current screen instead of
                // returning an older cached one.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ShareHelper sh = new ShareHelper(getActivity());
                        wrapper.setDrawingCacheEnabled(false);
                        wrapper.setDrawingCacheEnabled(true);
                        drawingCachePic = wrapper.getDrawingCache();
                        sh.setShareImageBitmap(drawingCachePic);
                        sh.show();
                    }
                }, 250);
            }
        });
    }

    void initView()
    {
        //获取控件
        progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
        graphViewContainer = findViewById(R.id.frameLayout1);
        graphView = (WebView)findViewById(R.id.webView1);
        WebSettings webSettings = graphView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        graphView.setVisibility(View.GONE);
        graphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Script in the loaded page reaches this object as JSInterface, and its call to run()
        // signals that the graph is ready. Bridge calls arrive off the UI thread, so the view
        // changes are posted to the default handler.
        graphView.addJavascriptInterface(new Runnable()
        {
            @Override
            @JavascriptInterface
            public void run()
            {
                Log.d("TAG", "from js");
                getDefaultHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        graphView.setVisibility(View.VISIBLE);
                        progressBar1.setVisibility(View.GONE);
                    }
                });
            }
        }, "JSInterface");
        graphView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // setDate runs only after the page has loaded. showloadingPrompt turns true only
                // after that call, so any onChange that setDate triggers shows no prompt.
                dateFlt.setDate();
                showloadingPrompt = true;
            }
        });

        //初始化DatePicker
        dateFlt = getDatePicker();
        ViewGroup section1 = (ViewGroup)findViewById(R.id.section1);
        section1.addView(dateFlt.getView(), 0);
        dateFlt.setOnDateChangeListener(new DatePicker.OnDateChangeListener()
        {
            @Override
            public boolean onChange(Date date)
            {
                // Both dates are reduced to their day start in seconds, so any time later today
                // still counts as today. Only a later calendar day is refused, with a toast and a
                // true return; any other date starts a query and returns false.
                long tToday = HistDataModel.getInstance().getStartTimeADay(new Date()) / 1000;
                long tThisDate = HistDataModel.getInstance().getStartTimeADay(date) / 1000;
                if (tThisDate > tToday)
                {
                    Toast.makeText(getActivity(), "没有更多数据啦~", Toast.LENGTH_SHORT).show();
                    return true;
                } else
                {
                    // Results come back as MSG_QUERY_DATA_SUCCESS to the handler bound in onResume.
                    HistDataModel.getInstance().getDataADay(date);
                    if (showloadingPrompt)
                    {
                        if (isActivityResumed() && loadingPrompt != null)
                        {
                            loadingPrompt.show();
                            // The prompt is dismissed after a fixed 500 ms, whether or not the
                            // query has answered by then.
                            getDefaultHandler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loadingPrompt.dismiss();
                                }
                            }, 500);
                        }
                    }
                    return false;
                }
            }
        });

        bottomItemGroup = new TextView[3][3];
        int[] ids = {R.id.item1, R.id.item2, R.id.item3};
        for (int i = 0; i < 3; i++)
        {
            View item = findViewById(ids[i]);
            bottomItemGroup[i][0] = (TextView)item.findViewById(R.id.textView1);
            bottomItemGroup[i][1] = (TextView)item.findViewById(R.id.textView2);
            bottomItemGroup[i][2] = (TextView)item.findViewById(R.id.textView3);
        }

        View section2 = findViewById(R.id.section2);
        topText1 = (TextView)section2.findViewById(R.id.textView1);
        topText3 = (TextView)section2.findViewById(R.id.textView3);
        topText4 = (TextView)section2.findViewById(R.id.textView4);
        topText5 = (TextView)section2.findViewById(R.id.textView5);
    }

    @Override
    void refreshDisplay()
    {
    }

    abstract DatePicker getDatePicker();

    public abstract float getValue(HistData dat);

    /**
     * Averages the model's day records into consecutive slots of
     * HARDWARE_HISTDATA_SAMPLE_INTERVAL_S seconds from the start of the picked date, taking each
     * value from the subclass's getValue. dayData must be in ascending time order, because the
     * scan stops at the first record past the current slot and never steps back.
     */
    public void onDataUpdate()
    {
        histDataList = HistDataModel.getInstance().dayData;
        dataSource.clear();
        final int secsPerslot = Config.HARDWARE_HISTDATA_SAMPLE_INTERVAL_S;
        long start = HistDataModel.getInstance().getStartTimeADay(dateFlt.getDate()) / 1000;
        int indexOfData = 0;
        // i runs from 0 to 72 inclusive, so 73 values are produced; records after the 73rd slot
        // are never read.
        for (int i = 0; i <= 72; i++)
        {
            float acc = 0;
            int count = 0;
            while (histDataList.size() > indexOfData)
            {
                HistData d = histDataList.get(indexOfData);
                long t = d.getDatausertime();
                // A record at or after this slot's end stays for the next slot. Records before the
                // day start are consumed without being counted.
                if (t >= start + secsPerslot)
                {
                    break;
                }
                float value = getValue(d);
                if (t >= start)
                {
                    acc += value;
                    count++;
                }
                indexOfData++;
            }
            start += secsPerslot;
            // An empty slot yields 0: acc stays 0 and count is raised to 1 so the division is
            // never 0/0. For example, values 2 and 4 in one slot give 3.
            if (count == 0)
            {
                count = 1;
            }
            dataSource.add(acc / count);
        }

        refreshDisplay();
    }

    @Override
    protected void onPause()
    {
        // The model gets null while the screen is paused and gets the handler again in onResume,
        // so model messages are tied to the time the screen is in the foreground.
        super.onPause();
        HistDataModel.getInstance().bindHandler(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        HistDataModel.getInstance().bindHandler(handler);
    }
}
