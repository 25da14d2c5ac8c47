/*
 * Shows the entry screen where the user chooses manager or employee login; each choice opens
 * LoginActivity on the matching pager page and finishes this screen. On every resume it asks
 * Isp.getIspCustomization for a customization, which comes back through ispCustomization. If that
 * customization has a logo URL, Picasso loads it into ispLogoTarget. When the bitmap arrives, the
 * WE2 logo slides left while the ISP logo fades in and slides right, so the two end side by side.
 */
package com.we2.merchant.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.we2.core.model.Isp;
import com.we2.ln.Ln;
import com.we2.merchant.R;

public class LoginSelectorActivity extends BaseActivity implements Isp.IspActions {

	public static final String extra = "EXTRA";
	
	private TextView manager,employee;

	private ImageView we2Logo;

	private ImageView ispLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_selector);
		
		manager = (TextView) findViewById(R.id.login_selector_manager);
		employee = (TextView) findViewById(R.id.login_selector_employee);
		we2Logo = (ImageView) findViewById(R.id.login_selector_logo);
		ispLogo = (ImageView) findViewById(R.id.login_selector_logo_isp);
		
		initButtons();
	}

	private void initButtons() {
		manager.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
				// The value is a LoginActivity page index, read there under the same "EXTRA" key.
				intent.putExtra(extra, LoginActivity.LOGIN_MANAGER_FRAGMENT_POSITION);
				startActivity(intent);
				finish();
			}

		});
		employee.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
				intent.putExtra(extra, LoginActivity.LOGIN_EMPLOYEE_FRAGMENT_POSITION);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onApiError(com.we2.core.model.Error error) {
	}

	@Override
	public void ispCustomization(Isp isp) {
		Ln.i("ispCustomization");
		// A null customization or an empty logo URL leaves the single WE2 logo in place.
		if (isp != null && !TextUtils.isEmpty(isp.getLogo())) {
			showIspLogo(isp.getLogo());
		}
	}

	private void showIspLogo(String imageUrl) {
		Picasso.with(getApplicationContext()).load(imageUrl).into(ispLogoTarget);
	}

	/**
	 * Kept in a field because Picasso holds targets only weakly, so a local Target could be
	 * collected before the load finishes.
	 */
	Target ispLogoTarget = new Target() {
		
		@Override
		public void onPrepareLoad(Drawable arg0) {
			Ln.i("showIspLogo.onPrepareLoad");
		}

		@Override
		public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom arg1) {
			Ln.i("showIspLogo.onBitmapLoaded from %s", arg1.name());
			ispLogo.setImageBitmap(bmp);
			
			int margin = 30;
			int animationDuration = 1000;
			
			// Example: a 200-pixel-wide WE2 logo moves left by 200/2 + 30 = 130 pixels, and a
			// 160-pixel ISP logo moves right by 160/2 + 30 = 110. A view not yet laid out has
			// width 0 and moves only the 30-pixel margin.
			int translateXPosWe2Logo = ((we2Logo.getWidth() / 2) + margin) * (-1);
			int translateXPosIspLogo = (ispLogo.getWidth() / 2) + margin;
			Ln.i("values: margin:%s, animationDuration:%s, translateXPosWe2Logo:%s, translateXPosIspLogo:%s",margin,animationDuration,translateXPosWe2Logo,translateXPosIspLogo);
			
			AnimationSet ispLogoAnimationSet = new AnimationSet(true);
			
			// WE2 LOGO
			TranslateAnimation animation = new TranslateAnimation(0, translateXPosWe2Logo, 0, 0);
			animation.setDuration(animationDuration);
			// fillAfter keeps each logo at its end position once the animation stops, instead of
			// jumping back to where it started.
			animation.setFillAfter(true);
			we2Logo.startAnimation(animation);
			
			// ISP LOGO
			ispLogo.setVisibility(View.VISIBLE);
			
			// The duration is set on the whole set, so the fade and the slide share it and run
			// together over 1000 milliseconds.
			ispLogoAnimationSet.setDuration(animationDuration);
			ispLogoAnimationSet.setFillAfter(true);
			// fade
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			ispLogoAnimationSet.addAnimation(alphaAnimation);
			// x translation
			TranslateAnimation animationIsp = new TranslateAnimation(0, translateXPosIspLogo, 0, 0);
			ispLogoAnimationSet.addAnimation(animationIsp);
			
			ispLogo.startAnimation(ispLogoAnimationSet);
			
		}

		@Override
		public void onBitmapFailed(Drawable arg0) {
			Ln.e("error to obtain ISP bitmap");
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Requested on each resume rather than in onCreate, so returning to this screen repeats
		// the lookup and, when a logo is found, runs the logo animation again.
		Isp.getIspCustomization(getApplicationContext(), getSpiceManager(), this);
	}
}
