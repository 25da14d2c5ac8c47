/*
 * Shows a merchant's customers in two lists, connected and disconnected, loaded once when the view
 * is created through Customer.getMyCustomers on the fragment's spice manager. The fragment itself
 * is the callback: getMyCustomers builds an adapter for each non-null list and reveals its
 * section, while onApiError hides the spinner and shows an error in bgText. A tap on a row in
 * either list goes to the hosting activity, which onAttach requires to implement
 * OnCustomersListFragmentListener. Both sections start hidden, and bgText is the fallback when
 * both lists come back empty.
 */
package com.we2.merchant.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.we2.core.CircleImageTransformation;
import com.we2.core.model.Customer;
import com.we2.core.model.User;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

import java.util.ArrayList;

public class CustomersFragment extends BaseFragment implements Customer.CustomerActions {
	
	/**
	 * Message area for errors and the empty case; hidden once any customer is shown.
	 */
	private TextView bgText;
	private LinearLayout usersConnected;
	private LinearLayout usersDisconnected;
	
	private ProgressBar progressSpinner;
    private UsersAdapter customersConnectedAdapter;
    private UsersAdapter customersDisconnectedAdapter;
    
    private ListView listView = null;
    private ListView listViewDis = null;
    
    /**
     * The hosting activity, set in onAttach; every row tap is passed to it.
     */
    private OnCustomersListFragmentListener onCustomersListFragmentListener;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time, with the activity
            // named in the message, rather than on the first tap.
            onCustomersListFragmentListener = (OnCustomersListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCustomersListFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customers, null);
        initView(view);
        // The spinner stays visible until one of the two callbacks hides it.
        showLoading();
        Customer.getMyCustomers(getSpiceManager(), getActivity().getApplicationContext(), this);
        return view;
    }

    private void initView(View view) {
        bgText = (TextView) view.findViewById(R.id.bgText);
        usersConnected = (LinearLayout) view.findViewById(R.id.usersConnected);
        usersDisconnected = (LinearLayout) view.findViewById(R.id.usersDisconnected);
        progressSpinner = (ProgressBar) view.findViewById(R.id.progressSpinner);
        listView = (ListView) view.findViewById(R.id.listViewCustomers);
        listViewDis = (ListView) view.findViewById(R.id.listViewCustomersDis);

        // Each section stays hidden unless its list arrives non-empty.
        usersConnected.setVisibility(View.GONE);
        usersDisconnected.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // The row's own click listener set in getView also calls onCustomerClick with the
                // same user.
                User user = (User) customersConnectedAdapter.getItem(position);
                onCustomersListFragmentListener.onCustomerClick(user);
            }
        });
        listViewDis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                User user = (User) customersDisconnectedAdapter.getItem(position);
                onCustomersListFragmentListener.onCustomerClick(user);
            }
        });
    }
    
    private void hideLoading() {
        // The view fields are null until initView has run.
        if(progressSpinner != null) {
        	progressSpinner.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        if(progressSpinner != null) {
        	progressSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void showListMessage(String s) {
        if(bgText != null) {
            bgText.setText(s);
            bgText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onApiError(com.we2.core.model.Error e) {
        Ln.e("Error getMerchantCustomers %s", e.toString());
        hideLoading();
        showListMessage(getString(R.string.errorGetMyCustomersAPI));
    }

    @Override
    public void getMyCustomers(Customer customer) {
        Ln.v("getMerchantCustomers Success %s", customer.toString());
        if (customer.getConnected() != null) {
        	// A new adapter is built per response, giving the list its data in one step.
        	customersConnectedAdapter = new UsersAdapter(getActivity(), customer.getConnected(), onCustomersListFragmentListener);
            listView.setAdapter(customersConnectedAdapter);
            if (customer.getConnected().size() > 0) {
                usersConnected.setVisibility(View.VISIBLE);
                // INVISIBLE, not GONE: the message keeps its space in the layout.
                bgText.setVisibility(View.INVISIBLE);
            }
        }
        if (customer.getDisconnected() != null) {
        	customersDisconnectedAdapter = new UsersAdapter(getActivity(), customer.getDisconnected(), onCustomersListFragmentListener);
            listViewDis.setAdapter(customersDisconnectedAdapter);
            if (customer.getDisconnected().size() > 0) {
                usersDisconnected.setVisibility(View.VISIBLE);
                bgText.setVisibility(View.INVISIBLE);
            }
        }
        hideLoading();

        try {
            // ListView.getCount reports 0 with no adapter, so a null connected list and an empty
            // disconnected list give 0 and 0, and the empty message shows.
            if(listView.getCount() == 0 && listViewDis.getCount() == 0) {
                showListMessage(getString(R.string.errorFragmentCustomersEmpty));
            }
        } catch (NullPointerException e) {
            // If the list views are null, the exception is only logged and no message is shown.
            Ln.d("%s", e.getMessage());
        }
    }

    /**
     * Adapter for one list of users; each row shows a circular photo and the nickname and reports
     * taps to the listener.
     */
    static class UsersAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<User> users;
        OnCustomersListFragmentListener onCustomersListFragmentListener;

        public UsersAdapter(Context context, ArrayList<User> users, OnCustomersListFragmentListener onCustomersListFragmentListener) {
            this.context = context;
            this.users = users;
            this.onCustomersListFragmentListener = onCustomersListFragmentListener;
        }

        @Override
        public int getCount() {
            // A null list yields no rows.
            return users != null ? users.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return users != null ? users.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                // Views are inflated once per row and cached in the tag; the typeface is set only
                // then.
                convertView = View.inflate(context, R.layout.view_user, null);
                ViewHolder holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.imageViewUser);
                holder.text = (TextView) convertView.findViewById(R.id.textViewEmailUser);
                holder.text.setTypeface(We2Application.font);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            User user = users.get(position);
            String imageUrl = user.getImageUrl();
            // An empty URL shows the row's default image in place of a recycled row's; a failed
            // load shows empty_circle.
            if (!TextUtils.isEmpty(imageUrl)) {
                Picasso.with(context).load(imageUrl).error(R.drawable.empty_circle).transform(new CircleImageTransformation()).into(holder.image);
            } else {
                // Cancelling stops a load still pending for the recycled row's previous user from
                // replacing the default image.
                Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageResource(R.drawable.ic_user_gray);
            }
            holder.text.setText(user.getNickname());
            // Re-created on each bind so it captures this position; getItem re-reads the list when
            // the tap happens.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCustomersListFragmentListener.onCustomerClick((User) getItem(position));
                }
            });
            return convertView;
        }

        private static class ViewHolder {
            ImageView image;
            TextView text;
        }
    }

    /**
     * Implemented by the hosting activity; receives the user behind a tapped row.
     */
    public interface OnCustomersListFragmentListener {
        public void onCustomerClick(User user);
    }
}
