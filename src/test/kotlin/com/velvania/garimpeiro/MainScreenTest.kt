package com.velvania.garimpeiro

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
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
        assertTrue(mostra("Entrar na Deriv"))
        toque("Operações")
        assertTrue(mostra("modo celular"))
        toque("Usuário")
        toque("Entrar na Deriv")
        assertTrue(abertos().single().data.toString().startsWith("https://oauth.deriv.com/oauth2/authorize?app_id="))
    }

    @Test
    fun avisoMostraOTextoEOkLimpa() {
        abrir()
        TradingEngine.mostrarAviso("Meta batida")
        espereVer("Aviso")
        assertTrue(mostra("Meta batida"))
        toque("OK")
        tela.waitForIdle()
        assertNull(TradingEngine.stopMessage.value)
        assertFalse(mostra("Aviso"))
    }

    @Test
    fun linkDeVoltaListaAsContasEAEscolhidaFicaParaAProximaVez() {
        prefs.edit().putString("USER_TOKEN", "a1-velho").putString("USER_CONTA", "CR9").commit()
        val tela1 = abrir()
        assertTrue(mostra("Onde o robô roda"))   // com login salvo abre em Configuração
        val link = "garimpeiro://login?acct1=CR1&token1=a1-x&cur1=USD&acct2=VRTC2&token2=a1-y&cur2=USD"
        tela1.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        espereVer("VRTC2 USD")
        assertTrue(mostra("CR1 USD"))
        toque("VRTC2")
        assertEquals("a1-y", TradingEngine.token)
        assertEquals("VRTC2", TradingEngine.contaSelecionada)
        assertEquals("a1-y", prefs.getString("USER_TOKEN", null))

        tela1.close()
        RetornoLogin.uri.value = null   // um processo novo não tem o link
        abrir()
        assertTrue(mostra("Onde o robô roda"))
        assertEquals("VRTC2", TradingEngine.contaSelecionada)
    }

    @Test
    fun ajusteMudadoVaiNoConfigAtualEFicaDepoisDeReiniciar() {
        val tela1 = abrir()
        toque("Configuração")
        fun digite(rotulo: String, texto: String) =
            tela.onAllNodes(hasText(rotulo) and hasSetTextAction()).onFirst().performTextReplacement(texto)
        digite("Mercado (ex.: R_100)", "1HZ50V")
        digite("Valor inicial", "1.5")
        digite("Meta", "12,")   // não é número: não muda nem salva
        assertEquals("1HZ50V", Nuvem.configAtual().get("mercado").asString)
        assertEquals(1.5, Nuvem.configAtual().get("valor_inicial").asDouble, 0.0)
        assertFalse(prefs.contains("CFG_META"))

        tela1.close()
        TradingEngine.volatilidade = "R_100"
        TradingEngine.valor_inicial = 0.35
        abrir()
        toque("Configuração")
        assertEquals("1HZ50V", Nuvem.configAtual().get("mercado").asString)
        assertEquals(1.5, Nuvem.configAtual().get("valor_inicial").asDouble, 0.0)
        assertTrue(mostra("1HZ50V"))
    }
}
