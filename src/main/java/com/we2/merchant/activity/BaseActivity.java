package com.we2.merchant.activity;

import com.we2.core.Analytics;
import com.we2.core.activities.We2SpiceFragmentActivity;
import com.we2.merchant.R;

public class BaseActivity extends We2SpiceFragmentActivity {
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance(getApplication()).activityStart(this, R.string.crittercismKey);
    }
}
