package app.seltedor.ime.promo

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.seltedor.ime.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Сборка UI промо-блока: карточки из item_promo наполняются данными
 * [PromoClient.Resolved] и кладутся в контейнер.
 */
object PromoViews {

    /**
     * Скрывает [container], загружает промо для [placement] и, если они есть,
     * заменяет ими все дочерние виды контейнера, кроме первого, и показывает его.
     */
    fun mount(
        container: LinearLayout,
        scope: CoroutineScope,
        placement: String,
    ) {
        // The container stays hidden while loading and after an empty result, so old cards never
        // show for the new placement.
        container.visibility = View.GONE
        // Views are changed inside the coroutine, so scope must dispatch on the main thread.
        scope.launch {
            val list = PromoClient.load(container.context, placement)
            if (list.isEmpty()) return@launch
            // Child 0 is kept. Earlier cards are removed so that remounting does not duplicate
            // them.
            if (container.childCount > 1) {
                container.removeViews(1, container.childCount - 1)
            }
            for (resolved in list) {
                container.addView(card(container, resolved))
            }
            container.visibility = View.VISIBLE
        }
    }

    /**
     * Вид карточки одного промо. Наполняет строки из [PromoClient.Resolved.item]
     * и подкладывает нужный носитель. По клику открывает ссылку промо.
     */
    internal fun card(container: LinearLayout, promo: PromoClient.Resolved): View {
        val inflater = LayoutInflater.from(container.context)
        // Passing the container supplies layout params. attachToRoot is false because mount adds
        // the view itself.
        val view = inflater.inflate(R.layout.item_promo, container, false)

        view.findViewById<TextView>(R.id.promo_title).text = promo.item.title
        view.findViewById<TextView>(R.id.promo_action).text = promo.item.action

        val description = view.findViewById<TextView>(R.id.promo_description)
        // The "line" format never shows a description, even when it is non-empty.
        if (promo.item.format == "line" || promo.item.description.isEmpty()) {
            description.visibility = View.GONE
        } else {
            description.text = promo.item.description
        }

        // Для card_image с картинкой — картинка, иначе иконка.
        if (promo.item.format == "card_image" && promo.image != null) {
            show(view.findViewById(R.id.promo_image), promo.image)
        } else {
            // With no icon, show leaves the slot untouched.
            show(view.findViewById(R.id.promo_icon), promo.icon)
        }
        // Карточка кликается целиком.
        view.setOnClickListener {
            // Контекст может быть не Activity — нужен NEW_TASK.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(promo.url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                container.context.startActivity(intent)
            } catch (e: Exception) {
                // Нет обработчика ссылок / отклонено политикой — не ронять событие.
                Log.d(TAG, "ссылку открыть некому: ${e.message}")
            }
        }
        return view
    }

    /**
     * Подкладывает носитель, только если он пришёл и декодировался. Иначе слот
     * остаётся в прежнем состоянии.
     */
    private fun show(target: ImageView, file: File?) {
        if (file == null) return
        // decodeFile returns null for undecodable data, and a thrown exception also yields null.
        // Both paths end in the early return before visibility changes.
        val bitmap = try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (e: Exception) {
            // Битый файл не ронит вид: останется пустой слот, а не стёртая карточка.
            Log.d(TAG, "картинка не декодировалась: ${e.message}")
            null
        } ?: return
        target.setImageBitmap(bitmap)
        target.visibility = View.VISIBLE
    }

    private const val TAG = "PromoViews"
}
