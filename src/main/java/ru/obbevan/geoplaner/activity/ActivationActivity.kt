/*
 * Hosts the tracker activation flow by swapping fragments in one container,
 * activation_fragment_holder, as the fragments call the navigation methods here. It shares session
 * and profile state through the application's UserContext and talks to the server through the
 * application's ApiClient. Each resume opens a new session and loads the profile if it lacks
 * trackers. The profile is saved as JSON in the instance state and read back on recreation, so
 * fragments can still read it after the process is restored.
 */
package ru.obbevan.geoplaner.activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.stream.MalformedJsonException
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.fragment.ActivationFragment
import ru.obbevan.geoplaner.fragment.BracketActivationFragment
import ru.obbevan.geoplaner.fragment.MoskvActivationFragment
import ru.obbevan.geoplaner.fragment.OtherTrackerActivationFragment
import ru.obbevan.geoplaner.fragment.ShopBrowserFragment
import ru.obbevan.geoplaner.fragment.ObbevanActivationFragment
import ru.obbevan.geoplaner.fragment.ObbevanTrackerInfoActivationFragment
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.ProfileDTO
import splitties.toast.toast

class ActivationActivity : AppCompatActivity() {
    
    /**
     * Resolved from the application object on first use, so it must not be touched before the
     * activity is attached to its application.
     */
    val apiClient: ApiClient by lazy {
        (application as Geoplaner).apiClient
    }

    val userContext: UserContext by lazy {
        (application as Geoplaner).userContext
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        // Restoring here, as well as in onRestoreInstanceState, puts the profile in place before
        // the first fragment is created just below.
        if (savedInstanceState != null) {
            savedInstanceState.getString("USER_CONTEXT")?.let {
                userContext.userProfile = apiClient.gson.fromJson(it, ProfileDTO::class.java)
            }
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.activation_fragment_holder, Fragment.instantiate(this, ActivationFragment::class.java.name))
            .commit()
    }

    override fun onResume() {
        super.onResume()
        // Runs in GlobalScope on the main thread, so the coroutine is not cancelled when the
        // activity stops or is destroyed; the network calls are moved to IO.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                userContext.sessionId = withContext(Dispatchers.IO) {
                    // The login and password are force-unwrapped, so this throws inside the coroutine
                    // if either is still null when the activity resumes; the catch below logs it.
                    apiClient.startSession(
                        (application as Geoplaner).login!!,
                        (application as Geoplaner).password!!
                    )
                }

                // The profile is fetched only when trackers is null, so a profile restored from
                // saved state is kept. The fetch uses the sessionId set just above, so the two
                // steps must stay in this order.
                if (userContext.userProfile.trackers == null) {
                    userContext.userProfile = withContext(Dispatchers.IO) {
                        apiClient.getProfile(userContext.sessionId)
                    }
                }
            } catch (e: Exception) {
                // Any failure in either step is only logged, so the activity stays open with
                // whatever profile it already holds.
                FirebaseCrashlytics.getInstance().log(e.toString())
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    fun toObbevanActivation() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.activation_fragment_holder, Fragment.instantiate(this, ObbevanActivationFragment::class.java.name))
            .commit()
    }

    /**
     * Unlike the other navigation methods, this adds the fragment on top and records a back-stack
     * entry, so Back removes the shop fragment and shows the one underneath.
     */
    fun openBrowserShop() {
        val fragment = Fragment.instantiate(this, ShopBrowserFragment::class.java.name)
        supportFragmentManager.beginTransaction()
            .add(R.id.activation_fragment_holder, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun toBracketActivation() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.activation_fragment_holder, Fragment.instantiate(this, BracketActivationFragment::class.java.name))
            .commit()
    }

    /**
     * The id is passed in the fragment's arguments under the "trackerId" key, so the info fragment
     * must read that exact key.
     */
    fun toObbevanNewTrackerInfo(trackerID: Long) {
        val bundle = Bundle()
        bundle.putLong("trackerId", trackerID)

        supportFragmentManager.beginTransaction()
            .replace(R.id.activation_fragment_holder, Fragment.instantiate(this, ObbevanTrackerInfoActivationFragment::class.java.name, bundle))
            .commit()
    }

    fun toOtherTrackerActivation() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.activation_fragment_holder, Fragment.instantiate(this, OtherTrackerActivationFragment::class.java.name))
            .commit()
    }

    /**
     * Configures the fragment through its properties instead of arguments, looking up the tracker
     * by id in the current profile.
     */
    fun toMoskvActivation(trackerId: Long) {
        val fragment = Fragment.instantiate(applicationContext, MoskvActivationFragment::class.java.name) as MoskvActivationFragment
        fragment.tracker = userContext.userProfile.getTracker(trackerId)
        fragment.fromObbevanActivation = true
        fragment.notFromMenu = true
        // A token of any positive length, for example 5 characters, sets withoutIsppRegistration.
        // A null token leaves the fragment's default value.
        if (userContext.userProfile.isppToken != null && userContext.userProfile.isppToken?.length ?: 0 > 0) {
            fragment.withoutIsppRegistration = true
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.activation_fragment_holder, fragment)
            .commit()
    }

    /**
     * Fetches the profile on IO with the current sessionId. On failure it logs to Crashlytics and
     * shows a toast: an IOException gets a connection message, and every other exception type gets
     * the same support message.
     */
    suspend fun getProfile(): ProfileDTO {
        return try {
            withContext(Dispatchers.IO) {
                apiClient.getProfile(userContext.sessionId)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.toString())
            if (e is IOException) {
                toast("Невозможно обновить данные. Пожалуйста, проверьте соединение с интернетом.")
            } else if (e is MalformedJsonException) {
                toast("Невозможно обновить данные. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
            } else if (e is NullPointerException) {
                toast("Невозможно обновить данные. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
            } else {
                toast("Невозможно обновить данные. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.")
            }
            null!!
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Runs after onStart and before the view state is restored, so it replaces any profile
        // loaded after onCreate with the saved copy.
        savedInstanceState.getString("USER_CONTEXT")?.let {
            userContext.userProfile = apiClient.gson.fromJson(it, ProfileDTO::class.java)
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The whole profile is stored as one JSON string under "USER_CONTEXT", the key that both
        // restore paths read.
        outState.putString("USER_CONTEXT", apiClient.gson.toJson(userContext.userProfile))
        super.onSaveInstanceState(outState)
    }
}
