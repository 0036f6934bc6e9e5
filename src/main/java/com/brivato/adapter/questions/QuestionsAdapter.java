/*
 * Feeds a RecyclerView with question cards built from a shared list of Question objects, and wires
 * each card's buttons to server requests and to other screens. onBindViewHolder fills a card from
 * the question at its position and attaches listeners. The like, flag and delete requests run in
 * Retrofit callbacks (toggleLike, flagQuestion, deleteQuestion) that change those same Question
 * objects or the list, then call notifyDataSetChanged so the next bind shows the result. Each
 * question's isLikeInProgress and isMoreInProgress flags are the state shared between clicks,
 * callbacks and binding: they are set before a request and cleared in its callbacks, and while
 * set, binding shows a spinner in place of the like count or the more button. Flag and delete run
 * only after a yes/no dialog, and the riff button keeps its question in pendingQuestion until
 * openRecordScreen runs.
 */
package com.brivato.adapter.questions;

import android.support.v4.view.ViewCompat;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.Cloudinary;
import com.cloudinary.Transformation;
import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.popup.ActionPopup;
import com.brivato.circularImageView.CircularImageView;
import com.brivato.flowLayout.FlowLayout;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.PermissionHelper;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.ShareHelper;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.DeleteResponse;
import com.brivato.model.GeneralResponse;
import com.brivato.model.Question;
import com.brivato.model.TagDetail;
import com.brivato.model.World;
import com.brivato.screens.AskQuestion;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.MoveToWorld;
import com.brivato.screens.MyProfile;
import com.brivato.screens.QuestionDetailActivity;
import com.brivato.screens.RiffItRecord;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.SingleWorldActivity;
import com.brivato.utils.DontPressWithParentButton;
import com.brivato.utils.DontPressWithParentImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.branch.referral.BranchError;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps the caller's ArrayList by reference, so removals made by deleteQuestion and flagQuestion
 * also change the list the hosting screen holds.
 */
public class QuestionsAdapter extends RecyclerView.Adapter {

    /**
     * Read directly by getItemCount and binding, so changes the caller makes appear after the next
     * notify.
     */
    private ArrayList<Question> questions;
    /**
     * Must be an Activity: the listeners cast it to Activity or AppCompatActivity to start screens
     * for result, request permissions and build the scene transition.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Built the same way in both constructors: wrap-content size, centered gravity and 2-pixel
     * margins on each side.
     */
    private FlowLayout.FlowLayoutParams tagLayoutParams;
    /**
     * Gives the signed-in user that each question's asker is compared with to decide the
     * owner-only controls.
     */
    private UserPreferences userSession;
    /**
     * Question whose riff button was tapped last; it outlives the permission request so that
     * openRecordScreen, which takes no argument, knows which question to record for.
     */
    private Question pendingQuestion;
    boolean enabled = false;
    /**
     * When true, the world section of each card is GONE even if the question has a World.
     */
    private boolean hideWorld = false;

    /**
     * Leaves hideWorld false, so a card shows its world section whenever its question has a World.
     */
    public QuestionsAdapter(Context context, ArrayList<Question> questions) {

        this.context = context;
        this.questions = questions;
        this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.tagLayoutParams = new FlowLayout.FlowLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.tagLayoutParams.gravity = Gravity.CENTER;
        this.tagLayoutParams.setMargins(2, 2, 2, 2);
        userSession = UserPreferences.getInstance(context);
    }

    /**
     * Same setup as the two-argument constructor, plus the caller's choice of hideWorld.
     */
    public QuestionsAdapter(Context context, ArrayList<Question> questions, boolean hideWorld) {

        this.context = context;
        this.questions = questions;
        this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.tagLayoutParams = new FlowLayout.FlowLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.tagLayoutParams.gravity = Gravity.CENTER;
        this.tagLayoutParams.setMargins(2, 2, 2, 2);
        userSession = UserPreferences.getInstance(context);
        this.hideWorld = hideWorld;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // layout's own params are kept.
        View v = inflater.inflate(R.layout.question_row, parent, false);
        return new QuestionViewHolder(v);
    }

    /**
     * Visibility and text are set in both branches of each condition because holders are recycled;
     * a value left unset would show whatever the holder's previous question had.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // An exception while building the name is printed and binding goes on with the rest of the
        // card.
        try {
            ((QuestionViewHolder) holder).nameText.setText(questions.get(position).askedBy.fName + " " + questions.get(position).askedBy.lName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Answered questions get a different card background
        ((QuestionViewHolder) holder).questionLayout.setBackgroundResource(questions.get(position).noOfReplies > 0 ? R.drawable.card_answer_no_padding : R.drawable.card_question_no_padding);
        ((QuestionViewHolder) holder).descriptionText.setText(questions.get(position).askedBy.description);
        ((QuestionViewHolder) holder).questionText.setText(questions.get(position).questionText);
        ((QuestionViewHolder) holder).likeText.setText(questions.get(position).noOfLikes + "");
        ((QuestionViewHolder) holder).playText.setText(questions.get(position).noOfReplies + "");
        ((QuestionViewHolder) holder).likeText.setSelected(questions.get(position).likedByMe);

        ((QuestionViewHolder) holder).moveToButton.setVisibility(questions.get(position).askedBy.id.equals(userSession.getUserData().id) ? View.VISIBLE : View.GONE);

        ((QuestionViewHolder) holder).likeProgress.setVisibility(questions.get(position).isLikeInProgress ? View.VISIBLE : View.INVISIBLE);
        ((QuestionViewHolder) holder).likeText.setVisibility(questions.get(position).isLikeInProgress ? View.INVISIBLE : View.VISIBLE);
        ((QuestionViewHolder) holder).moreProgress.setVisibility(questions.get(position).isMoreInProgress ? View.VISIBLE : View.INVISIBLE);
        ((QuestionViewHolder) holder).moreButton.setVisibility(!questions.get(position).isMoreInProgress ? View.VISIBLE : View.INVISIBLE);

        // formatTime turns dateCreated into display text; the edited line below uses it for
        // lastEdited and is GONE, not just empty, when isEdited is false, so it takes no space in
        // the card.
        String timestamp = ResponseReader.formatTime(context, questions.get(position).dateCreated);
        ((QuestionViewHolder) holder).timeStampText.setText(timestamp.toUpperCase());
        ((QuestionViewHolder) holder).editedTimeStampText.setText(questions.get(position).isEdited ? context.getString(R.string.last_edited_time, ResponseReader.formatTime(context, questions.get(position).lastEdited)) : "");
        ((QuestionViewHolder) holder).editedTimeStampText.setVisibility(questions.get(position).isEdited ? View.VISIBLE : View.GONE);

        // Fills the three fixed tag slots from the question's tags; see bindTags for how fewer or
        // more than three are handled.
        bindTags(questions.get(position).tags,
                ((QuestionViewHolder) holder).tagText1,
                ((QuestionViewHolder) holder).tagText2,
                ((QuestionViewHolder) holder).tagText3);
        ((QuestionViewHolder) holder).profileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the asker's profile with me set false and the asker passed as askedBy; the
                // result returns to the hosting activity under request code 222.
                Intent i = new Intent(context, MyProfile.class);
                i.putExtra("me", false);
                i.putExtra("askedBy", questions.get(position).askedBy);
                ((AppCompatActivity) context).startActivityForResult(i, 222);
            }
        });
    ((QuestionViewHolder) holder).moveToButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The button is VISIBLE only when askedBy.id equals the signed-in user's id, so only
            // the asker reaches this; the result comes back under 1000.
            Intent i = new Intent(context, MoveToWorld.class);
            i.putExtra("question", questions.get(position));
            ((AppCompatActivity) context).startActivityForResult(i,1000);
        }
    });


        ((QuestionViewHolder) holder).shareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same path as option 5 of the more menu.
                shareQuestion(questions.get(position));
            }
        });

        ((QuestionViewHolder) holder).moreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The author also gets edit and delete options
                if (questions.get(position).askedBy.equals(userSession.getUserData())) {
                    // Owner menu, anchored on moreLayout; it receives the three current flag
                    // states and its listener handles ids 1, 2, 4 and 5 as the non-owner menu
                    // does, plus 6 (edit) and 7 (delete).
                    new DialogHelper().showOwnerFlagMenu(context, questions.get(position).flaggedInappropriateByMe, questions.get(position).flaggedAmbiguousByMe, questions.get(position).flaggedHiddenByMe, ((QuestionViewHolder) holder).moreLayout, new ActionPopup.OnOptionSelectedListener() {

                        @Override
                        public void onOptionSelected(ActionPopup sender, int atIndex, int id) {

                            // Each flag option refuses a flag this user already set with a toast;
                            // otherwise confirmFlag gets the new triplet, with the chosen flag
                            // true and the other two as they are, and the type string sent to the
                            // server.
                            if (id == 1) {
                                if (questions.get(position).flaggedInappropriateByMe)
                                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
                                else
                                    confirmFlag(questions.get(position), "Are you sure? You want to flag this Riffstream as inappropriate?", true, questions.get(position).flaggedAmbiguousByMe, questions.get(position).flaggedHiddenByMe, "inappropriate");
                            } else if (id == 2) {
                                if (questions.get(position).flaggedAmbiguousByMe)
                                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
                                else
                                    confirmFlag(questions.get(position), "Are you sure? You want to flag this Riffstream as ambiguous?", questions.get(position).flaggedInappropriateByMe, true, questions.get(position).flaggedHiddenByMe, "ambiguous");
                            } else if (id == 4) {
                                if (questions.get(position).flaggedHiddenByMe)
                                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
                                else
                                    confirmFlag(questions.get(position), "Are you sure? You want to hide this Riffstream?", questions.get(position).flaggedInappropriateByMe, questions.get(position).flaggedAmbiguousByMe, true, "hidden");
                            } else if (id == 5)
                                shareQuestion(questions.get(position));
                            else if (id == 6) {
                                // Editing reuses the ask screen with isEdit true; the result
                                // returns under request code 111.
                                Intent i = new Intent(context, AskQuestion.class);
                                i.putExtra("question", questions.get(position));
                                i.putExtra("isEdit", true);
                                ((AppCompatActivity) context).startActivityForResult(i, 111);
                            } else if (id == 7) {
                                // Deletion goes through a yes/no dialog first; see confirmAction.
                                confirmAction(questions.get(position), "Are you sure? You want to delete this Riffstream?");
                            }

                        }
                    }, new ActionPopup.DismissListener() {

                        @Override
                        public void onDismiss() {
                        }
                    });
                } else {


                    DialogHelper dialogHelper = new DialogHelper();
                    // Non-owner menu, anchored on moreButton; its listener has no edit or delete
                    // branches, so ids 6 and 7 do nothing here.
                    dialogHelper.showMessageFlagMenu(context, questions.get(position).flaggedInappropriateByMe, questions.get(position).flaggedAmbiguousByMe, questions.get(position).flaggedHiddenByMe, ((QuestionViewHolder) holder).moreButton, new ActionPopup.OnOptionSelectedListener() {

                        @Override
                        public void onOptionSelected(ActionPopup sender, int atIndex, int id) {

                            if (id == 1) {
                                if (questions.get(position).flaggedInappropriateByMe)
                                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
                                else
                                    confirmFlag(questions.get(position), "Are you sure? You want to flag this Riffstream as inappropriate?", true, questions.get(position).flaggedAmbiguousByMe, questions.get(position).flaggedHiddenByMe, "inappropriate");
                            } else if (id == 2) {
                                if (questions.get(position).flaggedAmbiguousByMe)
                                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
                                else
                                    confirmFlag(questions.get(position), "Are you sure? You want to flag this Riffstream as ambiguous?", questions.get(position).flaggedInappropriateByMe, true, questions.get(position).flaggedHiddenByMe, "ambiguous");
                            } else if (id == 4) {
                                if (questions.get(position).flaggedHiddenByMe)
                                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
                                else
                                    confirmFlag(questions.get(position), "Are you sure? You want to hide this Riffstream?", questions.get(position).flaggedInappropriateByMe, questions.get(position).flaggedAmbiguousByMe, true, "hidden");
                            } else if (id == 5)
                                shareQuestion(questions.get(position));
                        }
                    }, new ActionPopup.DismissListener() {

                        @Override
                        public void onDismiss() {
                        }
                    });
                }
            }
        });

        ((QuestionViewHolder) holder).likeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A tap while a request is pending sends nothing. The flag is then set true in
                // every case, and only the callbacks of toggleLike and handleLikeResponse set it
                // back, which swaps the spinner for the count again.
                if (!questions.get(position).isLikeInProgress)
                    toggleLike(questions.get(position));

                questions.get(position).isLikeInProgress = true;
                notifyDataSetChanged();
            }
        });

        ((QuestionViewHolder) holder).riffLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stored before the permission check because openRecordScreen may run later, from
                // the grant callback.
                pendingQuestion = questions.get(position);
                // Runtime permissions exist from API 23 (M); on older versions they are granted at
                // install, so the record screen opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionHelper permissionHelper = new PermissionHelper();
                    // Passes request code 200; only onGranted is overridden here, so the record
                    // screen opens only after a grant.
                    permissionHelper.requestCameraAudioStoragePermission((Activity) context, 200, new PermissionHelper.PermissionCallback() {

                        @Override
                        public void onGranted() {

                            openRecordScreen();
                        }
                    });
                } else {
                    openRecordScreen();
                }
            }
        });

        // The asker's id fills the format placeholder of profileImageUrlFormat.
        com.koushikdutta.ion.builder.Builders.Any.B loader = BrivatoApplication.ion.build(context.getApplicationContext()).load(String.format(ResponseReader.profileImageUrlFormat, questions.get(position).askedBy.id));
        // The bearer token is added so the profile image request carries the client's
        // authorization; the default icon shows while loading and on error.
        com.koushikdutta.ion.builder.Builders.Any.B requestBuilder = loader.setHeader("Authorization", "Bearer " + AppConstants.clientToken);
    requestBuilder.withBitmap().placeholder(R.drawable.my_profile_defaut_icon2).error(R.drawable.my_profile_defaut_icon2).intoImageView(((QuestionViewHolder) holder).profileImage);
    // Both branches that hide the section are needed because a recycled holder may still have it
    // VISIBLE from an earlier question.
    if(!hideWorld) {
        if (questions.get(position).World != null) {

            ((QuestionViewHolder) holder).worldLayout.setVisibility(View.VISIBLE);
            // Copied into a final local so the click listener can capture it.
            final World world = questions.get(position).World;
            ((QuestionViewHolder) holder).worldLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens the world screen with toGetWorldFirstTime true; the result returns
                    // under request code 666.
                    Intent resultIntent = new Intent(context, SingleWorldActivity.class);
                    resultIntent.putExtra("world", world);
                    resultIntent.putExtra("toGetWorldFirstTime", true);
                    ((Activity) context).startActivityForResult(resultIntent, 666);

                }
            });
            ((QuestionViewHolder) holder).worldNameText.setText(world.name);
            ((QuestionViewHolder) holder).worldCreatedByText.setText(context.getString(R.string.created_by_param, world.owner.fName + ' ' + world.owner.lName));
            ((QuestionViewHolder) holder).memberCountText.setText(String.valueOf(world.memberCount));
            ((QuestionViewHolder) holder).riffCountText.setText(String.valueOf(world.riffStreamCount));

            Cloudinary cloudinary = BrivatoApplication.cloudinary;
            // Asks Cloudinary for a 100x100 thumb crop of imageFile with radius max, which rounds
            // the image.
            String url = cloudinary.url().transformation(new Transformation().width(100).height(100).crop("thumb").radius("max")).generate(world.imageFile);

            com.koushikdutta.ion.builder.Builders.Any.B loader2 = BrivatoApplication.ion.build(context.getApplicationContext()).load(url);
            // Same bearer header as the profile image; world_profile_pic covers loading and
            // errors.
            com.koushikdutta.ion.builder.Builders.Any.B requestBuilder2 = loader2.setHeader("Authorization", "Bearer " + AppConstants.clientToken);
            requestBuilder2.withBitmap().placeholder(R.drawable.world_profile_pic).error(R.drawable.world_profile_pic).intoImageView(((QuestionViewHolder) holder).worldImage);
        } else
            ((QuestionViewHolder) holder).worldLayout.setVisibility(View.GONE);
    }else
    {
        ((QuestionViewHolder) holder).worldLayout.setVisibility(View.GONE);
    }
}

    /**
     * On "yes", the more button is swapped for its spinner before the delete request starts.
     * deleteQuestion clears the flag again.
     */
    void confirmAction(final Question question, String message) {

        // Only the yes listener acts; the no listener is empty, so declining leaves the question
        // unchanged.
        new DialogHelper().showYesNoDialog(message, context, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                question.isMoreInProgress = true;
                QuestionsAdapter.this.notifyDataSetChanged();
                deleteQuestion(question);
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Like confirmAction, but yes starts flagQuestion with the triplet and type prepared by the
     * menu; apart from isMoreInProgress, the question's flags change only when the server reports
     * success.
     */
    void confirmFlag(final Question question, String message, final boolean inappropriate, final boolean ambiguous, final boolean hidden, final String flagType) {

        new DialogHelper().showYesNoDialog(message, context, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                question.isMoreInProgress = true;
                QuestionsAdapter.this.notifyDataSetChanged();
                flagQuestion(question, inappropriate, ambiguous, hidden, flagType);
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }


    @Override
    public int getItemCount() {
        // Counts the shared list, so a removal followed by notifyDataSetChanged shortens the view
        // at once.
        return questions.size();
    }


    /**
     * Called from the holder's click handler with the holder's current adapter position. It sets
     * the shared transition name on the card layout, then starts the detail screen for result 333
     * with a scene transition from the row view.
     */
    private void openQuestionDetail(View v, int position) {

        Question question = questions.get(position);
        AppConstants.logDebug("Question", question.toString());
        Intent detailIntent = new Intent(context, QuestionDetailActivity.class);
        detailIntent.putExtra("question", question);
        String transitionName = context.getString(R.string.transition_question);
        ViewCompat.setTransitionName(v.findViewById(R.id.relativeQuestion), transitionName);
        ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, v, transitionName);
        ActivityCompat.startActivityForResult((Activity) context, detailIntent, 333, transitionActivityOptions.toBundle());
    }

    public void openRecordScreen() {

        // Returns with nothing done until a riff tap has set pendingQuestion.
        if (pendingQuestion == null)
            return;
        Intent riffit = new Intent(context, RiffItRecord.class);
        riffit.putExtra("question", pendingQuestion);
        riffit.putExtra("return", true);
        // Tells the record screen whether the adapter is hosted by HomeScreen.
        riffit.putExtra("fromHome", context instanceof HomeScreen ? true : false);
        // Clears the static resumeRefresh flag on QuestionDetailActivity before the record screen
        // starts.
        QuestionDetailActivity.resumeRefresh = false;
        // Started with plain startActivity, so no result comes back to the hosting activity.
        context.startActivity(riffit);
    }

    /**
     * Looks each child view up once; onBindViewHolder reuses these references on every bind of
     * this holder.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameText, descriptionText, tagText1, tagText2, tagText3, questionText, likeText, riffText, playText, timeStampText, editedTimeStampText;
        public ImageView profileImage, worldImage;
        public ProgressBar likeProgress, moreProgress;
        public RelativeLayout questionLayout;
        public LinearLayout likeLayout, riffLayout, playLayout, moreLayout, shareLayout, worldLayout;
        public DontPressWithParentImageButton moreButton;
        public DontPressWithParentButton moveToButton;
        public TextView worldNameText;
        public TextView worldCreatedByText;
        public TextView memberCountText;
        public TextView riffCountText;

        public QuestionViewHolder(View view) {

            super(view);
            nameText = (TextView) view.findViewById(R.id.tvProfileName);
            descriptionText = (TextView) view.findViewById(R.id.tvDescription);
            moveToButton=(DontPressWithParentButton)view.findViewById(R.id.moveTo);
            tagText1 = (TextView) view.findViewById(R.id.tvTag1);
            tagText2 = (TextView) view.findViewById(R.id.tvTag2);
            tagText3 = (TextView) view.findViewById(R.id.tvTag3);
            questionText = (TextView) view.findViewById(R.id.tvQuestion);
            likeProgress = (ProgressBar) view.findViewById(R.id.progressBarLike);
            moreProgress = (ProgressBar) view.findViewById(R.id.progressBarMore);
            likeText = (TextView) view.findViewById(R.id.tvLike);
            riffText = (TextView) view.findViewById(R.id.tvRiff);
            playText = (TextView) view.findViewById(R.id.tvPlay);
            timeStampText = (TextView) view.findViewById(R.id.tvTimeStamp);
            editedTimeStampText = (TextView) view.findViewById(R.id.tvEditedTimeStamp);
            moreButton = (DontPressWithParentImageButton)view.findViewById(R.id.ibMore);
            questionLayout = (RelativeLayout) view.findViewById(R.id.relativeQuestion);
            likeLayout = (LinearLayout) view.findViewById(R.id.linearLike);
            riffLayout = (LinearLayout) view.findViewById(R.id.linearRiff);
            playLayout = (LinearLayout) view.findViewById(R.id.linearPlay);
            moreLayout = (LinearLayout) view.findViewById(R.id.linearMore);
            shareLayout = (LinearLayout) view.findViewById(R.id.linearShare);
            profileImage = (ImageView) view.findViewById(R.id.ivProfileImage);
            worldLayout = (LinearLayout) view.findViewById(R.id.flWorldProfile);
            // The world image is a CircularImageView stored in an ImageView field.
            worldImage = (CircularImageView) view.findViewById(R.id.ivWorldProfileImage);

            worldNameText = (TextView) view.findViewById(R.id.world_name);
            worldCreatedByText = (TextView) view.findViewById(R.id.world_created_by);
            memberCountText = (TextView) view.findViewById(R.id.noOfUsers);
            riffCountText = (TextView) view.findViewById(R.id.noOfRiffs);
            // The card and the question text both route through onClick, so a tap on the text
            // opens the detail too.
            questionLayout.setOnClickListener(this);
            questionText.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Both ids open the same detail screen for the holder's adapter position read at click
            // time, not for the position it was bound with.
            switch (view.getId()) {

                case R.id.tvQuestion:
                    openQuestionDetail(itemView, getAdapterPosition());
                    break;
                case R.id.relativeQuestion:
                    openQuestionDetail(itemView, getAdapterPosition());
                    break;
            }

        }
    }

    /**
     * Maps tags by index onto the three views. Unused slots become INVISIBLE with empty text, so
     * the row keeps its height. Example: two tags fill tag1 and tag2 and blank tag3. Past three,
     * the first three show.
     */
    void bindTags(ArrayList<TagDetail> tags, TextView tag1, TextView tag2, TextView tag3) {

        // tags must be non-null; an empty list takes this branch with all three slots blank.
        if (tags.size() <= 1) {
            tag1.setVisibility(tags.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            tag1.setText(tags.isEmpty() ? "" : tags.get(0).name);
            tag2.setVisibility(View.INVISIBLE);
            tag2.setText("");
            tag3.setVisibility(View.INVISIBLE);
            tag3.setText("");
        } else if (tags.size() == 2) {
            tag1.setVisibility(View.VISIBLE);
            tag1.setText(tags.get(0).name);
            tag2.setVisibility(View.VISIBLE);
            tag2.setText(tags.get(1).name);
            tag3.setVisibility(View.INVISIBLE);
            tag3.setText("");
        } else if (tags.size() >= 3) {
            tag1.setVisibility(View.VISIBLE);
            tag1.setText(tags.get(0).name);
            tag2.setVisibility(View.VISIBLE);
            tag2.setText(tags.get(1).name);
            tag3.setVisibility(View.VISIBLE);
            tag3.setText(tags.get(2).name);
        }
    }

    /**
     * Shows a non-cancelable wait dialog while ShareHelper creates a link; the callback dismisses
     * it in both outcomes, then opens the share chooser on success or logs the BranchError message
     * otherwise.
     */
    public void shareQuestion(final Question question) {

        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.please_wait));
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        new ShareHelper().share(context, question, new ShareHelper.ShareCallback() {

            @Override
            public void onLinkCreated(String url, BranchError error) {

                // Any exception in the callback is printed here instead of escaping.
                try {
                    pd.dismiss();
                    if (error == null) {
                        AppConstants.logEvent("Share", "Short Url: " + url);
                        shareText(url);
                    } else {
                        Log.i("MyApp", error.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a plain-text message, a fixed greeting with the link on the next line, through the
     * system chooser titled "Send to".
     */
    void shareText(String url) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi! I wanted to share a Riffstream with you.\n"+url);
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent, "Send to"));
    }
    private void trackLikeEvent()
    {
        // With both constants 2, difference is 2 - 2 = 0 and factor is 0 / 5 = 0, so value is 2 +
        // 0 = 2; the event goes out with event_value "2" and value 2.
        long actual=2;
        long untilNext=2;
        long difference =actual-untilNext;
        long factor = difference/5;

        long value = untilNext+(factor*1);
        Map<String,String> likeData=new HashMap<String,String>();
        likeData.put("event_value",String.valueOf(actual));
        Localytics.tagEvent("like_riff_stream",likeData,value);
    }

    /**
     * Same computation as trackLikeEvent with both constants 1: difference 0, factor 0, value 1.
     * true tags flag_inappropriate and false tags flag_ambiguous, each with event_value "1".
     */
    private void trackFlagEvent(boolean isInAppropriate)
    {
        if(isInAppropriate)
        {
            long actual=1;
            long untilNext=1;
            long difference =actual-untilNext;
            long factor = difference/5;

            long value = untilNext+(factor*1);
            Map<String,String> flagData=new HashMap<String,String>();
            flagData.put("event_value",String.valueOf(actual));
            Localytics.tagEvent("flag_inappropriate",flagData,value);
        }
        else
        {
            long actual=1;
            long untilNext=1;
            long difference =actual-untilNext;
            long factor = difference/5;

            long value = untilNext+(factor*1);
            Map<String,String> flagData=new HashMap<String,String>();
            flagData.put("event_value",String.valueOf(actual));
            Localytics.tagEvent("flag_ambiguous",flagData,value);
        }
    }

    /**
     * Called only after confirmAction has set isMoreInProgress. A blocking wait dialog covers the
     * request, and both callbacks clear the flag and dismiss the dialog; Retrofit 1 delivers them
     * on the main thread, which is why they touch views directly.
     */
    void deleteQuestion(final Question question) {

        final ProgressDialog checkPD = new ProgressDialog(context);
        checkPD.setMessage(context.getString(R.string.please_wait));
        checkPD.setCancelable(false);
        checkPD.setCanceledOnTouchOutside(false);
        checkPD.show();
        ApiClient.getApiService().deleteQuestion(question.id, new Callback<Response>() {

            @Override
            public void success(Response response, Response response2) {
                try {
                    // Cleared first, so the flag is reset even if reading or parsing the body
                    // throws.
                    question.isMoreInProgress = false;
                    checkPD.dismiss();
                    String json = ResponseReader.readBody(response);
                    DeleteResponse deleteResponse = JsonUtils.fromJson(json, DeleteResponse.class);
                    // The status match ignores case, unlike the like and flag checks, which use
                    // equals; a body that parses to null or has no status counts as a failure.
                    if (deleteResponse != null && deleteResponse.status != null && deleteResponse.status.equalsIgnoreCase("success")) {
                            // Removes the question from the shared list by object, then rebinds
                            // the whole list.
                            questions.remove(question);
                            QuestionsAdapter.this.notifyDataSetChanged();
                            // When hosted by SingleWorldActivity, that screen's fetchWorld(null,
                            // false) runs after the removal.
                            if(context instanceof  SingleWorldActivity)
                            {
                                AppConstants.logDebug("QuestionsAdapter","mContext instanceof SingleWorldActivity");
                                ((SingleWorldActivity)context).fetchWorld(null,false);
                            }

                            else
                                AppConstants.logDebug("QuestionsAdapter","mContext instanceof "+ context.getClass());
                            DialogHelper.getInstance().showToast(context.getString(R.string.success_delete_question));
                    } else {
                        // Rebinds so the spinner set by confirmAction gives way to the more button
                        // again.
                        QuestionsAdapter.this.notifyDataSetChanged();
                        DialogHelper.getInstance().showToast(context.getString(R.string.failed_delete_question));
                        AppConstants.logDebug("QuestionDetailActivity", "!success: " + json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // Clears the spinner and rebinds before the dialog goes, so the card is usable
                    // again after a network error.
                    question.isMoreInProgress = false;
                    QuestionsAdapter.this.notifyDataSetChanged();
                    checkPD.dismiss();
                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_delete_question));
                    AppConstants.logException("QuestionDetailActivity", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Chooses unlike or like from likedByMe at call time. Both success paths hand the parsed body
     * to handleLikeResponse, and both failure paths only clear isLikeInProgress, rebind and show a
     * toast.
     */
    void toggleLike(final Question question) {

        if (question.likedByMe) {
            ApiClient.getApiService().unLikeQuestion(question.id, new Callback<Response>() {

                @Override
                public void success(Response response, Response response2) {

                    String json = ResponseReader.readBody(response);
                    GeneralResponse generalResponse = JsonUtils.fromJson(json, GeneralResponse.class);
                    handleLikeResponse(generalResponse, question);
                }

                @Override
                public void failure(RetrofitError error) {

                    question.isLikeInProgress = false;
                    QuestionsAdapter.this.notifyDataSetChanged();
                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_unlike_question));
                }
            });
        } else {
            ApiClient.getApiService().likeQuestion(question.id, new Callback<Response>() {

                @Override
                public void success(Response response, Response response2) {

                    String json = ResponseReader.readBody(response);
                    GeneralResponse generalResponse = JsonUtils.fromJson(json, GeneralResponse.class);
                    handleLikeResponse(generalResponse, question);
                }

                @Override
                public void failure(RetrofitError error) {

                    question.isLikeInProgress = false;
                    QuestionsAdapter.this.notifyDataSetChanged();
                    DialogHelper.getInstance().showToast(context.getString(R.string.failed_like_question));
                }
            });
        }
    }

    /**
     * Checks in order: a "success" status, then an errorCode of "201" whose errorReason is shown,
     * then any other answer with no message. Each branch clears isLikeInProgress and rebinds.
     */
    void handleLikeResponse(GeneralResponse generalResponse, Question question) {

        try {
            if (generalResponse != null && generalResponse.status != null && generalResponse.status.equals("success")) {
                // The count changes before likedByMe flips, so it reads the old state: liked with
                // 5 likes becomes unliked with 4, and not liked with 5 becomes liked with 6.
                question.noOfLikes = question.likedByMe ? question.noOfLikes - 1 : question.noOfLikes + 1;
                question.likedByMe = !question.likedByMe ? true : false;
                question.isLikeInProgress = false;
                // Only a new like is tracked, checked after the flip.
                if(question.likedByMe)
                trackLikeEvent();

                notifyDataSetChanged();
                // The toast is chosen from the new likedByMe value.
                DialogHelper.getInstance().showToast(question.likedByMe ? context.getString(R.string.success_like_question) : context.getString(R.string.success_unlike_question));
            } else if (generalResponse != null && "201".equals(generalResponse.errorCode)) {
                question.isLikeInProgress = false;
                notifyDataSetChanged();
                DialogHelper.getInstance().showToast(generalResponse.errorReason);
            } else {
                question.isLikeInProgress = false;
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends flagType to the server and, on success, copies the triplet into the question.
     * isMoreInProgress is cleared and the list rebound before the status is checked, so the
     * spinner gives way to the more button whatever the answer.
     */
    void flagQuestion(final Question question, final boolean inappropriate, final boolean ambiguous, final boolean hidden, final String flagType) {

        ApiClient.getApiService().flagQuestion(question.id, flagType, new Callback<Response>() {

            @Override
            public void success(Response response, Response response2) {

                String json = ResponseReader.readBody(response);
                GeneralResponse generalResponse = JsonUtils.fromJson(json, GeneralResponse.class);
                try {
                    question.isMoreInProgress = false;
                    notifyDataSetChanged();
                    if (generalResponse != null && generalResponse.status != null && generalResponse.status.equals("success")) {
                        // All three flags are written together from the values confirmFlag
                        // prepared, so the two that were not chosen keep their earlier state.
                        question.flaggedInappropriateByMe = inappropriate;
                        question.flaggedAmbiguousByMe = ambiguous;
                        question.flaggedHiddenByMe = hidden;
                        // The tracked event follows the triplet, not flagType: inappropriate if it
                        // is set, else ambiguous if it is set, else none.
                        if(inappropriate)
                            trackFlagEvent(true);
                        else if(ambiguous)
                            trackFlagEvent(false);
                        DialogHelper.getInstance().showToast(context.getString(R.string.success_flag_question));
                        // Hidden questions are taken out of the list
                        if (flagType.equals("hidden")) {
                            questions.remove(question);
                            notifyDataSetChanged();
                        }
                    } else
                        DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_question));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {

                // A network error leaves all three flags as they were, so the same option can be
                // tried again.
                question.isMoreInProgress = false;
                QuestionsAdapter.this.notifyDataSetChanged();
                DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_question));
            }
        });
    }
}
