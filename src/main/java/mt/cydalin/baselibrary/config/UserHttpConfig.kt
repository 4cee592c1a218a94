/*
 * Holds the API base URL, which can be reassigned at runtime, and a fixed host.
 */
package mt.cydalin.baselibrary.config

object UserHttpConfig {
    var API_SERVICE_URL = "https://api.example/"
    val API_HOST = "api.example"
}
