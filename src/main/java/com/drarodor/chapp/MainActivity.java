/*
 * An empty AppCompatActivity subclass that adds no behaviour to its base.
 */
package com.drarodor.chapp;

import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
