package cloud

/**
 * Stand-in for the AWS and DigitalOcean APIs, which command other machines and can't be had here.
 * It lists the servers registered (by a try or a test) for a provider and its credentials, and
 * refuses credentials it does not know.
 */
class CloudServers {

    private val registered = HashMap<String, List<String>>()

    fun register(provider: String, credentials: String, serverNames: List<String>) {
        registered["$provider $credentials"] = serverNames
    }

    fun listServers(provider: String, credentials: String): List<String> =
        registered["$provider $credentials"] ?: throw SecurityException("Unknown credentials")
}
