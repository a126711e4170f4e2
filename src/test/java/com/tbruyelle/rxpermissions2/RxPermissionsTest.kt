/*
 * Checks that requestEach emits one Permission per requested name, marked not granted when the
 * activity's permission result is a denial.
 */
package com.tbruyelle.rxpermissions2

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxPermissionsTest {

    @Test
    fun reportsDeniedPermission() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val results = mutableListOf<Permission>()
        RxPermissions(activity).requestEach(Manifest.permission.CAMERA).subscribe { results.add(it) }

        // Robolectric records the activity's last permission request, and replaying it with DENIED
        // acts as the user's answer.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))

        // One result named CAMERA is expected, and the denial shows up in granted rather than as
        // an error.
        assertEquals(listOf(Manifest.permission.CAMERA), results.map { it.name })
        assertFalse(results[0].granted)
    }
}
