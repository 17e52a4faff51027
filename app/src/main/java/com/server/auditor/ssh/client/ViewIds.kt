package com.server.auditor.ssh.client

/** The view ids that the screens look up, equal to R.id's. */
object ViewIds {
    const val member_role_spinner = R.id.member_role_spinner
    const val new_team_member_field = R.id.new_team_member_field
    const val add_another_member_button = R.id.add_another_member_button
    const val done_button = R.id.done_button
    const val inviting_members_list = R.id.inviting_members_list
    const val emails_list = R.id.emails_list
    const val existing_members_list = R.id.existing_members_list
    const val existing_emails_list = R.id.existing_emails_list
    const val fetching_team_info_group = R.id.fetching_team_info_group
    const val fetching_team_error_text = R.id.fetching_team_error_text
    const val seats_count_text = R.id.seats_count_text
    const val member_email = R.id.member_email
    const val result_message = R.id.result_message
    const val imageView = R.id.imageView
    const val footer_text = R.id.footer_text
    const val header_text = R.id.header_text
    const val shared_groups_list = R.id.shared_groups_list
}
