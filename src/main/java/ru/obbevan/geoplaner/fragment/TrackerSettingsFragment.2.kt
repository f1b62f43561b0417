package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.Fragment
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.UserProfile
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.net.entity.TrackerStatus

class TrackerSettingsFragment : Fragment() {

    /**
     * isBracket chooses the device wording in the PAUSED dialogs. It changes no reported value.
     */
    private inner class UpdateDataClickListener(private val isBracket: Boolean) : View.OnClickListener {

        override fun onClick(v: View?) {
            // Only ACTIVATED and PAUSED open a dialog; a click in any other status does nothing.
            when (tracker.status) {
                TrackerStatus.ACTIVATED -> {
                    requireActivity().alert {
                        title = "Приостановить обслуживание?"
                        positiveButton("Да") {
                            requireActivity().selector(
                                "Почему Вы хотите приостановить обслуживание?",
                                listOf(
                                    "Ребенок на каникулах (в отпуске)",
                                    "Временно не актуально по другой причине",
                                    "Часы-телефон/Браслет в ремонте (сломались)",
                                    "Больше не планируем пользоваться (буду деактивировать)",
                                    "Просто изучаю возможности сервиса"
                                )
                            ) { d, i ->
                                val profile = UserProfile.newBuilder()
                                // The index i follows the order of the reason list above, so
                                // reordering that list changes which value is reported. An index
                                // outside 0..4 adds no attribute, and an empty profile is still
                                // reported.
                                when (i) {
                                    0 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("summer holidays")
                                    )
                                    1 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("not relevant")
                                    )
                                    2 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("in repair or broke")
                                    )
                                    3 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("will deactivate")
                                    )
                                    4 -> profile.apply(
                                        Attribute.customString("Причины приостановки")
                                            .withValue("exploring the capabilities")
                                    )
                                }
                                // The profile ID is set right before each report, so the attribute
                                // is recorded against the current user's ID.
                                YandexMetrica.setUserProfileID(userContext.userProfile.userId.toString())
                                YandexMetrica.reportUserProfile(profile.build())
                                // The tracker is paused only after a reason is picked. Closing the
                                // reason selector skips both the report and the pause.
                                pauseTracker()
                            }
                        }
                        negativeButton("Нет") {}
                    }.show()
                }
                TrackerStatus.PAUSED -> {
                    val deviceName = if (isBracket) {
                        "браслет"
                    } else {
                        "часы-телефон"
                    }
                    requireActivity().selector(
                        "Изменить статус",
                        listOf(
                            "Возобновить обслуживание",
                            "Деактивировать $deviceName"
                        )
                    ) { d, i ->
                        when (i) {
                            // Resuming asks for no reason and reports nothing to analytics.
                            0 -> {
                                depauseTracker()
                            }
                            1 -> {
                                val reason =
                                    if (isBracket) {
                                        "Браслет сломался"
                                    } else {
                                        "Часы-телефон сломались"
                                    }
                                requireActivity().selector(
                                    "Почему Вы хотите деактивировать $deviceName?",
                                    listOf(
                                        "Подарил / продал другому человеку",
                                        "Ребенок вырос и более не актуально",
                                        reason,
                                        "Буду повторно активировать позже",
                                        "Другая причина"
                                    )
                                ) { d, i ->
                                    val profile = UserProfile.newBuilder()
                                    // As with pausing, i maps by position onto the five options.
                                    // Index 2 is the device-specific "broken" text, and it is
                                    // reported as "broke" for both device types.
                                    when (i) {
                                        0 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("gave or sold")
                                        )
                                        1 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("child has grown")
                                        )
                                        2 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("broke")
                                        )
                                        3 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("will re-activate later")
                                        )
                                        4 -> profile.apply(
                                            Attribute.customString("Причины деактивации")
                                                .withValue("another reason")
                                        )
                                    }
                                    YandexMetrica.setUserProfileID(userContext.userProfile.userId.toString())
                                    YandexMetrica.reportUserProfile(profile.build())
                                    // Deactivation runs only from the second selector, after the
                                    // user picks a reason. Choosing "deactivate" and then
                                    // dismissing the reason list leaves the tracker paused.
                                    deactivateTracker()
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }

    }

    /**
     * This is a function object for an Anko alert builder block. It adds Yes/No buttons to
     * whatever builder it is applied to.
     */
    private inner class ReactivationAlert : (AlertBuilder<out DialogInterface>) -> Unit {

        override fun invoke(p: AlertBuilder<out DialogInterface>) {
            p.positiveButton("Да") {
                // The success message is shown right after blockSmartWatchMoskv() returns,
                // whatever that call's outcome.
                blockSmartWatchMoskv()
                requireActivity().alert("Московенок был успешно деактивирован").show()
            }
            p.negativeButton("Нет") {}
        }

    }

}
