/*
 * Shows a user profile, either the signed-in user's own or another user's, as a header with name,
 * description and image above a three-tab pager of question lists. onCreate builds the three list
 * fragments and the preferences helper before initViews, because readIntentExtras, the pager
 * adapter and loadProfileData all use them. isMe, set from the intent, decides the header data
 * source, the image URL, the tab titles and which menu appears. For the own profile, the edit menu
 * opens the editor; on an OK result the cached image is dropped, the header is redrawn and fresh
 * data is fetched into preferences and the tabs. For another user, the menu offers block or
 * unblock behind a yes/no dialog, and refreshOnReturn makes onBackPressed hand userData back to
 * the caller.
 */
package com.brivato.screens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.astuetz.PagerSlidingTabStrip;
import com.brivato.customView.MyTextView;
import com.brivato.dragTopLayout.DragTopLayout;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.BlockUnblockResponse;
import com.brivato.model.MyProfileResponse;
import com.brivato.model.Question;
import com.brivato.model.UserData;

import io.branch.referral.Branch;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyProfile extends AppCompatActivity implements
		OnClickListener {

	private ImageView profileImage;
	private MyTextView nameView;
	private MyTextView descriptionView;
	private UserPreferences userManager;
	private ViewPager viewPager;
	private ProfilePagerAdapter pagerAdapter;
	private DragTopLayout dragLayout;
	private RiffProfileQuestions myQuestionsFragment;
	private RiffProfileQuestions repliedQuestionsFragment;
	private RiffProfileQuestions likedQuestionsFragment;
	private PagerSlidingTabStrip tabStrip;
	private Toolbar toolbar;
	/**
	 * Request code for the profile editor; onActivityResult matches on it to refresh after a
	 * successful edit.
	 */
	public static int editRequestCode = 222;

	private UserData userData;
	/**
	 * Set after an edit, block or unblock succeeds; onBackPressed then returns userData with
	 * RESULT_OK.
	 */
	private boolean refreshOnReturn = false;

	private UserData askedByUser;
	/**
	 * Stays true when the intent has no extras, so the screen falls back to the own profile.
	 */
	private boolean isMe = true;
	private boolean isBlocked = false;
	/**
	 * Passed as the "id" argument to every tab fragment; it stays empty unless another user's
	 * profile was requested.
	 */
	private String userId="";

	private MenuItem blockMenuItem;
	private LinearLayout blockActionLayout;
	private Button blockButton;

	private Branch branch = Branch.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile);

		myQuestionsFragment = new RiffProfileQuestions();
		repliedQuestionsFragment = new RiffProfileQuestions();
		likedQuestionsFragment = new RiffProfileQuestions();
		userManager = UserPreferences.getInstance(getApplicationContext());
		initViews();

		AppConstants.logDebug("User Data", userManager.getUserData().toString());

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Must run after initViews, because readIntentExtras is what sets isMe.
		getSupportActionBar().setTitle(isMe ? getString(R.string.MyProfile_name) : getString(R.string.RiffProfile_name));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * Initialize views
	 */
	private void initViews() {
		// Runs first because the adapter and loadProfileData below depend on the isMe, askedByUser
		// and userId values it sets.
		readIntentExtras();
		profileImage = (ImageView) findViewById(R.id.ivProfileImage);
		nameView = (MyTextView) findViewById(R.id.my_profile_name);
		descriptionView = (MyTextView) findViewById(R.id.my_profile_desc);


		// Instantiating ViewPager and its Adapter
		viewPager = (ViewPager) findViewById(R.id.pager);
		dragLayout = (DragTopLayout) findViewById(R.id.drag_layout);

		// Creating The ViewPagerAdapter and Passing
		// the support FragmentManager by constructor
		pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), isMe);

		// Setting the pagerAdapter to the pager object
		viewPager.setAdapter(pagerAdapter);

		// The pager has exactly three pages, so this limit keeps all three fragments alive while
		// the user switches tabs.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setPageMargin(20);

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabStrip.setIndicatorHeight(8);
		tabStrip.setShouldExpand(true);
		// Attaching the sliding tabs to the pager
		tabStrip.setViewPager(viewPager);
		// The tab strip forwards page changes to this listener, so selecting a tab reloads that
		// tab's list each time it becomes visible.
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Auto-refresh
				if (position == 0){
					myQuestionsFragment.refresh(true);
				}
				else if (position == 1){
					repliedQuestionsFragment.refresh(true);
				}
				else if (position == 2){
					likedQuestionsFragment.refresh(true);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Allows over-dragging of the header and opens it, so the profile header starts expanded.
		dragLayout.setOverDrag(true).setPanelListener(new DragTopLayout.SimplePanelListener() {

			@Override
			public void onSliding(float verticalOffset) {
				super.onSliding(verticalOffset);
			}
		}).openTopView(true);


		loadProfileData();

	}

	private void readIntentExtras() {
		// Without extras, nothing here runs and the defaults apply: own profile, not blocked,
		// empty userId.
		if (getIntent().getExtras() != null) {
			userData = userManager.getUserData();

			isMe = getIntent().getExtras().getBoolean("me", true);
			if (!isMe) {
				// Callers passing "me" as false must also pass "askedBy", because its id is read
				// straight away.
				askedByUser = (UserData) getIntent().getExtras().getSerializable(
						"askedBy");
				userId = askedByUser.id;
				AppConstants.logDebug("user id: mUserId: " + userId, "mData.id: " + userManager.getUserData().id);
				// Opening another user's profile whose id matches the signed-in user's switches to
				// the own-profile view, but userId stays set.
				if(userId.equals(userManager.getUserData().id)){
					isMe = true;
				}
			}
			isBlocked = getIntent().getExtras().getBoolean("isBlocked", false);
			// Rebuilds the options menu so that the block button label reflects isBlocked.
			invalidateOptionsMenu();
		}
	}

	private void loadProfileData() {
		try {

			// For another user, a UserData is built from the askedBy fields with an empty fourth
			// argument; for the own profile it comes from preferences, which fetchProfile updates.
			userData = isMe ? userManager.getUserData() : new UserData(
					askedByUser.id, askedByUser.fName, askedByUser.lName, "",
					askedByUser.description);

			// Missing name parts become empty, so fName "Ana" with a null lName shows "Ana " and
			// both missing shows a single space.
			nameView.setText((!TextUtils.isEmpty(userData.fName) ? userData.fName
					: "")
					+ " "
					+ (!TextUtils.isEmpty(userData.lName) ? userData.lName : ""));
			descriptionView.setText(!TextUtils.isEmpty(userData.description) ? userData.description
					: "");

			// The own image comes from a fixed URL; another user's comes from the format filled
			// with their id. Both requests carry the client bearer token, and the same drawable
			// serves as placeholder and error image.
			BrivatoApplication.ion.build(MyProfile.this)
					.load(isMe ? ResponseReader.ownProfileImageUrl : String
							.format(ResponseReader.profileImageUrlFormat,
									askedByUser.id))
					.setHeader("Authorization",
							"Bearer " + AppConstants.clientToken).withBitmap()
					.placeholder(R.drawable.my_profile_defaut_icon2)
					.error(R.drawable.my_profile_defaut_icon2)
					.intoImageView(profileImage);
		} catch (Exception e) {
			// Any failure while filling the header is only printed, and the views keep whatever
			// they showed before.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The own profile gets the edit menu, which onOptionsItemSelected handles; other users get
		// a block/unblock action view instead.
		if (isMe) {
			inflater.inflate(R.menu.my_profile, menu);
		} else {
			inflater.inflate(R.menu.block_from_profile, menu);
			blockMenuItem = menu.findItem(R.id.action_block_unblock);
			blockActionLayout = (LinearLayout)(blockMenuItem.getActionView());
			blockButton = (Button)blockActionLayout.findViewById(R.id.bBlockUnblock);
			// The label follows isBlocked; invalidateOptionsMenu re-runs this method after a block
			// state change to update it.
			if (isBlocked) {
				blockButton.setText(R.string.unblock);
			} else {
				blockButton.setText(R.string.block);
			}
			blockButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new DialogHelper();
					DialogHelper.getInstance().showYesNoDialog(isBlocked ? getString(R.string.confirm_unblock_user) : getString(R.string.confirm_block_user), MyProfile.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// isBlocked is read when the user confirms, not when the dialog opens,
							// so the action matches the current state; "No" does nothing.
							if(isBlocked){
								unblockUser();
							} else {
								blockUser();
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					});
				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		Log.i("Item Click", "" + item.getItemId());
		if (id == android.R.id.home) {
			// The up arrow goes through onBackPressed, so the result is set on the way out when
			// refreshOnReturn is true.
			onBackPressed();
			result = true;
		} else if (id == R.id.action_edit) {
			openEditProfile();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void openEditProfile() {
		startActivityForResult(new Intent(MyProfile.this,
				MyProfileEdit.class), editRequestCode);
	}

	/**
	 * Called by EventBus for posted Boolean events while this activity is registered; it enables
	 * or disables touch dragging of the header.
	 */
	public void onEvent(Boolean data) {
		dragLayout.setTouchMode(data);
	}


	@Override
	protected void onResume() {
		super.onResume();
		Localytics.openSession();
		Localytics.tagScreen("User Profile");
		Localytics.upload();
		// Registering here and unregistering in onPause keeps the pair balanced, since EventBus
		// rejects a second registration of the same subscriber.
		de.greenrobot.event.EventBus.getDefault().register(this);
		Tracking.startUsage(this);
		setupHockeyApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		Tracking.stopUsage(this);
	}
	/**
	 * Always requests the signed-in user's profile. It is only called after an OK result from the
	 * editor.
	 */
	void fetchProfile() {
		ApiClient.getApiService().getMyProfile(
				new Callback<Response>() {

					@Override
					public void success(Response result, Response response) {
						MyProfileResponse myProfileInfo;
						String responseString = ResponseReader.readBody(result);

						myProfileInfo = JsonUtils.fromJson(responseString, MyProfileResponse.class);
						if(myProfileInfo != null && (myProfileInfo.status.equals("success"))) {
							// Preferences are updated before loadProfileData, which reads the own
							// profile from preferences, so the header shows the new server data.
							// The three tab lists are then replaced from the same response.
							userManager.setUserData(myProfileInfo.appUser);
							loadProfileData();
							myQuestionsFragment.updateQuestions(myProfileInfo.myQuestions);
							repliedQuestionsFragment.updateQuestions(myProfileInfo.myRepliedQuestions);
							likedQuestionsFragment.updateQuestions(myProfileInfo.myLikedQuestions);
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						// A failed request is only logged, and the header keeps the data loaded
						// from preferences.
						AppConstants.logException("fetchProfile", "failure", retrofitError);
					}
				});
	}

	public synchronized void removeProfileImage() {

		try {
			// Builds the same URL that loadProfileData loads, so the cache key below matches the
			// image being shown.
			final String imgUrl = isMe?ResponseReader.ownProfileImageUrl:String.format(ResponseReader.profileImageUrlFormat, askedByUser.id);

			AppConstants.logDebug("Image to remove", imgUrl);
			// Clears Ion's whole cache first, then also removes this image's entry from the
			// response cache and the bitmap memory cache.
			com.koushikdutta.ion.Ion.getDefault(getApplicationContext()).getCache().clear();

			String key = "";
			// Each cache step has its own try, so one failure does not skip the rest; if the key
			// lookup fails, key stays empty.
			try {
				key = com.koushikdutta.ion.Ion.with(getApplicationContext()).load(imgUrl).asCachedBitmap().key;
				AppConstants.logDebug("Key", key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				com.koushikdutta.ion.Ion.getDefault(getApplicationContext()).getCache().remove(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				com.koushikdutta.ion.Ion.getDefault(getApplicationContext()).getBitmapCache().remove(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			AppConstants.logException("PhotoHelper","Key is Empty",e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppConstants.logDebug("requestCode:", "" + requestCode + "\nresultCode: " + resultCode);
		if (requestCode == editRequestCode) {
			if(resultCode == RESULT_OK){

				// Order matters: the cached image is removed first, so loadProfileData fetches the
				// new image instead of the stale one. The header then redraws from local data at
				// once, and fetchProfile refreshes it from the server.
				refreshOnReturn = true;
				removeProfileImage();
				loadProfileData();
				fetchProfile();
			}
		} else if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				// A returned Question is patched into the visible tab's list; without one, that
				// tab reloads fully.
				if(data != null && data.getExtras() != null){
					handleQuestionResult(((Question)data.getExtras().getSerializable("question")));
				} else {
					handleQuestionResult(null);
				}

			}
		} else if (requestCode == 111) {
			if (resultCode == RESULT_OK) {
				handleQuestionResult(null);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// The permission result goes only to the fragment of the visible tab; the other two never
		// see it.
		int currentPage = viewPager.getCurrentItem();
		if(currentPage == 0){
			myQuestionsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else if(currentPage == 1){
			repliedQuestionsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else if(currentPage == 2){
			likedQuestionsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Serves the three prebuilt fragments held by the activity instead of new instances, so
	 * refresh and update calls made through the activity fields reach the fragments on screen.
	 */
	class ProfilePagerAdapter extends FragmentStatePagerAdapter {

		protected String[] titles;
		private int count;



		public ProfilePagerAdapter(FragmentManager fm, boolean isMyProfile) {
			super(fm);
			AppConstants.logMessage("isMe", "" + isMyProfile);
			// Tab titles use first-person wording for the own profile and neutral wording for
			// others; count is always three.
			titles = new String[] { isMyProfile ? getString(R.string.profile_my_riffstreams) : getString(R.string.profile_riffstreams),
					isMyProfile ? getString(R.string.profile_my_riffs) : getString(R.string.profile_riffs),
					isMyProfile ? getString(R.string.profile_my_likes) : getString(R.string.profile_likes)};
			count = titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if (position == 0) {
				Bundle myQuesBundle = new Bundle();
				// Each fragment gets its list type plus userId, which identifies whose questions
				// to load.
				myQuesBundle.putString("list_type", getString(R.string.list_type_myQues));
				myQuesBundle.putString("id", userId);
				myQuestionsFragment.setArguments(myQuesBundle);
				fragment = myQuestionsFragment;
			} else if (position == 1) {
				Bundle repliedQuesBundle = new Bundle();
				repliedQuesBundle.putString("list_type", getString(R.string.list_type_myReplied));
				repliedQuesBundle.putString("id", userId);
				repliedQuestionsFragment.setArguments(repliedQuesBundle);
				fragment = repliedQuestionsFragment;
			} else if (position == 2) {
				Bundle likedQuesBundle = new Bundle();
				likedQuesBundle.putString("list_type", getString(R.string.list_type_myLiked));
				likedQuesBundle.putString("id", userId);
				likedQuestionsFragment.setArguments(likedQuesBundle);
				fragment = likedQuestionsFragment;
			}

			// Positions outside 0 to 2 return null.
			return fragment;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-add every page on notifyDataSetChanged
			// instead of keeping the old ones.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index in range; for example, position 4 maps to 4 % 3 = 1, the
			// second title.
			return titles[position % titles.length];
		}
	}

	private void handleQuestionResult(Question question){
		int currentPage = viewPager.getCurrentItem();
		// Without a question, the visible tab reloads from the server; otherwise only that
		// question is replaced in the visible tab's list.
		if(question == null){
			if (currentPage == 0) {
				myQuestionsFragment.refresh(true);
			} else if (currentPage == 1) {
				repliedQuestionsFragment.refresh(true);
			} else if (currentPage == 2) {
				likedQuestionsFragment.refresh(true);
			}
		} else {
			if (currentPage == 0) {
				myQuestionsFragment.updateQuestion(question);
			} else if (currentPage == 1) {
				repliedQuestionsFragment.updateQuestion(question);
			} else if (currentPage == 2) {
				likedQuestionsFragment.updateQuestion(question);
			}
		}
	}

	private void blockUser() {
		// A non-cancelable dialog blocks input until the request ends; both callbacks dismiss it.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();
		JSONArray userIds = new JSONArray();
		// userData.id is the viewed user's id here, because loadProfileData built userData from
		// askedBy; it is sent as a one-element JSON array.
		userIds.put(userData.id);
		ApiClient.getApiService().blockUser(userIds, new Callback<Response>() {

			@Override public void success(Response result, Response response) {
				progressDialog.dismiss();

				String responseString = ResponseReader.readBody(result);
				BlockUnblockResponse blockUnblockResponse = null;
				blockUnblockResponse = JsonUtils.fromJson(responseString, BlockUnblockResponse.class);
				// Success requires a parsed body, status "success" and a returned appUser;
				// anything else shows the failure toast.
				if(blockUnblockResponse == null || blockUnblockResponse.status == null
						|| !blockUnblockResponse.status.equals("success") || blockUnblockResponse.appUser == null){
					AppConstants.logDebug("QuestionDetailActivity", "blockUser !success || appUser-null: " + responseString);
					DialogHelper.getInstance().showToast(getString(R.string.failed_block_user));
				} else {
					DialogHelper.getInstance().showToast(getString(R.string.success_block_user));
					isBlocked = true;

					refreshOnReturn = true;
					// After a successful block, this leaves the screen and returns userData with
					// RESULT_OK, because refreshOnReturn was set just above.
					onBackPressed();
					invalidateOptionsMenu();
				}
			}

			@Override public void failure(RetrofitError error) {
				progressDialog.dismiss();
				AppConstants.logException("QuestionDetailActivity", "blockUser failure", error);
				DialogHelper.getInstance().showToast(getString(R.string.failed_block_user));
			}
		});
	}

	private void unblockUser() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();
		JSONArray userIds = new JSONArray();
		userIds.put(userData.id);
		ApiClient.getApiService().unblockUser(userIds, new Callback<Response>() {

			@Override public void success(Response result, Response response) {
				progressDialog.dismiss();
				String responseString = ResponseReader.readBody(result);
				BlockUnblockResponse blockUnblockResponse = null;
				blockUnblockResponse = JsonUtils.fromJson(responseString, BlockUnblockResponse.class);
				if(blockUnblockResponse == null || blockUnblockResponse.status == null
						|| !blockUnblockResponse.status.equals("success") || blockUnblockResponse.appUser == null){
					AppConstants.logDebug("QuestionDetailActivity", "unblockUser !success || appUser-null: " + responseString);
					DialogHelper.getInstance().showToast(getString(R.string.failed_unblock_user));
				} else {
					DialogHelper.getInstance().showToast(getString(R.string.success_unblock_user));
					// Unlike blocking, unblocking keeps the screen open and only relabels the menu
					// button.
					isBlocked = false;
					invalidateOptionsMenu();
					refreshOnReturn = true;
				}
			}

			@Override public void failure(RetrofitError error) {
				progressDialog.dismiss();
				AppConstants.logException("QuestionDetailActivity", "unblockUser failure", error);
				DialogHelper.getInstance().showToast(getString(R.string.failed_unblock_user));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// With no flag set, no result is set and the caller gets the default canceled result.
		// setResult must come before super, which finishes the activity.
		if(refreshOnReturn){
			Intent data = new Intent();
			data.putExtra("userData", userData);
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}

	private void setupHockeyApp() {
		// Registers the crash reporter again on every onResume.
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
	}

}
