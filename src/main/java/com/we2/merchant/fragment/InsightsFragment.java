/*
 * Shows a merchant's insight figures (visits, time in business, active campaigns, downloads) for
 * one period, plus strips of ad campaign images and connected customer photos. onCreateView binds
 * the views, builds one shared thumbnail layout and selects the yesterday tab. Each tab selection
 * blanks the figures, shows the spinner and runs a two-step server chain: the merchant's hotspot
 * list, then the insights for the chosen period and the first hotspot's primary id. The first
 * successful insights response since creation or the last pause also reloads both photo strips;
 * customer photos come back through the CustomerActions callbacks this fragment implements.
 */
package com.we2.merchant.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.we2.core.CustomToast;
import com.we2.core.We2CoreApp;
import com.we2.core.model.AdCampaign;
import com.we2.core.model.Customer;
import com.we2.core.model.Hotspot;
import com.we2.core.model.Insights;
import com.we2.core.model.User;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;

import java.util.ArrayList;

/**
 * Insights Fragment
 */
public class InsightsFragment extends BaseFragment implements Customer.CustomerActions {

	/**
	 * Tabs
	 */
	private static final int TAB_YESTERDAY = 0;
	/**
	 * Together with TAB_YESTERDAY these values index the period array in setTab, so 0, 1 and 2
	 * send "day", "week" and "month"; a new tab needs a matching entry at the same position there.
	 */
	private static final int TAB_WEEKLY = 1;
	private static final int TAB_MONTHLY = 2;

	/**
	 * Section components
	 */
	private ViewGroup adsPhotos, customersPhotos;

	/**
	 * Insights components
	 */
	private TextView textViewVisits, textViewTimeInBusiness, textViewDownloads, textViewActCampaigns,
			textViewCampaignsActiveLabel;

	/**
	 * Filter
	 */
	private Button buttonYesterday, buttonWeekly, buttonMonthly;
	/**
	 * Shared by every thumbnail in both strips. It is built in onCreateView before the first tab
	 * is selected, and the photo loaders run only after that selection.
	 */
	private LinearLayout.LayoutParams lp;
	private ProgressBar progressSpinner;

	/**
	 * Either photo loader sets this to true and onPause clears it, so tab switches after the first
	 * success refresh only the figures, not the strips.
	 */
	private boolean isAlreadyLoaded = false;

	/**
	 * Read once from the main user and sent with both the hotspot lookup and the ad campaign
	 * request.
	 */
	private String merchantId = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Inflated without a parent, so layout_ attributes on the XML root are not applied to it.
		View view = inflater.inflate(R.layout.fragment_insights, null);

		// Must be set before setTab runs at the end of this method, because setTab sends it to the
		// server straight away.
		merchantId = We2CoreApp.getMainUser(getActivity().getApplicationContext()).getMerchantId();

		/**
		 * Init Tabs
		 */
		prepareTab(view);

		/**
		 * Init Section
		 */
		((TextView) view.findViewById(R.id.insights_customers_title)).setTypeface(We2Application.fontBold);
		((TextView) view.findViewById(R.id.insights_ads_title)).setTypeface(We2Application.fontBold);
		((TextView) view.findViewById(R.id.insights_filter_title)).setTypeface(We2Application.fontBold);

		// Each strip is emptied before a reload and then gets one ImageView per item.
		adsPhotos = (ViewGroup) view.findViewById(R.id.insights_ads_photos);
		customersPhotos = (ViewGroup) view.findViewById(R.id.insights_customers_photos);

		/**
		 * Init Insights
		 */
		textViewVisits = (TextView) view.findViewById(R.id.textViewVisits);
		textViewVisits.setTypeface(We2Application.font);

		textViewTimeInBusiness = (TextView) view.findViewById(R.id.textViewTimeInBusiness);
		textViewTimeInBusiness.setTypeface(We2Application.font);

		textViewActCampaigns = (TextView) view.findViewById(R.id.textViewActCampaigns);
		textViewActCampaigns.setTypeface(We2Application.font);

		textViewDownloads = (TextView) view.findViewById(R.id.textViewDownloads);
		textViewDownloads.setTypeface(We2Application.font);

		// Label beside the active campaign count; its text is switched between singular and plural
		// forms from the parsed count.
		textViewCampaignsActiveLabel = (TextView) view.findViewById(R.id.textViewClicksActiveLabel);

		progressSpinner = (ProgressBar) view.findViewById(R.id.progressSpinner);

		/**
		 * Set Photos
		 */
		float scale = getResources().getDisplayMetrics().density;
		// density converts dp to pixels. At 2.0 each thumbnail is 200 px square with 20 px
		// margins. The int casts truncate, so at 1.33 the margin is 13 px and the side 133 px.
		int margin = (int) (10 * scale);
		lp = new LinearLayout.LayoutParams((int) (100 * scale), (int) (100 * scale));
		lp.setMargins(margin, margin, margin, margin);

		// Selecting the first tab starts the initial load. prepareTab must already have run
		// because setTab colours and selects the buttons.
		setTab(TAB_YESTERDAY);

		return view;
	}

	/**
	 * Init views
	 */
	private void prepareTab(View view) {

		buttonYesterday = (Button) view.findViewById(R.id.insights_filter_yesterday);
		buttonYesterday.setTypeface(We2Application.font);
		// Each button only calls setTab. Tapping the tab that is already active runs the whole
		// request chain again.
		buttonYesterday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab(TAB_YESTERDAY);
			}
		});

		buttonWeekly = (Button) view.findViewById(R.id.insights_filter_weekly);
		buttonWeekly.setTypeface(We2Application.font);
		buttonWeekly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab(TAB_WEEKLY);
			}
		});

		buttonMonthly = (Button) view.findViewById(R.id.insights_filter_monthly);
		buttonMonthly.setTypeface(We2Application.font);
		buttonMonthly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab(TAB_MONTHLY);
			}
		});
	}

	/**
	 * nav must be 0, 1 or 2. Any other value skips the colouring, deselects all three buttons and
	 * throws ArrayIndexOutOfBoundsException at the period lookup.
	 */
	private void setTab(int nav) {
		switch (nav) {
		case TAB_YESTERDAY:
			buttonYesterday.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_dark));
			buttonWeekly.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
			buttonMonthly.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
			break;
		case TAB_WEEKLY:
			buttonYesterday.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
			buttonWeekly.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_dark));
			buttonMonthly.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
			break;
		case TAB_MONTHLY:
			buttonYesterday.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
			buttonWeekly.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
			buttonMonthly.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_dark));
			break;
		}

		// Exactly one button is marked selected, matching the highlight colour set above.
		buttonYesterday.setSelected(nav == TAB_YESTERDAY);
		buttonWeekly.setSelected(nav == TAB_WEEKLY);
		buttonMonthly.setSelected(nav == TAB_MONTHLY);

		// Blanking first keeps the previous period's numbers off screen while the new request is
		// pending.
		textViewVisits.setText("");
		textViewTimeInBusiness.setText("");
		textViewActCampaigns.setText("");
		textViewDownloads.setText("");

		progressSpinner.setVisibility(View.VISIBLE);

		/**
		 * Filter send
		 */
		final String time = new String[] { "day", "week", "month" }[nav];

		// Step one: only the first hotspot's primary id is used. When the list is null or empty,
		// id stays null and is still passed on to the insights request.
		We2Server.getPrimaryIdsByGaid(getActivity(), merchantId, new We2Connection.OperationListener() {
			@Override
			public void onOperationCompleted(int result, Object data) {
				if (result == We2Connection.OperationListener.OK) {
					ArrayList<Hotspot> hotspotList = ((ArrayList<Hotspot>) data);
					String id = null;

					if (hotspotList != null && hotspotList.size() > 0) {
						id = hotspotList.get(0).getPrimaryId();
					}

					// Step two is nested so it runs only after step one succeeds and can use the
					// id found there.
					We2Server.getInsights(getActivity(), time, id, new We2Connection.OperationListener() {

						@Override
						public void onOperationCompleted(int result, Object data) {
							// The fragment may already be detached when this callback runs.
							if (getActivity() == null)
								return;

							// The spinner is hidden before the result is checked, so both OK and
							// ERROR hide it; any other result code also leaves it hidden.
							progressSpinner.setVisibility(View.GONE);

							if (result == We2Connection.OperationListener.OK) {
								Insights insights = (Insights) data;
								textViewVisits.setText(insights.getVisits());
								textViewTimeInBusiness.setText(insights.getTimeInBusiness());
								// The count is parsed only from a non-empty digit string: "3"
								// picks the plural form for 3. Otherwise the count view stays
								// blank from setTab and the label keeps its previous text.
								if (!TextUtils.isEmpty(insights.getActCampaigns())
										&& TextUtils.isDigitsOnly(insights.getActCampaigns())) {
									int totalActiveCampaigns = Integer.valueOf(insights.getActCampaigns());
									textViewCampaignsActiveLabel.setText(getActivity().getApplicationContext()
											.getResources()
											.getQuantityString(R.plurals.active, totalActiveCampaigns));
									textViewActCampaigns.setText(insights.getActCampaigns());
								}
								textViewDownloads.setText(insights.getDownloads());

								// Both loaders set isAlreadyLoaded, so this branch runs once until
								// onPause clears the flag.
								if (!isAlreadyLoaded) {
									// Load pictures
									loadAdsPhotos();
									loadCustomersPhotos();
								}
							} else if (result == We2Connection.OperationListener.ERROR) {
								// A failed insights call puts a dash in each figure instead of
								// leaving it blank.
								CustomToast.show(getActivity(), R.string.errorLoadingInsights);
								textViewVisits.setText("-");
								textViewTimeInBusiness.setText("-");
								textViewActCampaigns.setText("-");
								textViewDownloads.setText("-");
							}
						}
					});
				} else if (result == We2Connection.OperationListener.ERROR) {
					// If the hotspot lookup fails, no insights request is made. The figures get
					// dashes and the toast reports that no subscription was found.
					if (getActivity() == null)
						return;

					progressSpinner.setVisibility(View.GONE);

					CustomToast.show(getActivity(), R.string.errorNoSubcriptionFound);

					textViewVisits.setText("-");
					textViewTimeInBusiness.setText("-");
					textViewActCampaigns.setText("-");
					textViewDownloads.setText("-");
				}
			}
		});
	}

	/**
	 * Load photos of your customers
	 */
	private void loadCustomersPhotos() {
		// This fragment is passed as the listener, so results come back through getMyCustomers or
		// onApiError below.
		isAlreadyLoaded = true;

		customersPhotos.removeAllViews();
		Customer.getMyCustomers(getSpiceManager(), getActivity().getApplicationContext(), this);
	}

	/**
	 * Load photos from your ads
	 */
	private void loadAdsPhotos() {
		isAlreadyLoaded = true;

		// Cleared before the request so a reload replaces the previous thumbnails instead of
		// appending to them.
		adsPhotos.removeAllViews();

		We2Server.getAdCampaigns(getActivity(), merchantId, new We2Connection.OperationListener() {
			@Override
			public void onOperationCompleted(int result, Object data) {
				// The fragment may already be detached when this callback runs.
				if (getActivity() == null)
					return;
				if (result == We2Connection.OperationListener.OK) {
					ArrayList<AdCampaign> adsCampaign = (ArrayList<AdCampaign>) data;
					// An empty list adds no views and leaves the strip's visibility unchanged.
					if (adsCampaign.size() > 0) {

						// Each campaign first shows the default image. Picasso replaces it only
						// when the campaign has an image URL, and a failed download sets the
						// default again.
						for (AdCampaign adCampaign : adsCampaign) {

							final ImageView adImage = new ImageView(getActivity());
							adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
							adImage.setImageResource(R.drawable.default_image);
							adsPhotos.addView(adImage, lp);

							if (!TextUtils.isEmpty(adCampaign.getContentImage())) {
								Picasso.with(getActivity()).load(adCampaign.getContentImage())
										.placeholder(R.drawable.default_image).into(adImage, new Callback() {

											@Override
											public void onSuccess() {
												adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
											}

											@Override
											public void onError() {
												adImage.setImageResource(R.drawable.default_image);
											}
										});
							}

							// Set inside the loop, so the strip becomes visible only when at least
							// one campaign arrived.
							adsPhotos.setVisibility(View.VISIBLE);
						}

					}
				} else {
					// Any result other than OK, not only ERROR, shows this toast.
					We2Application.showToast(getActivity().getApplicationContext(),
							getString(R.string.errorNoGetAds));
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		// After this, the next successful insights response, whether from a tab tap or a recreated
		// view, reloads both strips.
		isAlreadyLoaded = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.we2.core.model.Customer.CustomerActions#onApiError(com.we2.core.model.
	 * Error)
	 */
	@Override
	public void onApiError(com.we2.core.model.Error error) {
		// Only logs the error; the customer strip stays empty after the removeAllViews in
		// loadCustomersPhotos.
		Ln.e("Error getMyCustomers %s", error.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.we2.core.model.Customer.CustomerActions#getMyCustomers(com.we2.core.model.
	 * Customer)
	 */
	@Override
	public void getMyCustomers(Customer customers) {
		Ln.v("getMyCustomers %s", customers.toString());

		// Adds one thumbnail per connected user, in list order, using the same
		// default-then-Picasso pattern as the ad strip. The strip is made visible only when there
		// is at least one user.
		for (User user : customers.getConnected()) {
			final ImageView userImage = new ImageView(getActivity());
			userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			userImage.setImageResource(R.drawable.default_image);
			customersPhotos.addView(userImage, lp);
			if (!TextUtils.isEmpty(user.getImageUrl())) {
				Picasso.with(getActivity()).load(user.getImageUrl()).placeholder(R.drawable.default_image)
						.into(userImage, new Callback() {

							@Override
							public void onSuccess() {
								userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}

							@Override
							public void onError() {
								userImage.setImageResource(R.drawable.default_image);
							}
						});

			}
			customersPhotos.setVisibility(View.VISIBLE);

		}
	}
}
