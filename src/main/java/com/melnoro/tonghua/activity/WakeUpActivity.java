package com.melnoro.tonghua.activity;

import com.melnoro.tonghua.framework.BaseActivity;

/**
 * Base of MainActivity and TimelineDetailItemActivity. They rely only on what BaseActivity gives
 * (aq, closeDialog, goToLoginActivityinVisit, openActivity), so it adds nothing of its own.
 */
public class WakeUpActivity extends BaseActivity {
}
