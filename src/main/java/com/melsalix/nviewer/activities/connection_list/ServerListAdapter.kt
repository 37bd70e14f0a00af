/*
 * Shows the saved servers as list rows and tracks which ones the user has ticked for deletion.
 * getView reuses recycled rows through a ViewHolder kept in each view's tag. It fills the name,
 * preview, auto-connect icon and logo from the ServerInfo at that position. Ticking a checkbox
 * writes straight back into that item's isCheckedForDelete flag. toggleDeleteMode flips a shared
 * flag and calls notifyDataSetChanged, so every visible row is rebound and shows or hides its
 * checkbox.
 */
package com.melsalix.nviewer.activities.connection_list

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.melsalix.nviewer.R

class ServerListAdapter(
    var context: Context?,
    private val serverList: ArrayList<ServerInfo>
) : BaseAdapter() {

    var isDeleteMode = false
        private set

    fun toggleDeleteMode() {
        isDeleteMode = !isDeleteMode
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return serverList.size
    }

    override fun getItem(position: Int): Any {
        return serverList[position]
    }

    override fun getItemId(position: Int): Long {
        // The row ID is the server's rowID, not the list position.
        return serverList[position].rowID
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        // A recycled convertView is reused as is; a new row is inflated with no parent, so it is
        // not attached here.
        val view = convertView ?: inflater.inflate(R.layout.connection_item, null)

        val viewHolder: ViewHolder
        if (convertView == null) {
            viewHolder = ViewHolder(
                view.findViewById(R.id.delete_item_checkbox),
                view.findViewById(R.id.item),
                view.findViewById(R.id.preview_image),
                view.findViewById(R.id.sequrinet_logo),
                view.findViewById(R.id.icon_auto_connect)
            )
            view.tag = viewHolder
        } else {
            // A recycled row always comes from this adapter, so its tag is the ViewHolder set when
            // the row was first inflated.
            viewHolder = convertView.tag as ViewHolder
        }

        viewHolder.serverName.text = serverList[position].serverName

        // A server with no preview bitmap gets the black_screen drawable, decoded again on every
        // bind.
        viewHolder.previewImage.setImageBitmap(
            serverList[position].previewImage ?: BitmapFactory.decodeResource(
                context?.resources,
                R.drawable.black_screen
            )
        )

        // The listener must be replaced before isChecked is set: setting isChecked fires it. With
        // the new listener in place, it writes this row's own value back to this row's item. A
        // listener left over from the row's earlier position would copy the flag into the wrong
        // server.
        viewHolder.deleteCheckbox.setOnCheckedChangeListener { buttonView, isChecked ->
            serverList[position].isCheckedForDelete = isChecked
        }

        viewHolder.deleteCheckbox.isChecked = serverList[position].isCheckedForDelete

        viewHolder.autoConnectIcon.visibility = if (serverList[position].autoConnect) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // sequrinet_logo 설정 (NViewer 실행 중인 것과 sequrinet 해당 여부 구분)

        viewHolder.sequrinetLogo.setBackgroundColor(
            if (context?.packageName == "com.nviewer.p2p_viewer") {
                // The logo background depends only on which app package is running, not on the
                // server.
                Color.parseColor("#555d69")
            } else {
                Color.parseColor("#ffffff")
            }
        )

        viewHolder.sequrinetLogo.visibility = if (serverList[position].sequrinet) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // 삭제 모드일 때만 삭제 체크박스 표시

        viewHolder.deleteCheckbox.visibility = if (isDeleteMode) {
            View.VISIBLE
        } else {
            View.GONE
        }

        return view
    }

    class ViewHolder(
        val deleteCheckbox: CheckBox,
        val serverName: TextView,
        val previewImage: ImageView,
        val sequrinetLogo: ImageView,
        val autoConnectIcon: ImageView
    )
}
