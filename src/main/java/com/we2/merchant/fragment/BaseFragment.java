/*
 * Common base for the merchant fragments: each time one starts, the hosting activity is reported
 * to Analytics with a key string resource.
 */
package com.we2.merchant.fragment;

import com.we2.core.Analytics;
import com.we2.core.fragments.We2BaseSpiceFragment;
import com.we2.merchant.R;

public class BaseFragment extends We2BaseSpiceFragment {

    @Override
    public void onStart() {
        super.onStart();
        Analytics.getInstance(getActivity().getApplication()).activityStart(getActivity(), R.string.crittercismKey);
    }
}
