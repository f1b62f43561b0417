package ru.obbevan.geoplaner.fragment

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.error
import ru.obbevan.geoplaner.activity.MapActivity
import ru.obbevan.geoplaner.net.entity.ItekoCardInfo

class TrackerSettingsFragment : Fragment() {
    var callback: () -> Unit = {}

    private suspend fun blockSmartWatchMoskvBody() {
        try {
            loadingDialog.show()
            withContext(Dispatchers.IO) {
                // If no child or card matches, reading this inside the blockSmartWatch call throws
                // UninitializedPropertyAccessException; the empty catch swallows it.
                lateinit var selectedChildCardInfo: ItekoCardInfo
                //вызываем сервис Children
                val itekoChildrenList =
                    apiClient.getItekoChildrenList(
                        userContext.userProfile.phoneNumber,
                        userContext.userProfile.isppToken
                    )
                for (itekoChild in itekoChildrenList) {
                    if (itekoChild.cardInfo.isNotEmpty()) {
                        for (cardInfo in itekoChild.cardInfo) {
                            //ищем картвн non-blocked
                            if (!cardInfo.state.toLowerCase().contains("заблокирована")) {
                                // A card matches if its cardNo equals trackerUID or its
                                // cardPrintedNo equals deviceId; a null tracker field never
                                // matches, even against a null card field.
                                val cardNoEqualsUID =
                                    if (tracker.trackerUID != null) cardInfo.cardNo == tracker.trackerUID else false
                                val cardPrintedNoEqualsId =
                                    if (tracker.deviceId != null) cardInfo.cardPrintedNo == tracker.deviceId else false
                                if (cardNoEqualsUID || cardPrintedNoEqualsId) {
                                    selectedChildCardInfo = cardInfo
                                    // This break leaves only the inner card loop; the outer child
                                    // loop keeps going, so a later child can overwrite the match.
                                    break
                                }
                            }
                        }
                        // A child under the tracker's contract with exactly one card is taken
                        // regardless of that card's state, and this break ends the search.
                        if (itekoChild.contractID == tracker.isppContractId && itekoChild.cardInfo.size == 1) {
                            selectedChildCardInfo = itekoChild.cardInfo.first()
                            break
                        }
                    }
                }
                try {
                    apiClient.blockSmartWatch(
                        userContext.userProfile.isppLoginPhone,
                        userContext.userProfile.isppToken,
                        selectedChildCardInfo.cardNo,
                        selectedChildCardInfo.cardPrintedNo
                    )
                } catch (e: Exception) {

                } finally {
                    // Runs whether or not the block call succeeded, so the tracker's ISPP data is
                    // cleared even when blocking failed.
                    apiClient.clearIsppTrackerData(userContext.sessionId, tracker.deviceId)
                }
                // The profile is reloaded after clearing so updateData and callback see the
                // changed state.
                userContext.userProfile = apiClient.getProfile(userContext.sessionId)
            }
            // Reached only if the whole IO block finished; any exception from clearing or
            // reloading skips to the outer catch instead.
            loadingDialog.dismiss()
            toggleMoskv(false)
            updateData()
            callback()
        } catch (e: Exception) {
            loadingDialog.dismiss()
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
            Toast.makeText(
                requireActivity(),
                "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    private suspend fun clearTrackerPhotoBody() {
        try {
            withContext(Dispatchers.IO) {
                apiClient.clearProfileTrackerPhoto(userContext.sessionId, tracker.trackerId)
                userContext.userProfile = apiClient.getProfile(userContext.sessionId)
            }
            Toast.makeText(requireActivity(), "Фото удалено", Toast.LENGTH_SHORT).show()
            updateData()
            callback()
            (activity as MapActivity).updateTrackersList()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log(e.toString())
            log.error(e.message)
            Toast.makeText(
                requireActivity(),
                "Ошибка при обновлении данных. Пожалуйста, попробуйте снова через некоторое время или обратитесь в техническую поддержку.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Unlike the other bodies, this one has no IO switch and no error handling; the caller handles
     * both.
     */
    private suspend fun deactivateTrackerBody() {
        apiClient.deactivateTracker(userContext.sessionId, tracker.trackerId)
    }

}
