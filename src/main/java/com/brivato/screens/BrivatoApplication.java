package com.brivato.screens;

import android.app.Application;

import com.brivato.R;
import com.brivato.helpers.ApiClient;
import com.cloudinary.Cloudinary;
import com.cloudinary.utils.ObjectUtils;
import com.facebook.FacebookSdk;
import com.koushikdutta.ion.Ion;

/**
 * The application: holds the app-wide image loader and the Cloudinary client, and sets up the
 * Facebook SDK the share screens use.
 */
public class BrivatoApplication extends Application {

    private static BrivatoApplication instance;
    /** The app's one image loader (an Ion instance). */
    public static Ion ion;
    public static Cloudinary cloudinary;

    public static BrivatoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ion = Ion.getDefault(this);
        FacebookSdk.sdkInitialize(this);
        // Uploads and the pictures' delivery URLs go to the same server as the API.
        cloudinary = new Cloudinary(ObjectUtils.asMap(
                "cloud_name", getString(R.string.cloudinary_cloud_name),
                "api_key", getString(R.string.cloudinary_api_key),
                "api_secret", getString(R.string.cloudinary_api_secret),
                "upload_prefix", ApiClient.baseUrl,
                "cname", ApiClient.baseUrl.substring(ApiClient.baseUrl.indexOf("://") + 3)));
    }
}
