/*
 * Exercises CreateDefaultSharedGroupActivity against a team attached to the signed-in owner's
 * server account. The screen fetches the team after it starts, so tests wait on the seats text or
 * the error text before reading any list. Invitations and the default shared group reach the team
 * only when done is pressed. rows reads each RecyclerView row's chosen text views in order, so its
 * result alternates between the given ids.
 */
package com.server.auditor.ssh.client.fragments.sharing

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.signIn
import com.server.auditor.ssh.client.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class CreateDefaultSharedGroupTest {

    private val components get() = AppComponents.getInstance()

    @Test
    fun showsGroupsAndTeamThenInvitesWithRolesAndCreatesTheSharedGroup() {
        signIn(OWNER, "secret")
        // A five-seat team whose one member is the owner gives 1 of 5 seats taken.
        val team = StubServer.Team(5).apply { members[OWNER] = "Owner" }
        components.server.accounts.getValue(OWNER).team = team
        // prod holds web and the nested group db with pg1 and pg2; the list shows only prod,
        // counting 1 + 2 = 3 hosts.
        val prod = components.entityDb.insert("group", "prod")
        val db = components.entityDb.insert("group", "db", prod)
        components.entityDb.insert("host", "web", prod)
        components.entityDb.insert("host", "pg1", db)
        components.entityDb.insert("host", "pg2", db)
        val activity = Robolectric.buildActivity(CreateDefaultSharedGroupActivity::class.java).setup().get()
        val seats = activity.findViewById<TextView>(R.id.seats_count_text)
        waitUntil { seats.visibility == View.VISIBLE }

        assertEquals(listOf("prod", "3 hosts"), rows(activity.findViewById(R.id.shared_groups_list), R.id.header_text, R.id.footer_text))
        assertEquals(listOf(OWNER, "Owner"), rows(activity.findViewById(R.id.existing_emails_list), R.id.member_email, R.id.result_message))
        assertEquals("1 of 5 seats taken", seats.text.toString())

        val field = activity.findViewById<TextView>(R.id.new_team_member_field)
        val invite = activity.findViewById<View>(R.id.add_another_member_button)
        // The invite button stays disabled for text that is not an email and enables once a valid
        // address is typed.
        field.text = "not-an-email"
        assertFalse(invite.isEnabled)
        field.text = "bob@example.com"
        waitUntil { invite.isEnabled }
        invite.performClick()
        // The role picked after bob's invite applies to the next one: position 1 gives eve Admin
        // while bob keeps Member, and the field clears after each invite.
        activity.findViewById<AppCompatSpinner>(R.id.member_role_spinner).setSelection(1)
        waitUntil { field.text.isEmpty() }
        field.text = "eve@example.com"
        waitUntil { invite.isEnabled }
        invite.performClick()
        waitUntil { field.text.isEmpty() }
        val invited = activity.findViewById<RecyclerView>(R.id.emails_list)
        waitUntil { invited.childCount == 2 }
        assertEquals(
            listOf("bob@example.com", "Member", "eve@example.com", "Admin"),
            rows(invited, R.id.member_email, R.id.result_message)
        )

        // Done sends both invitations with their roles and sets prod as the team's default shared
        // group.
        activity.findViewById<View>(R.id.done_button).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(mapOf("bob@example.com" to "Member", "eve@example.com" to "Admin"), team.invitations)
        assertEquals(listOf(prod), team.defaultSharedGroup)
    }

    @Test
    fun backClosesWithoutSending() {
        signIn(OWNER, "secret")
        val team = StubServer.Team(5)
        components.server.accounts.getValue(OWNER).team = team
        val activity = Robolectric.buildActivity(CreateDefaultSharedGroupActivity::class.java).setup().get()

        // Back finishes the screen without sending anything, so the team is left untouched.
        activity.onBackPressedDispatcher.onBackPressed()

        waitUntil { activity.isFinishing }
        assertTrue(team.invitations.isEmpty())
        assertEquals(null, team.defaultSharedGroup)
    }

    @Test
    fun unreachableServerShowsTheCouldNotFetchText() {
        signIn(OWNER, "secret")
        // With the server offline the fetch fails: the error text appears and the progress view is
        // gone.
        components.server.online = false
        val activity = Robolectric.buildActivity(CreateDefaultSharedGroupActivity::class.java).setup().get()

        val error = activity.findViewById<View>(R.id.fetching_team_error_text)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fetching_team_progress).visibility)
    }

    /**
     * Reads only the rows attached as children, so every expected row must be laid out; for ids a
     * and b the result is row 1 a, row 1 b, row 2 a, and so on.
     */
    private fun rows(list: RecyclerView, vararg ids: Int): List<String> =
        (0 until list.childCount).flatMap { row -> ids.map { list.getChildAt(row).findViewById<TextView>(it).text.toString() } }

    private companion object {
        const val OWNER = "owner@example.com"
    }
}
