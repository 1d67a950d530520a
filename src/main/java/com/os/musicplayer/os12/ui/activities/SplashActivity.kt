/*
 * Shows a launcher image, then finishes with RESULT_OK and a fade transition two seconds after the
 * app's permissions are confirmed. onCreate checks them through Utils and either schedules the
 * finish at once or, on API 23 and up, requests them so onRequestPermissionsResult takes over. A
 * denial requests them again while Android would still show the rationale, and otherwise finishes;
 * a grant notifies ZAndroidSDK before the same delayed finish. Below API 23 with permissions
 * missing, nothing is scheduled.
 */
package com.os.musicplayer.os12.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.os.musicplayer.os12.R
import com.os.musicplayer.os12.utils.Utils
import com.os.musicplayer.os12.widgets.SquareImageView
import com.zer.android.newsdk.ZAndroidSDK

class SplashActivity : AppCompatActivity() {

    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this@SplashActivity
        setContentView(R.layout.activity_splash)

        val squareImageView = findViewById<SquareImageView>(R.id.im_launcher)
        squareImageView.setImageResource(R.drawable.icon_launcher)

        // A result of 0 from checkPermissions counts as all granted; any other value leads to a
        // request.
        if (Utils().checkPermissions(Utils().appPermissions, mContext) == 0) {
            Handler().postDelayed({
                setResult(Activity.RESULT_OK, Intent())
                finish()
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }, 2000)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(Utils().appPermissions, Utils().permissionRequestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == Utils().permissionRequestCode) {
            // Only the first result is checked, and an empty array, as on an interrupted request,
            // falls through to the grant path. A denial is asked again only while Android would
            // still show the request; once it would not, the splash closes without the grant.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permissions[0])) {
                    requestPermissions(Utils().appPermissions, Utils().permissionRequestCode)
                } else finish()
                return
            }
            Handler().postDelayed({
                ZAndroidSDK.onPermissionGranted(this@SplashActivity)
                setResult(Activity.RESULT_OK, Intent())
                finish()
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }, 2000)
            return
        }
        // Other request codes get the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Left empty so the back button cannot close the splash screen.
     */
    override fun onBackPressed() {
        // do nothing here
    }
}
