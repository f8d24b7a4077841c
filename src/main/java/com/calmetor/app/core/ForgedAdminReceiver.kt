package com.calmetor.app.core

import android.app.admin.DeviceAdminReceiver

/** While this device admin is active, the OS refuses to uninstall the app (res/xml/device_admin.xml). */
class ForgedAdminReceiver : DeviceAdminReceiver()
