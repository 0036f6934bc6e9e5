/*
 * Binds a list of Question objects into feed rows: asker name, picture and description, question
 * text, up to three tags, like and reply counts, timestamps and an optional world card. It also
 * wires each row's actions: open profile, move, share, like, record a reply, and a "more" menu to
 * flag, hide, edit or delete. Server actions mark the Question as in progress and call
 * notifyDataSetChanged, so getView swaps a spinner in; the Retrofit callbacks clear the mark and
 * refresh again. Successful deletes and hides remove the Question from the list this adapter
 * shares with its caller. The context must be an activity, because click handlers cast it to start
 * activities for a result.
 */
package com.brivato.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.popup.ActionPopup;
import com.brivato.circularImageView.CircularImageView;
import com.brivato.flowLayout.FlowLayout;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ApiClient;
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

public class QuestionsAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, so the removals in deleteQuestion and flagQuestion also change the list
	 * the caller passed in.
	 */
	private ArrayList<Question> questions;
	boolean loaded = false;
	private FlowLayout.FlowLayoutParams itemLayoutParams;
	/**
	 * Read only in getView, where the world card shows only while this is false and the question
	 * has a World.
	 */
	private boolean firstWorldShown = false;
	private UserPreferences userSession;

	/**
	 * Set by the riff click before any permission prompt, because the grant callback runs later
	 * and reaches the question only through startRecording reading this field.
	 */
	private Question selectedQuestion;

	/**
	 * The context is later cast to AppCompatActivity or Activity in click handlers, so it must be
	 * an activity rather than an application context.
	 */
	public QuestionsAdapter(Context context, ArrayList<Question> questions) {
		this.context = context;
		this.questions = questions;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		itemLayoutParams = new FlowLayout.FlowLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		itemLayoutParams.gravity = Gravity.CENTER;
		itemLayoutParams.setMargins(2, 2, 2, 2);
		// The session's user data is compared with each question's asker to decide which controls
		// and menu entries the row offers.
		userSession =  UserPreferences.getInstance(context);
	}

	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public Object getItem(int position) {
		return getQuestion(position);
	}

	public Question getQuestion(int position){
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so after a removal every later row reports a different
		// id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		QuestionViewHolder holder;
		// Views are inflated and looked up only for a new row; the holder is stored in the view's
		// tag so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.question_row, parent, false);

			holder = new QuestionViewHolder();
			holder.profileName = (TextView) convertView.findViewById(R.id.tvProfileName);
			holder.description = (TextView) convertView.findViewById(R.id.tvDescription);
			holder.moveToButton = (DontPressWithParentButton) convertView.findViewById(R.id.moveTo);
			holder.tag1 = (TextView) convertView.findViewById(R.id.tvTag1);
			holder.tag2 = (TextView) convertView.findViewById(R.id.tvTag2);
			holder.tag3 = (TextView) convertView.findViewById(R.id.tvTag3);
			holder.questionText = (TextView) convertView.findViewById(R.id.tvQuestion);
			holder.likeProgress = (ProgressBar) convertView.findViewById(R.id.progressBarLike);
			holder.moreProgress = (ProgressBar) convertView.findViewById(R.id.progressBarMore);
			holder.likeCount = (TextView) convertView.findViewById(R.id.tvLike);
			holder.riffCount = (TextView) convertView.findViewById(R.id.tvRiff);
			holder.replyCount = (TextView) convertView.findViewById(R.id.tvPlay);
			holder.timeStamp = (TextView) convertView.findViewById(R.id.tvTimeStamp);
			holder.editedTimeStamp = (TextView) convertView.findViewById(R.id.tvEditedTimeStamp);
			holder.moreButton = (DontPressWithParentImageButton) convertView.findViewById(R.id.ibMore);

			holder.questionLayout = (RelativeLayout) convertView.findViewById(R.id.relativeQuestion);
			holder.likeLayout = (LinearLayout) convertView.findViewById(R.id.linearLike);
			holder.riffLayout = (LinearLayout) convertView.findViewById(R.id.linearRiff);
			holder.playLayout = (LinearLayout) convertView.findViewById(R.id.linearPlay);
			holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.linearMore);
			holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.linearShare);
			holder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfileImage);
			holder.worldLayout = (LinearLayout) convertView.findViewById(R.id.flWorldProfile);
			holder.worldImage = (CircularImageView) convertView.findViewById(R.id.ivWorldProfileImage);
			holder.worldName = (TextView) convertView.findViewById(R.id.world_name);
			holder.worldCreatedBy = (TextView) convertView.findViewById(R.id.world_created_by);
			holder.memberCount = (TextView) convertView.findViewById(R.id.noOfUsers);
			holder.riffStreamCount = (TextView) convertView.findViewById(R.id.noOfRiffs);
			convertView.setTag(holder);
		} else {
			// A recycled row still shows the previous question's values, so every field below is
			// set in both its true and false cases.
			holder = (QuestionViewHolder) convertView.getTag();
		}

		// Any exception here stops binding at that point and returns the row with whatever was set
		// so far, possibly including stale values from recycling.
		try {
			// Catches errors from the name lookup alone, so binding continues past it.
			try {
				holder.profileName.setText(questions.get(position).askedBy.fName
						+ " " + questions.get(position).askedBy.lName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Rows with at least one reply use the answer card background; rows with zero replies
			// use the question card.
			holder.questionLayout
					.setBackgroundResource(questions.get(position).noOfReplies > 0 ? R.drawable.card_answer_no_padding
							: R.drawable.card_question_no_padding);
			holder.description.setText(questions.get(position).askedBy.description);
			holder.questionText.setText(questions.get(position).questionText);
			holder.likeCount
					.setText(questions.get(position).noOfLikes + "");
			holder.replyCount
					.setText(questions.get(position).noOfReplies + "");
			holder.likeCount
					.setSelected(questions.get(position).likedByMe);

			// Ownership here is decided by comparing ids; the more menu below instead compares the
			// askedBy object with the session user through equals.
			if(questions.get(position).askedBy.id.equals(userSession.getUserData().id)) {
				holder.moveToButton.setVisibility(View.VISIBLE);
			}
			else
				holder.moveToButton.setVisibility(View.GONE);
			// The spinner and the count swap places; INVISIBLE rather than GONE keeps both slots
			// the same size so the row does not shift.
			holder.likeProgress.setVisibility(questions.get(position).isLikeInProgress ? View.VISIBLE : View.INVISIBLE);
			holder.likeCount.setVisibility(questions.get(position).isLikeInProgress ? View.INVISIBLE : View.VISIBLE);
			holder.moreProgress.setVisibility(questions.get(position).isMoreInProgress ? View.VISIBLE : View.INVISIBLE);
			holder.moreButton.setVisibility(questions.get(position).isMoreInProgress ? View.INVISIBLE : View.VISIBLE);

			holder.timeStamp.setText(ResponseReader.formatTime(context,questions.get(position).dateCreated).toUpperCase());
			// The edited label is filled and shown only when isEdited is true; otherwise it is
			// blanked and removed from layout.
			holder.editedTimeStamp.setText(
					questions.get(position).isEdited
							? context.getString(R.string.last_edited_time, ResponseReader.formatTime(context,questions.get(position).lastEdited))
							: "");
			holder.editedTimeStamp.setVisibility(questions.get(position).isEdited ? View.VISIBLE : View.GONE);
			bindTags(questions.get(position).tags, holder.tag1, holder.tag2,
					holder.tag3);

			// Listeners are rebuilt on every bind and look up questions.get(position) at click
			// time, so they act on whatever question sits at that position when tapped. The
			// hosting activity receives the result under request code 222.
			holder.profileImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(context,MyProfile.class);
					i.putExtra("me",false);
					i.putExtra("askedBy", questions.get(position).askedBy);
					((AppCompatActivity) context).startActivityForResult(i, 222);
				}
			});

			// The hosting activity receives the move result under request code 1000.
			holder.moveToButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, MoveToWorld.class);
					i.putExtra("question", questions.get(position));
					((AppCompatActivity) context).startActivityForResult(i, 1000);
				}
			});

			holder.shareLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					shareQuestion(questions.get(position));
				}
			});

			// Gives the popup listener a final reference to this row's views, used as the menu
			// anchor.
			final QuestionViewHolder finalHolder = holder;
			holder.moreLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The asker gets the owner menu, which adds edit (6) and delete (7) to the
					// flag, hide and share actions.
					if(questions.get(position).askedBy.equals(userSession.getUserData())) {
						DialogHelper helper = new DialogHelper();
						helper.showOwnerFlagMenu(context,
								questions.get(position).flaggedInappropriateByMe, questions.get(position).flaggedAmbiguousByMe,
								questions.get(position).flaggedHiddenByMe, finalHolder.moreLayout, new ActionPopup.OnOptionSelectedListener() {
									@Override
									public void onOptionSelected(ActionPopup actionPopup, int index, int actionId) {
										// Switch on the selection here for your menu entries
										if (actionId == 1) {
											if (questions.get(position).flaggedInappropriateByMe) {
												DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
											} else {
												DialogHelper helper = new DialogHelper();
												helper.showYesNoDialog("Are you sure? You want to flag this Riffstream as inappropriate?", context, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// The row spinner is shown before the request
														// starts. flagQuestion's callbacks clear it.
														questions.get(position).isMoreInProgress = true;
														notifyDataSetChanged();
														// The other two flags are passed at their current
														// values, so on success flagQuestion writes them
														// back unchanged and sets only the inappropriate
														// flag.
														flagQuestion(questions.get(position), true, questions.get(position).flaggedAmbiguousByMe, questions.get(position).flaggedHiddenByMe, "inappropriate");
													}
												}, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												});
											}
										} else if (actionId == 2) {
											if (questions.get(position).flaggedAmbiguousByMe) {
												DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
											} else {
												DialogHelper helper = new DialogHelper();
												helper.showYesNoDialog("Are you sure? You want to flag this Riffstream as ambiguous?", context, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Same order as the inappropriate case: spinner
														// first, then the request whose callbacks clear it.
														questions.get(position).isMoreInProgress = true;
														notifyDataSetChanged();
														flagQuestion(questions.get(position), questions.get(position).flaggedInappropriateByMe, true, questions.get(position).flaggedHiddenByMe, "ambiguous");
													}
												}, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												});
											}
										} else if (actionId == 4) {
											if (questions.get(position).flaggedHiddenByMe) {
												DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
											} else {
												DialogHelper helper = new DialogHelper();
												helper.showYesNoDialog("Are you sure? You want to hide this Riffstream?", context, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														questions.get(position).isMoreInProgress = true;
														notifyDataSetChanged();
														// Hiding is sent to the "hidden" endpoint; on
														// success flagQuestion also removes the question
														// from the list.
														flagQuestion(questions.get(position), questions.get(position).flaggedInappropriateByMe, questions.get(position).flaggedAmbiguousByMe, true, "hidden");
													}
												}, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												});
											}
										} else if (actionId == 5) {
											shareQuestion(questions.get(position));
										} else if (actionId == 6) {
											// Opens the question editor in edit mode; the hosting
											// activity receives the result under request code 111.
											Intent i = new Intent(context, AskQuestion.class);
											i.putExtra("question", questions.get(position));
											i.putExtra("isEdit", true);
											((AppCompatActivity) context).startActivityForResult(i, 111);
										} else if (actionId == 7) {
											DialogHelper helper = new DialogHelper();
											helper.showYesNoDialog("Are you sure? You want to delete this Riffstream?", context, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The row spinner shows together with the modal
													// dialog that deleteQuestion opens; both are cleared
													// in its callbacks.
													questions.get(position).isMoreInProgress = true;
													notifyDataSetChanged();
													deleteQuestion(questions.get(position));
												}
											}, new DialogInterface.OnClickListener() {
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
					}
					else {
						// Other users' questions get a menu anchored on the more button instead of
						// its layout, and only actions 1, 2, 4 and 5 are handled.
						DialogHelper helper = new DialogHelper();
						helper.showMessageFlagMenu(context, questions.get(position).flaggedInappropriateByMe, questions.get(position).flaggedAmbiguousByMe,
								questions.get(position).flaggedHiddenByMe, finalHolder.moreButton, new ActionPopup.OnOptionSelectedListener() {
							@Override
							public void onOptionSelected(ActionPopup actionPopup, int index, int actionId) {
								// Switch on the selection here for your menu entries
								if (actionId == 1) {
									if (questions.get(position).flaggedInappropriateByMe) {
										DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
									} else {
										DialogHelper helper = new DialogHelper();
										helper.showYesNoDialog("Are you sure? You want to flag this Riffstream as inappropriate?", context, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												questions.get(position).isMoreInProgress = true;
												notifyDataSetChanged();
												flagQuestion(questions.get(position), true, questions.get(position).flaggedAmbiguousByMe, questions.get(position).flaggedHiddenByMe, "inappropriate");
											}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										});
									}
								} else if (actionId == 2) {
									if (questions.get(position).flaggedAmbiguousByMe) {
										DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
									} else {
										DialogHelper helper = new DialogHelper();
										helper.showYesNoDialog("Are you sure? You want to flag this Riffstream as ambiguous?", context, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												questions.get(position).isMoreInProgress = true;
												notifyDataSetChanged();
												flagQuestion(questions.get(position), questions.get(position).flaggedInappropriateByMe, true, questions.get(position).flaggedHiddenByMe, "ambiguous");
											}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										});
									}
								} else if (actionId == 4) {
									if (questions.get(position).flaggedHiddenByMe) {
										DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_repeat));
									} else {
										DialogHelper helper = new DialogHelper();
										helper.showYesNoDialog("Are you sure? You want to hide this Riffstream?", context, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												questions.get(position).isMoreInProgress = true;
												notifyDataSetChanged();
												flagQuestion(questions.get(position), questions.get(position).flaggedInappropriateByMe, questions.get(position).flaggedAmbiguousByMe, true, "hidden");
											}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										});
									}
								} else if (actionId == 5) {
									shareQuestion(questions.get(position));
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

			// A request starts only if none is pending, but the flag is set either way, so a
			// second tap during a request changes nothing and the spinner stays until the callback
			// clears it.
			holder.likeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!questions.get(position).isLikeInProgress) {
						toggleLike(questions.get(position));
					}
					questions.get(position).isLikeInProgress = true;
					notifyDataSetChanged();
				}
			});

			holder.riffLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedQuestion = questions.get(position);
					// From Android M on, camera, audio and storage permissions are requested at
					// runtime with request code 200, and recording starts only when they are
					// granted. Older versions start recording directly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						new PermissionHelper().requestCameraAudioStoragePermission((Activity) context, 200, new PermissionHelper.PermissionCallback() {
							@Override
							public void onGranted() {
								startRecording();
							}
						});
					} else {
						startRecording();
					}
				}
			});

			// load the asker's profile picture, sending the auth header
			BrivatoApplication.ion.build(context
					.getApplicationContext())
					.load(String.format(ResponseReader.profileImageUrlFormat,
							questions.get(position).askedBy.id))
					.setHeader("Authorization", "Bearer " + AppConstants.clientToken)
					.withBitmap().placeholder(R.drawable.my_profile_defaut_icon2)
					.error(R.drawable.my_profile_defaut_icon2).intoImageView(holder.profileImage);

			// Any other case hides the card with GONE, so a recycled row does not keep the
			// previous question's world.
			if (!firstWorldShown && questions.get(position).World != null) {
				holder.worldLayout.setVisibility(View.VISIBLE);
				final World world = questions.get(position).World;
				holder.worldLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context,
										SingleWorldActivity.class);
								intent.putExtra("world", world);
								// The world screen is opened for a result under request code 666,
								// with a flag marking the first fetch of that world.
								intent.putExtra("toGetWorldFirstTime", true);
								((Activity)context).startActivityForResult(intent,
										666);
							}
						});

				holder.worldName.setText(world.name);
				holder.worldCreatedBy
						.setText(context.getString(R.string.created_by_param,
										world.owner.fName
												+ " " + world.owner.lName));
				holder.memberCount.setText(String.valueOf(world.memberCount));
				holder.riffStreamCount.setText(String.valueOf(world.riffStreamCount));
				// Builds a Cloudinary URL for a 100 by 100 thumb crop with the maximum corner
				// radius, from the world's image file.
				String url = BrivatoApplication.cloudinary
						.url()
						.transformation(
								new Transformation().width(100).height(100)
										.crop("thumb").radius("max"))
						.generate(world.imageFile);
				BrivatoApplication.ion
						.build(context.getApplicationContext()).load(url)
						.setHeader("Authorization", "Bearer " + AppConstants.clientToken)
						.withBitmap().placeholder(R.drawable.world_profile_pic)
						.error(R.drawable.world_profile_pic)
						.intoImageView(holder.worldImage);
			} else {
				holder.worldLayout.setVisibility(View.GONE);
			}


		} catch (Exception ex) {
			// The exception is printed and the partly bound row is still returned, so the list
			// keeps its row count.
			ex.printStackTrace();
		}
		return convertView;
	}

	

	/**
	 * Does nothing until a riff click has set selectedQuestion. It passes whether the host is the
	 * home screen and sets the static resumeRefresh flag to false before starting the recorder,
	 * which is started without a result.
	 */
	public void startRecording() {
		if (selectedQuestion != null) {
			Intent intent = new Intent(context, RiffItRecord.class);
			intent.putExtra("question", selectedQuestion);
			intent.putExtra("return", true);
			intent.putExtra("fromHome", context instanceof HomeScreen);
			QuestionDetailActivity.resumeRefresh = false;
			context.startActivity(intent);
		}
	}

	/**
	 * An empty list blanks the three views; past three tags the first three show. Unused slots
	 * are INVISIBLE, so the spacing stays the same.
	 */
	void bindTags(ArrayList<TagDetail> tags, TextView tvTag1, TextView tvTag2,
				  TextView tvTag3) {
		// Each branch sets all three views because recycled rows keep earlier tag text. Example: a
		// row that showed three tags and is rebound with two takes the middle branch, which blanks
		// and hides tvTag3.
		if (tags.size() <= 1) {
			tvTag1.setVisibility(tags.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			tvTag1.setText(tags.isEmpty() ? "" : tags.get(0).name);
			tvTag2.setVisibility(View.INVISIBLE);
			tvTag2.setText("");
			tvTag3.setVisibility(View.INVISIBLE);
			tvTag3.setText("");
		} else if (tags.size() == 2) {
			tvTag1.setVisibility(View.VISIBLE);
			tvTag1.setText(tags.get(0).name);
			tvTag2.setVisibility(View.VISIBLE);
			tvTag2.setText(tags.get(1).name);
			tvTag3.setVisibility(View.INVISIBLE);
			tvTag3.setText("");
		} else if (tags.size() >= 3) {
			tvTag1.setVisibility(View.VISIBLE);
			tvTag1.setText(tags.get(0).name);
			tvTag2.setVisibility(View.VISIBLE);
			tvTag2.setText(tags.get(1).name);
			tvTag3.setVisibility(View.VISIBLE);
			tvTag3.setText(tags.get(2).name);
		}
	}

	/**
	 * A modal, non-cancelable progress dialog blocks the screen until either callback dismisses
	 * it.
	 */
	void deleteQuestion(final Question questionObj){
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.please_wait));
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		ApiClient.getApiService().deleteQuestion(questionObj.id, new Callback() {
			@Override
			public void success(Object o, Response response) {

				try {
					questionObj.isMoreInProgress = false;
					pd.dismiss();

					DeleteResponse deleteResponse = null;
					// The raw callback hands over the Response as its result object, and the JSON
					// body is read from it.
					String resp = ResponseReader.readBody((Response) o);

					deleteResponse = JsonUtils.fromJson(resp, DeleteResponse.class);


					// Unlike the like and flag handlers, the status here is matched ignoring case.
					if (deleteResponse != null && deleteResponse.status != null && deleteResponse.status.equalsIgnoreCase("success")) {
							// Removal matches the Question object itself, and the change also
							// shows in the caller's shared list.
							questions.remove(questionObj);
							notifyDataSetChanged();
							// Inside a single world screen the world is fetched again after a
							// delete.
							if(context instanceof SingleWorldActivity){

								AppConstants.logDebug("QuestionsAdapter", "mContext instanceof SingleWorldActivity");

								((SingleWorldActivity) context).fetchWorld(null, false);
							}else{
								AppConstants.logDebug("QuestionsAdapter", "mContext instanceof " + context.getClass());
							}
							DialogHelper.getInstance().showToast(context.getString(R.string.success_delete_question));
					}else{
						// isMoreInProgress was already cleared above, so this refresh removes the
						// row spinner even when the server reports failure.
						notifyDataSetChanged();
						DialogHelper.getInstance().showToast(context.getString(R.string.failed_delete_question));
						AppConstants.logDebug("QuestionDetailActivity", "!success: " + resp);
					}


				}catch (Exception e){
					e.printStackTrace();
				}

			}

			@Override
			public void failure(RetrofitError error) {
				try {
					// The flag is cleared and the list refreshed before the dialog is dismissed,
					// so the row spinner goes away along with it.
					questionObj.isMoreInProgress = false;
					notifyDataSetChanged();
					pd.dismiss();
					DialogHelper.getInstance().showToast(context.getString(R.string.failed_delete_question));
					AppConstants.logException("QuestionDetailActivity", "failure", error);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The request follows the current likedByMe: a liked question is unliked and otherwise liked.
	 * Local counts stay unchanged until handleLikeResponse sees success.
	 */
	void toggleLike(final Question question) {
		if (question.likedByMe) {

			ApiClient.getApiService().unLikeQuestion(question.id, new Callback() {
				@Override
				public void success(Object o, Response response) {
					String resp = ResponseReader.readBody((Response) o);

					GeneralResponse likeQuestionResponse = JsonUtils.fromJson(resp, GeneralResponse.class);

					handleLikeResponse(likeQuestionResponse,question);
				}

				@Override
				public void failure(RetrofitError error) {
					// On a network failure only the spinner is cleared; the like state and count
					// stay as they were.
					question.isLikeInProgress = false;
					notifyDataSetChanged();
					DialogHelper.getInstance().showToast(context.getString(R.string.failed_unlike_question));
				}
			});
		} else {
			ApiClient.getApiService().likeQuestion(question.id, new Callback() {
				@Override
				public void success(Object o, Response response) {
					String resp = ResponseReader.readBody((Response) o);

					GeneralResponse likeQuestionResponse = JsonUtils.fromJson(resp, GeneralResponse.class);

					handleLikeResponse(likeQuestionResponse,question);
				}

				@Override
				public void failure(RetrofitError error) {
					question.isLikeInProgress = false;
					notifyDataSetChanged();
					DialogHelper.getInstance().showToast(context.getString(R.string.failed_like_question));
				}
			});
		}
	}

	/**
	 * Each branch clears isLikeInProgress, so the spinner set by the like click is removed
	 * whatever the server returns.
	 */
	void handleLikeResponse(GeneralResponse likeQuestionResponse,
                            Question question){
		try {
			if (likeQuestionResponse != null) {
				if (likeQuestionResponse.status != null
						&& likeQuestionResponse.status.equals("success")) {
					// The count is adjusted before likedByMe is flipped, so the old value picks
					// the direction: liked with 5 likes becomes unliked with 4, unliked with 5
					// becomes liked with 6.
					question.noOfLikes = question.likedByMe ? question.noOfLikes - 1
							: question.noOfLikes + 1;
					question.likedByMe = !question.likedByMe;
					question.isLikeInProgress = false;
					if (question.likedByMe)
						trackLikeEvent();
					notifyDataSetChanged();
					DialogHelper.getInstance().showToast(question.likedByMe ? context.getString(R.string.success_like_question) : context.getString(R.string.success_unlike_question));
				} else {
					// Only error code "201" shows the server's errorReason to the user; other
					// errors clear the spinner silently.
					if("201".equals(likeQuestionResponse.errorCode)){
						question.isLikeInProgress = false;
						notifyDataSetChanged();
						DialogHelper.getInstance().showToast(likeQuestionResponse.errorReason);
					}
					else{
						question.isLikeInProgress = false;
						notifyDataSetChanged();
					}

				}

			} else {
				question.isLikeInProgress = false;
				notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The endpoint string chooses the flag type on the server; callers pass "inappropriate",
	 * "ambiguous" or "hidden" together with the full set of flags to store on success.
	 */
	void flagQuestion(final Question questionToFlag, final boolean inappropriate, final boolean ambiguous, final boolean hidden, final String endpoint){
		ApiClient.getApiService().flagQuestion(questionToFlag.id, endpoint, new Callback() {
			@Override
			public void success(Object o, Response response) {
				String resp = ResponseReader.readBody((Response) o);

				GeneralResponse flagQuestionResponse = JsonUtils.fromJson(resp, GeneralResponse.class);

				try {
					// The spinner is cleared before the status checks, so it goes away on success,
					// on a server error and on an unreadable body alike.
					questionToFlag.isMoreInProgress = false;
					notifyDataSetChanged();

					if (flagQuestionResponse != null) {
						if (flagQuestionResponse.status != null
								&& flagQuestionResponse.status.equals("success")) {
							// flagQuestion receives all three flags, with only the chosen one
							// forced true and the others passed through unchanged. On success the
							// question takes exactly those values.
							questionToFlag.flaggedInappropriateByMe = inappropriate;
							questionToFlag.flaggedAmbiguousByMe = ambiguous;
							questionToFlag.flaggedHiddenByMe = hidden;
							// Inappropriate is checked before ambiguous, and a request where both
							// are false, such as hiding an unflagged question, tags no event.
							if(inappropriate)
								trackFlagEvent(true);
							else if(ambiguous)
								trackFlagEvent(false);
							DialogHelper.getInstance().showToast(context.getString(R.string.success_flag_question));

							// A hidden question leaves the shared list, so the row disappears
							// after the success toast.
							if(endpoint.equals("hidden")){
								questions.remove(questionToFlag);
								notifyDataSetChanged();
							}
						} else {
							DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_question));
						}
					} else {
						DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_question));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				questionToFlag.isMoreInProgress = false;
				notifyDataSetChanged();
				DialogHelper.getInstance().showToast(context.getString(R.string.failed_flag_question));
			}
		});
	}

	/**
	 * The progress dialog stays up until the share link callback arrives. On a link error the
	 * message is only logged and no chooser opens.
	 */
	public void shareQuestion(Question questionObj){
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage(context.getString(R.string.please_wait));
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		new ShareHelper().share(context, questionObj, new ShareHelper.ShareCallback() {
			@Override
			public void onLinkCreated(String url, BranchError error) {

				try {
					pd.dismiss();

					if (error == null) {
						AppConstants.logEvent("Share", "Short Url: " + url);

						shareLink(url);
					} else {
						Log.i("MyApp", error.getMessage());
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens the system chooser with a plain-text message that ends with the link.
	 */
	void shareLink(String url){

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi! I wanted to share a Riffstream with you.\n" + url);
		shareIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(shareIntent, "Send to"));
	}

	/**
	 * Caches the row's looked-up views so recycled rows can be rebound without searching the
	 * hierarchy again.
	 */
	private class QuestionViewHolder {
		public TextView profileName;
		public TextView questionText;
		public TextView description;
		public TextView tag1, tag2, tag3;
		public TextView likeCount, riffCount, replyCount;
		public TextView timeStamp, editedTimeStamp;

		public RelativeLayout questionLayout;
		public LinearLayout likeLayout, riffLayout, playLayout, moreLayout,
				shareLayout;
		public ImageView profileImage;
		public LinearLayout worldLayout;
		public ImageView worldImage;
		public TextView worldName, worldCreatedBy;
		public TextView memberCount, riffStreamCount;
		public ProgressBar likeProgress, moreProgress;
		public DontPressWithParentImageButton moreButton;
		public DontPressWithParentButton moveToButton;
	}

	private void trackLikeEvent(){
		Map<String, String> values = new HashMap<>();
		values.put("event_value", String.valueOf(2));
		long minValue = 0;
		long maxValue = 2;
		// Works out to 0 + (2 - 0) = 2, the same number sent as the "event_value" attribute.
		long value = minValue + (maxValue - minValue);

		Localytics.tagEvent("like_riff_stream", values, value);
	}

	private void trackFlagEvent(boolean inappropriate){
		if(inappropriate){
			Map<String, String> values = new HashMap<>();
			values.put("event_value", String.valueOf(1));
			long minValue = 0;
			long maxValue = 1;
			// Works out to 0 + (1 - 0) = 1; the ambiguous branch below sends the same value under
			// its own event name.
			long value = minValue + (maxValue - minValue);

			Localytics.tagEvent("flag_inappropriate", values, value);
		}else{
			Map<String, String> values = new HashMap<>();
			values.put("event_value", String.valueOf(1));
			long minValue = 0;
			long maxValue = 1;
			long value = minValue + (maxValue - minValue);

			Localytics.tagEvent("flag_ambiguous", values, value);
		}
	}

}
