/*
 * Works with the device admin component for DeviceAdmin: it builds the component name, fetches the
 * DevicePolicyManager, checks whether the component is active and asks the user to activate it.
 * showAdminRequest shows a CustomDialog whose positive button opens the system add-device-admin
 * screen, passing the component and the same explanation text as the dialog.
 */
package melrarex.privacyprotector.microphoneblocker.utility.admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.CustomDialog;

public class Admin {

    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context, DeviceAdmin.class);
    }

    public static DevicePolicyManager getDevicePolicyManager(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null)
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager;
    }

    public static boolean isAdminActive(Context context) {
        // Reports whether the DeviceAdmin component is already enabled; when it is not,
        // showAdminRequest is the way to enable it.
        return getDevicePolicyManager(context).isAdminActive(getAdminComponent(context));
    }

    public static void showAdminRequest(final Context context) {
        CustomDialog builder = new CustomDialog(context);
        builder.showTitleRes(R.string.app_name);
        builder.showMessage(context.getString(R.string.main_adminNeeded));
        builder.showPositiveRes(R.string.permit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The context is cast to Activity when launching, so showAdminRequest must be
                // given an Activity. The result comes back to that Activity with request code 20.
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent(context));
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.main_adminNeeded));
                ((Activity) context).startActivityForResult(intent, 20);
            }
        });
        builder.showNegativeRes(android.R.string.no, null);
        builder.show();
    }


}
