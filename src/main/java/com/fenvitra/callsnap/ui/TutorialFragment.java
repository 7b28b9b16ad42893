/*
 * A pager page that shows one image. newInstance stores the drawable resource id in the arguments
 * bundle, and onCreateView reads the id back and puts it into the inflated layout's image view.
 */
package com.fenvitra.callsnap.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvitra.callsnap.R;

public class TutorialFragment extends Fragment {

    /**
     * Key of the drawable resource id that the page shows.
     */
    public static final String EXTRA_IMAGE_RESOURCE = "extra_message";

    public static final TutorialFragment newInstance(int imageResource)
    {
        TutorialFragment f = new TutorialFragment();

        // The capacity of one matches the single entry that is stored.
        Bundle bundle = new Bundle(1);
        bundle.putInt(EXTRA_IMAGE_RESOURCE, imageResource);

        f.setArguments(bundle);

        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Reads the id from the arguments set in newInstance, not from a field, so it survives
        // when the framework recreates the fragment.
        int imageResource = getArguments().getInt(EXTRA_IMAGE_RESOURCE);
        // Passes false so the fragment manager, not the inflater, attaches the view to the
        // container.
        View v = inflater.inflate(R.layout.tutorial_fragment, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView1);
        imageView.setImageResource(imageResource);
        return v;
    }

}
