/*
 * Wraps an activity's layout in a custom action bar frame and manages the bar's title, background,
 * visibility and menu items, with menu items kept in groups under integer keys. setContentView
 * must run first: it installs the wrapper layout, puts the caller's layout into its content frame,
 * finds the bar and its left and right containers, and opens an empty default group. Each menu
 * item added later joins the group that is current at that moment. Switching groups hides the old
 * group's views and shows the new group's views. Removing or clearing a menu takes its views out
 * of both containers and out of the group lists.
 */
package com.teldenia.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlador.teldenia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionBarHelper {
	
	/**
	 * getCurGroup returns GROUP_KEY_INVALID when no key holds the current list; initGroup selects
	 * GROUP_KEY_DEFAULT as the starting group.
	 */
	public final static int GROUP_KEY_INVALID  = -99999;
	public final static int GROUP_KEY_DEFAULT  = -99998;
	
	View actionBar = null;
	LinearLayout leftContainer;
	LinearLayout rightContainer;
	
	
	HashMap<Integer, List<View>> menuGroup = null;	// 当前显示中的menu组，切换组的时候，调用setGroupVisibility，将组中的所有menu设置为gone
	/**
	 * This is the same list object that menuGroup stores for the active key, so adding to it also
	 * updates the map, and getCurGroup finds the key by reference.
	 */
	List<View> curMenus = null;
	
	Activity activity;
	
	/**
	 * The back button consults this listener; returning true keeps the activity open.
	 */
	OnBackButtonClickListener mOnBackButtonClickListener;
	
	public interface OnBackButtonClickListener {
		boolean onBackButtonClick();
	}
	
	public ActionBarHelper( Activity activity ) {
		this.activity = activity;
	}
	
	/**
	 * Call this before any other method, since actionBar, both containers and menuGroup stay null
	 * until it runs. Inflating with a null parent drops the root's layout_ attributes, so addView
	 * gives the view the FrameLayout's default parameters.
	 */
	public void setContentView( int layoutResID ) {
		activity.setContentView( R.layout.widget_activity_actionbar );
		FrameLayout con = (FrameLayout)activity.findViewById(R.id.activity_contentview);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(layoutResID, null);
		con.addView(v);
		
		actionBar = activity.findViewById(R.id.widget_actionbar);
		leftContainer = (LinearLayout)actionBar.findViewById(R.id.widget_actionbar_left_container);
		rightContainer = (LinearLayout)actionBar.findViewById(R.id.widget_actionbar_right_container);
		
		initGroup();
	}
	
	/**
	 * A non-null backBtn means the button is shown, so repeated setBackButton(true) calls add only
	 * one button.
	 */
	View backBtn = null;
	public void setBackButton() {
		setBackButton(true);
	}
	public void setBackButton(boolean enable) {
		if( enable ) {
			if( backBtn == null ) {
				// The button joins whichever group is current now, so a later group switch hides
				// it like any other menu item.
				backBtn = addActionBarMenuLeft(R.drawable.ic_home, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( mOnBackButtonClickListener != null ) {
							boolean consume = mOnBackButtonClickListener.onBackButtonClick();
							if( consume )
								return;
						}
						
						// Reached when no listener is set or the listener returns false.
						activity.finish();
					}
				});
			}
		} else {
			if( backBtn != null ) {
				leftContainer.removeView(backBtn);

				if( curMenus != null )
					curMenus.remove(backBtn);
				
				backBtn = null;
			}
		}
	}
	
	public void setOnBackButtonClickListener( OnBackButtonClickListener listener ) {
		mOnBackButtonClickListener = listener;
	}
	
	
	/**
	 * Replaces the map, then switchToGroup registers an empty default list and makes it current.
	 */
	void initGroup() {
		menuGroup = new HashMap<Integer, List<View>>();
		switchToGroup( GROUP_KEY_DEFAULT );
	}
	
	/**
	 * Example: items A and B sit in the default group; switchToGroup(1) hides them and registers
	 * an empty list for key 1, and later items go there; switchToGroup(GROUP_KEY_DEFAULT) hides
	 * group 1's items and shows A and B again. Switching to the current key hides its views, then
	 * shows them again.
	 */
	public void switchToGroup( int groupKey ) {
		if( curMenus != null ) {
			setGroupVisibility(curMenus, false);
		}
		
		curMenus = menuGroup.get(groupKey);
		if( curMenus == null ) {
			curMenus = new ArrayList<View>();
			menuGroup.put(groupKey, curMenus);
		} else {
			setGroupVisibility(curMenus, true);
		}
	}
	
	
	/**
	 * Compares with == rather than equals, so two empty lists under different keys are not
	 * mistaken for each other.
	 */
	public int getCurGroup() {
		for( Integer key : menuGroup.keySet() ) {
			if( menuGroup.get(key) == curMenus ) {
				return key;
			}
		}
		
		return GROUP_KEY_INVALID;
	}
	
	
	/**
	 * Removes each view from both containers because the list does not record which side holds it.
	 * The key stays in the map with an empty list, so a later switchToGroup reuses it instead of
	 * creating a new one.
	 */
	public void clearGroup( int groupKey ) {
		List<View> views = menuGroup.get(groupKey);
		if( views != null ) {
			for( View view : views ) {
				leftContainer.removeView(view);
				rightContainer.removeView(view);
			}
			views.clear();
		}
	}
	
	
	/**
	 * GONE, not INVISIBLE, so hidden items give up their space in the LinearLayout and the visible
	 * group packs together.
	 */
	protected void setGroupVisibility(List<View> views, boolean visible) {
		if( views == null )
			return;
		
		for( View view : views ) {
			if( visible )
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Affects only the current group's views and leaves the current group unchanged.
	 */
	public void setMenuVisibility( boolean b ) {
		setGroupVisibility(curMenus, b);
	}
	
	
	/**
	 * With the bar shown, the content's top margin equals the bar height so the content starts
	 * below the bar; with the bar hidden, the margin is 0 and the content fills the frame.
	 */
	public void showActionBar( boolean show ) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.findViewById(R.id.activity_contentview).getLayoutParams();
		if( show ) {
			actionBar.setVisibility(View.VISIBLE);
			lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.widget_actionbar_height);
		} else {
			actionBar.setVisibility(View.GONE);
			lp.topMargin = 0;
		}
	}
	
	
	/**
	 * Floating keeps the bar visible but sets the margin to 0, so the content runs underneath it.
	 * Setting the params again makes the frame lay out anew.
	 */
	public void setActionBarFloating( boolean floating ) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.findViewById(R.id.activity_contentview).getLayoutParams();
		if( !floating ) {
			lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.widget_actionbar_height);
		} else {
			lp.topMargin = 0;
		}
		activity.findViewById(R.id.activity_contentview).setLayoutParams(lp);
	}
	
	
	public void setActionBarTitle( String title ) {
		setActionBarTitle( title, false, activity.getResources().getColor(R.color.widget_actionbar_title_textcolor) );
	}
	
	
	/**
	 * Replaces any earlier title view, text or image, in the title frame. The size is passed in
	 * raw pixels, taken straight from the dimension, so it is not scaled a second time.
	 */
	public void setActionBarTitle( String title, boolean bold, int color ) {
		FrameLayout fl = (FrameLayout)actionBar.findViewById(R.id.widget_actionbar_title);
		
		Context context = activity;
		TextView tv = new TextView(context);
		
		Resources res = activity.getResources();        
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.widget_actionbar_title_textsize));
		
		tv.setTextColor(color);
		tv.setText(title);
		if( bold ) {
			tv.getPaint().setFakeBoldText(true);
		}
		
		fl.removeAllViews();
		fl.addView(tv);
	}
	
	
	/**
	 * The drawable is set as a background, so it stretches to the view's bounds, which fill the
	 * title frame under FrameLayout's default parameters.
	 */
	public void setActionBarTitle( int resId ) {
		FrameLayout fl = (FrameLayout)actionBar.findViewById(R.id.widget_actionbar_title);
		
		Context context = activity;
		ImageView iv = new ImageView(context);
		Resources res = activity.getResources();        
		
		iv.setBackgroundResource(resId);
		
		fl.removeAllViews();
		fl.addView(iv);
	}
	
	
	
	public View addActionBarMenuLeft( String title, View.OnClickListener listener ) {
		return addActionBarMenu(title, listener, true);
	}
	
	
	public View addActionBarMenuRight( String title, View.OnClickListener listener ) {
		return addActionBarMenu(title, listener, false);
	}
	
	
	public View addActionBarMenuLeft( int resId, View.OnClickListener listener ) {
		return addActionBarMenu(resId, listener, true);
	}
	
	
	public View addActionBarMenuRight( int resId, View.OnClickListener listener ) {
		return addActionBarMenu(resId, listener, false);
	}
	
	
	private View addActionBarMenu( String title, View.OnClickListener listener, boolean addToLeft ) {
		Context context = activity;
		TextView tv = new TextView(context);
		
		Resources res = activity.getResources();        
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.widget_actionbar_menu_textsize));
		tv.setTextColor(res.getColor(R.color.widget_actionbar_menu_textcolor));
		tv.setText(title);
		
		LinearLayout ll;
		if( addToLeft ) {
			ll = leftContainer;
		} else {
			ll = rightContainer;
		}
		// The view is added before its params are read, because getLayoutParams stays null until
		// addView assigns LinearLayout params; the cast and the edits below rely on that.
		ll.addView(tv);
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.height = res.getDimensionPixelSize(R.dimen.widget_actionbar_menu_text_height);
		
		int menuTextPadding = res.getDimensionPixelSize(R.dimen.widget_actionbar_menu_text_padding);
		tv.setPadding(menuTextPadding, 0, menuTextPadding, 0);
		
		tv.setBackgroundResource(R.drawable.button_transparent);
		tv.setGravity( Gravity.CENTER );
		
		// The margin goes on the side facing the bar's centre: items on the left get a right
		// margin, items on the right get a left one.
		if( addToLeft )
			lp.rightMargin = res.getDimensionPixelSize(R.dimen.widget_actionbar_menu_item_margin);
		else
			lp.leftMargin = res.getDimensionPixelSize(R.dimen.widget_actionbar_menu_item_margin);
		
		tv.setFocusable(true);
		tv.setClickable(true);
		if( listener != null )
			tv.setOnClickListener(listener);
		
		if( curMenus != null )
			curMenus.add(tv);
		
		return tv;
	}
	
	
	/**
	 * Icon items get a fixed width and height from dimensions; ScaleType.CENTER draws the icon
	 * unscaled in the middle of that box.
	 */
	private View addActionBarMenu( int resId, View.OnClickListener listener, boolean addToLeft ) {
		LinearLayout ll;
		if( addToLeft ) {
			ll = leftContainer;
		} else {
			ll = rightContainer;
		}
		
		Context context = activity;
		ImageView iv = new ImageView(context);
		
		Resources res = activity.getResources();
		
		ll.addView(iv);
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
		lp.width = res.getDimensionPixelSize(R.dimen.widget_actionbar_menuicon_width);
		lp.height = res.getDimensionPixelSize(R.dimen.widget_actionbar_menuicon_height);
		
		if( addToLeft )
			lp.rightMargin = res.getDimensionPixelSize(R.dimen.widget_actionbar_menu_item_margin);
		else
			lp.leftMargin = res.getDimensionPixelSize(R.dimen.widget_actionbar_menu_item_margin);
		
		iv.setImageResource(resId);
		iv.setBackgroundResource(R.drawable.button_transparent);
		iv.setFocusable(true);
		iv.setClickable(true);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		if( listener != null )
			iv.setOnClickListener(listener);
		
		if( curMenus != null )
			curMenus.add(iv);
		
		return iv;
	}
	
	
	/**
	 * Scans every group, because the item may have been added while any of them was current.
	 */
	public void removeActionBarMenu( View menu ) {
		// 将这项菜单从分组信息中删除
		for( Integer key : menuGroup.keySet() ) {
			List<View> menus = menuGroup.get(key);
			if( menus.contains(menu) ) {
				menus.remove(menu);
			}
		}
		
		leftContainer.removeView(menu);
		rightContainer.removeView(menu);
	}
	
	
	public void setBackgroundColor(int color) {
		actionBar.setBackgroundColor(color);
	}
	
	
	/**
	 * The no-argument form restores the default bar background drawable.
	 */
	public void setBackgroundColor() {
		actionBar.setBackgroundResource(R.drawable.widget_actionbar_bg);
	}
	
	
	public void setBackgroundDrawable(int drawable) {
		actionBar.setBackgroundResource(drawable);
	}
	
	
	public View getActionBar() {
		return actionBar;
	}
	
	
	/**
	 * Looked up from the activity on each call; both containers exist only once setContentView has
	 * installed the wrapper layout.
	 */
	public ViewGroup getBottomContainer() {
		return ( ViewGroup )activity.findViewById(R.id.widget_actionbar_bottom_container);
	}
	
	
	public ViewGroup getOverlayContainer() {
		return ( ViewGroup )activity.findViewById(R.id.widget_actionbar_overlay_container);
	}
}
