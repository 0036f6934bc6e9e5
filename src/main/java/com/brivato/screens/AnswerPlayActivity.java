/*
 * Plays one video reply to a question and lets the user like, flag, delete or share it, record an
 * answer, or step to the previous or next reply. The reply and question arrive as intent extras.
 * The mutable reply object then holds both the server-backed state and the in-progress flags, and
 * updateViews redraws the screen from it after each change. Playback uses a cached file on
 * external storage when one exists; otherwise Ion downloads the file and it plays once written.
 * Sharing builds a Branch short link and routes it to Facebook, Twitter, SMS or email according to
 * shareChannel, and Facebook first goes through a login that must grant the read permissions.
 */
package com.brivato.screens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.popup.ActionPopup;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.PermissionHelper;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.CreateReply;
import com.brivato.model.DeleteResponse;
import com.brivato.model.GeneralResponse;
import com.brivato.model.Question;
import com.brivato.model.Replies;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;
import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AnswerPlayActivity extends AppCompatActivity {

    private TextView questionText, profileNameText, descriptionText;
    private RelativeLayout itemLayout, expandableLayout;
    private ProgressBar flagOverlayProgress, likeOverlayProgress;
    private ImageButton shareButton, replayButton, playButton, closeButton, replyButton, previousButton, nextButton;
    private DonutProgress donutProgress;
    private LinearLayout likeOverlayLayout, flagOverlayLayout, videoControls, likeLayout;
    private TextView likeOverlayText, viewOverlayText, flagOverlayText;
    private ImageView profileImage, rsProfileImage;
    private VideoView answerVideo;
    /**
     * Playback position in milliseconds, saved when a tap pauses the video and reset to 0 when a
     * file is loaded or playback completes. The play button resumes from it, and a value of 0 or
     * equal to the duration counts as a fresh start for view tracking.
     */
    private int seekPosition = 0;
    /**
     * Cache folder on external storage. Each reply's video is stored as its id plus the app's
     * video extension, so playReply can tell from the file's existence whether a download is
     * needed.
     */
    private File videoDirectory = new File(Environment.getExternalStorageDirectory() + "/Brivato/Videos");
    /**
     * Path of the current reply's video file, rebuilt from reply.id in playReply and
     * downloadVideo.
     */
    private File videoFile;
    private UserPreferences session;
    private ProgressDialog progressDialog;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private AccessToken accessToken;
    private ShareDialog shareDialog;
    /**
     * Read permissions asked for at Facebook login, filled by an instance initializer of an
     * anonymous subclass. shareOnFacebook checks the current token against every entry.
     */
    private ArrayList<String> readPermissions = new ArrayList<String>() {
        {
            add("public_profile");
            add("email");
        }
    };
    /**
     * Share target picked in the share menu: 1 Facebook, 2 Twitter, 3 SMS, 4 email, and 0 when
     * none is pending. The Branch link callback reads it only after the link is built, so it must
     * be set before shareReply or shareOnFacebook runs.
     */
    private int shareChannel = 0;
    /**
     * Stops shareReply from starting a second share while one is being built. Each share* method
     * clears it, and so does cancelling progressDialog.
     */
    private boolean shareInProgress;
    /**
     * Set when the caller's view of this reply may be stale: a like or unlike response came back,
     * a profile screen returned OK, or the reply was deleted. onBackPressed sends a result only
     * when it is true.
     */
    private boolean resultChanged = false;
    /**
     * Sent back as "isDelete" so the caller can drop the reply instead of updating it.
     */
    private boolean replyDeleted = false;
    /**
     * Reply on screen, replaced when the user steps to another reply. Its isLikeInProgress and
     * isFlagInProgress fields drive the spinners drawn by updateViews.
     */
    private Replies reply;
    /**
     * Non-cancelable dialog shown while the previous or next reply is fetched. The user cannot
     * start a second navigation until a callback closes it.
     */
    private ProgressDialog loadingDialog;
    /**
     * Question the replies answer. It stays the same while stepping between replies and is read by
     * the header, the share text and the navigation requests.
     */
    private Question question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_play_activity);
        getSupportActionBar().hide();
        // Extras are read first because updateViews, the listeners and playReply all dereference
        // reply and question.
        loadExtras();
        session = UserPreferences.getInstance(getApplicationContext());

        // Collects Facebook login and share results. onActivityResult forwards every result to it;
        // without that forwarding neither callback below would fire.
        callbackManager = CallbackManager.Factory.create();
        // Keeps accessToken current when the SDK's token changes, so shareOnFacebook checks the
        // latest permissions.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                accessToken = currentAccessToken;
            }
        };
        // A login started by shareOnFacebook reports here. On success the new token is stored and
        // the share resumes by calling shareOnFacebook again with the current reply.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken();
                Log.i("FBBrivato", "Login success");
                shareOnFacebook(reply);
            }

            @Override
            public void onCancel() {
                Log.i("FBBrivato", "Login cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("FBBrivato", "Login error", exception);
            }
        });
        // Seeds accessToken with any token already held, before the tracker reports a change.
        accessToken = AccessToken.getCurrentAccessToken();

        // Views are bound before the share dialog, listeners and first draw, since all of them use
        // the fields set there. That includes progressDialog, which the share callbacks below
        // dismiss.
        bindViews();

        shareDialog = new ShareDialog(this);
        // Every outcome of the Facebook share dialog dismisses the progress dialog shown by
        // shareReply, because shareLink itself leaves it up.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                progressDialog.dismiss();
                Log.i("FBBrivato", "Share success");
            }

            @Override
            public void onCancel() {
                progressDialog.dismiss();
                Log.i("FBBrivato", "Share cancel");
            }

            @Override
            public void onError(FacebookException e) {
                progressDialog.dismiss();
                Log.e("FBBrivato", "Share error", e);
            }
        });

        // Listeners are wired, then the screen is drawn and playback begins, all from the extras
        // loaded above.
        setListeners();
        updateViews();
        playReply();
    }

    private void loadExtras() {
        // Without extras, reply and question stay null.
        if (getIntent().getExtras() != null) {
            reply = (Replies) getIntent().getExtras().getSerializable("reply");
            question = (Question) getIntent().getExtras().getSerializable("question");
        }
    }

    private void bindViews() {
        questionText = (TextView) findViewById(R.id.tvQuestion);
        expandableLayout = (RelativeLayout) findViewById(R.id.expandable);
        itemLayout = (RelativeLayout) findViewById(R.id.item);
        likeOverlayLayout = (LinearLayout) findViewById(R.id.linearLikeOverlay);
        flagOverlayLayout = (LinearLayout) findViewById(R.id.linearFlagOverlay);
        donutProgress = (DonutProgress) findViewById(R.id.progressBar1);
        likeOverlayProgress = (ProgressBar) findViewById(R.id.progressBarLikeOverlay);
        flagOverlayProgress = (ProgressBar) findViewById(R.id.progressBarFlagOverlay);
        likeLayout = (LinearLayout) findViewById(R.id.linearLike);
        answerVideo = (VideoView) findViewById(R.id.videoViewAnswer);
        profileNameText = (TextView) findViewById(R.id.tvProfileName);
        descriptionText = (TextView) findViewById(R.id.tvDescription);
        likeOverlayText = (TextView) findViewById(R.id.tvLikeOverlay);
        viewOverlayText = (TextView) findViewById(R.id.tvViewOverlay);
        profileImage = (ImageView) findViewById(R.id.ivProfileImage);
        rsProfileImage = (ImageView) findViewById(R.id.ivRsProfileImage);
        flagOverlayText = (TextView) findViewById(R.id.tvFlagOverlay);
        shareButton = (ImageButton) findViewById(R.id.shareIconOverlay);
        videoControls = (LinearLayout) findViewById(R.id.llVideoControls);
        playButton = (ImageButton) findViewById(R.id.ibPlay);
        replayButton = (ImageButton) findViewById(R.id.ibReplay);
        closeButton = (ImageButton) findViewById(R.id.ibClose);
        replyButton = (ImageButton) findViewById(R.id.ibReply);
        previousButton = (ImageButton) findViewById(R.id.ibPrevious);
        nextButton = (ImageButton) findViewById(R.id.ibNext);

        // progress dialog
        progressDialog = new ProgressDialog(this);
        // Cancelling this dialog with back or an outside tap also resets shareChannel and
        // shareInProgress. When the Branch link fails to build, this cancel is the only thing that
        // clears them.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                shareChannel = 0;
                shareInProgress = false;
            }
        });

        // Only the navigation callbacks close this dialog; the user cannot dismiss it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.please_wait));
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

    }

    private void setListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close behaves like back, so the result logic in onBackPressed applies here too.
                onBackPressed();
            }
        });

        // On Android 6.0 and above the recorder opens only after camera, audio and storage
        // permissions are granted at runtime under request code 200. Older versions grant them at
        // install time, so the recorder opens directly.
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    new PermissionHelper().requestCameraAudioStoragePermission(AnswerPlayActivity.this, 200, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            openRecorder();
                        }
                    });
                } else {
                    openRecorder();
                }

            }
        });

        // The current video is paused while its neighbour is fetched. The swap itself happens only
        // if the server returns a reply.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answerVideo.isPlaying()) {
                    answerVideo.pause();
                }
                showPreviousReply();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answerVideo.isPlaying()) {
                    answerVideo.pause();
                }
                showNextReply();
            }
        });

        // Both profile images open the profile screen for someone other than the user ("me" is
        // false) with request code 222. This one shows the reply's poster and the next the
        // question's asker, and a RESULT_OK from either sets resultChanged.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profileIntent = new Intent(AnswerPlayActivity.this, MyProfile.class);
                profileIntent.putExtra("me", false);
                profileIntent.putExtra("askedBy", reply.postedBy);
                startActivityForResult(profileIntent, 222);
            }
        });

        rsProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profileIntent = new Intent(AnswerPlayActivity.this, MyProfile.class);
                profileIntent.putExtra("me", false);
                profileIntent.putExtra("askedBy", question.askedBy);
                startActivityForResult(profileIntent, 222);
            }
        });

        // isLikeInProgress ignores repeat taps until toggleLike's callbacks clear it. updateViews
        // runs before the request so the spinner replaces the count at once.
        likeOverlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!reply.isLikeInProgress) {
                    reply.isLikeInProgress = true;
                    updateViews();
                    toggleLike();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each choice stores its channel number before sharing, because the link callback
                // in shareReply reads shareChannel to pick the target. Choices outside 1 to 4 do
                // nothing.
                new DialogHelper().showShareMenu(AnswerPlayActivity.this, false, shareButton, new ActionPopup.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(ActionPopup popup, int index, int which) {
                        // Menu choices: 1 is Facebook, 2 Twitter, 3 SMS, 4 email. Facebook goes
                        // through shareOnFacebook, which first makes sure the login grants the read
                        // permissions.
                        if (which == 1) {
                            shareChannel = 1;
                            shareOnFacebook(reply);
                        } else if (which == 2) {
                            shareChannel = 2;
                            shareReply();
                        } else if (which == 3) {
                            shareChannel = 3;
                            shareReply();
                        } else if (which == 4) {
                            shareChannel = 4;
                            shareReply();
                        }
                    }
                }, new ActionPopup.DismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                });
            }
        });

        flagOverlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the poster equals the session's user data, the report menu is shown, which
                // adds delete as choice 4. Everyone else gets the flag menu, which handles only
                // choices 1 and 2.
                if (reply.postedBy.equals(session.getUserData())) {
                    new DialogHelper().showReportMenu(AnswerPlayActivity.this, reply.flaggedInappropriateByMe, reply.flaggedAmbiguousByMe, flagOverlayLayout, new ActionPopup.OnOptionSelectedListener() {
                        @Override
                        public void onOptionSelected(ActionPopup popup, int index, int which) {
                            if (which == 1) {
                                // A second flag of the same kind is refused locally with a toast,
                                // and no request is sent.
                                if (reply.flaggedInappropriateByMe) {
                                    DialogHelper.getInstance().showToast(getString(R.string.failed_flag_repeat));
                                } else {
                                    new DialogHelper().showYesNoDialog("Are you sure? You want to flag this Riff as inappropriate?", AnswerPlayActivity.this,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The flag spinner stays up until flagReply gets
                                                    // either callback, and both callbacks clear it.
                                                    reply.isFlagInProgress = true;
                                                    updateViews();
                                                    // The ambiguous flag is passed through unchanged, so
                                                    // a success records the new inappropriate flag
                                                    // without clearing the other.
                                                    flagReply(true, reply.flaggedAmbiguousByMe, "inappropriate");
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                }
                            } else if (which == 2) {
                                if (reply.flaggedAmbiguousByMe) {
                                    DialogHelper.getInstance().showToast(getString(R.string.failed_flag_repeat));
                                } else {
                                    new DialogHelper().showYesNoDialog("Are you sure? You want to flag this Riff as ambiguous?", AnswerPlayActivity.this,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    reply.isFlagInProgress = true;
                                                    updateViews();
                                                    // This mirrors the inappropriate case: ambiguous is
                                                    // set true and the inappropriate flag is carried
                                                    // over.
                                                    flagReply(reply.flaggedInappropriateByMe, true, "ambiguous");
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                }
                            } else if (which == 4) {
                                new DialogHelper().showYesNoDialog("Are you sure? You want to delete this Riff?", AnswerPlayActivity.this,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Delete uses the same flag spinner. deleteReply
                                                // clears it in both callbacks.
                                                reply.isFlagInProgress = true;
                                                updateViews();
                                                // The video is paused so it does not keep playing
                                                // behind the request. A successful delete then
                                                // leaves the screen.
                                                if (answerVideo.isPlaying()) {
                                                    answerVideo.pause();
                                                }
                                                deleteReply();
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                            }
                        }
                    }, new ActionPopup.DismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                } else {
                    new DialogHelper().showFlagMenu(AnswerPlayActivity.this, reply.flaggedInappropriateByMe, reply.flaggedAmbiguousByMe, flagOverlayLayout, new ActionPopup.OnOptionSelectedListener() {
                        @Override
                        public void onOptionSelected(ActionPopup popup, int index, int which) {
                            if (which == 1) {
                                if (reply.flaggedInappropriateByMe) {
                                    DialogHelper.getInstance().showToast(getString(R.string.failed_flag_repeat));
                                } else {
                                    new DialogHelper().showYesNoDialog("Are you sure? You want to flag this Riff as inappropriate?", AnswerPlayActivity.this,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    reply.isFlagInProgress = true;
                                                    updateViews();
                                                    flagReply(true, reply.flaggedAmbiguousByMe, "inappropriate");
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                }
                            } else if (which == 2) {
                                if (reply.flaggedAmbiguousByMe) {
                                    DialogHelper.getInstance().showToast(getString(R.string.failed_flag_repeat));
                                } else {
                                    new DialogHelper().showYesNoDialog("Are you sure? You want to flag this Riff as ambiguous?", AnswerPlayActivity.this,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    reply.isFlagInProgress = true;
                                                    updateViews();
                                                    flagReply(reply.flaggedInappropriateByMe, true, "ambiguous");
                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                }
                            }
                        }
                    }, new ActionPopup.DismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                }
            }
        });

        // Playback resumes from seekPosition, and a view is logged only when that position is 0 or
        // equals the duration. For example, after a pause at 4200 ms of a 10000 ms video, resuming
        // logs nothing; after completion seekPosition is 0, so pressing play logs a view.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoControls.setVisibility(View.GONE);
                answerVideo.seekTo(seekPosition);
                answerVideo.start();

                if (seekPosition == 0 || seekPosition == answerVideo.getDuration()) {
                    trackView();
                }


            }
        });

        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoControls.setVisibility(View.GONE);
                // Unlike play, replay always starts at 0 and always logs a view.
                answerVideo.seekTo(0);
                answerVideo.start();
                trackView();
            }
        });
    }

    /**
     * finish() runs before startActivity, so this screen closes and does not return. The recorder
     * gets the question and a "return" extra of true.
     */
    private void openRecorder() {
        Intent intent = new Intent(AnswerPlayActivity.this, RiffItRecord.class);
        intent.putExtra("question", question);
        intent.putExtra("return", true);
        finish();
        startActivity(intent);
    }

    /**
     * Asks the server for the reply before the current one, keyed by reply id, question id and
     * creation date. On success with a non-empty id, the reply is swapped, the screen redrawn, the
     * old video hidden and the new one played. An empty result means no earlier reply exists; a
     * failed request, or a status other than success, only closes the dialog.
     */
    private void showPreviousReply() {
        loadingDialog.show();
        ApiClient.getApiService().prevReply(reply.id, question.id, reply.dateCreated, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                loadingDialog.dismiss();
                CreateReply createReply = JsonUtils.fromJson(ResponseReader.readBody(result), CreateReply.class);
                // The status is compared without regard to case.
                if (createReply != null && createReply.status.equalsIgnoreCase("success")) {
                    if (createReply.data != null && !TextUtils.isEmpty(createReply.data.id)) {
                        reply = createReply.data;
                        updateViews();
                        hideVideoViews();
                        playReply();
                    } else {
                        DialogHelper.getInstance().showToast(getString(R.string.no_more_riffs));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Mirror of showPreviousReply using nextReply, with the same swap and the same toast when no
     * further reply exists.
     */
    private void showNextReply() {
        loadingDialog.show();
        ApiClient.getApiService().nextReply(reply.id, question.id, reply.dateCreated, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                loadingDialog.dismiss();
                CreateReply createReply = JsonUtils.fromJson(ResponseReader.readBody(result), CreateReply.class);
                if (createReply != null && createReply.status.equalsIgnoreCase("success")) {
                    if (createReply.data != null && !TextUtils.isEmpty(createReply.data.id)) {
                        reply = createReply.data;
                        updateViews();
                        hideVideoViews();
                        playReply();
                    } else {
                        DialogHelper.getInstance().showToast(getString(R.string.no_more_riffs));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Hides the old video and its controls while the new reply loads; playVideoFile shows the
     * video again.
     */
    private void hideVideoViews() {
        answerVideo.setVisibility(View.GONE);
        videoControls.setVisibility(View.GONE);
    }

    /**
     * Redraws text, counters, icons and spinners from reply and question. It is called after every
     * state change and reloads both profile images each time.
     */
    private void updateViews() {
        questionText.setText(question.questionText);
        // Missing name parts become empty strings, so a poster with only a first name shows that
        // name followed by a single space and never the text "null".
        profileNameText.setText((!TextUtils.isEmpty(reply.postedBy.fName) ? reply.postedBy.fName : "") + " " + (!TextUtils.isEmpty(reply.postedBy.lName) ? reply.postedBy.lName : ""));
        descriptionText.setText(!TextUtils.isEmpty(reply.postedBy.description) ? reply.postedBy.description : "");

        // In each pair of spinner and text, exactly one is visible, chosen by the matching
        // in-progress flag.
        flagOverlayProgress.setVisibility(reply.isFlagInProgress ? View.VISIBLE : View.GONE);
        flagOverlayText.setVisibility(reply.isFlagInProgress ? View.GONE : View.VISIBLE);
        // Only the inappropriate flag selects the highlighted flag icon; the ambiguous flag does
        // not change it.
        flagOverlayText.setCompoundDrawablesWithIntrinsicBounds(reply.flaggedInappropriateByMe ? R.drawable.more_yellow_selected : R.drawable.more_yellow, 0, 0, 0);

        likeOverlayText.setCompoundDrawablesWithIntrinsicBounds(reply.likedByMe ? R.drawable.like_selected : R.drawable.like, 0, 0, 0);
        likeOverlayText.setText(!TextUtils.isEmpty(reply.noOfLikes + "") ? reply.noOfLikes + "" : "");
        likeOverlayText.setVisibility(reply.isLikeInProgress ? View.GONE : View.VISIBLE);
        likeOverlayProgress.setVisibility(reply.isLikeInProgress ? View.VISIBLE : View.GONE);

        viewOverlayText.setText(!TextUtils.isEmpty(reply.views + "") ? reply.views + "" : "");

        // Both avatars load through Ion from the shared profile URL format filled with the user
        // id, and the client token is sent as a Bearer header. The default icon shows while
        // loading and on error.
        BrivatoApplication.ion.build(getApplicationContext())
                .load(String.format(ResponseReader.profileImageUrlFormat, reply.postedBy.id))
                .setHeader("Authorization", "Bearer " + AppConstants.clientToken)
                .withBitmap()
                .placeholder(R.drawable.my_profile_defaut_icon2)
                .error(R.drawable.my_profile_defaut_icon2)
                .intoImageView(profileImage);
        BrivatoApplication.ion.build(getApplicationContext())
                .load(String.format(ResponseReader.profileImageUrlFormat, question.askedBy.id))
                .setHeader("Authorization", "Bearer " + AppConstants.clientToken)
                .withBitmap()
                .placeholder(R.drawable.my_profile_defaut_icon2)
                .error(R.drawable.my_profile_defaut_icon2)
                .intoImageView(rsProfileImage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 222 is the profile screen; a RESULT_OK from it marks the caller's data
        // stale.
        if (requestCode == 222 && resultCode == RESULT_OK) {
            resultChanged = true;
        }
        // Every result also goes to the Facebook callback manager, which picks out login and share
        // results by its own request codes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // Code 200 is the permission request from the reply button. The four results must all
            // be granted before the recorder opens; a denial is only logged.
            case 200: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    openRecorder();
                } else {
                    AppConstants.logDebug("AnswerPlayActivity", "Camera and Storage Permission: " + getString(R.string.camera_permission_required, "video"));
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When nothing changed, no result is set and the caller receives the default cancelled
        // result.
        if (resultChanged) {
            Intent intent = new Intent();
            intent.putExtra("reply", reply);
            intent.putExtra("isDelete", replyDeleted);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The tracker has listened for token changes since onCreate; stopping it lets the
        // finished screen go.
        accessTokenTracker.stopTracking();
        super.onDestroy();
    }

    // Play Reply
    public void playReply() {
        // Plays from the local cache when the reply's file exists; otherwise a download starts and
        // plays the file when it completes. Any exception here hides the download progress ring.
        try {
            videoFile = new File(videoDirectory.getPath() + File.separator + reply.id + AppConstants.videoExtension);
            if (videoFile.exists()) {
                AppConstants.logEvent("Video is Saved", videoFile.getAbsolutePath());
                playVideoFile(videoFile.getAbsolutePath());
            } else {
                AppConstants.logEvent("Video Not saved", "Downloading...");
                downloadVideo();
            }
        } catch (Exception e) {
            donutProgress.setVisibility(View.GONE);
            System.out.println("Video Play Error :" + e.toString());
        }
    }

    /**
     * Points the VideoView at a local file and installs the prepared, touch, error and completion
     * listeners. Each call replaces the listeners from the previous file.
     */
    private void playVideoFile(String pathName) {
        answerVideo.setVisibility(View.VISIBLE);
        answerVideo.setVideoPath(pathName);
        // Resetting makes the new file start at the beginning, so the first tap-pause stores a
        // fresh position.
        seekPosition = 0;
        answerVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                donutProgress.setVisibility(View.GONE);
                videoControls.setVisibility(View.GONE);
                // Playback starts one second after preparation. The view-count request and view
                // tracking fire at that moment, once for each loaded file.
                answerVideo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        answerVideo.start();
                        updateViewCount();
                        trackView();
                    }
                },1000);
            }
        });

        answerVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the finger-up event acts. Tapping a playing video pauses it, saves the
                // position and shows the play and replay controls. Tapping a stopped video does
                // not start it and logs a view only when the position is at the start or the end.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("UP", "ACTION_UP");
                    if (answerVideo.isPlaying()) {
                        answerVideo.pause();
                        seekPosition = answerVideo.getCurrentPosition();
                        videoControls.setVisibility(View.VISIBLE);
                    } else {
                        if (seekPosition == 0 || seekPosition == answerVideo.getDuration()) {
                            trackView();
                        }
                    }
                }

                // Returning true consumes the whole gesture, so the VideoView runs no touch
                // handling of its own.
                return true;
            }
        });

        answerVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppConstants.logEvent("Error", "" + what);
                // An unknown media error starts a fresh download over the cached file, which then
                // plays again. Server-died and other errors only show a toast.
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        DialogHelper.getInstance().showToast("Unspecified Media Player Error!");
                        downloadVideo();
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        DialogHelper.getInstance().showToast("Server Error!");
                        break;
                    default:
                        DialogHelper.getInstance().showToast("Unknown Error!");
                        break;
                }
                donutProgress.setVisibility(View.GONE);
                // Returning true marks the error as handled, so the VideoView shows no error
                // dialog of its own.
                return true;
            }
        });

        answerVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion resets the position, so the next play starts over and counts as a new
                // view.
                seekPosition = 0;
                videoControls.setVisibility(View.VISIBLE);
            }
        });

    }

    // Download video
    void downloadVideo() {
        // Streams reply.replyVideoAzureURL through Ion straight into the cache file and plays it
        // once written. The progress ring runs from 0 to 100 while the download is in progress.
        donutProgress.setProgress(0);
        donutProgress.setVisibility(View.VISIBLE);
        AppConstants.logEvent("Video File Url", reply.replyVideoAzureURL);
        videoFile = new File(videoDirectory.getPath() + File.separator + reply.id + AppConstants.videoExtension);
        BrivatoApplication.ion.build(getApplicationContext())
                .load(reply.replyVideoAzureURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(final long bytesRead, final long totalBytes) {
                        // Ion reports progress off the main thread, so the ring is updated through
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Multiplying before dividing keeps precision in long arithmetic.
                                // For example, 512000 of 2048000 bytes gives 51200000 / 2048000 =
                                // 25.
                                int percentage = (int) (bytesRead * 100 / totalBytes);
                                donutProgress.setProgress(percentage);
                            }
                        });
                    }
                })
                .write(videoFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        try {
                            // On failure the ring is hidden, a load-failure toast is shown and
                            // nothing plays.
                            if (e != null) {
                                e.printStackTrace();
                                donutProgress.setVisibility(View.GONE);
                                DialogHelper.getInstance().showToast(getString(R.string.failed_load_riff));
                            } else {
                                try {
                                    AppConstants.logEvent("Video File Url", "Completed : " + file.getPath());
                                    // The path is rebuilt from reply.id at completion time rather
                                    // than taken from the returned file.
                                    videoFile = new File(videoDirectory.getPath() + File.separator + reply.id + AppConstants.videoExtension);
                                    playVideoFile(videoFile.getAbsolutePath());
                                } catch (Exception eq) {
                                    eq.printStackTrace();
                                }
                                AppConstants.logDebug("File Downloaded", "true");
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shows its own non-cancelable dialog during the request. A success status sets both result
     * flags and calls onBackPressed, so the caller receives the reply with isDelete true. Any
     * other outcome shows a failure toast and keeps the screen open.
     */
    void deleteReply() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        ApiClient.getApiService().deleteReply(reply.id, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                try {
                    reply.isFlagInProgress = false;
                    updateViews();
                    dialog.dismiss();

                    String responseBody = ResponseReader.readBody(result);
                    DeleteResponse deleteResponse = JsonUtils.fromJson(responseBody, DeleteResponse.class);
                    if (deleteResponse != null) {
                        // A missing status is treated the same as a failed one.
                        if (deleteResponse.status != null && deleteResponse.status.equalsIgnoreCase("success")) {
                            resultChanged = true;
                            replyDeleted = true;
                            onBackPressed();
                            DialogHelper.getInstance().showToast(getString(R.string.success_delete_reply));
                        } else {
                            DialogHelper.getInstance().showToast(getString(R.string.failed_delete_reply));
                        }
                    } else {
                        DialogHelper.getInstance().showToast(getString(R.string.failed_delete_reply));
                        AppConstants.logDebug("QuestionDetailActivity", "!success: " + responseBody);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    reply.isFlagInProgress = false;
                    updateViews();
                    dialog.dismiss();
                    DialogHelper.getInstance().showToast(getString(R.string.failed_delete_reply));
                    AppConstants.logException("QuestionDetailActivity", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Chooses unlike or like from the current likedByMe. The local state flips only in
     * onLikeResult after a success status, and a network failure clears the spinner and shows the
     * matching failure toast without changing the count.
     */
    void toggleLike() {
        if (reply.likedByMe) {
            ApiClient.getApiService().unLikeReply(reply.id, new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    GeneralResponse generalResponse = JsonUtils.fromJson(ResponseReader.readBody(result), GeneralResponse.class);
                    // resultChanged is set whenever a response body comes back, even one whose
                    // status is not success.
                    resultChanged = true;
                    onLikeResult(generalResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    reply.isLikeInProgress = false;
                    updateViews();
                    DialogHelper.getInstance().showToast(getString(R.string.failed_unlike_reply));
                }
            });
        } else {
            ApiClient.getApiService().likeReply(reply.id, new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    GeneralResponse generalResponse = JsonUtils.fromJson(ResponseReader.readBody(result), GeneralResponse.class);
                    resultChanged = true;
                    onLikeResult(generalResponse);
                }

                @Override
                public void failure(RetrofitError error) {
                    reply.isLikeInProgress = false;
                    updateViews();
                    DialogHelper.getInstance().showToast(getString(R.string.failed_like_reply));
                }
            });
        }
    }

    /**
     * Clears the spinner, then on success adjusts the count and the flag together. For example, 5
     * likes with likedByMe false becomes 6 with likedByMe true, and only a new like is tagged for
     * analytics. Error code "201" shows the server's own reason; other failures choose their
     * message from the unchanged likedByMe.
     */
    void onLikeResult(GeneralResponse generalResponse) {
        try {
            reply.isLikeInProgress = false;
            updateViews();
            if (generalResponse != null && generalResponse.status != null && generalResponse.status.equals("success")) {
                reply.noOfLikes = reply.likedByMe ? reply.noOfLikes - 1 : reply.noOfLikes + 1;
                reply.likedByMe = !reply.likedByMe;
                if (reply.likedByMe) {
                    trackLike();
                }
                DialogHelper.getInstance().showToast(reply.likedByMe ? getString(R.string.success_like_reply) :
                        getString(R.string.success_unlike_reply));
            } else if (generalResponse != null && "201".equals(generalResponse.errorCode)) {
                DialogHelper.getInstance().showToast(generalResponse.errorReason);
            } else {
                DialogHelper.getInstance().showToast(getString(reply.likedByMe ? R.string.failed_unlike_reply : R.string.failed_like_reply));
            }
            // This second redraw shows the new count and icon, because the first one above ran
            // before they changed.
            updateViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the reason string for reply.id. The two booleans are the full flag state to store
     * locally on success: one newly true and the other carried over.
     */
    private void flagReply(final boolean isFlaggedInappropriate, final boolean isFlaggedAmbiguous, String reason) {
        ApiClient.getApiService().flagReply(reply.id, reason, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                GeneralResponse generalResponse = JsonUtils.fromJson(ResponseReader.readBody(result), GeneralResponse.class);
                try {
                    reply.isFlagInProgress = false;
                    updateViews();
                    if (generalResponse != null && generalResponse.status != null && generalResponse.status.equals("success")) {
                        reply.flaggedInappropriateByMe = isFlaggedInappropriate;
                        reply.flaggedAmbiguousByMe = isFlaggedAmbiguous;

                        // The inappropriate event is tagged whenever that flag is true, even when
                        // this call flagged ambiguous; no event fires when both flags are false.
                        if (isFlaggedInappropriate) {
                            trackFlag(true);
                        } else if (isFlaggedAmbiguous) {
                            trackFlag(false);
                        }

                        DialogHelper.getInstance().showToast(getString(R.string.success_flag_reply));
                    } else {
                        DialogHelper.getInstance().showToast(getString(R.string.failed_flag_reply));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                reply.isFlagInProgress = false;
                updateViews();
                DialogHelper.getInstance().showToast(getString(R.string.failed_flag_reply));
            }
        });
    }

    public void shareOnFacebook(Replies replyToShare) {
        reply = replyToShare;
        // A share goes ahead only if the token holds both public_profile and email. Otherwise a
        // login is started; if it succeeds, shareOnFacebook runs again and shares. A cancelled or
        // failed login leaves shareChannel as it was.
        if (accessToken != null && accessToken.getPermissions().containsAll(readPermissions)) {
            Log.i("FBM", "accessToken: " + accessToken.getToken());
            shareReply();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
            Log.i("FBM", "accessToken: null");
        }
    }

    /**
     * Builds the shared text from the poster's name and the question, then asks Branch for a short
     * link carrying Open Graph tags, both ids and the sharer's email. The link goes to the channel
     * in shareChannel, and a call made while another share is pending does nothing.
     */
    public void shareReply() {
        final String userName = reply.postedBy.fName + " " + reply.postedBy.lName;

        if (!shareInProgress) {
            shareInProgress = true;
            if (answerVideo != null) {
                answerVideo.pause();
            }
            progressDialog.show();
            final String shareText = "Here is " + userName + "'s Riff on the question: '" + question.questionText + "'.";
            AppConstants.logEvent("Share", "Called");
            final String videoUrl = "http://app.example/index.php/video?replyId=" + reply.id;
            new BranchShortLinkBuilder(this)
                    .addParameters("$og_title", shareText)
                    .addParameters("$og_video", videoUrl)
                    .addParameters("$og_image_url", "http://app.example/img/logo.png")
                    .addParameters("$og_description", shareText)
                    .addParameters("$desktop_url", videoUrl)
                    .addParameters("QuestionID", question.id)
                    .addParameters("AnswerID", reply.id)
                    .addParameters("ReffererUserID", session.getUserData().email)
                    .addParameters("$always_deeplink", "true")
                    .generateShortUrl(new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            if (error == null) {
                                AppConstants.logEvent("Share: Short Url: " + url, "mVideoShortURL: " + shareChannel);
                                if (shareChannel == 1) {
                                    shareLink(shareText, url);
                                } else if (shareChannel == 2) {
                                    // The share text is cut to 136 minus the link length, then
                                    // "..." and the link are appended. With a 23-character link,
                                    // texts of 113 characters or more keep their first 113, so a
                                    // 150-character text yields 113 + 3 + 23 = 139 characters.
                                    String trimmedText = (shareText.length() >= 136 - url.length() ? shareText.substring(0, 136 - url.length()) : shareText);
                                    String twitterText = trimmedText + "..." + url;
                                    shareTwitter(twitterText);
                                } else if (shareChannel == 3) {
                                    String smsData = "Hi, " + shareText + "\n" +
                                            "Riff link: " + url;
                                    shareSms(smsData);
                                } else if (shareChannel == 4) {
                                    String emailData = "Hi,\n\n" + shareText + "\n" +
                                            "Riff link: " + url;
                                    shareEmail(emailData);
                                }
                            } else {
                                Log.i("MyApp", error.getMessage());
                            }
                        }
                    });

        }
    }

    /**
     * Dismisses the dialog, opens the tweet composer prefilled with the text and frees the share
     * guard at once, without waiting for the tweet.
     */
    private void shareTwitter(String twitterText) {
        AppConstants.logDebug("twitterText", twitterText);
        progressDialog.dismiss();
        new com.twitter.sdk.android.tweetcomposer.TweetComposer.Builder(this)
                .text(twitterText)
                .show();
        shareInProgress = false;
    }

    /**
     * ACTION_SEND with text/plain lets the user pick any app that accepts text, not only messaging
     * apps.
     */
    private void shareSms(String smsData) {
        AppConstants.logDebug("share", "via sms");
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, smsData);
        progressDialog.dismiss();
        startActivity(Intent.createChooser(sendIntent, "Share via SMS"));
        shareInProgress = false;
    }

    /**
     * The message/rfc822 type narrows the chooser to mail apps. If starting the chooser throws, it
     * retries with text/plain.
     */
    private void shareEmail(String emailData) {
        AppConstants.logDebug("share", "via email");
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hi! I wanted to share a riff with you.");
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailData);
        progressDialog.dismiss();
        try {
            startActivity(Intent.createChooser(sendIntent, "Send via Email"));
        } catch (Exception e) {
            e.printStackTrace();
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Send via Email"));
        }
        shareInProgress = false;
    }

    /**
     * Shows the Facebook link share dialog with the question as title and the short link as
     * content. If the dialog cannot show link content, nothing appears; the progress dialog is
     * closed by the share callbacks set in onCreate, not here.
     */
    private void shareLink(String msgText, String shortUrl) {
        AppConstants.logMessage("mVideoShortURL", shortUrl);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(question.questionText)
                    .setContentDescription(msgText)
                    .setContentUrl(Uri.parse(shortUrl))
                    .build();
            shareDialog.show(linkContent);
        }
        shareInProgress = false;
    }

    /**
     * The view count is sent once for each prepared file, and both outcomes are ignored, so
     * reply.views on screen does not change.
     */
    private void updateViewCount() {
        ApiClient.getApiService().updateRiffViewCount(reply.id, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Sends an Intercom view event carrying the viewer's name, the question text, the video URL
     * and both ids. If building the attributes throws, the event still goes out with the
     * attributes added so far.
     */
    private void trackView() {
        Map eventAttributes = new HashMap();
        try {
            eventAttributes.put("Riff Detail", session.getUserData().fName + " " + session.getUserData().lName + " viewed riff of question '" + question.questionText + "'.");
            eventAttributes.put("Video URL", reply.replyVideoAzureURL);
            eventAttributes.put("Riffstream ID", question.id);
            eventAttributes.put("Riff ID", reply.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intercom.client().logEvent("Viewed Riff", eventAttributes);
    }

    /**
     * Tags a Localytics like event. The third argument works out to 0 + (2 - 0) * 1 = 2, the same
     * value stored as the "event_value" attribute.
     */
    private void trackLike() {
        Map<String, String> dimensions = new HashMap<>();
        long value = 2;
        int counter = 1;
        dimensions.put("event_value", String.valueOf(value));
        Localytics.tagEvent("like_riff", dimensions, 0 + ((value - 0) * counter));

    }

    /**
     * Follows the same pattern as trackLike with value 1, under one of two event names chosen by
     * the kind of flag.
     */
    private void trackFlag(boolean isInappropriate) {
        if (isInappropriate) {
            Map<String, String> dimensions = new HashMap<>();
            long value = 1;
            int counter = 1;
            dimensions.put("event_value", String.valueOf(value));
            Localytics.tagEvent("flag_inappropriate", dimensions, 0 + ((value - 0) * counter));
        } else {
            Map<String, String> dimensions = new HashMap<>();
            long value = 1;
            int counter = 1;
            dimensions.put("event_value", String.valueOf(value));
            Localytics.tagEvent("flag_ambiguous", dimensions, 0 + ((value - 0) * counter));
        }
    }

}
