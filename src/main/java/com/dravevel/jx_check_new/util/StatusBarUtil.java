/*
 * Gives the app's own activities a transparent status bar that content draws beneath, then pads
 * one view by the status bar height so the content is not covered. register hooks activity
 * lifecycle callbacks so applyImmersiveStatusBar runs on create, start and resume. Activities can
 * implement StatusBarConfig to pick dark icons, turn padding off, or name a specific view. Padding
 * is applied once per view and marked with a view tag, so repeated callbacks do not stack it.
 */
package com.dravevel.jx_check_new.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dravevel.jx_check_new.R;

/**
 * 全局状态栏工具类
 * 统一所有Activity的状态栏样式，避免每个Activity重复设置
 */
public class StatusBarUtil {

    /**
     * The defaults are light icons, padding on, and no custom view, which makes padding fall back
     * to the first child of the content view.
     */
    public interface StatusBarConfig {
        default boolean useDarkStatusBarIcons() {
            return false;
        }

        default boolean shouldApplyStatusBarPadding() {
            return true;
        }

        default View statusBarPaddingView(Activity activity) {
            return null;
        }
    }

    /**
     * 在Application中注册全局Activity生命周期监听
     * Activity创建、启动、恢复时自动应用状态栏样式
     */
    public static void register(Application application) {
        if (application == null) return;

        // Three callbacks reapply the same style; repeating is harmless because padding is guarded
        // by a tag and the flags are simply set again.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                applyImmersiveStatusBar(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                applyImmersiveStatusBar(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                applyImmersiveStatusBar(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static void applyImmersiveStatusBar(Activity activity) {
        if (activity == null) return;

        // 只处理应用包名下的Activity，避免影响三方SDK
        String packageName = activity.getPackageName();
        // The class-name prefix check limits styling to the app's own classes; when the package
        // name is null the filter is skipped.
        if (packageName != null && !activity.getClass().getName().startsWith(packageName)) {
            return;
        }

        boolean darkIcons = false;
        boolean shouldApplyPadding = true;
        View statusBarPaddingView = null;
        if (activity instanceof StatusBarConfig) {
            StatusBarConfig config = (StatusBarConfig) activity;
            darkIcons = config.useDarkStatusBarIcons();
            shouldApplyPadding = config.shouldApplyStatusBarPadding();
            statusBarPaddingView = config.statusBarPaddingView(activity);
        }
        immersive(activity, darkIcons, shouldApplyPadding, statusBarPaddingView);
    }

    /**
     * 设置沉浸式状态栏
     *
     * @param activity      目标Activity
     * @param darkIcons     true=深色图标（白底） false=浅色图标（深色背景）
     * @param applyPadding 是否自动为根布局添加状态栏高度的padding
     */
    public static void immersive(Activity activity, boolean darkIcons, boolean applyPadding) {
        immersive(activity, darkIcons, applyPadding, null);
    }

    public static void immersive(Activity activity, boolean darkIcons, boolean applyPadding, View statusBarPaddingView) {
        if (activity == null) return;

        Window window = activity.getWindow();
        if (window == null) return;

        // 清除旧的半透明标志，确保可以设置透明状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 允许绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View decorView = window.getDecorView();

        // 设置LAYOUT_FULLSCREEN让内容延伸到状态栏下方
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        if (darkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        // This replaces the whole flag value, so it also clears flags set earlier, such as those
        // from hideNavigationBar.
        decorView.setSystemUiVisibility(flags);
        window.setStatusBarColor(Color.TRANSPARENT);

        // 自动为根布局添加状态栏高度padding
        if (!applyCustomPadding(statusBarPaddingView) && applyPadding) {
            applyStatusBarPaddingToRoot(activity);
        }
    }

    /**
     * Sticky immersive mode hides the navigation bar and lays content behind it; unlike the other
     * methods there is no null check.
     */
    public static void hideNavigationBar(Activity act){
        act.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private static boolean applyCustomPadding(View view) {
        if (view == null) return false;

        int statusBarHeight = getStatusBarHeight(view.getContext());
        // A zero height means the platform dimension was not found; the view stays untagged, so a
        // later call tries again.
        if (statusBarHeight <= 0) return false;

        Object applied = view.getTag(R.id.status_bar_padding_applied);
        if (applied instanceof Boolean && (Boolean) applied) {
            return true;
        }

        // The status bar height plus 5 extra pixels is added to the existing top padding: a height
        // of 63 with padding 0 gives 68.
        view.setPadding(
                view.getPaddingLeft(),
                view.getPaddingTop() + statusBarHeight + 5,
                view.getPaddingRight(),
                view.getPaddingBottom()
        );
        // The mark lives on the view itself, so a recreated view is padded again.
        view.setTag(R.id.status_bar_padding_applied, true);
        return true;
    }

    private static void applyStatusBarPaddingToRoot(Activity activity) {
        // The first child of android.R.id.content is the layout passed to setContentView.
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        if (contentView == null || contentView.getChildCount() == 0) return;

        View rootView = contentView.getChildAt(0);
        applyCustomPadding(rootView);
    }

    public static int getStatusBarHeight(Context context) {
        if (context == null) return 0;
        int result = 0;
        // This looks up the platform's status_bar_height dimension; an id of 0 means it was not
        // found and the result stays 0.
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
