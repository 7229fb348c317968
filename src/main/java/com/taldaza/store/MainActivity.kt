/*
 * Hosts the Compose UI and turns the launching intent and later intents into in-app routes, which
 * are written to pendingRoute and handed to Root. A tab extra selects the my-apps route. Links on
 * the store host open a developer page or a recognized article, and any other link on that host
 * goes to a different app that views web pages.
 */
package com.taldaza.store

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.taldaza.store.data.ArticleLinks
import com.taldaza.store.ui.Routes
import com.taldaza.store.ui.StoreTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Null means no pending navigation, and each handled intent overwrites the previous value.
     */
    private val pendingRoute = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // This runs before setContent, so a route from the launching intent is already set when
        // Root first composes.
        handle(intent)
        setContent { StoreTheme { Root(pendingRoute) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(i: Intent?) {
        i ?: return
        // There is no return here, so if the same intent also carries a matching link, the link's
        // route replaces this one.
        if (i.getStringExtra(EXTRA_TAB) == "myapps") pendingRoute.value = "myapps"
        val uri = i.data ?: return
        if (uri.host != "store.example") return
        // رابط صفحة مطوّر بيفتح داخل التطبيق (بالاسم)
        if (uri.pathSegments.size >= 2 && uri.pathSegments[0] == "developer") {
            // For a path such as developer/name/more, only the second segment is used.
            pendingRoute.value = Routes.dev(uri.pathSegments[1])
            return
        }
        // رابط مقال معروف بيفتح داخل التطبيق
        val raw = uri.toString()
        val articleUrl = ArticleLinks.normalize(raw)
        // The target is the first app other than this one that handles a generic web link.
        // setPackage keeps the link from resolving back to this activity, runCatching drops a
        // failed launch, and if no such app exists nothing opens.
        if (articleUrl == null) {
            // غير كده: الرابط يتفتح في تطبيق تاني غير المتجر، عشان مايرجعش للتطبيق نفسه
            packageManager.queryIntentActivities(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), 0
            ).firstOrNull { it.activityInfo.packageName != packageName }?.let { target ->
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, uri)
                        .setPackage(target.activityInfo.packageName))
                }
            }
            return
        }
        // Encoding keeps characters such as ? or & in the article URL inside the url parameter
        // instead of splitting the route.
        pendingRoute.value = "article?url=" + Uri.encode(articleUrl)
    }

    companion object { const val EXTRA_TAB = "tab" }
}
