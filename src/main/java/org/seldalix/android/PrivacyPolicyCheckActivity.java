/*
 * Gates entry to PythonSDLActivity behind privacy-policy acceptance. On create it asks
 * PrivacyPolicyDialog whether acceptance is already recorded: if so it forwards at once, otherwise
 * it shows the dialog and forwards on accept or finishes on reject. Forwarding rebuilds the
 * launching intent's data, extras and action on a new intent for the main activity.
 */
package org.seldalix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 隐私政策检查Activity
 * 在应用启动时首先显示隐私政策对话框，用户同意后才跳转到主Activity
 */
public class PrivacyPolicyCheckActivity extends Activity {
    
    private static final String TAG = "PrivacyPolicyCheck";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "隐私政策检查Activity启动");
        
        // 检查用户是否已经同意隐私政策
        if (PrivacyPolicyDialog.hasAcceptedPrivacyPolicy(this)) {
            // 用户已经同意隐私政策，直接跳转到主Activity
            Log.i(TAG, "用户已同意隐私政策，直接跳转到主Activity");
            jumpToMainActivity();
        } else {
            // 用户还未同意隐私政策，显示隐私政策对话框
            Log.i(TAG, "用户未同意隐私政策，显示隐私政策对话框");
            showPrivacyPolicyDialog();
        }
    }
    
    /**
     * 显示隐私政策对话框
     */
    private void showPrivacyPolicyDialog() {
        PrivacyPolicyDialog.showPrivacyPolicyDialog(this, new PrivacyPolicyDialog.PrivacyPolicyCallback() {
            @Override
            public void onAccepted() {
                // 用户同意隐私政策，跳转到主Activity
                Log.i(TAG, "用户同意隐私政策");
                jumpToMainActivity();
            }

            @Override
            public void onRejected() {
                // 用户拒绝隐私政策，退出应用
                Log.i(TAG, "用户拒绝隐私政策，退出应用");
                // Finishing here starts no other activity, so rejection simply closes this screen.
                finish();
            }
        });
    }
    
    /**
     * 跳转到主Activity
     */
    private void jumpToMainActivity() {
        Intent intent = new Intent(this, PythonSDLActivity.class);
        
        // 传递原始Intent的数据
        Intent originalIntent = getIntent();
        // Data and extras are copied only when present, so nothing null is set on the new intent.
        if (originalIntent != null) {
            if (originalIntent.getData() != null) {
                intent.setData(originalIntent.getData());
            }
            if (originalIntent.getExtras() != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            // The action is copied even when null, which leaves the new intent without an action.
            intent.setAction(originalIntent.getAction());
        }
        
        startActivity(intent);
        // Finishing after starting the main activity removes this gate from the back stack, so
        // pressing back there cannot return here.
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // 在隐私政策检查页面禁用返回键
        // 用户必须做出选择（同意或拒绝）
    }
}
