/*
 * Tracks the application's activities by registering one shared instance as lifecycle callbacks.
 * Created activities go into an alive list until destroyed, and resumed activities go into a
 * showing list until paused. The last element of each list is therefore the most recent one. The
 * close methods finish activities from the end of the alive list and remove each one before
 * finishing it, so the later destroy callback finds nothing to remove. Because tracking starts
 * only at registration, activities created before init(application) never appear in the lists.
 */
package com.vallerex.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.vallerex.extentions.RxLifeScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 使用方法Application使用   ActivityUtils.init(this)
 * 关闭最后一个activity  ActivityUtils.init.closeLastActivity(1)
 * 通过名称关闭最后一个activity ActivityUtils.init.closeLastActivityByName(name)
 * 关闭所有activity ActivityUtils.init.clearActivity()
 * 获取目前正在展示的acitivity名称
 *  ActivityUtils.init.getTopShowingActivity()?.localClassName
 *  获取目前全部acitivity里面最上面的名称
 *   ActivityUtils.init.getTopAliveActivity()?.localClassName
 */
class ActivityUtils private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * The property `init` and the function `init(Application)` share a name but are distinct
     * members; the lists live here, so all access goes through the one lazily built instance.
     */
    companion object {
        val init: ActivityUtils by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ActivityUtils()
        }


        /**
         * Must run before the first activity is created, usually from Application.onCreate, or
         * earlier activities are missing from both lists.
         */
        fun init(application: Application) {
            val lifecycleCallback: Application.ActivityLifecycleCallbacks = init
            application.registerActivityLifecycleCallbacks(lifecycleCallback)
        }

        // 存储活动中的Activity
        private val aliveActivity = ArrayList<Activity>()
        // 存储已展示的Activity
        private val showingActivity = ArrayList<Activity>()

    }

    /**
     * Returns the tracked list itself rather than a copy, so any change a caller makes alters what
     * the callbacks and close methods see.
     */
    fun getAliveActivity(): ArrayList<Activity> = aliveActivity

    fun getShowingActivity(): ArrayList<Activity> = showingActivity

    @Synchronized
    fun clearActivity() {
        // Removing through the iterator avoids ConcurrentModificationException while walking the
        // list; the destroy callback that follows finish() then removes nothing.
        val iterator = aliveActivity.iterator()
        while (iterator.hasNext()) {
            iterator.next().finish()
            iterator.remove()
        }
    }

    // 批量关闭Activity
    @Synchronized
    fun closeLastActivity(count: Int) {
         // Recurses once per activity until count reaches zero or the list empties; for example,
         // count 3 with two alive activities finishes both and then stops.
         if (count > 0) {
             if (aliveActivity.size > 0) {
                 val activity = aliveActivity.last()
                 aliveActivity.remove(activity)
                 activity.finish()
                 closeLastActivity(count - 1)
             }
         }
    }


    @Synchronized
    fun closeLastActivityByName(name: String) {
        // 检查传入的 name 是否不为空
        if (name.isNotEmpty()) {
            // Finishes from the top until the top activity's fully qualified class name contains
            // name, keeping that match. For example, with [MainActivity, A, B] and "Main", B and A
            // are finished. If nothing matches, the list is emptied.
            if (aliveActivity.isNotEmpty()) {
                val activity = aliveActivity.last()
                val className = activity.javaClass.name
                if (!className.contains(other = name)) {
                    aliveActivity.remove(element = activity)
                    activity.finish()
                    closeLastActivityByName(name)
                }
            }
        }
    }


    /**
     * 可能返回null
     */
    fun getTopAliveActivity(): Activity? {

        // The last element is the most recently created activity that has not yet been destroyed.
        if (aliveActivity.size > 0) {
            return aliveActivity.get(aliveActivity.size - 1)
        }
        return null
    }

    /**
     * 可能返回null
     */
    fun getTopShowingActivity(): Activity? {

        // The last element is the most recently resumed activity that has not yet paused.
        if (showingActivity.size > 0) {
            return showingActivity.get(showingActivity.size - 1)
        }
        return null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        aliveActivity.add(element = activity)
        LogUtils.d("onActivityCreated: ${activity.localClassName}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        aliveActivity.remove(element = activity)
        LogUtils.d("onActivityDestroyed: ${activity.localClassName}")

    }

    override fun onActivityPaused(activity: Activity) {
        showingActivity.remove(element = activity)
        LogUtils.d("onActivityPaused: ${activity.localClassName}")

    }

    override fun onActivityResumed(activity: Activity) {
        showingActivity.add(element = activity)

        LogUtils.d("onActivityResumed: ${activity.localClassName}")

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        LogUtils.d("onActivitySaveInstanceState: ${activity.localClassName}")
    }

    override fun onActivityStarted(activity: Activity) {
        LogUtils.d("onActivityStarted: ${activity.localClassName}")

    }

    /**
     * Each stop launches a new scope that flushes logs on the IO dispatcher, so buffered logs are
     * written while the screen is hidden.
     */
    override fun onActivityStopped(activity: Activity) {
        LogUtils.d("onActivityStopped: ${activity.localClassName}")
        // 界面不可见时在IO线程刷新日志
        RxLifeScope().launch {
            withContext(Dispatchers.IO) {
                LogUtils.logFlushSync()
            }
        }
    }
}
