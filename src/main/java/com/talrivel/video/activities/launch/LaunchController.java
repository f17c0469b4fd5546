/*
 * Runs the startup steps for the launch screen and then hands off to the main screen.
 * doLaunchTasks installs a JamToast as the toast processor, asks the permission dispatcher for
 * storage permissions and passes the list it reports to onFinish. openMainActivity later starts
 * MainActivity_ with details copied from the launching intent.
 */
package com.talrivel.video.activities.launch;

import android.app.Activity;
import android.content.Intent;

import com.talrivel.video.activities.main.MainActivity_;
import com.talrivel.video.permissions.PermissionDispatcher;
import com.talrivel.video.views.toast.JamToast;
import com.utils.ViewUtils;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable;

import java.util.List;

/**
 * 发起controller
 */
public class LaunchController {

    public static void doLaunchTasks(Activity activity, ObjRunnable<List<String>> onFinish){
        //1.设置全局ToastProcessor
        ViewUtils.setToastProcessor(new JamToast());
        //2.请求权限,必须的
        checkPermissionsOnLaunch(activity, new PermissionDispatcher.PermissionAskedCallBack() {
            @Override
            public void onAsked(List<String> list) {
                onFinish.run(list);
            }
        });
    }

    private static void checkPermissionsOnLaunch(Activity activity,PermissionDispatcher.PermissionCallBack permissionCallBack){
        PermissionDispatcher.getInstance().requestStoragePermissions(
                activity,
                permissionCallBack
        );
    }

    /**
     * Uses a default delay of 500 ms.
     */
    public static void openMainActivity(Activity activity){
        openMainActivity(activity, 500L);
    }

    /**
     * Copies the action, the data, and the flags minus FLAG_ACTIVITY_RESET_TASK_IF_NEEDED. For
     * example, flags of NEW_TASK | RESET_TASK_IF_NEEDED become NEW_TASK alone. The launch screen
     * is finished in a separate UI task after the start.
     */
    public static void openMainActivity(Activity activity, long delayMills){
        Executor.runInUIThreadAsync(() -> {
            Intent intent = activity.getIntent();
            MainActivity_.intent(activity)
                    .action(intent.getAction())
                    .data(intent.getData())
                    .flags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)//cleared flags
                    .start();
            Executor.runInUIThreadAsync(activity::finish);
        }, delayMills);
    }

}
