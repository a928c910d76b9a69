package com.torvorio.addon;

import android.app.Activity;

/** SKELETON: playlist import and EPG address page. */
public class IkdsManageActivity extends Activity {
}
