package com.elrevan.wifi.base;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: a support Fragment.
 */
public class BaseFragment extends Fragment {
}
