/*
 * Shows a single stored image full screen in a zoomable view, loading it with Glide from the
 * storage URL plus the "mediaId" intent extra.
 */
package com.drarodor.chapp.gui.media;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.drarodor.chapp.R;
import com.drarodor.chapp.components.MyActivity;
import com.drarodor.chapp.components.TouchImageView;
import com.drarodor.chapp.retrofit.chapp.BaseClient;

import java.io.InputStream;

public class ImageActivity extends MyActivity {
    private TouchImageView imgPicture;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature and flags are set before setContentView, because a window feature
        // cannot be requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image);
        imgPicture = (TouchImageView) findViewById(R.id.img_picture);

        String mediaId = getIntent().getExtras().getString("mediaId");

        // Glide's URL loading is routed through an OkHttp client built from the app's BaseClient
        // builder, so image requests use that client's configuration.
        Glide.get(this).register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(BaseClient.getInstance().getOkBuilder().build()));

        // DiskCacheStrategy.RESULT caches the decoded, resized image rather than the raw download.
        Glide.with(this)
                .load(BaseClient.getStorageUrl() + mediaId)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(imgPicture);
    }
}
