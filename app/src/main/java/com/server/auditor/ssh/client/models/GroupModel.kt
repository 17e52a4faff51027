package com.server.auditor.ssh.client.models

/** A local group with the number of hosts in it and in its subgroups. */
class GroupModel(val id: Long, private val title: String, private val countAllNestedHosts: Int) {
    fun getTitle(): String = title

    fun getCountAllNestedHosts(): Int = countAllNestedHosts
}
