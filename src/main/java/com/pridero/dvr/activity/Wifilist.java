/*
 * Shows the Wi-Fi entries stored on a connected device and lets the user delete one by tapping it
 * or add one through an input dialog. Every request goes through wifiConnect.connectToHost with a
 * '*'-separated command string and mHandler, and the reply comes back as a message whose what code
 * selects how configs is updated. configs is the same list the WifiAdapter reads, so the handler
 * changes it in place and then calls notifyDataSetChanged. On success, delete and insert update
 * the list locally from state saved before the request was sent (currentPosition, wifiNameInput,
 * wifiPassword) instead of querying again.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.WifiAdapter;
import com.pridero.dvr.bean.WifiConfig;
import com.pridero.dvr.util.WifiConnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Wifi列表页面
 *
 */
public class Wifilist extends Activity implements AdapterView.OnItemClickListener,android.content.DialogInterface.OnClickListener, View.OnClickListener{
	
	private ListView wifilistView;
	private TextView addTextView,titleView;
	private ImageView backView;
	private List<WifiConfig> configs;
	private WifiAdapter adapter;
	private int currentPosition;
	/**
	 * Sent as the last field of every insert command and stored on the entry added locally;
	 * nothing on this screen assigns it another value.
	 */
	private String security_type="2";
	private WifiConnect wifiConnect;
	private EditText ssidView,passView;
	private String wifiNameInput,wifiPassword;
	
	
    /**
     * Each reply, ERROR included, falls through to notifyDataSetChanged at the end, so the adapter
     * is refreshed even when configs did not change.
     */
    private Handler mHandler=new Handler(){
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WifiConnect.QUERYSUCCESS:
				// The query reply is a JSON array text under the "data" bundle key, with objects
				// holding ssid, password and type; optString gives an empty string for a missing
				// field.
				String jsonStr=msg.getData().getString("data");
				try {
					JSONArray jsonArray=new JSONArray(jsonStr);
					// Clearing first makes a repeated query replace the list rather than append to
					// it; a JSONException leaves only the entries parsed before the bad element.
					configs.clear();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject json=jsonArray.getJSONObject(i);
						WifiConfig config=new WifiConfig(json.optString("ssid"),json.optString("password"),json.optString("type"));
						configs.add(config);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case WifiConnect.DELETESUCCESS:
				// Removes by the index saved in onItemClick, so it relies on the list keeping the
				// same order between the confirm and this reply.
				configs.remove(currentPosition);
				Toast.makeText(Wifilist.this, "\ufffd\ufffd\ufffd\ufffd\u027e\ufffd\ufffd\ufffd\u0279\ufffd", Toast.LENGTH_SHORT).show();
				break;
				
			case WifiConnect.INSERTSUCCESS:
				// Appends an entry built from the values captured when the insert command was
				// sent, rather than asking the device for the list again.
				configs.add(new WifiConfig(wifiNameInput, wifiPassword, security_type));
				break;
	        case WifiConnect.ERROR:
	        	Toast.makeText(Wifilist.this, getResources().getString(R.string.check_wifiap), Toast.LENGTH_SHORT).show();
	        	break;
				
			}
			adapter.notifyDataSetChanged();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_lisst);
		wifilistView=(ListView) findViewById(R.id.wifi_list);
		addTextView=(TextView) findViewById(R.id.time_text);
		titleView=(TextView) findViewById(R.id.title);
		backView=(ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
		titleView.setText("\ufffd\ufffd\ufffd\ufffdWIFI\ufffd\u0431\ufffd");
		addTextView.setVisibility(View.VISIBLE);
		addTextView.setText("\ufffd\ufffd\ufffd");
		addTextView.setOnClickListener(this);
		configs=new ArrayList<WifiConfig>();
		adapter=new WifiAdapter(configs, Wifilist.this);
		wifilistView.setAdapter(adapter);
		wifilistView.setOnItemClickListener(this);
		wifiConnect=new WifiConnect(this);
		// The list stays empty until the asynchronous query answers with QUERYSUCCESS.
		wifiConnect.connectToHost(mHandler, "query");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		AlertDialog dialog=new AlertDialog.Builder(this).setMessage("\u0237\ufffd\ufffd\u027e\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00bc\ufffd\ufffd")
				 .setNegativeButton("\u0221\ufffd\ufffd", this)
				 .setPositiveButton("\u0237\ufffd\ufffd",this)
				 .create();
		dialog.show();
		// Saved for the dialog's positive button and for the DELETESUCCESS branch, which both read
		// it later.
		currentPosition=position;
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// The negative button falls through and does nothing.
		case DialogInterface.BUTTON_POSITIVE://确定
			// Builds "delete*" followed by the SSID, so an entry named Home sends "delete*Home".
			wifiConnect.connectToHost(mHandler, "delete*"+adapter.getItem(currentPosition).getSsid());
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			this.onBackPressed();
			break;
			
		case R.id.time_text:
	
			this.getLayoutInflater();
			View view=LayoutInflater.from(this).inflate(R.layout.wifi, null);
			ssidView=(EditText) view.findViewById(R.id.wifi_nameinput);
			passView=(EditText) view.findViewById(R.id.wifi_pwd_et);
			AlertDialog dialog=new AlertDialog.Builder(this).setNegativeButton("\u0221\ufffd\ufffd", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setPositiveButton("\u0237\ufffd\ufffd", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					wifiNameInput=ssidView.getText().toString();
					wifiPassword=passView.getText().toString();
					// Fields are joined with '*': name Home, password 12345678 and type 2 give
					// "insert*Home*12345678*2"; the name and password stay in fields so
					// INSERTSUCCESS can add the same entry.
					wifiConnect.connectToHost(mHandler, "insert*"+wifiNameInput+"*"+wifiPassword+"*"+security_type);
				}
			}).create();
			// Zero spacing on all four sides lets the inflated name and password form fill the
			// dialog body.
			dialog.setView(view, 0, 0, 0, 0);
			dialog.show();
			break;

		default:
			break;
		}
		
	}
}
