package ru.obbevan.geoplaner.activity

import android.content.DialogInterface
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.PassportFragment

/**
 * Билдер диалога для заполнения паспортных данных
 */
class PassportDialogBuilder(private val activity: MapActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    /**
     * Only adds the two buttons; title and message are set by the caller of this builder.
     */
    override fun invoke(dialogBuilder: AlertBuilder<DialogInterface>) {
        // The flag is saved before the check below, so it is set even when the passport screen is
        // already open.
        dialogBuilder.positiveButton("Заполнить") {
            // Запоминаем, что уведомление о паспорте уже показано
            (activity.application as Geoplaner).sharedPreferences
                .edit()
                .putBoolean("passport_notice_shown", true)
                .apply()
            // Переход на экран ввода паспортных данных с добавлением на бекстек, если не находимся уже на нём
            if (activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) !is PassportFragment) {
                // The fragment is added on top of the current one, not swapped in, so Back returns
                // to the previous screen.
                val f = Fragment.instantiate(activity, PassportFragment::class.java.name)
                activity.supportFragmentManager.beginTransaction()
                        .add(R.id.map_fragment_container, f)
                        .addToBackStack(null)
                        .commit()
                // Called right after commit, which is asynchronous, so this may run before the
                // fragment is attached.
                activity.setCurrentFragment(f)
                // Закрываем шторку меню
                activity.findViewById<DrawerLayout>(R.id.map_layout).closeDrawers()
            }
        }
        // The negative button only closes the dialog.
        dialogBuilder.negativeButton("Позже") {}
    }
}
