/*
 * Lets the user pick one of three localized sex labels from a list and returns the choice to the
 * caller. initView creates the list and the adapter over it; onCreate then fills the list before
 * attaching the adapter. Tapping an item sends the label back as the "sex" extra with result code
 * 10007 and closes the screen.
 */
package com.pridero.dvr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.SexChangeAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.contact.Contact;

import java.util.ArrayList;
import java.util.List;

public class UserSexActivity extends Activity implements View.OnClickListener{

    private ImageView ret;

    private TextView title;

    private ListView lv;

    private List<String> sexs;

    private SexChangeAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.activityList.add(this);
        // Reuses the activity_plus_car_color layout and changes only its title, in initView.
        setContentView(R.layout.activity_plus_car_color);
        initView();
        // initView must run first, because it creates sexs and builds the adapter over this same
        // list. The entries are added before setAdapter, so they show when the adapter is
        // attached.
        sexs.add(getResources().getString(R.string.male));
        sexs.add(getResources().getString(R.string.female));
        sexs.add(getResources().getString(R.string.unknow));
        initItemClick();
        lv.setAdapter(adapter);

    }

    private void initView(){
        lv = (ListView) findViewById(R.id.lv_plus_car_color);
        title = (TextView) findViewById(R.id.title);
        ret = (ImageView) findViewById(R.id.ret);
        title.setText(getResources().getString(R.string.sex));
        sexs = new ArrayList<String>();
        ret.setOnClickListener(this);
        adapter= new SexChangeAdapter(sexs,this);
    }

    private void initItemClick() {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetInvalidated();
                // The result carries the label text itself, so the caller receives the string as
                // shown in the current locale.
                String sex = sexs.get(position);
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("sex",sex);
                data.putExtras(bundle);
                // 10007 is the result code the caller must check for.
                setResult(Contact.SET_SEX,data);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
        case R.id.ret:
            // Back finishes without calling setResult, so the caller gets RESULT_CANCELED and no
            // data.
            finish();
            break;
        }
    }
}
