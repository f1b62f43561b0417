/*
 * Shows a passport and address form, checks each field as the user types, and sends save, load and
 * delete requests through coroutines on the main dispatcher. onViewCreated attaches one
 * TextWatcher per field. Formatted fields turn red while their text breaks a pattern, and the
 * date, number and division-code fields insert their own separators. Every watcher re-runs
 * checkInput to enable or disable the save button. Saving copies the fields into a UserSimData and
 * launches saveUserSimDataAsync; when the profile already holds passport data, the edit layout is
 * swapped for the view layout and the stored data is requested.
 */
package ru.obbevan.geoplaner.fragment

import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.indeterminateProgressDialog

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.UserSimData

/**
 * The views are looked up again with requireView() at each use, so every access must come after
 * onCreateView has returned a view and before it is destroyed.
 */
class PassportFragment : Fragment() {

    /**
     * Logger tagged with this fragment's runtime class.
     */
    val log = AnkoLogger(this.javaClass)

    /**
     * Resolved on first access from the Geoplaner application object; requireActivity() throws if
     * the fragment is not attached at that moment.
     */
    val userContext: UserContext by lazy {
        (requireActivity().application as Geoplaner).userContext
    }

    /**
     * Taken lazily from the same application object as userContext, so the same attachment rule
     * applies.
     */
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }

    /**
     * The dialog is built from the host activity on first access only, and later accesses reuse
     * that one instance.
     */
    val loadingDialog: ProgressDialog by lazy { requireActivity().indeterminateProgressDialog(message = "Пожалуйста, подождите", title = "Загрузка") }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_passport, container, false)
    }

    /**
     * All listeners are attached here rather than in onCreateView because requireView() only
     * returns the view once onCreateView has finished.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N); older
        // devices fall back to the one-argument form, hence the suppression below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requireView().findViewById<TextView>(R.id.passport_policy).text =
                Html.fromHtml("Нажимая кнопку \"Сохранить\" Вы соглашаетесь с <a href=\"https://app.example/legal/politics/\">политикой конфиденциальности</a> ООО «ПРИМЕР»", Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            requireView().findViewById<TextView>(R.id.passport_policy).text =
                Html.fromHtml("Нажимая кнопку \"Сохранить\" Вы соглашаетесь с <a href=\"https://app.example/legal/politics/\">политикой конфиденциальности</a> ООО «ПРИМЕР»")
        }
        // Without LinkMovementMethod the anchor is drawn as a link but tapping it does nothing.
        requireView().findViewById<TextView>(R.id.passport_policy).movementMethod = LinkMovementMethod.getInstance()
        // Each of the three name fields gets the same watcher: afterTextChanged tints the field,
        // and onTextChanged refreshes the save button.
        requireView().findViewById<AppCompatEditText>(R.id.passport_f).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable) {
                // The tint is only recomputed above two characters. Below that it keeps its last
                // state: after "Ив1" turns red, deleting back to "Ив" leaves it red until the text
                // grows past two characters again.
                if(s.length>2){
                    // \p{L}+ must match the whole text and accepts letters of any script only.
                    // "Иванов" passes, while "Анна-Мария" or a trailing space fails.
                    if(!"\\p{L}+".toRegex().matches(s)){
                        requireView().findViewById<AppCompatEditText>(R.id.passport_f).supportBackgroundTintList = resources.getColorStateList(R.color.red)
                    }else{
                        // A null tint list restores the field's default underline colour.
                        requireView().findViewById<AppCompatEditText>(R.id.passport_f).supportBackgroundTintList = null
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Runs on every edit, so the button state always reflects the full form as it stands
            // after this keystroke.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // Same letter-only check as the first name field, applied to passport_i.
        requireView().findViewById<AppCompatEditText>(R.id.passport_i).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable) {
                if(s.length>2){
                    if(!"\\p{L}+".toRegex().matches(s)){
                        requireView().findViewById<AppCompatEditText>(R.id.passport_i).supportBackgroundTintList = resources.getColorStateList(R.color.red)
                    }else{
                        requireView().findViewById<AppCompatEditText>(R.id.passport_i).supportBackgroundTintList = null
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // Same letter-only check as the first name field, applied to passport_o.
        requireView().findViewById<AppCompatEditText>(R.id.passport_o).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable) {
                if(s.length>2){
                    if(!"\\p{L}+".toRegex().matches(s)){
                        requireView().findViewById<AppCompatEditText>(R.id.passport_o).supportBackgroundTintList = resources.getColorStateList(R.color.red)
                    }else{
                        requireView().findViewById<AppCompatEditText>(R.id.passport_o).supportBackgroundTintList = null
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // Date field that both validates and auto-inserts the dots of dd.MM.yyyy.
        requireView().findViewById<AppCompatEditText>(R.id.passport_date_of_birth).addTextChangedListener(object : android.text.TextWatcher{
            // Set in beforeTextChanged for the current edit and read in afterTextChanged, so the
            // watcher knows whether the user is removing text.
            var deleting = false
            override fun afterTextChanged(s: android.text.Editable) {
                if(s.length>2){
                    // Here day and month may have one or two digits, so "1.2.2000" clears the red
                    // tint. checkInput still needs two digits each before save is enabled.
                    if(!"[0-9]{1,2}\\.[0-9]{1,2}\\.[0-9]{4}".toRegex().matches(s)){
                        requireView().findViewById<AppCompatEditText>(R.id.passport_date_of_birth).supportBackgroundTintList = resources.getColorStateList(R.color.red)
                    }else{
                        requireView().findViewById<AppCompatEditText>(R.id.passport_date_of_birth).supportBackgroundTintList = null
                    }
                }
                // Appending to the Editable inside afterTextChanged calls all watchers again.
                // Typing "12" gives "12."; on the nested pass the length is 3, so nothing more is
                // added. Typing on to "12.03" gives "12.03.".
                if((s.length == 2 || s.length == 5) && !deleting){
                    s.append(".")
                }
            }

            // count > after means characters are being replaced by fewer ones. Backspace on "12."
            // has count 1 and after 0, so deleting is true, and the dot is not put back when the
            // length drops to 2.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                deleting = count > after
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // Citizenship is tinted from two characters on and must be letters only to clear red.
        // checkInput only asks that it is non-empty.
        requireView().findViewById<AppCompatEditText>(R.id.passport_citizenship).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable) {
                if(s.length>1){
                    if(!"\\p{L}+".toRegex().matches(s)){
                        requireView().findViewById<AppCompatEditText>(R.id.passport_citizenship).supportBackgroundTintList = resources.getColorStateList(R.color.red)
                    }else{
                        requireView().findViewById<AppCompatEditText>(R.id.passport_citizenship).supportBackgroundTintList = null
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // Series and number field shaped as four digits, a space, and six digits.
        requireView().findViewById<AppCompatEditText>(R.id.passport_number).addTextChangedListener(object : android.text.TextWatcher{
            var deleting = false
            override fun afterTextChanged(s: android.text.Editable) {
                // After the fourth digit a space is added: "1234" becomes "1234 ". The nested
                // watcher pass sees length 5 and adds nothing.
                if(s.length == 4 && !deleting){
                    s.append(' ')
                }
                // The pattern is only checked once the text is longer than 10, which is the full
                // 11-character form "1234 567890".
                if(s.length > 10){
                    if(!"[0-9]{4} [0-9]{6}".toRegex().matches(s)){
                        requireView().findViewById<AppCompatEditText>(R.id.passport_number).supportBackgroundTintList = resources.getColorStateList(R.color.red)
                    }else{
                        requireView().findViewById<AppCompatEditText>(R.id.passport_number).supportBackgroundTintList = null
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                deleting = count > after
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // Division code shaped as three digits, a hyphen, and three digits.
        requireView().findViewById<AppCompatEditText>(R.id.passport_division_code).addTextChangedListener(object : android.text.TextWatcher{
            var deleting = false
            override fun afterTextChanged(s: android.text.Editable) {
                // "123" becomes "123-", and the length 7 of "123-456" is the first length that
                // passes the check below.
                if(s.length == 3 && !deleting){
                    s.append('-')
                }
                if(s.length > 6){
                    if(!"[0-9]{3}-[0-9]{3}".toRegex().matches(s)){
                        requireView().findViewById<AppCompatEditText>(R.id.passport_division_code).supportBackgroundTintList = resources.getColorStateList(R.color.red)
                    }else{
                        requireView().findViewById<AppCompatEditText>(R.id.passport_division_code).supportBackgroundTintList = null
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                deleting = count > after
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // Same dot insertion and deleting flag as the birth date, but the tint is checked from two
        // characters on.
        requireView().findViewById<AppCompatEditText>(R.id.passport_issue_date).addTextChangedListener(object : android.text.TextWatcher{
            var deleting = false
            override fun afterTextChanged(s: android.text.Editable) {
                if(s.length>1){
                    if(!"[0-9]{1,2}\\.[0-9]{1,2}\\.[0-9]{4}".toRegex().matches(s)){
                        requireView().findViewById<AppCompatEditText>(R.id.passport_issue_date).supportBackgroundTintList = resources.getColorStateList(R.color.red)
                    }else{
                        requireView().findViewById<AppCompatEditText>(R.id.passport_issue_date).supportBackgroundTintList = null
                    }
                }
                if((s.length == 2 || s.length == 5) && !deleting){
                    s.append(".")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                deleting = count > after
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // The free-text fields from here on have no format rule; their watchers only refresh the
        // save button.
        requireView().findViewById<AppCompatEditText>(R.id.passport_issuer).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })

        requireView().findViewById<AppCompatEditText>(R.id.passport_gender).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        requireView().findViewById<AppCompatEditText>(R.id.passport_place_of_birth).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        requireView().findViewById<AppCompatEditText>(R.id.passport_settlement).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        requireView().findViewById<AppCompatEditText>(R.id.passport_street).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        requireView().findViewById<AppCompatEditText>(R.id.passport_house).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })
        // The apartment watcher refreshes the button, but checkInput does not read the apartment,
        // so it may stay empty.
        requireView().findViewById<AppCompatEditText>(R.id.passport_apartment).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: android.text.Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val saveButton = requireView().findViewById<Button>(R.id.passport_save)
                saveButton.isEnabled = checkInput()
            }

        })

        // The button is only enabled while checkInput holds, which saveUserSimData relies on for
        // its parsing.
        requireView().findViewById<Button>(R.id.passport_save).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                saveUserSimData()
            }
        })
        // Deletion is started directly, with no confirmation step in this fragment.
        requireView().findViewById<ImageView>(R.id.passport_view_delete).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                deleteSimUserData()
            }
        })
        requireView().findViewById<ImageView>(R.id.passport_bar_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Returns to the previous back-stack entry instead of finishing the activity.
                requireFragmentManager().popBackStack()
            }
        })
        // The listener gets this fragment instance.
        requireView().findViewById<Button>(R.id.passport_enter_division_code).setOnClickListener(DivisionCodeClickListener(this))
        // Without a stored passport record, the layout visibilities stay as the layout file
        // declares them.
        if(userContext.userProfile.isPassportDataRecord){
            requireView().findViewById<LinearLayout>(R.id.passport_edit_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.passport_view_layout).visibility = View.VISIBLE
            getSimUserData()
        }
    }

    /**
     * Returns true only when all required fields are filled and the formatted ones match. The &&
     * chain stops at the first failing field. text!! throws if a field's Editable is null. Here
     * dates need two-digit day and month (e.g. "05.03.1990"), and the apartment is not checked.
     */
    private fun checkInput(): Boolean{
        return (requireView().findViewById<AppCompatEditText>(R.id.passport_f).text!!.isNotEmpty()
                && "\\p{L}+".toRegex().matches(requireView().findViewById<AppCompatEditText>(R.id.passport_f).text!!
        )
                )
                && (requireView().findViewById<AppCompatEditText>(R.id.passport_i).text!!.isNotEmpty()
                && "\\p{L}+".toRegex().matches(requireView().findViewById<AppCompatEditText>(R.id.passport_i).text!!
        )
                )
                && (requireView().findViewById<AppCompatEditText>(R.id.passport_o).text!!.isNotEmpty()
                && "\\p{L}+".toRegex().matches(requireView().findViewById<AppCompatEditText>(R.id.passport_o).text!!
        )
                )
                && (requireView().findViewById<AppCompatEditText>(R.id.passport_date_of_birth).text!!.isNotEmpty() &&
                "[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}".toRegex().matches(requireView().findViewById<AppCompatEditText>(R.id.passport_date_of_birth).text!!)
               && requireView().findViewById<AppCompatEditText>(R.id.passport_citizenship).text!!.isNotEmpty())
                && (requireView().findViewById<AppCompatEditText>(R.id.passport_number).text!!.isNotEmpty() &&
                "[0-9]{4} [0-9]{6}".toRegex().matches(requireView().findViewById<AppCompatEditText>(R.id.passport_number).text!!))
                && (requireView().findViewById<AppCompatEditText>(R.id.passport_division_code).text!!.isNotEmpty() &&
                "[0-9]{3}-[0-9]{3}".toRegex().matches(requireView().findViewById<AppCompatEditText>(R.id.passport_division_code).text!!))
                && (requireView().findViewById<AppCompatEditText>(R.id.passport_issue_date).text!!.isNotEmpty() &&
                "[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}".toRegex().matches(requireView().findViewById<AppCompatEditText>(R.id.passport_issue_date).text!!))
                && requireView().findViewById<AppCompatEditText>(R.id.passport_issuer).text!!.isNotEmpty()
                && requireView().findViewById<AppCompatEditText>(R.id.passport_gender).text!!.isNotEmpty()
                && requireView().findViewById<AppCompatEditText>(R.id.passport_place_of_birth).text!!.isNotEmpty()
                && requireView().findViewById<AppCompatEditText>(R.id.passport_settlement).text!!.isNotEmpty()
                && requireView().findViewById<AppCompatEditText>(R.id.passport_street).text!!.isNotEmpty()
                && requireView().findViewById<AppCompatEditText>(R.id.passport_house).text!!.isNotEmpty()
    }

    /**
     * This reads the form into a UserSimData and hands it to saveUserSimDataAsync. It assumes
     * checkInput has passed, since the date parsing, substring and first() calls depend on those
     * formats.
     */
    private fun saveUserSimData(){
        // Each field is read as it stands at click time.
        val userSimData = UserSimData()
        userSimData.lastname = requireView().findViewById<AppCompatEditText>(R.id.passport_f).text.toString()
        userSimData.name = requireView().findViewById<AppCompatEditText>(R.id.passport_i).text.toString()
        userSimData.surname = requireView().findViewById<AppCompatEditText>(R.id.passport_o).text.toString()
        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
        // The parse uses the default locale, and SimpleDateFormat is lenient by default, so
        // "31.02.2000" is accepted and rolls over into March.
        userSimData.dateOfBirth = simpleDateFormat.parse(requireView().findViewById<AppCompatEditText>(R.id.passport_date_of_birth).text.toString())
        userSimData.placeOfBirth = requireView().findViewById<AppCompatEditText>(R.id.passport_place_of_birth).text.toString()
        // Citizenship is sent as typed.
        userSimData.grajdanstvo = requireView().findViewById<AppCompatEditText>(R.id.passport_citizenship).text.toString()
        // With "1234 567890", the series is "1234" from indices 0 to 3.
        userSimData.passSerialNumber = requireView().findViewById<AppCompatEditText>(R.id.passport_number).text.toString().substring(0, 4)
        // The range 5..10 is inclusive, giving the six digits "567890" after the space at index 4.
        userSimData.passNumber = requireView().findViewById<AppCompatEditText>(R.id.passport_number).text!!.subSequence(5..10).toString()
        userSimData.divisionCode = requireView().findViewById<AppCompatEditText>(R.id.passport_division_code).text.toString()
        val simpleDateFormatIssue = SimpleDateFormat("dd.MM.yyyy")
        userSimData.dateOfGetPassport = simpleDateFormatIssue.parse(requireView().findViewById<AppCompatEditText>(R.id.passport_issue_date).text.toString())
        userSimData.whoGavePassport = requireView().findViewById<AppCompatEditText>(R.id.passport_issuer).text.toString()
        // Only the first character of the gender field is kept, upper-cased: "female" is sent as
        // "F". checkInput's non-empty rule keeps first() from throwing.
        userSimData.gender = requireView().findViewById<AppCompatEditText>(R.id.passport_gender).text.toString().first().uppercaseChar().toString()
        // The document type is the fixed literal for a passport, not read from the form.
        userSimData.docName = "паспорт"
        userSimData.settlement = requireView().findViewById<AppCompatEditText>(R.id.passport_settlement).text.toString()
        userSimData.street = requireView().findViewById<AppCompatEditText>(R.id.passport_street).text.toString()
        userSimData.houseNum = requireView().findViewById<AppCompatEditText>(R.id.passport_house).text.toString()
        // House block has no watcher and is not required, so it can be sent as an empty string.
        userSimData.houseBlockNum = requireView().findViewById<AppCompatEditText>(R.id.passport_house_block).text.toString()
        userSimData.apartmentNum = requireView().findViewById<AppCompatEditText>(R.id.passport_apartment).text.toString()
        // Links the record to the signed-in user from the shared user context.
        userSimData.userId = userContext.userProfile.userId
        // The coroutine runs on the main dispatcher, and this method returns without waiting for
        // the save to finish.
        GlobalScope.launch(Dispatchers.Main) { saveUserSimDataAsync(userSimData) }
    }

    /**
     * Public entry that only launches saveDivisionCodeAsync on the main dispatcher and returns at
     * once.
     */
    public fun saveDivisionCode(divisionCode: String){
        GlobalScope.launch(Dispatchers.Main) { saveDivisionCodeAsync(divisionCode) }
    }

    /**
     * Called from onViewCreated when a passport record exists; it launches the load and returns
     * without waiting.
     */
    public fun getSimUserData(){
        GlobalScope.launch(Dispatchers.Main) { getSimUserDataAsync() }
    }

    /**
     * Triggered by the delete image; like the others, it returns before the coroutine's work
     * completes.
     */
    private fun deleteSimUserData(){
        GlobalScope.launch(Dispatchers.Main) { deleteSimUserDataAsync() }
    }
}
