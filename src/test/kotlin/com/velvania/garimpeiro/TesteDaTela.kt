package com.velvania.garimpeiro

import android.app.Application
import android.content.Context
import com.velvania.garimpeiro.logic.Nuvem
import com.velvania.garimpeiro.logic.TradingEngine
import com.velvania.garimpeiro.ui.RetornoLogin
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.Tela

/** What the screen tests share: the app started as the launcher starts it, and the phone's screen. */
@RunWith(RobolectricTestRunner::class)
abstract class TesteDaTela {
    val tela = Tela()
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

    private val abertas = mutableListOf<ActivityController<MainActivity>>()

    fun abrir(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { abertas += it; tela.passar(100) }

    /**
     * Compose's main dispatcher is shared by the tests; closing the screens and running what they
     * left on the looper keeps it from waiting forever on a message that the next test's reset drops.
     */
    @After
    fun fecharTelas() {
        abertas.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        tela.passar(100)
    }
}
