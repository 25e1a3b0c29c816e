package com.velvania.garimpeiro

import android.content.Intent
import com.velvania.garimpeiro.logic.Nuvem
import com.velvania.garimpeiro.logic.TradingEngine
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.NuvemFalsa

/** What changed, the check for a new version and its download, against the cloud stand-in. */
class AtualizacaoTest : TesteDaTela() {
    private val nuvem = NuvemFalsa(emptyMap())

    @Before
    fun ligarNuvemFalsa() {
        nuvem.iniciar()
        Nuvem.base = nuvem.endereco
    }

    @After
    fun desligarNuvemFalsa() = nuvem.parar()

    private fun oferta(obrigatoria: Boolean = false, endereco: String = "${nuvem.endereco}/baixar/garimpeiro-1.4.apk") =
        Atualizacao.Versao("1.4", 14, obrigatoria, listOf("Mais rápido."), endereco)

    @Test
    fun novidadesSoUmaVezParaQuemJaUsavaENuncaNaInstalacaoNova() {
        abrir()
        assertFalse(tela.mostra("Novidades da versão"))
        assertEquals("1.3", prefs.getString("VERSAO_VISTA", null))

        prefs.edit().putString("VERSAO_VISTA", "1.2").commit()
        abrir()
        tela.espereVer("Novidades da versão 1.3")
        tela.toque("OK")
        fecharTelas()
        abrir()
        assertFalse(tela.mostra("Novidades da versão"))
    }

    @Test
    fun procurarDevolveSoUmaVersaoMaisNova() {
        abrir()
        tela.passar(6_500)   // a primeira conferida é 6 s depois de abrir
        tela.espereVer("Versão nova do Garimpeiro: 1.4")
        assertEquals(14L, Atualizacao.disponivel.value!!.codigo)

        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 14
        assertNull(runBlocking { Atualizacao.procurar(app) })
    }

    @Test
    fun depoisFechaAOfertaOpcionalEAObrigatoriaNaoTemNemComORoboDoCelularRodando() {
        abrir()
        Atualizacao.disponivel.value = oferta()
        tela.toque("Depois")
        assertNull(Atualizacao.disponivel.value)
        Atualizacao.disponivel.value = oferta(obrigatoria = true)
        tela.espereVer("Atualizar")
        assertFalse(tela.mostra("Depois"))
        TradingEngine.botRodando.value = true
        tela.espereVer("Pare o robô do celular antes de atualizar.")
    }

    @Test
    fun atualizarBaixaComProgressoEEntregaAoInstalador() {
        val progresso = mutableListOf<Int>()
        abrir()
        Atualizacao.disponivel.value = oferta()
        tela.toque("Atualizar")
        val abriu = mutableListOf<Intent>()
        tela.espere { abriu += tela.abertos(); abriu.isNotEmpty() }
        val instalar = abriu.single()
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        assertEquals("content", instalar.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", instalar.type)
        assertTrue(instalar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        runBlocking { Atualizacao.baixar(app, oferta()) { progresso += it } }
        assertEquals(0, progresso.first())
        assertEquals(100, progresso.last())
        assertEquals(progresso.sorted(), progresso)
        assertTrue(progresso.size > 3)
    }

    @Test
    fun downloadQueFalhaMostraOErroEBaixarPeloSiteAbreONavegador() {
        abrir()
        Atualizacao.disponivel.value = oferta(endereco = "${nuvem.endereco}/baixar/nao-existe.apk")
        tela.toque("Atualizar")
        tela.espereVer("Não deu para atualizar: o download falhou")
        tela.toque("Baixar pelo site")
        assertEquals("${nuvem.endereco}/baixar/nao-existe.apk", tela.abertos().single().data.toString())
    }
}
