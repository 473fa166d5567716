/*
 * Adapts two parallel resource arrays to menu rows, where position i shows image mMenuImages[i]
 * and label mMenuLabels[i]. The count comes from the image array, so the label array must be at
 * least as long.
 */
package com.w2.apps.go.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.w2.apps.go.R;
import com.w2.libraries.chrome.utils.WWUtil;

public class NavigationMenuAdapter extends BaseAdapter {
	private Context mContext;
	private int[] mMenuImages;
	private int[] mMenuLabels;

	public NavigationMenuAdapter(Context context, int[] menuImages, int[] menuLabels) {
		mContext = context;
		mMenuImages = menuImages;
		mMenuLabels = menuLabels;
	}

	@Override
	public int getCount() {
		return mMenuImages.length;
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed; callers work by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = convertView;

		// A recycled row is reused as is, and only its image and text are reset below.
		if (convertView == null) {
			view = inflater.inflate(R.layout.nav_menu_item, parent, false);
		}

		WWUtil.applyImage(view, R.id.menuItem_image,
				mMenuImages[position]);
		((TextView) view.findViewById(R.id.label_textview)).setText(mMenuLabels[position]);

		return view;
	}
	
	

}
