/*
 * Lists a merchant's ad campaigns fetched from the server and gives each row a button that stops
 * or removes its campaign. The campaign list and its adapter are static, shared by the fragment
 * and by the static helpers the row buttons call, so removeAdCampaign, stopAdCampaign and
 * updateCampaigns all work on the same list whichever fragment instance is on screen. onResume
 * fetches the list and hands it to the adapter with init, which must happen before any row is
 * drawn because getView uses the context init stores. A stop is followed by a full refetch through
 * updateCampaigns, while a removal edits the local list and redraws.
 */
package com.we2.merchant.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.we2.core.We2CoreApp;
import com.we2.core.model.AdCampaign;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;
import com.we2.merchant.activity.CreateAdActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AdsFragment extends BaseFragment {

    /**
     * The last list returned by the server; null until the first successful fetch.
     */
    private static ArrayList<AdCampaign> adsCampaign;
    /**
     * One adapter for the whole process; its context is whichever activity last passed through
     * init.
     */
    static final AdsAdapter adsAdapter = new AdsAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ads, null);
        view.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning from CreateAdActivity triggers onResume, which refetches, so a newly
                // created ad shows up.
                startActivity(new Intent(getActivity(), CreateAdActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String merchantId = We2CoreApp.getMainUser(getActivity().getApplicationContext()).getMerchantId();
        // Held in a final local so the server callback can attach the adapter once the answer
        // arrives.
        final ListView listView = (ListView) getView().findViewById(R.id.listViewAds);
        We2Server.getAdCampaigns(getActivity(), merchantId, new We2Connection.OperationListener() {
            @Override
            public void onOperationCompleted(int statusCode, Object object) {
                // The screen may have been left before the answer came.
                if (getActivity() == null)
                    return;
                if (statusCode == We2Connection.OperationListener.OK) {
                    // Unchecked cast: a non-list result with OK status would throw
                    // ClassCastException here.
                    adsCampaign = (ArrayList<AdCampaign>) object;
                    adsAdapter.init(getActivity(), adsCampaign);
                    listView.setAdapter(adsAdapter);
                    // init replaced the list wholesale, so the old row views are invalidated, not
                    // just refreshed.
                    adsAdapter.notifyDataSetInvalidated();
                } else {
                    We2Application.showToast(getActivity().getApplicationContext(), getString(R.string.errorNoGetAds));
                }
            }
        });
    }

    /**
     * Same fetch as onResume but needing no view: the adapter is already attached, so swapping its
     * list and notifying is enough.
     */
    private static void updateCampaigns(final Context context) {
        String merchantId = We2CoreApp.getMainUser(context.getApplicationContext()).getMerchantId();
        We2Server.getAdCampaigns(context, merchantId, new We2Connection.OperationListener() {
            @Override
            public void onOperationCompleted(int statusCode, Object object) {
                if (statusCode == We2Connection.OperationListener.OK) {
                    adsCampaign = (ArrayList<AdCampaign>) object;
                    adsAdapter.update(adsCampaign);
                    adsAdapter.notifyDataSetChanged();
                } else {
                    // Uses the passed-in context for both the string and the toast, since no
                    // fragment is at hand here.
                    We2Application.showToast(context, context.getString(R.string.errorNoGetAds));
                }
            }
        });
    }

    /**
     * The campaign passed in is the instance getView took from adsCampaign, so remove finds it by
     * reference. A non-OK status leaves the list and rows untouched, with no message.
     */
    static void removeAdCampaign(final Context context, final AdCampaign adCampaign) {
        We2Server.removeAdCampaign(context, String.valueOf(adCampaign.getId()),
                new We2Connection.OperationListener() {
                    @Override
                    public void onOperationCompleted(int statusCode, Object object) {
                        if (statusCode == We2Connection.OperationListener.OK) {
                            // The list is non-null here because rows, and thus this button, exist
                            // only after a successful fetch.
                            adsCampaign.remove(adCampaign);
                            adsAdapter.update(adsCampaign);
                            adsAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    static void stopAdCampaign(final Context context, final AdCampaign adCampaign) {
        We2Server.stopAdCampaign(context, String.valueOf(adCampaign.getId()),
                new We2Connection.OperationListener() {
                    @Override
                    public void onOperationCompleted(int statusCode, Object object) {
                        if (statusCode == We2Connection.OperationListener.OK) {
                            // The server owns the new status, so the whole list is refetched
                            // rather than edited in place.
                            updateCampaigns(context);
                        }
                    }
                });
    }

    static class AdsAdapter extends BaseAdapter {

        Context context;
        private ArrayList<AdCampaign> adCampaigns;

        public AdsAdapter() {
        }

        /**
         * Must run before the list asks for rows: getView inflates and loads images with this
         * context.
         */
        public void init(Context context, ArrayList<AdCampaign> adCampaigns) {
            this.context = context;
            this.adCampaigns = adCampaigns;
        }

        /**
         * Keeps the context from init and replaces only the list.
         */
        public void update(ArrayList<AdCampaign> adCampaigns) {
            this.adCampaigns = adCampaigns;
        }

        @Override
        public int getCount() {
            // Before the first fetch the list is null and the view shows no rows.
            return adCampaigns != null ? adCampaigns.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return adCampaigns != null ? adCampaigns.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a campaign is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                // Views are inflated once and their children cached; later binds reuse the tag's
                // holder.
                convertView = View.inflate(context, R.layout.view_ad, null);
                ViewHolder holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.imageViewAd);
                holder.removeAd = (ImageView) convertView.findViewById(R.id.removeAd);
                holder.date = (TextView) convertView.findViewById(R.id.textViewDateAd);
                // Set only when the view is created; a recycled row keeps the bold typeface.
                holder.date.setTypeface(We2Application.fontBold);
                holder.text = (TextView) convertView.findViewById(R.id.textViewTextAd);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            final AdCampaign adCampaign = adCampaigns.get(position);
            String imageUrl = adCampaign.getContentImage();
            if (TextUtils.isEmpty(imageUrl)) {
                Ln.d("IMAGE AD NOT FOUND! is empty");
                // fit() sizes the image to the ImageView's measured size; empty_circle is also the
                // placeholder while a real URL loads.
                Picasso.with(context).load(R.drawable.empty_circle).fit().into(holder.image);
            } else {
                Ln.d("loading image %s", imageUrl);
                Picasso.with(context).load(imageUrl).placeholder(R.drawable.empty_circle).fit().into(holder.image);
            }

            // End date comes in seconds
            Long date = Long.valueOf(adCampaign.getEndDate()) * 1000;
            // Today at midnight. HOUR_OF_DAY is set after HOUR, so it wins, and MILLISECOND is
            // left as the current value.
            final Calendar currentDate = Calendar.getInstance(Locale.getDefault());
            currentDate.set(Calendar.HOUR, 0);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);

            final Calendar adCalendarDate = Calendar.getInstance(Locale.getDefault());
            adCalendarDate.setTimeInMillis(date);
            // The end day is moved to 23:59:59; the later HOUR_OF_DAY of 23 overrides HOUR 11.
            adCalendarDate.set(Calendar.HOUR, 11);
            adCalendarDate.set(Calendar.HOUR_OF_DAY, 23);
            adCalendarDate.set(Calendar.MINUTE, 59);
            adCalendarDate.set(Calendar.SECOND, 59);
            // An ad ending today gives about 86,399,000 ms, which divides to 0 days; one ending
            // tomorrow gives about 172,799,000 ms, or 1 day.
            final long daysDiff = getDaysDiff(adCalendarDate, currentDate);
            holder.date.setText(getTextDaysLeft(daysDiff, holder));
            holder.text.setText(adCampaign.getContentText());
            // Statuses other than NOT_STARTED, RUNNIG and ENDED leave the icon as the recycled row had it.
            if (daysDiff > 0) {
                // Days left: the icon shows the action the server status allows.
                switch (adCampaign.getStatus()) {
                    case AdCampaign.NOT_STARTED:
                        holder.removeAd.setImageResource(R.drawable.resume_ad);
                        break;
                    case AdCampaign.RUNNIG:
                        holder.removeAd.setImageResource(R.drawable.pause_ad);
                        break;
                    case AdCampaign.ENDED:
                        holder.removeAd.setImageResource(R.drawable.remove_ad);
                        break;
                }
            } else {
                // With no whole day left, the button always shows remove, whatever the status.
                holder.removeAd.setImageResource(R.drawable.remove_ad);
            }

            // Rebuilt on every bind so the listener holds this row's campaign and daysDiff, not
            // those of the row the view last showed.
            holder.removeAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ENDED always removes; otherwise a campaign with days left is stopped and
                    // one with none is removed.
                    if (adCampaign.getStatus() == AdCampaign.ENDED) {
                        removeAdCampaign(context, adCampaign);
                    } else if (daysDiff > 0) {
                        stopAdCampaign(context, adCampaign);
                    } else {
                        removeAdCampaign(context, adCampaign);
                    }
                }
            });
            return convertView;
        }

        private static class ViewHolder {
            ImageView image;
            ImageView removeAd;
            TextView date;
            TextView text;
        }

        public String getTextDaysLeft(long daysDiff, ViewHolder holder){
            // MessageFormat puts daysDiff into the daysLeft string's {0} slot, with locale
            // grouping, so 1234 shows as "1,234" in English.
            return MessageFormat.format(context.getString(R.string.daysLeft), daysDiff);
        }

        public long getDaysDiff(Calendar toDate, Calendar fromDate){
            // 24*60*60*1000 = 86,400,000, which fits in int. Whole days from fromDate to
            // toDate, partial days truncated; a past toDate gives 0.
            return Math.max(0, toDate.getTimeInMillis() - fromDate.getTimeInMillis()) / (24 * 60 * 60 * 1000);
        }

    }

}
