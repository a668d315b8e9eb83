package com.shtiger.wifizq.booster.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.shtiger.wifizq.R;

/**
 * 主界面：显示测速页
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout's fragment binds its views while it is inflated, so the page can be shown at once.
		setContentView(R.layout.activity_main);
		getSupportFragmentManager().findFragmentById(R.id.page).setUserVisibleHint(true);
	}
}
