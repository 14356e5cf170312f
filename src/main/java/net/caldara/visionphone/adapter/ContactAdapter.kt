/*
 * Shows a list of Contacts in a RecyclerView. Each row has an avatar, a name and video, voice and
 * chat buttons, and each button hands that row's Contacts to one of the three callbacks given to
 * the adapter. Whether the voice and video buttons show depends on the global Preference call
 * types and, for video, on the contact's available flag. updateItem changes the matching contact
 * inside the list it was given and then redraws every row.
 */
package net.caldara.visionphone.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.walker.anke.framework.inflate

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.extensions.LayoutContainer

import net.caldara.visionphone.Preference
import net.caldara.visionphone.R
import net.caldara.visionphone.model.CALL_TYPE_HX_VIDEO
import net.caldara.visionphone.model.CALL_TYPE_PSTN_AUDIO
import net.caldara.visionphone.model.Contacts

class ContactAdapter(
        private val contacts: List<Contacts>,
        private val videoBtnListener: (Contacts) -> (Unit),
        private val voiceBtnListener: (Contacts) -> (Unit),
        private val chatBtnListener: (Contacts) -> (Unit)
) : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        holder.bind(contacts[position], videoBtnListener, voiceBtnListener, chatBtnListener)
    }

    override fun getItemCount(): Int = contacts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder =
            ContactViewHolder(parent.inflate(R.layout.view_contact_item))

    /**
     * Only the first contact with a matching uid is changed. If none matches, nothing changes, but
     * the list is still redrawn.
     */
    fun updateItem(uid: Long, available: Boolean, easemob: String) {
        contacts.find { it.uid == uid }?.apply {
            this.available = available
            this.easemob = easemob
        }
        // Rebinds every row, because the position of the changed contact is not tracked here.
        notifyDataSetChanged()
    }


    class ContactViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(
                item: Contacts,
                videoBtnListener: (Contacts) -> (Unit),
                voiceBtnListener: (Contacts) -> (Unit),
                chatBtnListener: (Contacts) -> (Unit)
        ) {
            // Crops the avatar to a circle and falls back to user_icon if loading fails.
            Picasso.with(containerView.context).load(item.avatar).error(R.drawable.user_icon).transform(CropCircleTransformation()).into(containerView.findViewById<ImageView>(R.id.iv_avatar))
            containerView.findViewById<TextView>(R.id.tv_contact_name).apply {
                text = item.name
            }
            // Listeners are set again on every bind, so a recycled row calls back with the item it
            // currently shows, not an earlier one.
            containerView.findViewById<View>(R.id.btn_video).setOnClickListener {
                videoBtnListener.invoke(item)
            }

            containerView.findViewById<View>(R.id.btn_voice).setOnClickListener {
                voiceBtnListener.invoke(item)
            }

            containerView.findViewById<View>(R.id.btn_chat).setOnClickListener {
                chatBtnListener.invoke(item)
            }

            // INVISIBLE keeps the button's layout space, so hidden buttons do not shift the row.
            containerView.findViewById<View>(R.id.btn_voice).visibility = if (Preference.audio_type == CALL_TYPE_PSTN_AUDIO) View.VISIBLE else View.INVISIBLE
            // Video shows only when both checks pass. For example, an available contact still has
            // the button hidden if video_type is not CALL_TYPE_HX_VIDEO.
            if (item.available) {
                containerView.findViewById<View>(R.id.btn_video).visibility = if (Preference.video_type == CALL_TYPE_HX_VIDEO) View.VISIBLE else View.INVISIBLE
            } else {
                containerView.findViewById<View>(R.id.btn_video).visibility = View.INVISIBLE
            }
        }
    }
}
