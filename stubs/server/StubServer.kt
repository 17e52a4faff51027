package server

import java.io.IOException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the account, sync and team server, which can't be had here. It answers the app's
 * requests in-process (a method, a path, the Authorization value and a JSON body in; a status code
 * and a JSON body out), computed from the state it keeps. While `online` is false it can't be
 * reached: every request throws IOException. A new email that signs in creates its account.
 */
class StubServer {

    class Account(var email: String, var passwordHash: String) {
        var apiKey = randomBase64(24)
        var salt = randomBase64(16)
        var hmacSalt = randomBase64(16)
        var srpSalt: ByteArray = ByteArray(16).also { random.nextBytes(it) }
        var srpVerifier: String? = null
        var migratedToNewCrypto = false
        var personalKeySet: String? = null
        var failedPasswordAttempts = 0
        var throttledUntil = 0L
        val securityTokens = HashSet<String>()
        var hasHistory = true
        var historySyncEnabled = false
        val entities = LinkedHashMap<String, JSONObject>()
        var team: Team? = null
        var emailVerified = false
        var twoFactorEnabled = false
        var twoFactorMethod = ""

        /** The method being set up and the one-time code sent for it. */
        var pendingTwoFactor: Pair<String, String>? = null
        val settings = JSONObject()

        /** The plan: free, trial, premium, student, teacher, team_owner, team_member or team_trial. */
        var planType = "free"
        var planValidFrom = 0L
        var planValidUntil = 0L
        var syncAccess = false
    }

    /** A team: members and invitations (email to role), seats, and the default shared group's group ids. */
    class Team(val seatsTotal: Int, val name: String = "Team") {
        val members = LinkedHashMap<String, String>()
        val invitations = LinkedHashMap<String, String>()
        var defaultSharedGroup: List<Long>? = null
    }

    @Volatile
    var online = true

    /** How long the security token is refused after too many wrong passwords. */
    var throttleSeconds = 60

    val accounts = LinkedHashMap<String, Account>()

    /** What the server "sends": the recipient and the text of each mail. */
    val outbox = ArrayList<Pair<String, String>>()

    @Synchronized
    fun handle(method: String, path: String, authorization: String?, body: String): Pair<Int, String> {
        if (!online) throw IOException("The server can't be reached")
        val json = JSONObject(body.ifEmpty { "{}" })
        if (method == "POST" && path == "/api/v1/login") return login(json)
        val account = accounts.values.firstOrNull { authorization == "ApiKey ${it.email}:${it.apiKey}" }
            ?: return detail(401, "Invalid API key")
        return when ("$method $path") {
            "GET /api/v1/srp/salt" ->
                ok(JSONObject().put("salt", encode(account.srpSalt)).put("username", account.email))
            "POST /api/v1/security-token" -> securityToken(account, json.getString("password"))
            "POST /api/v1/migrate" -> migrate(account, json)
            "POST /api/v1/crypto/regenerate" ->
                ok(JSONObject().put("salt", randomBase64(16)).put("hmac_salt", randomBase64(16)))
            "POST /api/v1/device/password-recovery" -> recoverPassword(account, json)
            "DELETE /api/v1/history" -> {
                account.hasHistory = false
                ok(JSONObject())
            }
            "POST /api/v1/history/sync" -> {
                account.historySyncEnabled = true
                ok(JSONObject())
            }
            "POST /api/v1/sync/bulk" -> {
                store(account, json.getJSONArray("objects"))
                ok(JSONObject().put("objects", JSONArray(account.entities.values)))
            }
            "POST /api/v1/logout" -> {
                account.apiKey = randomBase64(24)
                ok(JSONObject())
            }
            "POST /api/v1/password/change" -> {
                if (json.getString("current_password") != account.passwordHash) {
                    return fieldError(400, "current_password", "Wrong password")
                }
                account.passwordHash = json.getString("new_password")
                ok(JSONObject())
            }
            "GET /api/v1/profile" -> ok(
                JSONObject().put("email", account.email).put("email_verified", account.emailVerified)
                    .put("two_factor_enabled", account.twoFactorEnabled).put("two_factor_method", account.twoFactorMethod)
                    .put("plan_type", account.planType)
                    .put("valid_from", account.planValidFrom).put("valid_until", account.planValidUntil)
                    .put("sync_access", account.syncAccess).put("team_name", account.team?.name.orEmpty())
                    .put("owner_name", account.team?.members?.entries?.firstOrNull { it.value == "Owner" }?.key.orEmpty())
            )
            "PUT /api/v1/settings" -> {
                json.keys().forEach { account.settings.put(it, json.get(it)) }
                ok(account.settings)
            }
            "POST /api/v1/email/verify" -> {
                outbox.add(account.email to "Verify your email: https://account.service.example/verify/${randomBase64(12)}")
                ok(JSONObject())
            }
            "POST /api/v1/account/username" -> changeUsername(account, json)
            "POST /api/v1/2fa/setup" -> {
                if (!account.securityTokens.remove(json.getString("security_token"))) return detail(401, "Confirm your password again")
                val method = json.getString("method")
                if (method !in TWO_FACTOR_METHODS) return detail(400, "Unknown method")
                val code = (100000 + random.nextInt(900000)).toString()
                account.pendingTwoFactor = method to code
                outbox.add(account.email to "Your two-factor code: $code")
                ok(JSONObject())
            }
            "POST /api/v1/2fa/verify" -> {
                val pending = account.pendingTwoFactor
                if (pending == null || pending.second != json.getString("code")) return fieldError(400, "code", "Wrong code")
                account.twoFactorEnabled = true
                account.twoFactorMethod = pending.first
                account.pendingTwoFactor = null
                ok(JSONObject())
            }
            "GET /api/v1/team" -> account.team?.let { teamJson(it) } ?: detail(404, "No team")
            "POST /api/v1/team/default-shared-group" -> account.team?.let { team ->
                val invitations = json.getJSONArray("invitations")
                for (i in 0 until invitations.length()) {
                    team.invitations[invitations.getJSONObject(i).getString("email")] =
                        invitations.getJSONObject(i).getString("role")
                }
                val groups = json.getJSONArray("groups")
                team.defaultSharedGroup = (0 until groups.length()).map { groups.getLong(it) }
                teamJson(team)
            } ?: detail(404, "No team")
            else -> detail(404, "Not found")
        }
    }

    private fun login(json: JSONObject): Pair<Int, String> {
        val email = json.getString("username")
        val passwordHash = json.getString("password")
        val account = accounts.getOrPut(email) { Account(email, passwordHash) }
        if (account.passwordHash != passwordHash) return detail(401, "Wrong email or password")
        return ok(apiKeyJson(account))
    }

    private fun changeUsername(account: Account, json: JSONObject): Pair<Int, String> {
        val email = json.getString("email")
        if (json.getString("password") != account.passwordHash) return fieldError(400, "password", "Wrong password")
        if (email in accounts) return fieldError(400, "email", "This email is already taken")
        accounts.remove(account.email)
        account.email = email
        account.emailVerified = false
        accounts[email] = account
        return ok(JSONObject().put("email", email))
    }

    private fun securityToken(account: Account, passwordHash: String): Pair<Int, String> {
        val now = System.currentTimeMillis() / 1000L
        if (now < account.throttledUntil) return throttled(account.throttledUntil - now)
        if (passwordHash != account.passwordHash) {
            account.failedPasswordAttempts++
            if (account.failedPasswordAttempts >= MAX_PASSWORD_ATTEMPTS) {
                account.failedPasswordAttempts = 0
                account.throttledUntil = now + throttleSeconds
                return throttled(throttleSeconds.toLong())
            }
            return fieldError(400, "password", "Wrong password")
        }
        account.failedPasswordAttempts = 0
        val token = randomBase64(24)
        account.securityTokens.add(token)
        return ok(JSONObject().put("security_token", token))
    }

    private fun migrate(account: Account, json: JSONObject): Pair<Int, String> {
        if (!account.securityTokens.remove(json.getString("security_token"))) {
            return fieldError(401, "security_token", "Invalid security token")
        }
        account.srpSalt = Base64.getMimeDecoder().decode(json.getString("salt"))
        account.srpVerifier = json.getString("srp_proof")
        account.migratedToNewCrypto = true
        return ok(JSONObject())
    }

    private fun recoverPassword(account: Account, json: JSONObject): Pair<Int, String> {
        if (json.getString("login") != account.email) return detail(400, "The login is not this account's")
        account.passwordHash = json.getString("password")
        account.salt = json.getString("salt")
        account.hmacSalt = json.getString("hmac_salt")
        account.personalKeySet = json.getString("encrypted_personal_key_set")
        account.apiKey = randomBase64(24)
        account.entities.clear()
        val stored = store(account, json.getJSONArray("objects"))
        return ok(apiKeyJson(account).put("terminal_objects", JSONObject().put("objects", stored)))
    }

    /** Keeps the uploaded entities, stamped with the time they arrived; answers them as stored. */
    private fun store(account: Account, objects: JSONArray): JSONArray {
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(Date())
        val stored = JSONArray()
        for (i in 0 until objects.length()) {
            val entity = JSONObject(objects.getJSONObject(i).toString()).put("updated_at", now)
            account.entities[entity.getString("type") + "/" + entity.getLong("id")] = entity
            stored.put(entity)
        }
        return stored
    }

    private fun teamJson(team: Team): Pair<Int, String> {
        val members = JSONArray(team.members.map { JSONObject().put("email", it.key).put("role", it.value) })
        return ok(
            JSONObject().put("members", members).put("seats_total", team.seatsTotal)
                .put("seats_taken", team.members.size + team.invitations.size)
        )
    }

    private fun apiKeyJson(account: Account): JSONObject = JSONObject().put("username", account.email)
        .put("key", account.apiKey).put("salt", account.salt).put("hmac_salt", account.hmacSalt)

    private fun ok(json: JSONObject) = 200 to json.toString()

    private fun detail(code: Int, message: String) = code to JSONObject().put("detail", message).toString()

    private fun fieldError(code: Int, field: String, message: String) =
        code to JSONObject().put(field, JSONArray().put(message)).toString()

    private fun throttled(seconds: Long) = 429 to JSONObject().put("retry_after", seconds).toString()

    private companion object {
        const val MAX_PASSWORD_ATTEMPTS = 3
        val TWO_FACTOR_METHODS = listOf("Email", "SMS")
        val random = SecureRandom()

        fun randomBase64(size: Int): String = encode(ByteArray(size).also { random.nextBytes(it) })

        fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    }
}
