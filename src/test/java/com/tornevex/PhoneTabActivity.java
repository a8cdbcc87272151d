package com.tornevex;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** TabActivity as on a phone: its own TabHost from the tab_content layout (Robolectric's shadow gives an empty one). */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class PhoneTabActivity extends ShadowActivityGroup {
}
