/*
 * Part of the phone's STAND-IN: the screen under Robolectric. It reads what the Compose windows
 * (the activity's and its dialogs') show through their semantics, taps and types through the same
 * actions that accessibility uses, and lets the main looper's clock run. The tests use it too.
 */
package stubs

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class Tela {
    private val janelas = mutableListOf<ViewRootForTest>()

    init {
        ViewRootForTest.onViewCreatedCallback = { janelas += it }
    }

    /** Runs the main looper for ms of its clock, in steps of real time for the network's threads. */
    fun passar(ms: Long) {
        var falta = ms
        while (falta > 0) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            falta -= 20
        }
    }

    fun espere(ate: () -> Boolean) {
        var falta = 8_000L
        while (!ate()) {
            check(falta > 0) { "a tela não chegou lá; mostra: ${textos()}" }
            passar(40)
            falta -= 40
        }
    }

    fun espereVer(texto: String) = espere { mostra(texto) }

    /** What the app asked the system to open since the last call. */
    fun abertos(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    private fun abertas() = janelas.filter { it.view.isAttachedToWindow }

    /** The windows' root views, the activity's first, then its dialogs'. */
    fun vistas(): List<View> = abertas().map { it.view.rootView }.distinct()

    private fun nos(): List<SemanticsNode> = abertas().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun SemanticsNode.texto() =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ")

    fun textos(): List<String> = nos().map { it.texto() }.filter { it.isNotEmpty() }

    fun mostra(texto: String) = textos().any { texto in it }

    /** Waits for the first thing that shows the text and takes the action. */
    private fun achar(texto: String, acao: SemanticsPropertyKey<*>): SemanticsNode {
        var achado: SemanticsNode? = null
        espere {
            achado = nos().firstOrNull { texto in it.texto() && acao in it.config }
            achado != null
        }
        return achado!!
    }

    fun toque(texto: String) {
        achar(texto, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
        passar(100)
    }

    /** Types into the field whose label shows the text, in place of what it held. */
    fun digite(rotulo: String, texto: String) {
        achar(rotulo, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(texto))
        passar(100)
    }
}
