/*
 * Binds each InvitationItem in the public invitations list to a row that shows its email and its
 * role text.
 */
package com.server.auditor.ssh.client.navigation.teamtrialviasharing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.R

/** The invited emails with their roles. */
class TeamInviteAdapter : RecyclerView.Adapter<TeamInviteAdapter.ViewHolder>() {

    /**
     * Public and mutable; the adapter never notifies itself, so whoever changes the list must call
     * the matching notify method.
     */
    val invitations = ArrayList<InvitationItem>()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.invited_member_with_role_item_layout, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The role goes into the result_message view of the row layout.
        holder.itemView.findViewById<AppCompatTextView>(R.id.member_email).text = invitations[position].email
        holder.itemView.findViewById<AppCompatTextView>(R.id.result_message).text = invitations[position].role
    }

    override fun getItemCount() = invitations.size
}
