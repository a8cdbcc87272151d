package com.tornevex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** TabHost as on a phone: its tabs get their indicator views (Robolectric's shadows keep only the specs). */
@Implements(TabHost.class)
public class PhoneTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
