package com.brivato.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivato.R;

/**
 * This dialog shows a share message along with a preview of the recorded video.
 * The description entered by the user is handed back to QuestionDetailActivity.
 *
 */
public class FBShareDialog extends Activity {

    private Button shareButton;
    private Button cancelButton;
    private EditText descriptionField;
    private ImageView previewImage;
    private Bitmap thumbnail;
    private TextView titleView;
    private TextView messageView;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_share_dialog);

        // This must run before the preview is built. createScaledBitmap needs the bitmap from the
        // "videoThumb" extra, so callers have to supply it.
        loadThumbnail();

        descriptionField = (EditText) findViewById(R.id.etVideoDesc);
        previewImage = (ImageView)findViewById(R.id.ivVideoPreview);
        // Scaled to a fixed 200 by 200 without filtering, so the source aspect ratio is not kept.
        previewImage.setImageBitmap(Bitmap.createScaledBitmap(thumbnail, 200, 200, false));

        titleView = (TextView)findViewById(R.id.tvVideoTitle);
        titleView.setText(QuestionDetailActivity.shareTitle);

        messageView = (TextView)findViewById(R.id.tvVideoMessage);
        messageView.setText(QuestionDetailActivity.shareMessage);

        cancelButton = (Button)findViewById(R.id.bCancel);
        // Finishing without setResult leaves RESULT_CANCELED, so the caller sees no share.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareButton = (Button)findViewById(R.id.bShare);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A blank description leaves QuestionDetailActivity.shareDescription as it was.
                // RESULT_OK is returned either way.
                if(descriptionField.getText().toString().trim().length() > 0){
                    QuestionDetailActivity.shareDescription = descriptionField.getText().toString().trim();
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Reads the video thumbnail from the intent extras.
     */
    private void loadThumbnail(){
        if(getIntent().getExtras() != null){
            thumbnail = (Bitmap)getIntent().getExtras().get("videoThumb");
        }
    }
}
