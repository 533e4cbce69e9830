/*
 * Shows the theme's footer image. When the theme supplies a footer URL, tapping the image opens
 * that URL in WebViewActivity, with a title when the theme has one. Unlike the account screens,
 * this fragment extends the framework Fragment rather than the support library one.
 */
package com.solrodor.walkingchallenge.app.branding;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrodor.helpers.WebViewActivity;
import com.solrodor.services.ThemeService;
import com.solrodor.walkingchallenge.app.R;

/**
 * Fragment for Branding Footer
 */
public class BrandingFooterFragment extends Fragment {

    private static final String TAG = BrandingFooterFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_branding_footer, container, false);

        ImageView footerImage = (ImageView) view.findViewById(R.id.footerImage);
        // The image is set whether or not a URL exists.
        footerImage.setImageResource(ThemeService.getInstance().getBrandingFooter());

        // Without a URL no click listener is attached, so tapping the image does nothing.
        if(ThemeService.getInstance().getBrandingFooterUrl()!=null){
            footerImage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Log.v(TAG,"Brandingfooter clicked");
                    Intent contentIntent = new Intent(getActivity(), WebViewActivity.class);

                    // When the theme has no title, the intent carries no Title extra at all.
                    if(ThemeService.getInstance().getBrandingFooterUrlTitle()!=null){
                        contentIntent.putExtra("Title",ThemeService.getInstance().getBrandingFooterUrlTitle());
                    }
                    // The URL is read from the theme again at tap time rather than captured when
                    // the view was built.
                    contentIntent.putExtra("ContentUrl", ThemeService.getInstance().getBrandingFooterUrl());
                    getActivity().startActivity(contentIntent);
                }
            });
        }

        return view;
    }

}
