package com.w2.apps.go.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.w2.apps.go.R;
import com.w2.libraries.chrome.utils.WWUtil;

public class NavigationMenuAdapter extends BaseAdapter {
	private Context mContext;
	private int[] mMenuImages;

	public NavigationMenuAdapter(Context context, int[] menuImages) {
		mContext = context;
		mMenuImages = menuImages;
	}

	@Override
	public int getCount() {
		return mMenuImages.length;
	}

	@Override
	public Object getItem(int position) {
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

		if (convertView == null) {
			view = inflater.inflate(R.layout.nav_menu_item, parent, false);
		}

		ImageView imageView = WWUtil.applyImage(view, R.id.menuItem_image,
				mMenuImages[position]);

		return imageView;
	}
	
	

}
