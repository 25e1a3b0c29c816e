package com.velvania.garimpeiro

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.velvania.garimpeiro.logic.Nuvem
import com.velvania.garimpeiro.logic.TradingEngine
import com.velvania.garimpeiro.ui.RetornoLogin
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the screen tests share: the app started as the launcher starts it, taps and waits. */
@RunWith(RobolectricTestRunner::class)
abstract class TesteDaTela {
    @get:Rule val tela = createEmptyComposeRule()

    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("GarimpeiroPrefs", Context.MODE_PRIVATE)

    /** The objects outlive each test in the sandbox; the preferences do not. */
    @Before
    fun esquecerObjetos() {
        Nuvem.esquecerTudo()
        RetornoLogin.uri.value = null
        TradingEngine.limparAviso()
        TradingEngine.botRodando.value = false
        TradingEngine.volatilidade = "R_100"
        Atualizacao.disponivel.value = null
    }

    fun abrir(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun toque(texto: String) =
        tela.onAllNodes(hasText(texto, substring = true) and hasClickAction()).onFirst().performClick()

    fun mostra(texto: String) = tela.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun espereVer(texto: String) = tela.waitUntil(8_000) { mostra(texto) }

    /** What the app asked the system to open since the last call. */
    fun abertos(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
