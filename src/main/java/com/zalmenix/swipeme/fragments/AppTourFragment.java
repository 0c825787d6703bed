/*
 * One page of a four-page intro tour. newInstance stores a page index in the arguments, and
 * onCreate reads it back and loads the four intro strings and a bold font. onCreateView then shows
 * the matching image and text. The index must be 0 to 3.
 */
package com.zalmenix.swipeme.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmenix.swipeme.R;

public final class AppTourFragment extends Fragment {

	/**
	 * Key for the page index, used both in the arguments and in the saved state.
	 */
	private static final String KEY_CONTENT = "AppTourFragment:Content";
	Typeface lBold;
	private int mContent = 0;
	/**
	 * Static and rebuilt in every onCreate, so all pages share one array; its order matches ICONS.
	 */
	protected static String[] CONTANT;
	protected static final int[] ICONS = new int[]{R.drawable.img_one,
			R.drawable.img_two, R.drawable.img_three,
			R.drawable.img_four

	};

	public static AppTourFragment newInstance(int content) {

		AppTourFragment appInfoFragment = new AppTourFragment();

		Bundle args = new Bundle();
		args.putInt(KEY_CONTENT, content);
		appInfoFragment.setArguments(args);

		return appInfoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the arguments, so the fragment must be made through newInstance.
		mContent = getArguments().getInt(KEY_CONTENT);
		CONTANT = new String[] { getResources().getString(R.string.intro1),
				getResources().getString(R.string.intro2),
				getResources().getString(R.string.intro3),
				getResources().getString(R.string.intro4)};
		lBold = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Lato-Bold.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);
		TextView txtIntro = (TextView) rootView.findViewById(R.id.txtIntro);
		ImageView img_view = (ImageView) rootView.findViewById(R.id.img_view);
		try {
			// An out-of-range index is caught here for the image only.
			img_view.setBackgroundResource(ICONS[mContent]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Not guarded, so an index above 3 throws ArrayIndexOutOfBoundsException.
		txtIntro.setText(CONTANT[mContent]);
		txtIntro.setTypeface(lBold);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also saved to state, although onCreate takes the index from the arguments.
		outState.putInt(KEY_CONTENT, mContent);
	}

}
