// Small replacement for Splitties' app context (splitties.init, splitties-appctx): the global
// application Context, stored by the ContentProvider the manifest declares. Written here because
// the served splitties-appctx 3.x no longer has AppCtxInitProvider (it starts through
// androidx.startup), while the app's manifest names that provider.
package splitties.init

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

@SuppressLint("StaticFieldLeak")
private var internalCtx: Context? = null

/** The application Context; set when the app's process starts, before Application.onCreate. */
val appCtx: Context
    get() = internalCtx ?: throw IllegalStateException("appCtx is not set: AppCtxInitProvider has not run")

/** Declared in the manifest; it only stores the application Context and serves no data. */
class AppCtxInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        internalCtx = context!!.applicationContext
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
