package melrarex.privacyprotector.microphoneblocker.utility.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin component; Admin and Protection use it to disable the camera.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
