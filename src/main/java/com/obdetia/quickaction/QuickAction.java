package com.obdetia.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdetia.R;

/**
 * A popup below an anchor view with its items in the order they were added. A tap on an item
 * reports the item's position and closes the popup.
 */
public class QuickAction {
	private final PopupWindow mWindow;
	private final ViewGroup mTrack;
	private OnActionItemClickListener mListener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context context) {
		mTrack = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.quickaction, null);
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a tap outside the popup close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	public void addActionItem(ActionItem action, Context context) {
		View item = LayoutInflater.from(context).inflate(R.layout.action_item, mTrack, false);
		((ImageView) item.findViewById(R.id.iv_icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.tv_title)).setText(action.getTitle());

		// Items carry no id of their own, so the position is also the action id.
		final int pos = mTrack.getChildCount();
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, pos);
				}
				mWindow.dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
