package com.tornevex;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/** AbsSpinner as on a phone: a new selection reaches the listener once, at layout (Robolectric's shadow also calls it at once). */
@Implements(AbsSpinner.class)
public class PhoneSpinner extends ShadowAdapterView {
}
