package com.we2.core.fragments;

import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.octo.android.robospice.SpiceManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.we2.core.BlurImageTransformation;
import com.we2.core.Utils;
import com.we2.core.services.We2SpiceService;
import com.we2.ln.Ln;

// BaseFragment that has a Robospice Manager
public class We2BaseSpiceFragment extends Fragment {

	/**
	 * start and shouldStop follow onStart and onStop, so requests run only while the fragment is
	 * started.
	 */
	private SpiceManager spiceManager = new SpiceManager(We2SpiceService.class);

	@Override
	public void onStart() {
		super.onStart();
		spiceManager.start(getActivity());
	}

	@Override
	public void onStop() {
		// Keeps shouldStop from running on a manager that never started.
		if (spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
		super.onStop();
	}

	protected SpiceManager getSpiceManager() {
		return spiceManager;
	}

	/**
	 * Loads Image into background
	 *
	 * @param iv image view to load image
	 */
	public void loadBackground(String imageUrl, ImageView iv) {
		// Screen dimensions serve as the resize target, so centerCrop fills the screen area.
		Point screenSize = Utils.initScreenDimen(getActivity());
		if (TextUtils.isEmpty(imageUrl)) {
			Ln.e("ImageUrl is empty nothing to show");
			return;
		}
		// Resize to the screen size; fall back to fit() if the size is rejected.
		try {
			Picasso.with(getActivity().getApplicationContext()).load(imageUrl)
					.centerCrop().resize(screenSize.x, screenSize.y).into(iv);
		} catch (IllegalArgumentException ex) {
			Ln.e(ex, "no parameters of width %s and height %s valids", screenSize.x,
					screenSize.y);
			Picasso.with(getActivity().getApplicationContext()).load(imageUrl)
					.centerCrop().fit().into(iv);
		}
	}

	/**
	 * Load a blurry image into background
	 *
	 * @param iv image view to load image
	 */
	public void loadBlurryBackground(String imageUrl, ImageView iv, Callback callback) {
		Point screenSize = Utils.initScreenDimen(getActivity());
		if (TextUtils.isEmpty(imageUrl)) {
			Ln.e("ImageUrl is empty nothing to show");
			return;
		}
		// Resize to the screen size; fall back to fit() if the size is rejected.
		try {
			// noFade skips the default fade-in. The same callback is passed on the fallback path,
			// so it is notified on either path.
			Picasso.with(getActivity().getApplicationContext()).load(imageUrl)
					.transform(new BlurImageTransformation()).centerCrop()
					.resize(screenSize.x, screenSize.y).noFade().into(iv, callback);
		} catch (IllegalArgumentException ex) {
			Ln.e(ex, "no parameters of width %s and height %s valids", screenSize.x,
					screenSize.y);
			Picasso.with(getActivity().getApplicationContext()).load(imageUrl)
					.transform(new BlurImageTransformation()).centerCrop()
					.fit().noFade().into(iv, callback);
		}
	}
}
