/*
 * MenuInflater that hands inflation to a wrapped inflater and then recolors every menu item title
 * with the menu_option_item_text color. It also offers static checks of the platform version and
 * of a hardware menu key.
 */
package com.bridato.syncdrive.android.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.bridato.syncdrive.android.ui.R;

public class MenuInflaterWrapper extends MenuInflater{
	
	/**
	 * Does the actual XML inflation; inflate never uses the superclass inflater built from the
	 * same context.
	 */
	protected MenuInflater 	mMenuInflater;
	protected Context 		mContext;
	
	public MenuInflaterWrapper(Context context,MenuInflater inflater) {
		super(context);
		mContext		= context;
		mMenuInflater	= inflater;
	}

	@Override
	public void inflate(int menuRes, Menu menu) {
		mMenuInflater.inflate(menuRes, menu);
		// Recoloring must follow inflation because the items only exist once they have been added
		// to the menu.
		adjustOptionMenuTextColor(mContext,menu);
	}
	
	/**
	 * Adjust the text color of the option menu items.
	 */
	
	public void adjustOptionMenuTextColor(Context context,Menu menu){
		if ((context != null) && (menu != null)){
			SpannableStringBuilder span = new SpannableStringBuilder();
			// The color is read once per call, and this single span instance is attached to every
			// title.
			ForegroundColorSpan cspan = new ForegroundColorSpan(context.getResources().getColor(R.color.menu_option_item_text));
			for (int i=0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
					// Items with no title are left unchanged.
					if (!TextUtils.isEmpty(item.getTitle())) {
						span = new SpannableStringBuilder();
						span.append(item.getTitle()); // The text we see as the option menu item in the panel
						span.setSpan(cspan, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // We set the color of the menu item text here
						item.setTitle(span);
					}
				}
			}
		}
	
	public static boolean isLessThenHoneycomb() {
	    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isICSOrGreater() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	@SuppressLint("NewApi")
	public static boolean hasPermanentMenuKey(Context context){
		// Below Ice Cream Sandwich this reports false without asking ViewConfiguration.
		if (isICSOrGreater()){
				return ViewConfiguration.get(context).hasPermanentMenuKey();
		}
		return false;
	}

}
