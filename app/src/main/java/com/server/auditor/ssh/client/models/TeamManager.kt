/*
 * Team owner plan data: the team name, the owner name and the days left.
 */
package com.server.auditor.ssh.client.models

class TeamManager(val teamName: String, val managerName: String, val daysLeft: Long)
