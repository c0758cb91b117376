/*
 * Shows a drop-down list of up to 20 tour spots below an anchor view, nearest first, and opens the
 * tapped spot through the owning activity. init() picks a source list from GlobalParam and MyApp,
 * keeps entries whose getToSelfDistance from the rough location is under 10000, sorts them with
 * ITourDataSort and trims the tail. It runs in the constructor and again on every show(). show()
 * then sizes the list container from the row count and the room left below the anchor. While the
 * window is open the anchor shows btn_close, and dismissing restores its old background and then
 * runs the optional hide listener.
 */
package com.alnora.szgc.map.popupwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.NewGuidMapActivity_SdkMapNew;
import com.alnora.szgc.R;
import com.alnora.szgc.data.ITourData;
import com.alnora.szgc.floatwindow.FenceTool;
import com.alnora.szgc.happytour.utils.OtherUtil;
import com.alnora.szgc.image.RoundedImageView;
import com.alnora.szgc.service.GeoCoordinate;
import com.alnora.szgc.service.GlobalParam;
import com.alnora.szgc.total.imagedownloader.OnImageDownloadedReturn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GuiderSpotListPopupWindow extends PopupWindow {
	private int defaultHeight;
	private int itemHeight;
	private RecyclerView recyclerView;
	private Context context;
	private View upView;
	private Drawable oldDrawable;
	private RelativeLayout rl_height;
	/**
	 * Rough-location coordinates set in init() before filtering and read by ITourDataSort; they
	 * stay 0 until a non-empty source list is first seen.
	 */
	double mylat = 0;
	double mylng = 0;
	private SpotAdapter spotAdapter;
	/**
	 * The same list instance is handed to SpotAdapter, so init() refills it in place and then only
	 * needs notifyDataSetChanged().
	 */
	private List<ITourData> dataSource;
	private PopupWindow.OnDismissListener onDismissListener;
	private TextView no_spot;
	private NewGuidMapActivity_SdkMapNew activity;

	public GuiderSpotListPopupWindow(View upView, NewGuidMapActivity_SdkMapNew activity) {
		this.activity = activity;
		this.upView = upView;
		context = upView.getContext();
		// Saved once here so the dismiss listener can put the anchor back after show() replaces
		// its background.
		oldDrawable = upView.getBackground();
		View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_guiderspotlist, null);
		this.setContentView(view);
		this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(upView.getContext().getResources().getDrawable(android.R.color.transparent));
		this.setAnimationStyle(R.style.right_popup_anim);
		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				GuiderSpotListPopupWindow.this.upView.setBackgroundDrawable(oldDrawable);
				if (onDismissListener != null) {
					onDismissListener.onDismiss();
				}
			}
		});

		rl_height = view.findViewById(R.id.rl_height);

		LinearLayout content = view.findViewById(R.id.content);
		// Tapping the content container dismisses the window.
		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hide();
			}
		});

		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		no_spot = view.findViewById(R.id.no_spot);
		no_spot.setText(String.format(context.getString(R.string.no_spot), 10));
		dataSource = new ArrayList<ITourData>();
		spotAdapter = new SpotAdapter(dataSource);
		recyclerView.setAdapter(spotAdapter);

		// Converted once to pixels; show() multiplies itemHeight by the row count and uses
		// defaultHeight when the list is empty.
		itemHeight = dp2Px(activity, 64); // item高度64dp
		defaultHeight = dp2Px(activity, 200);// 默认200dp

		// Fills the list at construction; show() calls init() again so each opening reflects the
		// current location and sources.
		init();

	}

	public void setOnHideListener(OnDismissListener hide) {
		onDismissListener = hide;
	}

	public void hide() {
		dismiss();
	}

	/**
	 * Orders spots by ascending distance from mylat/mylng, so the nearest is at index 0 and the
	 * trim in init() drops the farthest. For distances 30 and 120, dist2 - dist1 = 90 > 0 gives
	 * -1, putting 30 first.
	 */
	class ITourDataSort implements Comparator<ITourData> {

		public int compare(ITourData td1, ITourData td2) {
			if ((td1.getToSelfDistance(mylat, mylng) == 0) && (td2.getToSelfDistance(mylat, mylng) == 0)) {
				return 0;
			}
			float dist1 = td1.getToSelfDistance(mylat, mylng);
			float dist2 = td2.getToSelfDistance(mylat, mylng);

			if (dist2 - dist1 > 0) {
				return -1;
			} else if (dist2 - dist1 < 0) {
				return 1;
			} else {
				return 0;
			}

		}

	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncation: 6 dp at density 1.5 gives 9.0 +
	 * 0.5 = 9.5, cast to 9.
	 */
	private int dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public void show() {
		init();

		int count = dataSource.size();
		if (count == 0) {
			rl_height.getLayoutParams().height = defaultHeight;
		} else {

			// The anchor's bottom edge in grandparent coordinates is its y in the parent plus the
			// parent's y plus its height; the space below that caps the list. Parent and
			// grandparent must both be Views for the casts to succeed.
			float y = upView.getY();

			View parent = (View) upView.getParent();
			View parentParent = (View) parent.getParent();
			float height = parent.getY() + y + upView.getHeight();

			float windowHeight = parentParent.getHeight() - height;

			// Five rows at 64 dp and density 2 want 5 * 128 = 640 px; if only 500 px remain below
			// the anchor, the container height is set to 500.
			int listHeight = count * itemHeight;
			if (listHeight <= windowHeight) {
				rl_height.getLayoutParams().height = listHeight;
			} else {
				rl_height.getLayoutParams().height = (int) windowHeight;
			}
		}

		// Pulled up by 6 dp so the window overlaps the anchor's bottom edge.
		showAsDropDown(upView, 0, -dp2Px(upView.getContext(), 6));

		upView.setBackgroundResource(R.drawable.btn_close);
	}

	private void init() {
		List<ITourData> iTourDatas = null;
		MyApp.saveLog("GuiderSpotListPopupWindow GlobalParam.isWalkMode() " + GlobalParam.isWalkMode(), "radius.log");
		// Outside walk mode no source is read here, so the nearby list below is used.
		if (GlobalParam.isWalkMode()) {
			// 自由导览
			if (GlobalParam.getCurrentAppType() == 2) {
				iTourDatas = FenceTool.getPointPlayList();

				MyApp.saveLog("GuiderSpotListPopupWindow 2", "radius.log");
			} else {
				iTourDatas = MyApp.getITourDataList();

			}
		}

		// An empty or missing source falls back to recalculating MyApp's nearby list and using
		// that.
		if ((iTourDatas == null) || (iTourDatas.size() == 0)) {
			MyApp.saveLog("iTourDatas == null || iTourDatas.size() == 0 ", "radius.log");
			MyApp.calcSceneListAround();
			iTourDatas = MyApp.getTourDataListAround();
		}

		dataSource.clear();
		if (iTourDatas != null && iTourDatas.size() > 0) {

			MyApp.saveLog("GuiderSpotListPopupWindow called iTourDatas iSize = " + iTourDatas.size(), "radius.log");

			GeoCoordinate geoCoordinate = GlobalParam.getInstance().getLocationRough();
			mylat = geoCoordinate.getLatitude();
			mylng = geoCoordinate.getLongitude();
			for (int i = 0; i < iTourDatas.size(); i++) {
				// Entries whose getToSelfDistance is 10000 or more are left out.
				if (iTourDatas.get(i).getToSelfDistance(mylat, mylng) < 10000) {

					dataSource.add(iTourDatas.get(i));

				}
			}
			Collections.sort(dataSource, new ITourDataSort());
			int iSize = dataSource.size();

			// 个数只保留前20个
			for (; iSize > 20;) {
				dataSource.remove(iSize - 1);
				iSize = dataSource.size();

			}

		} else {

			MyApp.saveLog("GuiderSpotListPopupWindow called iTourDatas  finally size=0 ", "radius.log");

		}

		spotAdapter.notifyDataSetChanged();
		// The empty-state text replaces the list whenever no spot survives the filter.
		if (dataSource.size() == 0) {
			no_spot.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			no_spot.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	class SpotAdapter extends RecyclerView.Adapter<SpotAdapter.MyViewHolder> {
		private List<ITourData> list;
		private Bitmap defaultpicture;

		public SpotAdapter(List<ITourData> datas) {

			list = datas;

			defaultpicture = BitmapFactory.decodeResource(activity.getResources(), R.drawable.defaultpicture);

		}

		@Override
		public int getItemCount() {
			return list.size();
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			// The placeholder is set first so a recycled row never shows the previous spot's
			// thumbnail while the new one loads.
			holder.iv_ico.setImageBitmap(defaultpicture);

			ITourData iTourData = list.get(position);
			holder.tv_spot_tile.setText(iTourData.getTourName());

			final String image = iTourData.getThumbName();
			final ImageView imageView = holder.iv_ico;
			// The tag lets the async callback drop the bitmap if the row has since been rebound to
			// another thumbnail.
			imageView.setTag(image);
			MyApp.getInstance().loadMidImageUnlimited(image, imageView, new OnImageDownloadedReturn() {

				@Override
				public void onSuccess(Bitmap bmp, Object name, ImageView iv, boolean isFromMemory) {
					if ((iv.getTag() != null) && (iv.getTag().equals(image))) {
						imageView.setImageBitmap(bmp);
					}

				}

				@Override
				public void onFailed() {

				}
			});

			// Distance is recomputed at bind time with Location.distanceBetween, in metres from
			// the rough location to the spot, truncated to int; with no location the text view is
			// left unchanged.
			GeoCoordinate geoCoordinate = GlobalParam.getInstance().getLocationRough();
			if (geoCoordinate != null) {
				double nowLatitude = geoCoordinate.getLatitude();
				double nowLongitude = geoCoordinate.getLongitude();

				double poiLatitude = iTourData.getTourLat();
				double poiLongitude = iTourData.getTourLng();

				float[] results = new float[1];
				Location.distanceBetween(nowLatitude, nowLongitude, poiLatitude, poiLongitude, results);
				int distance = (int) results[0];
				String distanceText = "";
				if (distance > -1) {

					distanceText = activity.getString(R.string.destance) + ":" + OtherUtil.FormatDistanceNew(distance);
				}
				holder.spot_distance.setText(distanceText);
			}
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_spot_map_item2, parent, false);

			return new MyViewHolder(view);
		}

		public class MyViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout ll_main;
			public RoundedImageView iv_ico;
			public TextView tv_spot_tile;
			public TextView spot_distance;

			public MyViewHolder(View itemView) {
				super(itemView);

				ll_main = itemView.findViewById(R.id.ll_main);
				iv_ico = itemView.findViewById(R.id.iv_ico);
				tv_spot_tile = itemView.findViewById(R.id.tv_spot_tile);
				spot_distance = itemView.findViewById(R.id.spot_distance);

				ll_main.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The tapped row's layout position indexes the shared list; the window is
						// dismissed before the activity handles the spot's id and type.
						int position = getLayoutPosition();
						ITourData iTourData = list.get(position);
						hide();
						activity.spotListRequest(iTourData.getId(), iTourData.getTourType());
					}
				});

			}

		}

	}

}
