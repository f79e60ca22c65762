/*
 * Inflates, under the app theme, each R.layout field that has a LOOKUPS entry and checks that
 * entry's lookups against the inflated tree. Each slash-separated id is searched inside the view
 * found before it. The found view, and its parent where a '^' class is given, must be instances of
 * classes resolved by simple name across a fixed package list. Layouts without an entry are
 * skipped. Counting the checked layouts against the size of LOOKUPS makes a key that names no
 * layout fail the test.
 */
package com.teldenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.ixlador.teldenia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Every layout of R.java inflates from the resource apk, and the views that the code looks up in
 * it are there, of the classes that it casts them to: "a/b:Class" is b looked up inside a,
 * "^Parent" the class of its parent.
 */
public class LayoutsTest extends AppTest {
	/**
	 * Shared by the temperature, sleep and ultraviolet graphs; the sport graph has its own list.
	 */
	static final String GRAPH = "progressBar1:ProgressBar frameLayout1:View webView1:WebView section1:ViewGroup "
			+ "item1/textView1:TextView item1/textView2:TextView item1/textView3:TextView item2/textView2:TextView "
			+ "item3/textView2:TextView section2/textView1:TextView section2/textView3:TextView "
			+ "section2/textView4:TextView section2/textView5:TextView";
	/**
	 * One list for both the plain and the bottom dialog, so both layouts must carry every one of
	 * its ids.
	 */
	static final String DIALOG = "widget_dialog:View^RelativeLayout widget_dialog_content:FrameLayout "
			+ "widget_dialog_title:TextView widget_dialog_btn_positive:TextView "
			+ "widget_dialog_btn_negative:TextView widget_dialog_outer_shadow:View";
	/**
	 * Keyed by layout resource name, which is the field name in R.layout.
	 */
	static final Map<String, String> LOOKUPS = new HashMap<String, String>();
	static {
		// Values are split on single spaces; a doubled space yields an empty lookup, which the
		// test skips.
		LOOKUPS.put("widget_activity_actionbar", "activity_contentview:FrameLayout^FrameLayout widget_actionbar:View "
				+ "widget_actionbar/widget_actionbar_left_container:LinearLayout "
				+ "widget_actionbar/widget_actionbar_right_container:LinearLayout "
				+ "widget_actionbar/widget_actionbar_title:FrameLayout widget_actionbar_bottom_container:ViewGroup "
				+ "widget_actionbar_overlay_container:ViewGroup");
		LOOKUPS.put("widget_actionbar_pulltorefresh", "widget_actionbar_pulltorefresh_progressbar1_wrapper:FrameLayout "
				+ "widget_actionbar_pulltorefresh_progressbar1:View widget_actionbar_pulltorefresh_progressbar2:ProgressBar");
		LOOKUPS.put("widget_dialog", DIALOG);
		LOOKUPS.put("widget_bottomdialog", DIALOG);
		LOOKUPS.put("widget_loadingprompt", "widget_loadingprompt:View widget_loadingprompt_text:TextView");
		LOOKUPS.put("main_navigator", "button1:View button2:View button3:View");
		LOOKUPS.put("activity_main", "fragment1:ViewGroup");
		// Custom views such as CommonViewPager must live in one of classOf's packages, or the
		// lookup throws ClassNotFoundException.
		LOOKUPS.put("activity_splash", "section1:View section2:View viewPager1:CommonViewPager linearLayout1:LinearLayout");
		LOOKUPS.put("guidepage_tpl", "view1:View textView0:View textView1:TextView textView2:TextView "
				+ "textView3:TextView textView4:TextView");
		LOOKUPS.put("fragment_health", "topOverlay:RelativeLayout relativeLayout1:FragmentHealthRootLayout "
				+ "section1/imageView1:ImageView section1/textView2:TextView section2/button1:View "
				+ "section2/part1:View part1/textView1:TextView part1/textView2:TextView part2/textView1:TextView "
				+ "part2/textView2:TextView part2/textView3:TextView part3/textView1:TextView part3/textView2:TextView "
				+ "part3/textView3:TextView part4/textView1:TextView part4/textView2:TextView section3/button2:View "
				+ "section3/button3:View frameLayout2/frameLayout3:View frameLayout2/imageView1:ImageView "
				+ "debug_textView1:TextView");
		LOOKUPS.put("fragment_community", "topOverlay:RelativeLayout section1/imageView1:ImageView "
				+ "section1/textView1:TextView listitem1:View listitem2:View listitem3:View listitem4:View "
				+ "listitem5:View listitem6:View listitem7:View");
		// listitem9:View^ViewGroup only requires that the parent be some ViewGroup.
		LOOKUPS.put("fragment_setting", "topOverlay:RelativeLayout listitem1:View listitem2:View listitem6:View "
				+ "listitem7:View listitem8:View listitem9:View^ViewGroup listitem10:View section1/imageView1:ImageView "
				+ "section1/textView1:TextView section1/textView2:TextView button1/textView1:TextView "
				+ "listitem5/toggleButton1:ToggleButton listitem11/toggleButton1:ToggleButton "
				+ "listitem12/toggleButton1:ToggleButton listitem12/textView1:TextView listitem2/textView2:TextView");
		LOOKUPS.put("activity_about", "listitem1:View listitem2:View listitem3:View");
		LOOKUPS.put("activity_yuerbaodian", "listitem1:View listitem2:View listitem3:View listitem4:View "
				+ "listitem5:View listitem6:View");
		LOOKUPS.put("activity_webview", "webView1:WebView");
		LOOKUPS.put("activity_antilost", "textView1:TextView toggleButton1:ToggleButton imageView1:ImageView");
		LOOKUPS.put("activity_babyinfo", "section1/imageView1:ImageView imageView1:ImageView listitem1/textView2:TextView "
				+ "listitem2/textView2:TextView listitem3/textView2:TextView listitem4/textView2:TextView "
				+ "listitem5/textView2:TextView listitem5/toggleButton1:ToggleButton button1:TextView");
		LOOKUPS.put("dialogcontent_pickpicture", "button1:View button2:View");
		LOOKUPS.put("activity_binddevice", "section1/button1:View section2:View viewPager1:CommonViewPager");
		// An empty value only checks that the layout inflates.
		LOOKUPS.put("activity_binddevice_listitem", "");
		LOOKUPS.put("activity_changepwd", "button1:View editText1:EditText editText2:EditText editText4:EditText");
		LOOKUPS.put("activity_debug", "textView1:TextView");
		LOOKUPS.put("activity_download", "textView1:TextView textView2:TextView textView3:TextView "
				+ "view1:View view2:OADDownloadProgressWheel");
		LOOKUPS.put("activity_feedback", "editText1:EditText");
		LOOKUPS.put("activity_guide", "frameLayout1:View imageView1:ImageView button1:View button2:View button3:View");
		LOOKUPS.put("activity_healthgraph_temperature", GRAPH);
		LOOKUPS.put("activity_healthgraph_sleep", GRAPH);
		LOOKUPS.put("activity_healthgraph_ultraviolet", GRAPH);
		LOOKUPS.put("activity_healthgraph_sport", "progressBar1:ProgressBar frameLayout1:View webView1:WebView "
				+ "section1:ViewGroup section2/textView1:TextView section2/textView2:TextView section2/textView3:TextView");
		LOOKUPS.put("activity_login", "section1:View^RelativeLayout section2:View^RelativeLayout editText1:EditText "
				+ "editText2:EditText textView1:View textView2:View button1:View button2:View");
		LOOKUPS.put("activity_login_xinmahui", "section1:View^RelativeLayout section2:View^RelativeLayout "
				+ "editText1:EditText editText2:EditText button1:View");
		LOOKUPS.put("activity_longsitting", "toggleButton1:ToggleButton listitem3/textView1:TextView textView1:TextView "
				+ "textView2:View seekBar1:SeekBar listitem1/textView2:TextView listitem2/textView2:TextView");
		LOOKUPS.put("activity_register_retrive", "fragment1:ViewGroup");
		LOOKUPS.put("fragment_register_retrive_s1", "button1:View editText1:EditText textView1:TextView editText2:EditText");
		LOOKUPS.put("fragment_register_retrive_s2", "button1:TextView editText1:EditText editText2:EditText "
				+ "checkBox1:CheckBox textView1:TextView");
		LOOKUPS.put("activity_scandevice", "section1/progressBar1:View section1/progressBar2:View section1/textView1:TextView "
				+ "section1/relativeLayout1:View section1/linearLayout1:View section1/button1:View");
		// RangeBar resolves through the com.edmodo.rangebar package.
		LOOKUPS.put("activity_tempalarm", "textView1:TextView textView2:TextView rangebar1:RangeBar");
		LOOKUPS.put("activity_tempmonitor", "textView1:TextView textView2:TextView textView3:TextView linearLayout1:View");
		LOOKUPS.put("share_popwindow", "button1:View button2:View button3:View button4:View button5:View "
				+ "widget_dialog_outer_shadow:View section1:View");
		LOOKUPS.put("rongyun_imkit_conversation", "");
		LOOKUPS.put("rongyun_imkit_conversationlist", "");
	}

	@Test
	public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(
				new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
		// getFields() lists R.layout's public static int fields, each named after its layout
		// resource.
		Field[] layouts = R.layout.class.getFields();
		int checked = 0;
		for (Field layout : layouts) {
			String lookups = LOOKUPS.get(layout.getName());
			if (lookups == null)
				continue; // a layout of R.java that no code of the app inflates
			// With a null root and no attach, the layout's own top view comes back, unattached.
			View root = inflater.inflate(layout.getInt(null), null, false);
			for (String lookup : lookups.split(" ")) {
				if (lookup.isEmpty())
					continue;
				// Splitting on ':' or '^' turns "widget_dialog:View^RelativeLayout" into
				// [widget_dialog, View, RelativeLayout] and "item1/textView2:TextView" into two
				// parts.
				String[] parts = lookup.split("[:^]");
				View view = root;
				for (String id : parts[0].split("/")) {
					// findViewById includes the view it is called on, so an id carried by the root
					// itself is found. An id missing from R.id throws NoSuchFieldException, so the
					// test ends in an error rather than a failed assertion.
					view = view.findViewById(R.id.class.getField(id).getInt(null));
					// Asserting after each step names the whole path in the message and stops
					// before the next findViewById could run on null.
					assertNotNull(layout.getName() + ": " + parts[0], view);
				}
				assertTrue(layout.getName() + ": " + parts[0] + " is " + view.getClass().getSimpleName(),
						classOf(parts[1]).isInstance(view));
				if (parts.length > 2)
					assertTrue(layout.getName() + ": parent of " + parts[0], classOf(parts[2]).isInstance(view.getParent()));
			}
			checked++;
		}
		// A LOOKUPS key that is no field of R.layout is never reached, so checked falls short of
		// the map's size and the test fails.
		assertEquals(LOOKUPS.size(), checked);
	}

	/**
	 * Tries the packages in order and returns the first class found, so "View" resolves to
	 * android.view.View even if a later package has a View too.
	 */
	static Class<?> classOf(String name) throws ClassNotFoundException {
		for (String pkg : new String[] { "android.view.", "android.widget.", "android.webkit.",
				"com.teldenia.app.widget.", "com.edmodo.rangebar." }) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		// No package has the class, so the lookup that asked for it fails with this exception.
		throw new ClassNotFoundException(name);
	}
}
