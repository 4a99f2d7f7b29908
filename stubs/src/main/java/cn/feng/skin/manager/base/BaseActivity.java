/*
 * Stand-in for the skin-loader library's cn.feng.skin.manager.base.BaseActivity, which no registry
 * serves. The kit calls nothing of the skin library; RootActivity only needs its Activity base.
 */
package cn.feng.skin.manager.base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
