/*
 * Turns the data set's ImUser items into UserListHolder rows; every holder gets the same onClick
 * and is bound to the item at its position.
 */
package cat.face.android.userlist

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import cat.face.android.messenger.model.ImUser
import cat.face.dataset.ListDataSet
import cat.face.loader.recycler.adapter.SimpleAdapter

class UserListAdapter(context: Context, dataSet: ListDataSet<ImUser>, private val onClick: (ImUser) -> Unit) :
    SimpleAdapter<ImUser, UserListHolder>(dataSet) {

    /**
     * Made once and shared by all created holders.
     */
    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = UserListHolder(inflater, parent, onClick)

    override fun onBindViewHolder(holder: UserListHolder, position: Int) = holder.bind(getItemAt(position))
}
