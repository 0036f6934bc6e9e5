/*
 * Shows one help page as an image: a drawable id taken from the fragment arguments under
 * "help_screen" becomes the background of the layout's ImageView. onCreate reads the arguments
 * without a null check, so they must be set before the fragment is created.
 */
package com.brivato.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivato.R;
import com.brivato.helpers.AppConstants;

/**
 * <p>This fragment is used to supply the content to a page in the /Help section.</p>
 *
 * <p><i>File: Help1Fragment</i></p>
 */
public class Help1Fragment extends Fragment {
	private int screenId;
    private ImageView helpImage;
    private int position;


    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	Bundle args = getArguments();
    	// A missing key reads as 0; "position" is only logged.
    	screenId = args.getInt("help_screen");
        position = args.getInt("position");
        AppConstants.logEvent("Position", position+"");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.help1, container, false);
      helpImage = (ImageView) root.findViewById(R.id.ivHelpScreen);

      // setBackgroundResource(0) removes the background, so a missing id leaves the page blank.
      helpImage.setBackgroundResource(screenId);
      return root;
    }
}
