/*
 * Shows the podcast screen with a back button and two images that open channel pages in whatever
 * app handles the link. If no app can handle a link, a dialog offers to copy the URL to the
 * clipboard instead. Listeners are attached in onActivityCreated, after onCreateView has inflated
 * the layout that view!! relies on.
 */
package ru.obbevan.geoplaner.fragment

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import ru.obbevan.geoplaner.R

class PodcastFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_podcast, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Pops the top back stack entry of the fragment manager, which returns from this screen
        // when it was added with addToBackStack.
        view!!.findViewById<ImageView>(R.id.podcast_bar_back).setOnClickListener {
            requireFragmentManager().popBackStack()
        }

        view!!.findViewById<ImageView>(R.id.img_efir).setOnClickListener {
            openLink("https://yandex.ru/efir?stream_active=blogger&stream_publisher=ugc_channel_000000000000000000")
        }
        view!!.findViewById<ImageView>(R.id.img_youtube).setOnClickListener {
            openLink("https://www.youtube.com/channel/UC0000000000000000000000/featured")
        }
    }

    /**
     * Only ActivityNotFoundException, raised when no activity resolves the ACTION_VIEW intent,
     * leads to the copy dialog. Any other exception from startActivity propagates.
     */
    fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // Выводим окно где будет предложено скопировать ссылку, чтобы пользователь мог открыть ссылку в другом браузере
            createDialog(url)
        }
    }

    fun createDialog(url: String) {
        // Returns quietly when detached, because requireContext would otherwise throw.
        context ?: return
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        // setCancelable(false) means back press or an outside tap cannot dismiss the dialog; only
        // the two buttons close it.
        builder.setMessage("На вашем устройстве не найдено браузера, вы можете скопировать ссылку и открыть её позже")
            .setCancelable(false)
            .setPositiveButton("Скопировать") { dialog, id ->
                Toast.makeText(requireContext(), "Ссылка скопирована", Toast.LENGTH_LONG).show()
                val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The first argument is just the clip's label. The clipboard content is the url
                // itself.
                val clip = ClipData.newPlainText("App phone number", url)
                clipboard.setPrimaryClip(clip)
                dialog.cancel()
            }
            .setNegativeButton("Отмена") { dialog, id ->
                dialog.cancel()
            }
        val alert: AlertDialog = builder.create()
        alert.setTitle("Скопировать ссылку?")
        alert.show()
    }
}
