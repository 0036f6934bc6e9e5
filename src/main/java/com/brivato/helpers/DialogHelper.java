/*
 * Builds and shows the app's alert dialogs, a reusable toast and popup action menus anchored to a
 * view. Every dialog method takes the same path: it creates an AlertDialog from the caller's
 * context, sets the title, message and buttons, puts the Animations_SmileWindow style on the
 * dialog's window, and then shows it. Button clicks go to the listeners the caller passes in.
 * Every menu method builds ActionItem entries with numeric ids and label strings from resources,
 * adds them to a new ActionPopup, attaches the selection and dismiss listeners, and shows it
 * anchored to the given view. A single Toast lives in static state; getInstance creates it and
 * showToast reuses it.
 */
package com.brivato.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.brivato.R;
import com.brivato.popup.ActionItem;
import com.brivato.popup.ActionPopup;
import com.brivato.popup.ActionPopup.DismissListener;
import com.brivato.popup.ActionPopup.OnOptionSelectedListener;
import com.brivato.screens.BrivatoApplication;

public class DialogHelper {

    /**
     * Created lazily by getInstance. Creating it there also creates the shared toast, so callers
     * that need showToast should obtain the helper through getInstance.
     */
    private static DialogHelper instance;
    /**
     * Shared by all callers. It is built once with the application context and LENGTH_LONG, and
     * then only its text is changed.
     */
    private static Toast toast;

    /**
     * Static, so each call to the one-argument constructor replaces the context for every
     * instance.
     */
    static Context appContext;

    /**
     * Stores the given context in the static appContext field rather than in this object.
     */
    public DialogHelper(Context context) {
        appContext = context;
    }

    public DialogHelper() {
    }

    /**
     * Both the instance and the toast are created only on the first call. Later calls return the
     * same object and leave the toast as it is.
     */
    public static DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
            // Starts with empty text. showToast fills in the message before each show.
            toast = Toast.makeText(BrivatoApplication.getInstance().getApplicationContext(), "", Toast.LENGTH_LONG);
        }
        return instance;
    }

    /**
     * Reuses the one Toast object, so a new message updates that toast's text instead of creating
     * another. Until getInstance has run, toast is null and the call does nothing.
     */
    public void showToast(String message) {
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The context must be able to host a dialog window, such as an Activity. The same holds for
     * every dialog method here.
     */
    public void showInfoDialog(String message, Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(context.getString(R.string.alert_title_info));
        dialog.setMessage(message);
        // The listener body is empty, so pressing OK only closes the dialog through AlertDialog's
        // default dismiss-on-click.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // create() has already given the dialog a window. Setting the animation style here, before
        // show(), lets it apply when the dialog first appears. The other dialog methods repeat
        // this step.
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.show();
    }

    /**
     * The caller supplies the title, unlike showInfoDialog, which always uses the alert_title_info
     * string. Only a positive button is added.
     */
    public void showTitledDialog(String title, String message, Context context,
                                 DialogInterface.OnClickListener positiveListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), positiveListener);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.show();
    }

    /**
     * Both button labels are passed in as strings, not resource ids. The dialog's cancelable
     * setting is left at its default, so back can close it without calling either listener.
     */
    public void showTwoButtonDialog(Context context, String title, String message, String positiveButtonMsg, String negativeButtonMsg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonMsg, positiveListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonMsg, negativeListener);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.show();

    }

    /**
     * Has no title. The labels are the platform's stock OK and Cancel strings.
     */
    public void showOkCancelDialog(String message, Context context,
                                   DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), positiveListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negativeListener);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.show();
    }

    /**
     * Same layout as showOkCancelDialog, but the caller gives both button labels.
     */
    public void showCustomButtonsDialog(String message, Context context,
                                        String okText, String cancelText,
                                        DialogInterface.OnClickListener positiveListener,
                                        DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, positiveListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancelText, negativeListener);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.show();
    }

    /**
     * Unlike showInfoDialog, this dialog cannot be cancelled, and the caller's listener handles
     * OK.
     */
    public void showOkDialog(String message, Context context,
                             DialogInterface.OnClickListener positiveListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(context.getString(R.string.alert_title_info));
        // With cancelable off, back and outside touches do not close the dialog, so the user can
        // only leave through the OK button and its listener.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), positiveListener);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.show();
    }

    /**
     * Same as showOkDialog, but the caller sets the text of the single button.
     */
    public void showCustomOkDialog(String message, Context context, String okText,
                                   DialogInterface.OnClickListener positiveListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(context.getString(R.string.alert_title_info));
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, positiveListener);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.show();
    }

    /**
     * Each boolean goes to the matching ActionItem's fourth constructor argument. Share gets a
     * fixed false.
     */
    public void showMessageFlagMenu(Context context,
                                    boolean showFlagAsInappropriate,
                                    boolean showFlagAsAmbiguous,
                                    boolean showHide,
                                    View view,
                                    OnOptionSelectedListener listener,
                                    DismissListener dismissListener) {
        // Ids are fixed per menu. Here 1 is inappropriate, 2 ambiguous, 4 hide and 5 share.
        // showReportMenu gives id 4 to delete, and showWorldMenu gives it to leave, so an id names
        // an action only together with the menu that built it.
        ActionItem inappropriateItem = new ActionItem(1, context.getString(R.string.flag_inappropriate), null, showFlagAsInappropriate);
        // In every menu method here, setFirst is called only on the item that is added to the
        // popup first.
        inappropriateItem.setFirst(true);
        ActionItem ambiguousItem = new ActionItem(2, context.getString(R.string.flag_ambiguous), null, showFlagAsAmbiguous);
        ActionItem blockUserItem = new ActionItem(3, context.getString(R.string.flag_block_user), null, false);
        ActionItem hideItem = new ActionItem(4, context.getString(R.string.flag_hide), null, showHide);
        ActionItem shareItem = new ActionItem(5, context.getString(R.string.share), null, false);
        ActionPopup qa = new ActionPopup(context, 1);
        qa.addActionItem(inappropriateItem);
        qa.addActionItem(ambiguousItem);
        qa.addActionItem(hideItem);
        qa.addActionItem(shareItem);
        qa.setOnOptionSelectedListener(listener);
        qa.setDismissListener(dismissListener);
        qa.show(view);
    }

    /**
     * Builds the same four items as showMessageFlagMenu, with the same ids, then adds edit as id 6
     * and delete as id 7.
     */
    public void showOwnerFlagMenu(Context context,
                                  boolean showFlagAsInappropriate,
                                  boolean showFlagAsAmbiguous,
                                  boolean showHide,
                                  View view,
                                  OnOptionSelectedListener listener,
                                  DismissListener dismissListener) {
        ActionItem inappropriateItem = new ActionItem(1, context.getString(R.string.flag_inappropriate), null, showFlagAsInappropriate);
        inappropriateItem.setFirst(true);
        ActionItem ambiguousItem = new ActionItem(2, context.getString(R.string.flag_ambiguous), null, showFlagAsAmbiguous);
        ActionItem blockUserItem = new ActionItem(3, context.getString(R.string.flag_block_user), null, false);
        ActionItem hideItem = new ActionItem(4, context.getString(R.string.flag_hide), null, showHide);
        ActionItem shareItem = new ActionItem(5, context.getString(R.string.share), null, false);
        // Edit and delete get a fixed false, unlike the caller-controlled flags on the first
        // items.
        ActionItem editItem = new ActionItem(6, context.getString(R.string.edit), null, false);
        ActionItem deleteItem = new ActionItem(7, context.getString(R.string.flag_delete), null, false);
        ActionPopup qa = new ActionPopup(context, 1);
        qa.addActionItem(inappropriateItem);
        qa.addActionItem(ambiguousItem);
        qa.addActionItem(hideItem);
        qa.addActionItem(shareItem);
        qa.addActionItem(editItem);
        qa.addActionItem(deleteItem);
        qa.setOnOptionSelectedListener(listener);
        qa.setDismissListener(dismissListener);
        qa.show(view);
    }

    /**
     * Uses the three-argument ActionItem constructor, so no boolean flag is passed for these
     * items.
     */
    public void showWorldMenu(Context context,
                              View view,
                              OnOptionSelectedListener listener,
                              DismissListener dismissListener) {
        // Ids start at 2 here. showOwnWorldMenu uses 1 for edit and shares ids 2 (invite) and 3
        // (share) with this menu, but gives 4 to delete instead of leave.
        ActionItem inviteItem = new ActionItem(2, context.getString(R.string.invite_to_world), null);
        inviteItem.setFirst(true);
        ActionItem shareItem = new ActionItem(3, context.getString(R.string.share), null);
        ActionItem leaveItem = new ActionItem(4, context.getString(R.string.leave_world), null);
        ActionPopup qa = new ActionPopup(context, 1);
        qa.addActionItem(inviteItem);
        qa.addActionItem(shareItem);
        qa.addActionItem(leaveItem);
        qa.setOnOptionSelectedListener(listener);
        qa.setDismissListener(dismissListener);
        qa.show(view);
    }

    /**
     * Menu with four entries: edit, invite, share and delete. Edit is first and marked with
     * setFirst.
     */
    public void showOwnWorldMenu(Context context,
                                 View view,
                                 OnOptionSelectedListener listener,
                                 DismissListener dismissListener) {
        ActionItem editItem = new ActionItem(1, context.getString(R.string.edit_world), null);
        editItem.setFirst(true);
        ActionItem inviteItem = new ActionItem(2, context.getString(R.string.invite_to_world), null);
        ActionItem shareItem = new ActionItem(3, context.getString(R.string.share), null);
        ActionItem deleteItem = new ActionItem(4, context.getString(R.string.delete_world), null);
        ActionPopup qa = new ActionPopup(context, 1);
        qa.addActionItem(editItem);
        qa.addActionItem(inviteItem);
        qa.addActionItem(shareItem);
        qa.addActionItem(deleteItem);
        qa.setOnOptionSelectedListener(listener);
        qa.setDismissListener(dismissListener);
        qa.show(view);
    }

    /**
     * A popup with one entry. Its id 1 is the same id that showOwnWorldMenu gives to edit.
     */
    public void showJoinWorldMenu(Context context,
                                  View view,
                                  OnOptionSelectedListener listener,
                                  DismissListener dismissListener) {
        ActionItem joinItem = new ActionItem(1, context.getString(R.string.join_world), null);
        joinItem.setFirst(true);
        ActionPopup qa = new ActionPopup(context, 1);
        qa.addActionItem(joinItem);
        qa.setOnOptionSelectedListener(listener);
        qa.setDismissListener(dismissListener);
        qa.show(view);
    }

    /**
     * A flag menu with only the inappropriate (1) and ambiguous (2) entries, each gated by its own
     * caller flag.
     */
    public void showFlagMenu(Context context,
                             boolean showFlagAsInappropriate,
                             boolean showFlagAsAmbiguous,
                             View view,
                             OnOptionSelectedListener listener,
                             DismissListener dismissListener) {
        ActionItem inappropriateItem = new ActionItem(1, context.getString(R.string.flag_inappropriate), null, showFlagAsInappropriate);
        inappropriateItem.setFirst(true);
        ActionItem ambiguousItem = new ActionItem(2, context.getString(R.string.flag_ambiguous), null, showFlagAsAmbiguous);
        ActionItem blockUserItem = new ActionItem(3, context.getString(R.string.flag_block_user), null, false);
        ActionPopup qa = new ActionPopup(context, 1);
        qa.addActionItem(inappropriateItem);
        qa.addActionItem(ambiguousItem);
        qa.setOnOptionSelectedListener(listener);
        qa.setDismissListener(dismissListener);
        qa.show(view);
    }

    /**
     * The same two flag entries as showFlagMenu, plus delete as id 4.
     */
    public void showReportMenu(Context context,
                               boolean showFlagAsInappropriate,
                               boolean showFlagAsAmbiguous,
                               View view,
                               OnOptionSelectedListener listener,
                               DismissListener dismissListener) {
        ActionItem inappropriateItem = new ActionItem(1, context.getString(R.string.flag_inappropriate), null, showFlagAsInappropriate);
        inappropriateItem.setFirst(true);
        ActionItem ambiguousItem = new ActionItem(2, context.getString(R.string.flag_ambiguous), null, showFlagAsAmbiguous);
        ActionItem blockUserItem = new ActionItem(3, context.getString(R.string.flag_block_user), null, false);
        ActionItem deleteItem = new ActionItem(4, context.getString(R.string.flag_delete), null, false);
        ActionPopup qa = new ActionPopup(context, 1);
        qa.addActionItem(inappropriateItem);
        qa.addActionItem(ambiguousItem);
        qa.addActionItem(deleteItem);
        qa.setOnOptionSelectedListener(listener);
        qa.setDismissListener(dismissListener);
        qa.show(view);
    }

    /**
     * All four entries take the same showFlagAsInappropriate value, so one boolean controls them
     * together. No item here is marked with setFirst.
     */
    public void showShareMenu(Context context,
                              boolean showFlagAsInappropriate,
                              View view,
                              OnOptionSelectedListener listener,
                              DismissListener dismissListener) {
        ActionItem facebookItem = new ActionItem(1, context.getString(R.string.facebook), null, showFlagAsInappropriate);
        ActionItem twitterItem = new ActionItem(2, context.getString(R.string.twitter), null, showFlagAsInappropriate);
        ActionItem smsItem = new ActionItem(3, context.getString(R.string.sms), null, showFlagAsInappropriate);
        ActionItem emailItem = new ActionItem(4, context.getString(R.string.email), null, showFlagAsInappropriate);

        ActionPopup qa = new ActionPopup(context, 1);
        qa.addActionItem(facebookItem);
        qa.addActionItem(twitterItem);
        qa.addActionItem(smsItem);
        qa.addActionItem(emailItem);
        qa.setOnOptionSelectedListener(listener);
        qa.setDismissListener(dismissListener);
        qa.show(view);
    }

    /**
     * Same as showOkCancelDialog, but with the info title and the yes and cancel labels taken from
     * the app's own string resources.
     */
    public void showYesNoDialog(String message, Context context,
                                DialogInterface.OnClickListener positiveListener,
                                DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(context.getString(R.string.alert_title_info));
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_yes), positiveListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel), negativeListener);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.show();
    }

}
