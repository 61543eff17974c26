/*
 * Shows one image: Ion loads the image_url extra as a bitmap into the ImageView, with the launcher
 * icon as a placeholder until the bitmap arrives.
 */
package com.lanvelor.muslimdatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

public class PhotoViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Ion.with(this)
                .load(getIntent().getStringExtra("image_url"))
                .withBitmap()
                .placeholder(R.drawable.ic_launcher)
                .intoImageView(imageView);
    }
}
