/*
 * Common Activity base whose only override passes onCreate straight to Activity.
 */
package com.bravetro.android.activities;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
