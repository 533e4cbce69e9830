/*
 * Shows the screen reached after a first activation when the theme enables it: three paragraphs of
 * theme text, an optional branding footer, and a done button that opens the pair screen.
 */
package com.solrodor.walkingchallenge.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrodor.services.ThemeService;
import com.solrodor.walkingchallenge.app.PairActivity;
import com.solrodor.walkingchallenge.app.R;

public class AllSetActivityFragment extends Fragment {

    private Button doneButton;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_set, container, false);

        doneButton = (Button) view.findViewById(R.id.doneButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PairActivity.class);
                // ActivationDelegate sets the same extra when it skips this screen, so pairing
                // behaves the same on both paths.
                intent.putExtra("ResetTrackerOnPair", true);
                startActivity(intent);
            }
        });

        handleBranding(view);

        return view;
    }

    private void handleBranding(View view) {
        ThemeService service = ThemeService.getInstance();

        ((TextView) view.findViewById(R.id.paragraph1)).setText(service.getAllSetParagraph1());
        ((TextView) view.findViewById(R.id.paragraph2)).setText(service.getAllSetParagraph2());
        ((TextView) view.findViewById(R.id.paragraph3)).setText(service.getAllSetParagraph3());

        // The footer is set to GONE rather than invisible, so it takes up no space when the theme
        // turns it off.
        if (!service.showBrandingFooter()) {
            view.findViewById(R.id.brandingFooter).setVisibility(View.GONE);
        }
    }
}
