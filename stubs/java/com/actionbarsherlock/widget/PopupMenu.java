// Stand-in for a PopupMenu on ActionBarSherlock 4.4.0, which lacks one: built on ABS's own
// MenuBuilder and MenuPopupHelper. The context must carry a Theme.Sherlock theme.
package com.actionbarsherlock.widget;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class PopupMenu {
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}

	private final Context mContext;
	private final MenuBuilder mMenu;
	private final MenuPopupHelper mPopup;
	private OnMenuItemClickListener mListener;

	public PopupMenu(Context context, View anchor) {
		mContext = context;
		mMenu = new MenuBuilder(context);
		mMenu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				return mListener != null && mListener.onMenuItemClick(item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
			}
		});
		mPopup = new MenuPopupHelper(context, mMenu, anchor);
	}

	public Menu getMenu() {
		return mMenu;
	}

	public MenuInflater getMenuInflater() {
		return new MenuInflater(mContext);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	public void show() {
		mPopup.show();
	}

}
