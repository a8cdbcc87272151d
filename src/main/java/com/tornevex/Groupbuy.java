package com.tornevex;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.drarilor.Url;

/**
 * 团购产品列表 (Main's 团购): Bookproduct's list on Url.URL_LIST, whose rows open Singleproduct as
 * deals that can be bought.
 */
public class Groupbuy extends Bookproduct {
	public Groupbuy() {
		url = Url.URL_LIST;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tv_title)).setText("团购");
	}

	/** A row's deal is bought, not booked. */
	@Override
	public void startActivity(Intent intent) {
		intent.removeExtra("isbook");
		super.startActivity(intent);
	}
}
