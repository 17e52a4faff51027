/*
 * Backs the screen for setting up a default shared group, where the user picks a member role,
 * types invite emails, sees existing members and team seats, and finishes the flow. Each
 * view-interface override wraps its work in lifecycleScope.launchWhenStarted, so view lookups
 * through requireView() run only once the fragment is started. User input from the role spinner,
 * the email field, the invite and done buttons and system back is forwarded to the presenter,
 * which answers through further view calls. The invite adapter is shared state:
 * showInvitationViews must run before updateInvitationsList.
 */
package com.server.auditor.ssh.client.fragments.sharing

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.drawables.DrawableProviders
import com.server.auditor.ssh.client.fragments.hostngroups.GroupPickerItem
import com.server.auditor.ssh.client.fragments.hostngroups.ItemSpacingDecoration
import com.server.auditor.ssh.client.models.teams.TeamMemberItem
import com.server.auditor.ssh.client.mvp.sharing.views.CreateDefaultSharedGroupView
import com.server.auditor.ssh.client.navigation.teamtrialviasharing.InvitationItem
import com.server.auditor.ssh.client.navigation.teamtrialviasharing.TeamInviteAdapter
import com.server.auditor.ssh.client.presenters.sharing.CreateDefaultSharedGroupPresenter
import com.server.auditor.ssh.client.utils.ViewUtils
import java.text.MessageFormat
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter

class CreateDefaultSharedGroupFragment :
    MvpAppCompatFragment(R.layout.create_default_shared_group_layout),
    CreateDefaultSharedGroupView {

    /**
     * Registered with this fragment as lifecycle owner, so the dispatcher drops it when the
     * fragment is destroyed.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    /**
     * The presenter is created through Moxy's delegate, which binds this fragment as its view.
     */
    private val presenter by moxyPresenter { CreateDefaultSharedGroupPresenter() }
    /**
     * Resolved on first use, inside a started coroutine. Spinner positions index straight into
     * this array, so a position past its end throws.
     */
    private val rolesList by lazy { resources.getStringArray(R.array.team_member_roles) }
    /**
     * Assigned only in showInvitationViews. Reading it earlier, as updateInvitationsList does,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var inviteMembersAdapter: TeamInviteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // While this callback is enabled, back presses reach the presenter instead of the
        // activity's default back handling.
        backPressedCallback = requireActivity()
            .onBackPressedDispatcher
            .addCallback(this) {
                presenter.onBackPressed()
            }
        backPressedCallback.isEnabled = true
    }

    override fun initDefaultRole(role: Int) {
        // The block is suspended until the lifecycle reaches STARTED, so a call that arrives
        // before the view exists is delayed rather than failing in requireView().
        lifecycleScope.launchWhenStarted {
            val roleView = requireView().findViewById<AppCompatSpinner>(R.id.member_role_spinner)
            // The role here is a spinner position, not a role string.
            roleView.setSelection(role)
        }
    }

    override fun initRolePicker() {
        lifecycleScope.launchWhenStarted {
            // Sends the role that is already selected before the listener is attached, so the
            // presenter holds a role even if the user never touches the spinner.
            presenter.setRole(rolesList[requireView().findViewById<AppCompatSpinner>(R.id.member_role_spinner).selectedItemPosition])

            requireView().findViewById<AppCompatSpinner>(R.id.member_role_spinner)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The position is mapped to its string; for example, position 1 sends
                    // rolesList[1].
                    presenter.setRole(rolesList[position])
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
    }

    override fun initInviteEmailText() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<TextInputEditText>(R.id.new_team_member_field)
                .addTextChangedListener(object : TextWatcher {

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) = Unit

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) = Unit

                    override fun afterTextChanged(s: Editable?) {
                        // A null Editable becomes an empty string, so the presenter always gets a
                        // non-null email.
                        val newInviteEmailText = s?.toString() ?: ""
                        presenter.onEmailChanged(newInviteEmailText)
                    }
                })
            // The keyboard is shown only after the watcher is attached, so typed text already
            // reaches the presenter.
            ViewUtils.showKeyboard(requireView().findViewById<TextInputEditText>(R.id.new_team_member_field))
        }
    }

    override fun clearInviteEmailText() {
        lifecycleScope.launchWhenStarted {
            // Clearing the Editable also runs the watcher from initInviteEmailText, so the
            // presenter receives the empty string too.
            requireView().findViewById<TextInputEditText>(R.id.new_team_member_field).text?.clear()
        }
    }

    override fun disableInviteButton() {
        lifecycleScope.launchWhenStarted {
            // The button is only disabled here. Its click listener from initInviteButton stays
            // attached.
            requireView().findViewById<MaterialButton>(R.id.add_another_member_button).apply {
                isEnabled = false
            }
        }
    }

    override fun enableInviteButton() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<MaterialButton>(R.id.add_another_member_button).apply {
                isEnabled = true
            }
        }
    }

    override fun initInviteButton() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<MaterialButton>(R.id.add_another_member_button)
                .setOnClickListener {
                    // The button sends no email text. The presenter works from the value it
                    // collected through onEmailChanged.
                    presenter.onInviteClicked()
                }
        }
    }

    override fun initDoneButton() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<AppCompatTextView>(R.id.done_button)
                .setOnClickListener {
                    presenter.onDoneClicked()
                }
        }
    }

    override fun showInvitationViews() {
        lifecycleScope.launchWhenStarted {
            // Setting a Group's visibility applies it to every view the group references.
            requireView().findViewById<Group>(R.id.inviting_members_list).visibility = View.VISIBLE

            val divider =
                resources.getDimensionPixelSize(R.dimen.team_entities_vertical_spacing)

            // A fresh adapter is created on each call and becomes the target of later
            // updateInvitationsList calls.
            inviteMembersAdapter = TeamInviteAdapter()

            requireView().findViewById<RecyclerView>(R.id.emails_list).apply {
                adapter = inviteMembersAdapter
                // The spacing comes from the team_entities_vertical_spacing dimension, converted
                // to whole pixels.
                addItemDecoration(ItemSpacingDecoration(0, divider))
                layoutManager = LinearLayoutManager(this.context)
            }
        }
    }

    override fun updateInvitationsList(inviteList: List<InvitationItem>) {
        lifecycleScope.launchWhenStarted {
            inviteMembersAdapter.apply {
                // The whole list is replaced rather than diffed, and notifyDataSetChanged rebinds
                // every visible row.
                invitations.clear()
                invitations.addAll(inviteList)
                notifyDataSetChanged()
            }
        }
    }

    override fun showExistedMembersList(list: List<TeamMemberItem>) {
        lifecycleScope.launchWhenStarted {
            val divider =
                resources.getDimensionPixelSize(R.dimen.team_entities_vertical_spacing)
            // The existing_members_list group is revealed before its list is filled. Both steps
            // run in the same started block, so no empty frame is shown between them.
            requireView().findViewById<Group>(R.id.existing_members_list).apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<RecyclerView>(R.id.existing_emails_list).apply {
                // The adapter keeps the passed list as is. A later change needs another call to
                // this method.
                adapter = MemberAdapter(list)
                layoutManager = LinearLayoutManager(this.context)
                addItemDecoration(ItemSpacingDecoration(0, divider))
            }
        }
    }

    override fun showFetchingTeamInfoProgress() {
        lifecycleScope.launchWhenStarted {
            // This group and the error text are separate views. Hiding the progress does not
            // reveal the error; that takes showCouldNotFetchTeamInfo.
            requireView().findViewById<Group>(R.id.fetching_team_info_group).visibility = View.VISIBLE
        }
    }

    override fun hideFetchingTeamInfoProgress() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<Group>(R.id.fetching_team_info_group).visibility = View.GONE
        }
    }

    override fun showCouldNotFetchTeamInfo() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<AppCompatTextView>(R.id.fetching_team_error_text).visibility = View.VISIBLE
        }
    }

    override fun showTeamSeats(seatsSeized: Int, seatsTotal: Int) {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<AppCompatTextView>(R.id.seats_count_text).apply {
                // The two counts fill the string's arguments in order: seized first, then total.
                text = getString(R.string.seats_seized_from_total, seatsSeized, seatsTotal)
                visibility = View.VISIBLE
            }
        }
    }

    override fun navigateDone() {
        lifecycleScope.launchWhenStarted {
            // Finishing the hosting activity ends the whole flow, not just this fragment.
            requireActivity().finish()
        }
    }

    /**
     * A read-only adapter that shows each member's email and role. Binding reads items by
     * position, so the list must not change while it is attached.
     */
    private class MemberAdapter(private val items: List<TeamMemberItem>) :
        RecyclerView.Adapter<MemberViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            return MemberViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.invited_member_with_role_item_layout, parent, false)
            )
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            val item = items[position]

            holder.itemView.findViewById<AppCompatTextView>(R.id.member_email).text =
                item.email

            // The role string goes into the result_message view of the shared row layout.
            holder.itemView.findViewById<AppCompatTextView>(R.id.result_message).text =
                item.role
        }

        override fun getItemCount() = items.size

        /**
         * Ids equal the row positions, so they change if the list order changes.
         */
        override fun getItemId(position: Int) = position.toLong()
    }

    /**
     * Shows each group's icon, title and nested host count. Rows have no click handling, so the
     * list only displays groups.
     */
    private class GroupPickerAdapter(
        private val items: List<GroupPickerItem>
    ) : RecyclerView.Adapter<GroupPickerViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): GroupPickerViewHolder {
            return GroupPickerViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(
                        R.layout.multiple_group_picker_recycler_item,
                        parent,
                        false
                    )
            )
        }

        override fun onBindViewHolder(
            holder: GroupPickerViewHolder,
            position: Int
        ) {
            // Only the wrapped group is read; the other fields of GroupPickerItem play no part
            // here.
            val model = items[position].group

            holder.itemView.findViewById<AppCompatImageView>(R.id.imageView).apply {
                setImageDrawable(
                    DrawableProviders.GROUP_ICON.getDrawable(
                        holder.itemView.context
                    )
                )
            }

            // The nested host count is passed as argument 0 to the hosts_plurals pattern.
            val hostsAmount = MessageFormat.format(
                holder.itemView.context.resources.getString(R.string.hosts_plurals),
                model.getCountAllNestedHosts()
            )

            holder.itemView.findViewById<AppCompatTextView>(R.id.footer_text).text =
                hostsAmount

            holder.itemView.findViewById<AppCompatTextView>(R.id.header_text).text =
                model.getTitle()
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    /**
     * A bare holder. Binding looks up child views by id on every call instead of caching them.
     */
    private class GroupPickerViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView)

    private class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Sets a new adapter on each call. The items are shown without any selection wiring in this
     * fragment.
     */
    override fun initDefaultSharedGroupView(items: List<GroupPickerItem>) {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<RecyclerView>(R.id.shared_groups_list)
                .apply {
                    adapter = GroupPickerAdapter(items)
                    layoutManager = LinearLayoutManager(context)
                }
        }
    }
}
