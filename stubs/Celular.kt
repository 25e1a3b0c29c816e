/*
 * STAND-IN for the phone (the device: screen, touch, browser). It runs MainActivity under
 * Robolectric and takes typed commands, one a line:
 *   toque TEXTO            taps what shows TEXTO
 *   digite ROTULO = TEXTO  types TEXTO into the field labelled ROTULO
 *   link ENDERECO          hands the app a link, as the browser would (garimpeiro://login?...)
 *   espere SEGUNDOS        lets time pass
 *   reinicie               closes the app and opens it again
 *   sair
 * After each it prints the screen's texts, what the app asked the system to open (browser,
 * installer) and saves a PNG of the screen into target/tela/.
 */
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.velvania.garimpeiro.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Celular {
    @get:Rule val tela = createEmptyComposeRule()

    private lateinit var app: ActivityScenario<MainActivity>
    private var fotos = 0

    @Test
    fun usar() {
        app = ActivityScenario.launch(MainActivity::class.java)
        mostrar("abriu")
        while (true) {
            val linha = readlnOrNull()?.trim() ?: return
            if (linha.isEmpty()) continue
            val (comando, resto) = (linha.split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
            try {
                when (comando) {
                    "toque" -> tela.onAllNodes(hasText(resto, substring = true) and hasClickAction()).onFirst().performClick()
                    "digite" -> tela.onAllNodes(hasText(resto.substringBefore("=").trim(), substring = true) and hasSetTextAction())
                        .onFirst().performTextReplacement(resto.substringAfter("=").trim())
                    "link" -> app.onActivity {
                        InstrumentationRegistry.getInstrumentation()
                            .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(resto)))
                    }
                    "espere" -> passar((resto.toDoubleOrNull() ?: 1.0) * 1000)
                    "reinicie" -> { app.close(); app = ActivityScenario.launch(MainActivity::class.java) }
                    "sair" -> return
                    else -> println("? comandos: toque, digite ROTULO = TEXTO, link, espere, reinicie, sair")
                }
            } catch (e: Throwable) {
                println("! não deu: ${e.message?.lineSequence()?.first()}")
            }
            mostrar(linha)
        }
    }

    /** Deixa o tempo correr: o relógio da tela e o de verdade (as chamadas de rede). */
    private fun passar(ms: Double) {
        var falta = ms
        while (falta > 0) {
            Thread.sleep(100)
            tela.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idle()
            falta -= 100
        }
    }

    private fun mostrar(depois: String) {
        passar(500.0)
        println("── $depois")
        tela.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { raiz ->
            textos(raiz).forEach { println("  $it") }
        }
        val aberto = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        aberto.forEach { println("  ↗ abriu: ${it.action} ${it.data} ${it.type ?: ""}") }
        app.onActivity {
            val vista = it.window.decorView
            val foto = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(foto))
            val arquivo = File("target/tela/%03d.png".format(++fotos)).apply { parentFile!!.mkdirs() }
            arquivo.outputStream().use { saida -> foto.compress(Bitmap.CompressFormat.PNG, 100, saida) }
            println("  🖼 $arquivo")
        }
    }

    private fun textos(no: SemanticsNode): List<String> {
        val c = no.config
        val proprios = c.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
            ?: c.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        return proprios + no.children.flatMap { textos(it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val resultado = JUnitCore.runClasses(Celular::class.java)
            resultado.failures.forEach { println(it.trace) }
            System.exit(if (resultado.wasSuccessful()) 0 else 1)
        }
    }
}
