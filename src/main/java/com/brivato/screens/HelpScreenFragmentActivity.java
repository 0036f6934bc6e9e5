/*
 * Shows a five-page swipeable help tour of images in a ViewPager, with an icon indicator and a
 * title that follow the selected page. onCreate hides the action bar, inflates the layout and
 * wires the views. Each page change stores the position in currentPage, updates the title and
 * chooses whether the indicator or the confirm button is visible. Pressing the button records in
 * UserPreferences that help was shown and closes the screen. Back is ignored, so the button is the
 * only way out.
 */
package com.brivato.screens;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivato.R;
import com.brivato.adapter.HelpPagerAdapter;
import com.brivato.adapter.IconPageIndicator;
import com.brivato.helpers.UserPreferences;

public class HelpScreenFragmentActivity extends AppCompatActivity {

    /**
     * Index of the selected page, written only by the page-change listener.
     */
    public int currentPage = 0;
    
    private ViewPager pager;
    private HelpPagerAdapter pagerAdapter;
    private IconPageIndicator indicator;
    private Button gotItButton;

    private TextView helpTitle;

    /**
     * The array order is the page order; the listener and updateTitle hard-code index 4 as the
     * last page, so changing the page count needs both of them changed.
     */
    private int[]  helpImages = {R.drawable.help3_1, R.drawable.help3_2, R.drawable.help3_3, R.drawable.help3_4, R.drawable.help3_5};

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		setContentView(R.layout.help_screen_layout);
		
		initViews();
	}

	private void initViews() {
		pager = (ViewPager) findViewById(R.id.pager);

		indicator = (IconPageIndicator) findViewById(R.id.indicator);

		gotItButton = (Button) findViewById(R.id.bGotIt);

        helpTitle = (TextView) findViewById(R.id.tvHelpTitle);

		
		// The adapter must be on the pager before the indicator is bound to it.
		setupAdapter();
		
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
                // The indicator is replaced by the button on the last page
                indicator.setVisibility(position == 4 ? View.GONE : View.VISIBLE);
				gotItButton.setVisibility(position == 4 ? View.VISIBLE : View.GONE);
                updateTitle(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		gotItButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores that the help was seen, then closes the activity.
				UserPreferences.getInstance(getApplicationContext()).setHelpShown(true);
				finish();
			}
		});
	}

    /**
     * Maps page indices 0 to 4 to five title strings; any other index leaves the current title as
     * it is.
     */
    private void updateTitle(int page){
        if (page == 0) {
            helpTitle.setText(getString(R.string.help3_title1));
        } else if (page == 1) {
            helpTitle.setText(getString(R.string.help3_title2));
        } else if (page == 2) {
            helpTitle.setText(getString(R.string.help3_title3));
        } else if (page == 3) {
            helpTitle.setText(getString(R.string.help3_title4));
        } else if (page == 4) {
            helpTitle.setText(getString(R.string.help3_title5));
        }
    }

	private void setupAdapter() {
		pagerAdapter = new HelpPagerAdapter(helpImages, getSupportFragmentManager());

		pager.setAdapter(pagerAdapter);
	}
	
	// Back is disabled; the help screen is left through the button on the last page
	@Override
	public void onBackPressed() {
	}

}
