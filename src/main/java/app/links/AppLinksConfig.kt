/*
 * Holds the set of link and URL strings the app uses for one environment.
 */
package app.links

data class AppLinksConfig(
    val supportUrl: String,
    val termOfService: String,
    val privacyPolicy: String,
    val webVersionLink: String,
    val appShareLink: String,
    val officialCommunityEn: String,
    val officialCommunityZh: String,
    val computerAuthUrl: String,
    val apkDownloadUrl: String,
)
