/*
 * Single-method callback that receives an activity result code and an optional data Intent.
 */
package mt.cydalin.baselibrary.base

import android.content.Intent

interface ILaunchActivityResultCallback {

    fun onResult(resultCode: Int, data: Intent?)
}
