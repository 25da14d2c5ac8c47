/*
 * Shows the employee login panel and passes a tap on its pager selector to the hosting activity.
 * onAttach casts the activity to OnLoginEmployeeListener and throws if it does not implement that
 * interface, so the listener is stored before the view can be tapped.
 */
package com.we2.merchant.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.we2.merchant.R;
import com.we2.merchant.We2Application;

public class LoginEmployeeFragment extends BaseFragment {

    private LinearLayout pagerContainer;
    private OnLoginEmployeeListener onLoginEmployeeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_employee, null);

        pagerContainer = (LinearLayout) view.findViewById(R.id.login_employee_pager_selector);
        pagerContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The log line is written only in debug builds; the listener call runs either way.
                if (We2Application.isDebugVersion)
                    Log.d(getClass().getName(), "OnClick On loginEmployee");
                if (onLoginEmployeeListener != null)
                    onLoginEmployeeListener.onLoginEmployeePagerClick();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            onLoginEmployeeListener = (OnLoginEmployeeListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description so the error names the host that lacks the
            // interface.
            throw new ClassCastException(activity.toString() + " must implement OnLoginEmployeeListener");
        }
    }

    /**
     * Handle interaction event from Activity
     * 
     */
    public interface OnLoginEmployeeListener {
        /**
         * Called once for each tap on the pager selector.
         */
        public void onLoginEmployeePagerClick();
    }
}
