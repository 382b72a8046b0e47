// Stand-in: opens a link in the app that handles it.
package links

import android.content.Context
import android.content.Intent
import android.net.Uri

object Launcher {
    @JvmStatic
    fun open(context: Context, link: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
