package com.dorvavo.magclonerreader.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's activities share this base on AppCompatActivity (action bar, support fragments).
 */
public class BaseActivity extends AppCompatActivity {
}
