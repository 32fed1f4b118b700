/*
 * Declares an activity based on BaseActivity that adds no behaviour of its own.
 */
package com.melnoro.tonghua.activity;

import com.melnoro.tonghua.framework.BaseActivity;

public class PicBookEditDiscActivity extends BaseActivity{

}
