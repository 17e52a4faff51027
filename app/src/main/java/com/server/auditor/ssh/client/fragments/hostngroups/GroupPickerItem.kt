/*
 * Wraps one GroupModel as an entry of a group picker.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.models.GroupModel

data class GroupPickerItem(val group: GroupModel)
