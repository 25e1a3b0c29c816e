/*
 * The phone's side of the robot: the broker login (token and chosen account), the robot's eight
 * settings that Nuvem.configAtual sends, and the notice that MainScreen shows. Login and settings
 * are kept in "GarimpeiroPrefs" and loaded at start. The phone robot's own trading is not here:
 * botRodando is the flag it would raise, so it stays false.
 */
package com.velvania.garimpeiro.logic

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TradingEngine {

    private var prefs: SharedPreferences? = null

    /** Token da Deriv da conta escolhida; Compose state, so the screens follow a new login. */
    var token by mutableStateOf("")
        private set
    var contaSelecionada by mutableStateOf("")
        private set

    val botRodando = MutableStateFlow(false)

    private val _stopMessage = MutableStateFlow<String?>(null)
    val stopMessage: StateFlow<String?> = _stopMessage.asStateFlow()

    // ─── Configuração do robô (salva como CFG_…) ────────────────────────

    var volatilidade = "R_100"
    var valor_inicial = 0.35
    var entrar_apos_quantas_repeticoes = 2
    var meta = 5.0
    var maximo_de_loss_seguidos = 3
    var opcao_de_gale = 1
    var parcelas_de_martingale = 2
    var lucro_apos_win = 0.0

    fun carregar(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences("GarimpeiroPrefs", Context.MODE_PRIVATE)
        prefs = p
        token = p.getString("USER_TOKEN", "") ?: ""
        contaSelecionada = p.getString("USER_CONTA", "") ?: ""
        p.all.forEach { (chave, valor) -> if (chave.startsWith("CFG_")) aplicar(chave, valor.toString()) }
    }

    /** A conta tocada no Usuário passa a ser a do robô, com o próprio token. */
    fun escolherConta(conta: String, tokenDaConta: String) {
        contaSelecionada = conta
        token = tokenDaConta
        prefs?.edit()?.putString("USER_CONTA", conta)?.putString("USER_TOKEN", tokenDaConta)?.apply()
    }

    /**
     * Muda um ajuste pelo texto da tela e salva. Devolve false, sem mudar nada, quando o texto não é
     * um valor do tipo do ajuste (um número pela metade, por exemplo).
     */
    fun ajustar(chave: String, texto: String): Boolean {
        val t = texto.trim()
        if (!aplicar(chave, t)) return false
        prefs?.edit()?.putString(chave, t)?.apply()
        return true
    }

    private fun aplicar(chave: String, t: String): Boolean {
        when (chave) {
            "CFG_MERCADO" -> volatilidade = t.ifEmpty { return false }
            "CFG_VALOR_INICIAL" -> valor_inicial = t.toDoubleOrNull() ?: return false
            "CFG_REPETICOES" -> entrar_apos_quantas_repeticoes = t.toIntOrNull() ?: return false
            "CFG_META" -> meta = t.toDoubleOrNull() ?: return false
            "CFG_MAX_LOSS" -> maximo_de_loss_seguidos = t.toIntOrNull() ?: return false
            "CFG_GALE" -> opcao_de_gale = t.toIntOrNull() ?: return false
            "CFG_PARCELAS" -> parcelas_de_martingale = t.toIntOrNull() ?: return false
            "CFG_LUCRO_APOS_WIN" -> lucro_apos_win = t.toDoubleOrNull() ?: return false
            else -> return false
        }
        return true
    }

    // ─── Aviso (a caixa "Aviso" da tela principal) ──────────────────────

    fun mostrarAviso(texto: String) {
        _stopMessage.value = texto
    }

    fun limparAviso() {
        _stopMessage.value = null
    }
}
