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
import com.velvania.garimpeiro.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Celular {
    private val tela = Tela()
    private var app = Robolectric.buildActivity(MainActivity::class.java)
    private var fotos = 0

    @Test
    fun usar() {
        app.setup()
        mostrar("abriu")
        while (true) {
            val linha = readlnOrNull()?.trim() ?: return
            if (linha.isEmpty()) continue
            val (comando, resto) = (linha.split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
            try {
                when (comando) {
                    "toque" -> tela.toque(resto)
                    "digite" -> tela.digite(resto.substringBefore("=").trim(), resto.substringAfter("=").trim())
                    "link" -> app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(resto)))
                    "espere" -> tela.passar(((resto.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                    "reinicie" -> {
                        app.pause().stop().destroy()
                        app = Robolectric.buildActivity(MainActivity::class.java).setup()
                    }
                    "sair" -> return
                    else -> println("? comandos: toque, digite ROTULO = TEXTO, link, espere, reinicie, sair")
                }
            } catch (e: Exception) {
                println("! não deu: ${e.message}")
            }
            mostrar(linha)
        }
    }

    private fun mostrar(depois: String) {
        tela.passar(500)
        println("── $depois")
        tela.textos().forEach { println("  $it") }
        tela.abertos().forEach { println("  ↗ abriu: ${it.action} ${it.data} ${it.type ?: ""}") }
        val vista = app.get().window.decorView
        val foto = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        val tinta = Canvas(foto)
        vista.draw(tinta)
        // the dialogs' windows, centred over the screen
        tela.vistas().filter { it !== vista }.forEach {
            tinta.save()
            tinta.translate((vista.width - it.width) / 2f, (vista.height - it.height) / 2f)
            it.draw(tinta)
            tinta.restore()
        }
        val arquivo = File("target/tela/%03d.png".format(++fotos)).apply { parentFile!!.mkdirs() }
        arquivo.outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  🖼 $arquivo")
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
