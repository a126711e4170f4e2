/*
 * Defines the view/presenter pair: a view exposes a nullable presenter and its Context, and a
 * presenter gets empty default lifecycle and activity-result hooks to override only as needed.
 */
package cat.face.screen.mvp

import android.content.Context
import android.content.Intent

interface BaseContract {

    /**
     * @param P presenter
     */
    interface View<P : Presenter> {
        val presenter: P?

        fun context(): Context
    }

    interface Presenter {
        fun onActivityResult(requestCode: Int,
                             resultCode: Int,
                             data: Intent?){
        }
        fun onStart(){
        }
        fun onStop(){
        }
        fun onDestroy(){
        }
    }
}
