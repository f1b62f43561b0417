package ru.obbevan.geoplaner.activity

import android.content.DialogInterface
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.PassportFragment

/**
 * Билдер диалога для заполнения паспортных данных
 */
class PassportDivisionCodeDialogBuilder(private val activity: MapActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    /**
     * Unlike PassportDialogBuilder, this does not save the passport_notice_shown flag.
     */
    override fun invoke(dialogBuilder: AlertBuilder<DialogInterface>) {
        dialogBuilder.positiveButton("Заполнить") {
            // Переход на экран ввода паспортных данных с добавлением на бекстек, если не находимся уже на нём
            if (activity.supportFragmentManager.findFragmentById(R.id.map_fragment_container) !is PassportFragment) {
                // Added with addToBackStack, so Back returns to the previous fragment.
                val f = Fragment.instantiate(activity, PassportFragment::class.java.name)
                activity.supportFragmentManager.beginTransaction()
                        .add(R.id.map_fragment_container, f)
                        .addToBackStack(null)
                        .commit()
                activity.setCurrentFragment(f)
                // Закрываем шторку меню
                activity.findViewById<DrawerLayout>(R.id.map_layout).closeDrawers()
            }
        }
        // The negative button only closes the dialog.
        dialogBuilder.negativeButton("Позже") {}
    }
}
