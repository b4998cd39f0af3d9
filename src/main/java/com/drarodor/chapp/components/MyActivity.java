package com.drarodor.chapp.components;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the full-screen media activities.
 */
public class MyActivity extends AppCompatActivity {
}
