package com.velvania.garimpeiro

import android.content.Intent
import android.net.Uri
import com.velvania.garimpeiro.logic.Nuvem
import com.velvania.garimpeiro.logic.TradingEngine
import com.velvania.garimpeiro.ui.RetornoLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : TesteDaTela() {

    @Test
    fun semLoginAbreEmUsuarioEOToqueTrocaDeAba() {
        abrir()
        assertTrue(tela.mostra("Entrar na Deriv"))
        tela.toque("Operações")
        assertTrue(tela.mostra("modo celular"))
        tela.toque("Usuário")
        tela.toque("Entrar na Deriv")
        assertTrue(tela.abertos().single().data.toString().startsWith("https://oauth.deriv.com/oauth2/authorize?app_id="))
    }

    @Test
    fun avisoMostraOTextoEOkLimpa() {
        abrir()
        TradingEngine.mostrarAviso("Meta batida")
        tela.espereVer("Aviso")
        assertTrue(tela.mostra("Meta batida"))
        tela.toque("OK")
        tela.passar(100)
        assertNull(TradingEngine.stopMessage.value)
        assertFalse(tela.mostra("Aviso"))
    }

    @Test
    fun linkDeVoltaListaAsContasEAEscolhidaFicaParaAProximaVez() {
        prefs.edit().putString("USER_TOKEN", "a1-velho").putString("USER_CONTA", "CR9").commit()
        val tela1 = abrir()
        assertTrue(tela.mostra("Onde o robô roda"))   // com login salvo abre em Configuração
        val link = "garimpeiro://login?acct1=CR1&token1=a1-x&cur1=USD&acct2=VRTC2&token2=a1-y&cur2=USD"
        tela1.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        tela.espereVer("VRTC2 USD")
        assertTrue(tela.mostra("CR1 USD"))
        tela.toque("VRTC2")
        assertEquals("a1-y", TradingEngine.token)
        assertEquals("VRTC2", TradingEngine.contaSelecionada)
        assertEquals("a1-y", prefs.getString("USER_TOKEN", null))

        fecharTelas()
        RetornoLogin.uri.value = null   // um processo novo não tem o link
        abrir()
        assertTrue(tela.mostra("Onde o robô roda"))
        assertEquals("VRTC2", TradingEngine.contaSelecionada)
    }

    @Test
    fun ajusteMudadoVaiNoConfigAtualEFicaDepoisDeReiniciar() {
        abrir()
        tela.toque("Configuração")
        tela.digite("Mercado (ex.: R_100)", "1HZ50V")
        tela.digite("Valor inicial", "1.5")
        tela.digite("Meta", "12,")   // não é número: não muda nem salva
        assertEquals("1HZ50V", Nuvem.configAtual().get("mercado").asString)
        assertEquals(1.5, Nuvem.configAtual().get("valor_inicial").asDouble, 0.0)
        assertFalse(prefs.contains("CFG_META"))

        fecharTelas()
        TradingEngine.volatilidade = "R_100"
        TradingEngine.valor_inicial = 0.35
        abrir()
        tela.toque("Configuração")
        assertEquals("1HZ50V", Nuvem.configAtual().get("mercado").asString)
        assertEquals(1.5, Nuvem.configAtual().get("valor_inicial").asDouble, 0.0)
        assertTrue(tela.mostra("1HZ50V"))
    }
}
