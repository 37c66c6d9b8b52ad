/*
 * Shows ten fixed sample keys in the search list of the base fragment layout through
 * SearchKeyAdapter.
 */
package com.melrelio.figure.share.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.adapter.SearchKeyAdapter;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragment_view);
		ListView listview = (ListView) findViewById(R.id.search_view_list);
		SearchKeyAdapter adapter = new SearchKeyAdapter(this);
		List<String> keys = new ArrayList<String>(); 
		keys.add("测试1");
		keys.add("测试2");
		keys.add("测试3");
		keys.add("测试4");
		keys.add("测试5");
		keys.add("测试6");
		keys.add("测试7");
		keys.add("测试8");
		keys.add("测试9");
		keys.add("测试10");
		// The keys are given to the adapter before it is attached, so the list draws all ten on
		// its first layout.
		adapter.setKeys(keys);
		listview.setAdapter(adapter);
	}
}
