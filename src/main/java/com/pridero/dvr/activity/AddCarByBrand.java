/*
 * Shows car brands fetched from the server, grouped by each brand's index string, and hands the
 * tapped brand's name back to the calling activity. On create, a POST through the shared Volley
 * queue fetches the brands. The response is flattened into CarModel objects, split into groups and
 * given to ListAdapter. Each list row holds a GridView that CarGridAdapter fills with one group's
 * cars. Tapping a grid cell puts that car's name in the result intent with code
 * Contact.ADDCAR_BRAND and finishes the activity.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;
import com.pridero.dvr.bean.CarModel;
import com.pridero.dvr.network.HttpUrls;
import com.pridero.dvr.network.HttpUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddCarByBrand extends Activity implements View.OnClickListener{
	private ImageView ret;
	private TextView titleView;
	private ListView mCarList;
	
	private BaseAdapter adapter;

	/**
	 * Maps group position (0, 1, 2, …) to that group's index string; it is rebuilt on each
	 * successful response.
	 */
	private HashMap<Integer, String> alphaIndexer;
	private TextView overlay;
	private WindowManager windowManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		setContentView(R.layout.activity_addcarbrand);
		
		initView();
		titleView.setText(getResources().getString(R.string.add_car));
	}

	private void initView() {
		titleView = (TextView)findViewById(R.id.title);
		ret = (ImageView)findViewById(R.id.ret);
		
		mCarList = (ListView) findViewById(R.id.car_list);

		// The request is asynchronous, so the list gets its adapter only when the response
		// arrives; the returned list is not used here.
		getCarNames();
		ret.setOnClickListener(this);
		mCarList.setOnItemClickListener(new CarListOnItemClick());

	}

	/**
	 * Returns straight away; names is filled later, when the response callback runs, and that
	 * callback builds the groups and adapter itself.
	 */
	private List<CarModel> getCarNames() {
		List<CarModel> names = new ArrayList<CarModel>();
		
		Map<String, String> dataMap = new HashMap<String, String>();
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.CARBRANDURL, dataMap, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);

					// Expected shape: body is an array of objects, each with a "module" array of
					// cars carrying car_name, car_logo and car_index. A missing body or module
					// gives null, so length() throws and control lands in the catch with the
					// load-fail toast.
					JSONArray bodyArray = jsonObject.optJSONArray("body");
					for(int i = 0; i<bodyArray.length(); i++){
						JSONObject itemObject = bodyArray.optJSONObject(i);
						
						JSONArray jsonArray = itemObject.optJSONArray("module");
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject carObject = jsonArray.getJSONObject(j);
							String carName = carObject.optString("car_name");
							String carLogo = carObject.optString("car_logo");
							String carIndex = carObject.optString("car_index");
							
							CarModel carModel = new CarModel();
							carModel.setCarName(carName);
							carModel.setNameSort(carIndex);
							carModel.setCarLogo(carLogo);
							
							names.add(carModel);
						}
					}

					// A new key is added whenever a car's index differs from the previous car's,
					// so groups follow response order. Example: indexes A, A, B, C, C give {0:A,
					// 1:B, 2:C}. The first car is compared with " " and so starts a group unless
					// its own index is " ".
					alphaIndexer = new HashMap<Integer, String>();
					int k = 0;
					for (int i = 0; i < names.size(); i++) {
						String currentStr = names.get(i).getNameSort();
						String previousStr = (i - 1) >= 0 ? names.get(i - 1).getNameSort() : " ";
						
						if (!previousStr.equals(currentStr)) {
							alphaIndexer.put(k, names.get(i).getNameSort());
							k++;
						}
					}
					
			        
					// Each group gathers every car whose index equals the group's string, scanning
					// the whole list. Each car is stored as a map of namesort, car_name and
					// car_logo, the keys the adapters read.
					ArrayList<ArrayList<HashMap<String, String>>> mList = new ArrayList<ArrayList<HashMap<String, String>>>();
					for (int j = 0; j < alphaIndexer.size(); j++) {
						String alpha = alphaIndexer.get(j);
						ArrayList<HashMap<String, String>> mListForGridView = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < names.size(); i++) {
							if (names.get(i).getNameSort().equals(alpha)) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("namesort", names.get(i).getNameSort());
								map.put("car_name", names.get(i).getCarName());
								map.put("car_logo", names.get(i).getCarLogo());
								mListForGridView.add(map);
							}
						}
						mList.add(mListForGridView);
					}
					
			        
					adapter = new ListAdapter(AddCarByBrand.this, mList);
					mCarList.setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse or runtime error ends here without an adapter being set, so the
					// list stays empty.
					Toast.makeText(AddCarByBrand.this, getResources().getString(R.string.load_fail), Toast.LENGTH_SHORT).show();
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {				
			}
		});

		
		return names;
	}

	/**
	 * Adds a translucent TextView window over the activity that is neither touchable nor focusable
	 * and starts invisible.
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}


	/**
	 * Caches a grid cell's two views in the cell's tag, so recycled cells skip findViewById.
	 */
	private class GridViewHolder {
		ImageView carLogo;
		TextView carName;
	}

	private class CarGridAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<HashMap<String, String>> datas;

		public CarGridAdapter(ArrayList<HashMap<String, String>> datas, Context context) {
			this.datas = datas;
			this.context = context;
		}

		@Override
		public int getCount() {
			// Null data gives an empty grid rather than an exception.
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas == null ? null : datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder gridViewHolder;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.car_brand_grid_item, null);
				gridViewHolder = new GridViewHolder();
				gridViewHolder.carLogo = (ImageView) convertView.findViewById(R.id.car_logo);
				gridViewHolder.carName = (TextView) convertView.findViewById(R.id.car_name);

				convertView.setTag(gridViewHolder);
			} else {
				gridViewHolder = (GridViewHolder) convertView.getTag();
			}

			String carLogo = datas.get(position).get("car_logo");
			String carName = datas.get(position).get("car_name");
			// Logo loading goes through the app-wide image loader with the shared display options.
			MyApplication.imageLoader.displayImage(carLogo, gridViewHolder.carLogo, MyApplication.options);
			gridViewHolder.carName.setText(carName);
			return convertView;
		}
	}

	class CarListOnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// A row is one index group, the list of its cars; a tap outside its grid shows the
			// group's letter.
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, String>> group = (ArrayList<HashMap<String, String>>) mCarList.getAdapter().getItem(pos);

			// get(0) holds because every group built in the response handler takes its string from
			// an existing car, so it has at least one entry.
			Toast.makeText(AddCarByBrand.this, group.get(0).get("namesort"), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	/**
	 * Adapter for the outer list: one row per group, each row an index header above a grid of that
	 * group's cars.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<ArrayList<HashMap<String, String>>> list;

		public ListAdapter(Context context, ArrayList<ArrayList<HashMap<String, String>>> list) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.gv = (GridView) convertView.findViewById(R.id.car_brand_grid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String currentStr = list.get(position).get(0).get("namesort");
			// A new CarGridAdapter and click listener are set on every bind, because a recycled
			// row may have shown another group.
			holder.gv.setAdapter(new CarGridAdapter(list.get(position), context));
			holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
					Intent intent = new Intent();
					 Bundle bundle = new Bundle();  
			         // position picks the group and itemPosition the car inside it; the brand name
			         // goes back under key "carBrand".
			         bundle.putString("carBrand", list.get(position).get(itemPosition).get("car_name"));          
			         intent.putExtras(bundle);     
			         //将Intent传递给Activity  
			         setResult(Contact.ADDCAR_BRAND, intent); 
			         finish();
				}
			});
			String previousStr;
			if ((position - 1) >= 0) {
				previousStr = list.get(position - 1).get(0).get("namesort");
			} else {
				previousStr = " ";
			}

			// The header shows only when the index differs from the previous row's, and row 0 is
			// compared with " ", so it shows. Adjacent rows with the same index, possible when the
			// response lists one index in separate runs, hide the repeated header.
			if (!previousStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		
		
		private class ViewHolder {
			TextView alpha;
			GridView gv;

		}
	}

	/**
	 * Hides the overlay view; overlay is set only by initOverlay, so that must run first.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		// Only the back image finishes the activity; other ids are ignored.
		int id = v.getId();
		switch (id) {
		case R.id.ret:
			finish();
			break;
		default:
			break;
		}
	
	}
}
