/*
 * Shows a grid of POI categories below an anchor view and lets the user toggle each one on or off.
 * Each category's state is read from the "cheselected" SharedPreferences by id, defaulting to on,
 * and chooses both the icon file and the label colour drawn by PhotoWallAdapter. A tap inverts
 * that state, hands it to GlobalParam.spotTypeSelected, marks the Spotindex, redraws the grid and
 * notifies the optional listener. setData copies categories into the list the adapter reads.
 * show() sets the anchor to the close background and the dismiss listener restores the one saved
 * at construction.
 */
package com.alnora.szgc.map.popupwindow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnora.szgc.ForJson.Spotindex;
import com.alnora.szgc.MyApp;
import com.alnora.szgc.R;
import com.alnora.szgc.happytour.download.FileUtil;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.image.ImageDownLoader;
import com.alnora.szgc.service.GlobalParam;

import java.io.File;
import java.util.ArrayList;

public class POICategoriesPopupwindow extends PopupWindow {
	private View upView;
	private Context context;
	private Drawable oldDrawable;
	private GridView gridView;
	private OnSpotCategoriesChangedListener mCategoriesChangedListener;
	/**
	 * Created before init() so the adapter built there holds this same instance; setData refills
	 * it in place.
	 */
	private ArrayList<Spotindex> spotindexs;
	private PhotoWallAdapter adapter;

	public POICategoriesPopupwindow(View upView) {
		this.upView = upView;
		context = upView.getContext();
		// Saved so the dismiss listener can restore it after show() sets the close background.
		oldDrawable = upView.getBackground();
		spotindexs = new ArrayList<Spotindex>();
		init();

	}

	/**
	 * 显示列表是否需要刷新
	 */
	public interface OnSpotCategoriesChangedListener {
		public void onSpotCategoriesChanged();
	}

	public void setOnSpotCategoriesChangedListener(OnSpotCategoriesChangedListener listener) {
		this.mCategoriesChangedListener = listener;
	}

	private void init() {

		View view = LayoutInflater.from(context).inflate(R.layout.layout_poicategories, null);
		this.setContentView(view);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(upView.getContext().getResources().getDrawable(android.R.color.transparent));
		this.setAnimationStyle(R.style.right_popup_anim);
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				POICategoriesPopupwindow.this.upView.setBackgroundDrawable(oldDrawable);

			}
		});
		initView(view);

	}

	private void initView(View rootView) {
		gridView = rootView.findViewById(R.id.gv_pois);
		adapter = new PhotoWallAdapter(context, gridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The current state comes from the preferences, not the Spotindex, so an id never
				// stored reads as selected and its first tap turns it off.
				boolean status = MyApp.getInstance().getSharedPreferences("cheselected", Context.MODE_PRIVATE).getBoolean("" + spotindexs.get(position).getId(), true);
				status = !status;
				// getView and showImage choose icons from the preferences, not from setChecked, so
				// what the grid shows after this refresh follows the stored state.
				GlobalParam.spotTypeSelected(spotindexs.get(position), status);
				spotindexs.get(position).setChecked(status);
				adapter.notifyDataSetChanged();
				if (mCategoriesChangedListener != null) {
					mCategoriesChangedListener.onSpotCategoriesChanged();
				}
			}
		});
	}

	/**
	 * 设置数据
	 * @param mspotindex
	 */
	public void setData(ArrayList<Spotindex> mspotindex) {
		// A null argument keeps the current list; otherwise the contents are replaced and the grid
		// redrawn.
		if (mspotindex != null) {
			spotindexs.clear();
			spotindexs.addAll(mspotindex);
			adapter.notifyDataSetChanged();
		}
	}

	public void show() {
		// Shifted up 6 dp to overlap the anchor's bottom edge.
		showAsDropDown(upView, 0, -dp2Px(upView.getContext(), 6));
		upView.setBackgroundResource(R.drawable.btn_close);
	}

	public void hide() {
		dismiss();
	}

	/**
	 * Rounds half up: 6 dp at density 3 gives 18 + 0.5 = 18.5, cast to 18.
	 */
	private int dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Draws category icons from local files under the main resource folder and drives its own
	 * image loading from the grid's scroll callbacks.
	 */
	public class PhotoWallAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
		final String Pb_Marker = "pb";
		final String Tv_Marker = "tv";
		private final Context context;
		private final GridView mGridView;
		final ImageDownLoader mImageDownLoader;
		private boolean isFirstEnter = true;
		private int mFirstVisibleItem;
		private int mVisibleItemCount;
		ArrayList<Spotindex> listSpot;
		AnimationDrawable animationDrawable;

		public PhotoWallAdapter(Context context, GridView mGridView) {
			this.context = context;
			this.mGridView = mGridView;
			// Shares the outer spotindexs list, so setData changes are seen here without
			// reassigning.
			listSpot = spotindexs;
			mImageDownLoader = ImageDownLoader.getInstance();
			mGridView.setOnScrollListener(this);
		}

		@Override
		public int getCount() {
			return listSpot.size();
		}

		@Override
		public Object getItem(int position) {
			return listSpot.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.type_web_select, parent, false);
				holder = new ViewHolder();
				holder.type_icon = convertView.findViewById(R.id.type_icon);
				holder.type_text = convertView.findViewById(R.id.type_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String path;
			Spotindex info = listSpot.get(position);
			
			SharedPreferences preferences = MyApp.getInstance().getSharedPreferences("cheselected", Context.MODE_PRIVATE);
			// Missing keys count as selected, the same default the click handler uses; selected
			// items get the select icon and transparent text, others the plain icon and the huise
			// colour.
			boolean status = preferences.getBoolean("" + info.getId(), true);
			if (status) {
				path = DefinitionAdv.getMainResourcefolder()+ "/" + info.getSpot_icon_web_select();
				holder.type_text.setTextColor(context.getResources().getColor(R.color.transparent));
			} else {
				path = DefinitionAdv.getMainResourcefolder() + "/" + info.getSpot_icon_web();
				holder.type_text.setTextColor(context.getResources().getColor(R.color.huise));
			}
			// The path doubles as the icon view's tag so showImage can find this view with
			// findViewWithTag.
			holder.type_icon.setTag(path);
			holder.type_text.setText(info.getName());

			// Cleared first so a recycled cell never keeps the previous category's icon when the
			// file is absent or not cached.
			holder.type_icon.setImageBitmap(null);
			if (new File(path).exists()) {
				Bitmap bitmap = ImageDownLoader.getInstance().showCacheBitmap(path);
				if (bitmap != null) {
					holder.type_icon.setImageBitmap(bitmap);
				}
			}
			return convertView;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			// Loads the first screen once, as soon as the grid reports visible items; later loads
			// wait for scrolling to go idle.
			if (isFirstEnter && visibleItemCount > 0) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
				isFirstEnter = false;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				showImage(mFirstVisibleItem, mVisibleItemCount);
			}
		}

		/**
		 * Walks the visible range, rebuilds each icon path with the same preference rule as
		 * getView, and sets the bitmap on the view tagged with that path. A view not found by tag
		 * is skipped, but the memory cache is still updated.
		 */
		private void showImage(final int firstVisibleItem, final int visibleItemCount) {
			
		
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
				
				
				ImageView mImageView;
				String path;
				Spotindex info = listSpot.get(i);
				
				SharedPreferences preferences = MyApp.getInstance().getSharedPreferences("cheselected", Context.MODE_PRIVATE);
				boolean status = preferences.getBoolean("" + info.getId(), true);
				if (status) {
					path = DefinitionAdv.getMainResourcefolder()+ "/" + info.getSpot_icon_web_select();
				} else {
					path = DefinitionAdv.getMainResourcefolder() + "/" + info.getSpot_icon_web();
				}
				
		
				mImageView = mGridView.findViewWithTag(path);
		
				// 这里将ImageView的图片清空是最和适的
				if (mImageView != null) {
					mImageView.setImageBitmap(null);
				}
				Bitmap bitmap = mImageDownLoader.showCacheBitmap(path);
				// On a miss the file is checked before a second lookup, and the result is added to
				// the memory cache for later draws.
				if (bitmap == null) {
					if (FileUtil.fileExist(path)) {
						bitmap = mImageDownLoader.showCacheBitmap(path);
					}
					mImageDownLoader.addBitmapToMemoryCache(path, bitmap);
					if (mImageView != null && bitmap != null) {
						mImageView.setImageBitmap(bitmap);
					}
				} else if (mImageView != null) {
					mImageView.setImageBitmap(bitmap);
				}
			}
		}

		public final class ViewHolder {
			ImageView type_icon;
			TextView type_text;
		}

	}
}
