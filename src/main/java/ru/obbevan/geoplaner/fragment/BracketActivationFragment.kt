/*
 * Screen where the user types a ten-character tracker number twice, once into the number field and
 * again into the pin field, and then binds that tracker to the current session on the server. Text
 * watchers on both fields show the pin field once the number has exactly ten characters. They
 * enable the next button only when both fields hold the same ten characters, and clipboard menus
 * are switched off so the second entry must be typed. The button runs assignTracker, which checks
 * the texts again and calls ApiClient on the IO dispatcher with the session id from UserContext.
 * On success it stores the returned tracker id and pops the back stack; every other outcome ends
 * in a short toast.
 */
package ru.obbevan.geoplaner.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import android.app.ProgressDialog

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.AssignTrackerData

import splitties.init.appCtx
import splitties.toast.createToast

class BracketActivationFragment : Fragment() {

    /**
     * Both services come from the Geoplaner application on first read, so they must not be touched
     * before the fragment is attached; requireActivity throws otherwise.
     */
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    /**
     * Built on the first call of assignTracker and reused by later attempts; each outcome hides it
     * rather than creating a new one.
     */
    val loadingDialog: ProgressDialog by lazy {
        requireActivity().indeterminateProgressDialog(message = "Пожалуйста, подождите", title = "Загрузка")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_bracket_activation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after every edit of the number field. Typing the tenth character shows the pin
        // field, asks for the keyboard there and moves focus to it with the cursor at the start.
        // Going back to nine characters hides the pin field again; INVISIBLE keeps its space in
        // the layout. The button state is recomputed on both branches.
        requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_number).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (isEditTextCorrect(requireView().findViewById(R.id.activation_bracket_number))) {
                    requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_pin).visibility = View.VISIBLE
                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(requireView().findViewById(R.id.activation_bracket_pin), InputMethodManager.SHOW_IMPLICIT)
                    requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_pin).setSelection(0)
                    requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_pin).requestFocus()
                } else {
                    requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_pin).visibility = View.INVISIBLE
                }
                requireView().findViewById<Button>(R.id.activation_bracket_next).isEnabled = areTextTheSame(requireView().findViewById(R.id.activation_bracket_number), requireView().findViewById(R.id.activation_bracket_pin))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // With long-click off and the action-mode callback refusing to start, the number cannot be
        // copied by clipboard into the pin field.
        requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_number).isLongClickable = false
        // Suppresses the text selection menu (copy/paste)
        requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_number).customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        // Edits of the pin field only recompute the button; they do not change the visibility of
        // either field.
        requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_pin).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                requireView().findViewById<Button>(R.id.activation_bracket_next).isEnabled = areTextTheSame(requireView().findViewById(R.id.activation_bracket_number), requireView().findViewById(R.id.activation_bracket_pin))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_pin).isLongClickable = false
        // Suppresses the text selection menu (copy/paste)
        requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_pin).customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false

            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        // The button is enabled only when the texts match, yet assignTracker repeats its own
        // checks before sending.
        requireView().findViewById<Button>(R.id.activation_bracket_next).setOnClickListener { assignTracker() }
    }

    /**
     * Counts characters of any kind, not digits, so any ten characters pass; empty text gives
     * false.
     */
    private fun isEditTextCorrect(editText: EditText): Boolean {
        return editText.text.length == 10
    }

    /**
     * For example, "1234567890" in both fields gives true, while nine matching characters or a
     * single differing character gives false.
     */
    private fun areTextTheSame(editText1: EditText, editText2: EditText): Boolean {
        return isEditTextCorrect(editText1) && isEditTextCorrect(editText2) && editText1.text.toString() == editText2.text.toString()
    }

    fun assignTracker() {
        // Both values are read at call time from the current view; requireView throws if the view
        // no longer exists.
        val trackerId = requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_number).text.toString()
        val trackerPin = requireView().findViewById<AppCompatEditText>(R.id.activation_bracket_pin).text.toString()

        // Each failed check shows a toast and returns before any request is made; blank means
        // empty or whitespace only.
        if (trackerId.isBlank()) {
            // When the fragment has no context, the application context from splitties is used so
            // the toast still shows; every toast below uses the same fallback.
            createToast(context
                    ?: appCtx, "Пожалуйста, введите номер телефона OBBEVAN", Toast.LENGTH_SHORT).show()
            return
        }

        if (trackerPin.isBlank()) {
            createToast(context
                    ?: appCtx, "Пожалуйста, введите PIN-код", Toast.LENGTH_SHORT).show()
            return
        }

        // Only equality is checked here, not the ten-character length rule.
        if (trackerId != trackerPin) {
            createToast(context
                    ?: appCtx, "Идентефикаторы не совпадают", Toast.LENGTH_SHORT).show()
            return
        }

        // Both request fields carry the same string, since trackerId equals trackerPin at this
        // point.
        val trackerData = AssignTrackerData()
        trackerData.mobilePhoneNumber = trackerId
        trackerData.pinCode = trackerPin

        // The coroutine starts on Main so the dialog and toasts run on the UI thread. Only the
        // network call moves to IO through withContext, and execution resumes on Main with its
        // result.
        GlobalScope.launch(Dispatchers.Main) {
            loadingDialog.show()
            // The try expression yields the response; the catch returns from the launch, so the
            // code below runs only with a real response.
            val registerResponse = try {
                withContext(Dispatchers.IO) {
                    apiClient.assignTracker(userContext.sessionId, trackerData)
                }
            } catch (e: Exception) {
                // No answer at all, e.g. no connection: the dialog goes and the user may try again.
                loadingDialog.hide()
                createToast(context
                        ?: appCtx, "Техническая ошибка, повторите чуть позже", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Hidden before any outcome is shown, on every path that received a response.
            loadingDialog.hide()
            // Non-2xx HTTP gives the generic error toast. A 2xx with status "ok" is success, and
            // "error" is split by code. Any other status, or a null body, also gives the generic
            // toast.
            if (registerResponse.isSuccessful) {
                if (registerResponse.body()?.status == "ok") {
                    // A null trackerId in the body leaves the stored value in UserContext
                    // unchanged.
                    registerResponse.body()?.trackerId?.let { userContext.trackerId = it }
                    createToast(context
                            ?: appCtx, "Брелок успешно привязан", Toast.LENGTH_SHORT).show()
                    // Called after the request returns; a fragment the user has already left has
                    // nothing to pop.
                    if (isAdded) requireFragmentManager().popBackStack()
                } else if (registerResponse.body()?.status == "error") {
                    // Code 1 and code 2 each get their own message; any other or missing code
                    // falls through to the generic toast.
                    if (registerResponse.body()?.error?.code == 1) {
                        createToast(context
                                ?: appCtx, "Неверные данные", Toast.LENGTH_SHORT).show()
                    } else if (registerResponse.body()?.error?.code == 2) {
                        createToast(context
                                ?: appCtx, "Включение Автоответчика в приложении OBBEVAN", Toast.LENGTH_SHORT).show()
                    } else {
                        createToast(context
                                ?: appCtx, "Техническая ошибка, повторите чуть позже", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    createToast(context
                            ?: appCtx, "Техническая ошибка, повторите чуть позже", Toast.LENGTH_SHORT).show()
                }
            } else {
                createToast(context
                        ?: appCtx, "Техническая ошибка, повторите чуть позже", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
