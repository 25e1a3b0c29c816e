package com.velvania.garimpeiro

import android.content.Intent
import com.google.gson.JsonParser
import com.velvania.garimpeiro.logic.Nuvem
import com.velvania.garimpeiro.logic.TradingEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.NuvemFalsa

/** Configuração's cloud part, Operações and the live channel, against the cloud stand-in. */
class NuvemTest : TesteDaTela() {
    private var nuvem = NuvemFalsa(mapOf("a1-x" to "CR1"))

    @Before
    fun ligarNuvemFalsa() {
        nuvem.iniciar()
        Nuvem.base = nuvem.endereco
        prefs.edit().putString("USER_TOKEN", "a1-x").putString("USER_CONTA", "CR1").putBoolean("NUVEM_MODO", true).commit()
    }

    @After
    fun desligarNuvemFalsa() {
        Nuvem.esquecerTudo()
        nuvem.parar()
    }

    private fun ligar() {
        abrir()
        tela.toque("Ligar na nuvem")
        tela.espereVer("Nuvem ligada ✅")
    }

    private fun evento(texto: String) = nuvem.enviar("CR1", JsonParser.parseString(texto).asJsonObject)

    @Test
    fun ligarComTokenAceitoGuardaASessaoEMostraAAssinatura() {
        ligar()
        assertTrue(tela.mostra("Assinatura inativa"))
        assertTrue(prefs.getString("NUVEM_SESSAO", "")!!.isNotEmpty())
        tela.toque("Pagar")
        val abriu = mutableListOf<Intent>()
        tela.espere { abriu += tela.abertos(); abriu.any { it.data.toString().startsWith(nuvem.endereco + "/pagamento") } }
    }

    @Test
    fun tokenRecusadoMostraAMensagemDeLoginETrocarComRoboDoCelularRodandoERecusado() {
        prefs.edit().putString("USER_TOKEN", "a1-errado").commit()
        abrir()
        tela.toque("Ligar na nuvem")
        tela.espereVer("A Deriv não aceitou o seu login")
        TradingEngine.botRodando.value = true
        tela.toque("Celular")
        tela.toque("Nuvem")
        tela.toque("Celular")
        assertTrue(tela.mostra("Pare o robô"))
        assertTrue(Nuvem.modoNuvem.value)
    }

    @Test
    fun iniciarSemPagarMostraARecusaEMercadoForaDaNuvemNemChegaAoServidor() {
        ligar()
        tela.toque("Operações")
        tela.toque("Iniciar")
        tela.espereVer("A assinatura não está ativa")
        nuvem.parar()
        TradingEngine.volatilidade = "FRXEURUSD"
        tela.toque("Iniciar")
        tela.espereVer("Troque o mercado")
    }

    @Test
    fun pagoIniciaEAoPararMostraOAvisoComOMotivo() {
        nuvem.pago = true
        ligar()
        tela.toque("Operações")
        tela.espereVer("Saldo: 1000.00")
        tela.toque("Iniciar")
        tela.espereVer("Robô rodando")
        tela.espereVer("R_100 (R_100)")
        tela.toque("Parar")
        tela.espereVer("Aviso")
        assertTrue(tela.mostra("Parado pelo celular."))
    }

    @Test
    fun eventosDoCanalAparecemNasTelas() {
        ligar()
        tela.toque("Operações")
        tela.espereVer("Saldo: 1000.00")
        evento("""{"tipo":"operacao","operacao":{"id":"7","hora":"10:01","barreira":"5","valor":1.0,"ganhou":null}}""")
        tela.espereVer("Abaixo de 5  1.00  +0.00  aberta")
        evento("""{"tipo":"operacao","operacao":{"id":"7","hora":"10:01","barreira":"5","valor":1.0,"lucro":0.95,"ganhou":true}}""")
        tela.espereVer("+0.95  ganhou")
        assertEquals(1, Nuvem.operacoes.value.size)
        evento("""{"tipo":"resumo","dados":{"rodando":true,"lucro":0.95,"ganhos":1,"mercados":[{"simbolo":"R_50","nome":"Volatilidade 50","preco":"123.45","digito":5}]}}""")
        tela.espereVer("Volatilidade 50 (R_50) 123.45  dígito 5")
        assertTrue(tela.mostra("Lucro: 0.95   Ganhos: 1"))
        tela.toque("Zerar")
        tela.espereVer("Lucro: 0.00   Ganhos: 0")
        assertFalse(tela.mostra("ganhou"))
        evento("""{"tipo":"assinatura","dados":{"ativa":true,"texto":"Assinatura ativa até 01/01."}}""")
        tela.toque("Configuração")
        tela.espereVer("Assinatura ativa até 01/01.")
    }

    @Test
    fun canalRecusadoAcabaECaidoTentaDeNovo() {
        ligar()
        tela.espere { Nuvem.situacao.value.isEmpty() }
        nuvem.parar()
        tela.espere { Nuvem.situacao.value.startsWith("Sem conexão com a nuvem") }
        nuvem = NuvemFalsa(mapOf("a1-x" to "CR1")).apply { iniciar() }
        Nuvem.base = nuvem.endereco
        // a nova tentativa abre o canal em outra nuvem, que não conhece a sessão: fecha com 4401
        tela.espere { Nuvem.situacao.value.isEmpty() }
        Thread.sleep(4_000)
        assertEquals("", Nuvem.situacao.value)   // e depois da recusa ninguém tenta de novo
    }
}
